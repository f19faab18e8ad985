// Stand-in for the old WeChat SDK (sign-in service, package not served): an answer from WeChat.
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
    }

    public int errCode;
}
