/*
 * Static switch for a single screen-bright wake lock shared across the process. SetSleep with
 * status 1 releases the lock and any other value acquires it. The pause, stop and destroy hooks
 * release it but keep the requested status, which onResume reapplies with the last context.
 */
package com.solroria.edxschoolkiosk;

import android.content.Context;
import android.os.PowerManager;

public class WakeLock {
  public static int sleep_status = 1;
  public static Context _context;
  public static PowerManager.WakeLock mWakeLock = null;

  static public void SetSleep(Context context,int status) {
    _context = context;
    sleep_status = status;
    // The null checks make repeated calls idempotent: acquiring twice keeps one lock, and
    // releasing twice does nothing.
    if ( status == 1){
      if ( mWakeLock != null ) {
        mWakeLock.release();
        mWakeLock = null;
      }
    } else {
      if ( mWakeLock == null ) {
        PowerManager pm = (PowerManager) context
          .getSystemService(Context.POWER_SERVICE);
        mWakeLock = 
          pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "wake_lock");
        mWakeLock.acquire();
      }
    }
  }

  static public void onDestroy() {
    onPause();
  }

  static public void onStop() {
    onPause();
  }

  static public void onPause() {
    if(mWakeLock != null) {
      mWakeLock.release();
      mWakeLock = null;
    }
  }

  static public void onResume() {
    // If SetSleep was never called, status is 1 and context is null, so only the release path runs
    // and no context is needed.
    SetSleep(_context,sleep_status);
  }
}
