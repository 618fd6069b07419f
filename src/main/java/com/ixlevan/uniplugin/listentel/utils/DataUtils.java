/*
 * Converts a telecom Call into a plain map for the JavaScript bridge. The map holds the call
 * state, any remaining post-dial sequence, and a details map with the phone number.
 */
package com.ixlevan.uniplugin.listentel.utils;

import android.net.Uri;
import android.os.Build;
import android.telecom.Call;

import java.util.HashMap;
import java.util.Map;

public class DataUtils {


    public static Map callToMap(Call call){
        Map dataMap = new HashMap();
        // A null call or an SDK below Android M gives an empty map, not null.
        if (call != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dataMap.put("state",call.getState());
            String remainingPostDialSequence = call.getRemainingPostDialSequence();
            if(remainingPostDialSequence != null)dataMap.put("remainingPostDialSequence",remainingPostDialSequence);
            Call.Details details = call.getDetails();
            if (details != null) {
                Map detailsMap = new HashMap();
                // 获取来电或去电号码
                Uri handle = details.getHandle();
                if (handle != null) {
                    // For a handle such as tel:5550100, the scheme-specific part is 5550100.
                    detailsMap.put("phoneNumber", handle.getSchemeSpecificPart());
                }
                dataMap.put("details",detailsMap);
            }
        }
        return dataMap;
    }

}
