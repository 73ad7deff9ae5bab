package com.ixderia.sgsdk.tgsdklib.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixderia.sgsdk.tgsdklib.request.CounterRequest;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps counters that failed to send, as their payload text in SharedPreferences, so they are
 * sent again later, even after a restart.
 */
public class RequestManager {

    private static final String PENDING_KEY = "pending";

    private static RequestManager instance = null;

    private final SharedPreferences prefs;

    private RequestManager(Context context) {
        prefs = context.getSharedPreferences("com.ixderia.tgsdk.requests", Context.MODE_PRIVATE);
    }

    public static synchronized RequestManager createRequestManager(Context context) {
        instance = new RequestManager(context);
        return instance;
    }

    public static synchronized RequestManager getInstance() {
        return instance;
    }

    private JSONArray load() {
        try {
            return new JSONArray(prefs.getString(PENDING_KEY, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public synchronized void addPendingRequest(CounterRequest request) {
        JSONArray pending = load();
        pending.put(request.getPayload());
        prefs.edit().putString(PENDING_KEY, pending.toString()).commit();
    }

    /**
     * Takes the oldest stored counter out of the store, or returns null when there is none.
     */
    public synchronized CounterRequest getPendingRequest() {
        JSONArray pending = load();
        if (pending.length() == 0) {
            return null;
        }
        String payload = pending.optString(0);
        pending.remove(0);
        prefs.edit().putString(PENDING_KEY, pending.toString()).commit();
        return CounterRequest.fromJson(payload);
    }
}
