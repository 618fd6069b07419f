/*
 * Tests the phone-call listener under Robolectric. A Call built by reflection is added to
 * PhoneCallService, moved through states and removed, while a callback registered on
 * ListenTelPlugin records each report. The first test expects every report through
 * invokeAndKeepAlive as a map with an opt key, and silence after removal. The second checks
 * DataUtils.callToMap on a null call and on a call with no handle.
 */
package com.ixlevan.uniplugin.listentel;

import android.net.Uri;
import android.telecom.Call;
import android.telecom.InCallAdapter;
import android.telecom.Phone;

import com.ixlevan.uniplugin.listentel.manager.PhoneCallManager;
import com.ixlevan.uniplugin.listentel.service.PhoneCallService;
import com.ixlevan.uniplugin.listentel.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.util.ReflectionHelpers;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallTest {

    /**
     * Builds a ringing call whose details carry the given handle, which may be null.
     */
    private static Call call(Uri handle) {
        Call call = ReflectionHelpers.callConstructor(Call.class, from(Phone.class, null), from(String.class, "call-1"),
                from(InCallAdapter.class, null), from(String.class, "io.dcloud.uniplugin"), from(int.class, 35));
        // The shadow's details and state are both set to ringing, since the report reads the state
        // from the call.
        shadowOf(call).setDetails(CallDetailsBuilder.newBuilder().setHandle(handle).setState(Call.STATE_RINGING).build());
        shadowOf(call).setState(Call.STATE_RINGING);
        return call;
    }

    @Test
    public void theRegisteredCallbackHearsTheCallUntilItIsRemoved() {
        List<Map<?, ?>> heard = new ArrayList<>();
        // The callback sits in a static field, so this registration replaces any earlier one.
        // invoke fails the test, so only keep-alive reports are accepted.
        new ListenTelPlugin().setInCallServiceCallBack(new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                fail();
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                heard.add((Map<?, ?>) data);
            }
        });
        PhoneCallService service = Robolectric.buildService(PhoneCallService.class).create().get();
        Call call = call(Uri.parse("tel:10086"));

        service.onCallAdded(call);
        // The manager must hold the very same Call object, not a copy.
        assertSame(call, PhoneCallManager.call);
        assertEquals("onCallAdded", heard.get(0).get("opt"));
        Map<?, ?> added = (Map<?, ?>) heard.get(0).get("call");
        assertEquals(Call.STATE_RINGING, added.get("state"));
        // The phone number is the handle's part after the tel: scheme.
        assertEquals("10086", ((Map<?, ?>) added.get("details")).get("phoneNumber"));

        shadowOf(call).setState(Call.STATE_ACTIVE);
        shadowOf(call).triggerStateChanged(Call.STATE_ACTIVE);
        // A state change reports the new state both at the top level and inside the call map.
        assertEquals("onStateChanged", heard.get(1).get("opt"));
        assertEquals(Call.STATE_ACTIVE, heard.get(1).get("state"));
        assertEquals(Call.STATE_ACTIVE, ((Map<?, ?>) heard.get(1).get("call")).get("state"));

        service.onCallRemoved(call);
        assertNull(PhoneCallManager.call);
        // A change triggered after onCallRemoved must not reach the callback, so exactly the two
        // earlier reports remain.
        shadowOf(call).triggerStateChanged(Call.STATE_DISCONNECTED);
        assertEquals(2, heard.size());
    }

    @Test
    public void callToMapLeavesOutWhatTheCallLacks() {
        // A null call gives an empty map. A call without a handle drops remainingPostDialSequence
        // and leaves details empty, but still reports its state.
        assertTrue(DataUtils.callToMap(null).isEmpty());
        Map<?, ?> map = DataUtils.callToMap(call(null));
        assertFalse(map.containsKey("remainingPostDialSequence"));
        assertTrue(((Map<?, ?>) map.get("details")).isEmpty());
        assertEquals(Call.STATE_RINGING, map.get("state"));
    }
}
