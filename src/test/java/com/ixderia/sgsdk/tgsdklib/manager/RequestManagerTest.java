/*
 * Checks under Robolectric that two counter requests queued through RequestManager come back in
 * queue order from a manager created afresh for the same activity.
 */
package com.ixderia.sgsdk.tgsdklib.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixderia.AppHost;
import com.ixderia.sgsdk.tgsdklib.request.CounterRequest;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

    @Test
    public void storedCountersSurviveARestartAndComeBackOldestFirst() {
        AppHost app = new AppHost();
        CounterRequest first = new CounterRequest("first", new HashMap<String, String>());
        CounterRequest second = new CounterRequest("second", new HashMap<String, String>());
        RequestManager.createRequestManager(app.activity).addPendingRequest(first);
        RequestManager.getInstance().addPendingRequest(second);

        // This second createRequestManager call stands for an app restart. The new manager is
        // expected to still hold both requests queued before it.
        RequestManager restarted = RequestManager.createRequestManager(app.activity);
        CounterRequest replay = restarted.getPendingRequest();
        assertEquals("first", replay.getCounterId());
        // The payload is compared as well as the id, so a replayed request must carry the same map
        // it was queued with.
        assertEquals(first.getPayload(), replay.getPayload());
        assertEquals("second", restarted.getPendingRequest().getCounterId());
        // Null marks an empty queue once both requests have been taken.
        assertNull(restarted.getPendingRequest());
    }
}
