// Stand-in for the uni-app host's page instance (the uni-app runtime is the host program that
// loads this plug-in and no registry serves it): its context, its id, and the events that the
// page's components fire, handed to whatever the host's side listens with.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public class UniSDKInstance {
    public interface EventListener {
        void onEvent(String type, Map<String, Object> params);
    }

    private final Context context;
    private final String instanceId;
    private EventListener eventListener;

    public UniSDKInstance(Context context, String instanceId) {
        this.context = context;
        this.instanceId = instanceId;
    }

    public Context getContext() {
        return context;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void fireEvent(String type, Map<String, Object> params) {
        if (eventListener != null) {
            eventListener.onEvent(type, params);
        }
    }
}
