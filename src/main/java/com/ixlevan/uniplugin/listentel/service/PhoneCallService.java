/*
 * Reports telephony call events to the plugin's JavaScript side. When the system adds a call, the
 * service stores it in the shared PhoneCallManager.call field, registers a state callback on it
 * and sends a map tagged "onCallAdded". Each later state change sends a map tagged
 * "onStateChanged". Removal clears the shared field and unregisters the callback without sending
 * anything.
 */
package com.ixlevan.uniplugin.listentel.service;

import android.telecom.Call;
import android.telecom.InCallService;

import com.ixlevan.uniplugin.listentel.ListenTelPlugin;
import com.ixlevan.uniplugin.listentel.manager.PhoneCallManager;
import com.ixlevan.uniplugin.listentel.utils.DataUtils;

import java.util.HashMap;
import java.util.Map;

public class PhoneCallService extends InCallService {

    public enum CallType {
        CALL_IN, CALL_OUT
    }


    @Override
    public void onCallAdded(Call call) {
        super.onCallAdded(call);
        // The shared field holds one call only, so a second added call replaces the first, and
        // removing either call sets it to null.
        PhoneCallManager.call = call;
        call.registerCallback(callback);
        // 通话添加通知
        if (ListenTelPlugin.inCallServiceCallBack != null) {
            Map callMap = DataUtils.callToMap(call);
            Map map = new HashMap();
            map.put("call", callMap);
            map.put("opt", "onCallAdded");
            ListenTelPlugin.inCallServiceCallBack.invokeAndKeepAlive(map);
        }
    }


    @Override
    public void onCallRemoved(Call call) {
        super.onCallRemoved(call);
        PhoneCallManager.call = null;
        // Unregistering stops onStateChanged reports for this call; it must pair with the
        // registerCallback done when the call was added.
        call.unregisterCallback(callback);
    }

    private final Call.Callback callback = new Call.Callback() {
        @Override
        public void onStateChanged(Call call, int state) {
            super.onStateChanged(call, state);
            // 状态改变通知
            if (ListenTelPlugin.inCallServiceCallBack != null) {
                Map callMap = DataUtils.callToMap(call);
                Map map = new HashMap();
                map.put("call", callMap);
                // The int state from the callback is sent next to the call map, which also carries
                // its own state read during conversion.
                map.put("state", state);
                map.put("opt", "onStateChanged");
                ListenTelPlugin.inCallServiceCallBack.invokeAndKeepAlive(map);
            }
        }
    };
}
