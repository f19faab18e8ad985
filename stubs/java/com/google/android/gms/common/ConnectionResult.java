// Stand-in for Google Play services (needs the Play services app, not on this machine).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
