/*
 * Keeps the page's callback in one static field shared by every instance, so each registration
 * replaces the previous one. Nothing here clears it.
 */
package com.ixlevan.uniplugin.listentel;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class ListenTelPlugin extends UniModule {
    // PhoneCallService 的通话添加、状态改变通知都回调给它
    public static UniJSCallback inCallServiceCallBack;

    @UniJSMethod
    public void setInCallServiceCallBack(UniJSCallback callback) {
        inCallServiceCallBack = callback;
    }
}
