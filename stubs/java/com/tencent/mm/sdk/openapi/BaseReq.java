// Stand-in for the old WeChat SDK (sign-in service, package not served): a request to WeChat.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
}
