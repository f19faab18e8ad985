// Stand-in for the old WeChat SDK (sign-in service, package not served): the auth request and its answer.
package com.tencent.mm.sdk.openapi;

public final class SendAuth {
    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        public String code;
        public String state;
    }
}
