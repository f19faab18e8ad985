/*
 * Receives WeChat SDK callbacks through the shared api object held by MainActivity. onCreate and
 * onNewIntent both pass the delivering intent to handleIntent, which calls back onReq or onResp.
 * Only a successful SendAuth response forwards its code, and both callbacks finish the activity.
 */
package com.solroria.edxschoolkiosk.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solroria.edxschoolkiosk.MainActivity;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;

/**
 * The activity WeChat answers to. A successful auth answer hands its code to native code; every
 * answer closes it.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest delivery when the activity is reused instead of
        // recreated.
        setIntent(intent);
        MainActivity.wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp instanceof SendAuth.Resp) {
            MainActivity.SetWXTokenCode(((SendAuth.Resp) resp).code);
        }
        finish();
    }
}
