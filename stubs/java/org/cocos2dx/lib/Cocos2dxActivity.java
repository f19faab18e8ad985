// Stand-in for the Cocos2d-x engine's activity (host program, not rebuilt here). It gives
// MainActivity the frame layout it adds views to and loads the game's native library, named by
// the manifest's android.app.lib_name, as the engine does.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    protected FrameLayout mFrameLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            String libName = "game";
            if (info.metaData != null && info.metaData.getString("android.app.lib_name") != null)
                libName = info.metaData.getString("android.app.lib_name");
            System.loadLibrary(libName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        mFrameLayout = new FrameLayout(this);
        setContentView(mFrameLayout);
    }
}
