// Stand-in for the old WeChat SDK (sign-in service, package not served). No WeChat app is on this
// machine, so nothing is installed and nothing can be sent; an auth answer that reaches the app
// as an intent (extras "errCode", "code", "state") is handed to the handler as a SendAuth.Resp.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            public boolean registerApp(String id) { return appId.equals(id); }

            public boolean isWXAppInstalled() { return false; }

            public boolean sendReq(BaseReq req) { return false; }

            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra("errCode"))
                    return false;
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = intent.getIntExtra("errCode", -1);
                resp.code = intent.getStringExtra("code");
                resp.state = intent.getStringExtra("state");
                handler.onResp(resp);
                return true;
            }
        };
    }
}
