// Stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves: only the members
// that the wxapi activities call. See WXAPIFactory and the README.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public abstract int getType();
}
