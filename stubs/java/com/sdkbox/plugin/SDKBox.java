// Stand-in for the SDKBox ads/IAP plug-in framework (ad and billing services are not rebuilt):
// lifecycle calls do nothing, and it never consumes a back press or an activity result.
package com.sdkbox.plugin;

import android.app.Activity;
import android.content.Intent;

public class SDKBox {
    public static void init(Activity activity) {}
    public static void onStart() {}
    public static void onStop() {}
    public static void onPause() {}
    public static void onResume() {}
    public static boolean onBackPressed() { return false; }
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) { return false; }
}
