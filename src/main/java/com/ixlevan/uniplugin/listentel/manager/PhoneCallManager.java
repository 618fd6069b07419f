/*
 * A single static slot that holds the current call for the whole process.
 */
package com.ixlevan.uniplugin.listentel.manager;

import android.telecom.Call;

public class PhoneCallManager {
    // 当前通话，PhoneCallService 添加时设置，移除时清空
    public static Call call;
}
