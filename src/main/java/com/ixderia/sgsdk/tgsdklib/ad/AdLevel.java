package com.ixderia.sgsdk.tgsdklib.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad server's waterfall, {"sdks":[{"name":"oneway","limit":3}, ...]}: networks in the order
 * they are tried, each with a number of shows allowed per day. Shows are counted per day in
 * SharedPreferences.
 */
public class AdLevel {

    private final List<String> names = new ArrayList<String>();
    private final List<Integer> limits = new ArrayList<Integer>();
    private final List<String> available = new ArrayList<String>();
    private final SharedPreferences prefs;

    public AdLevel(Activity activity, JSONObject level) throws JSONException {
        prefs = activity.getSharedPreferences("TGADLevel", Context.MODE_PRIVATE);
        JSONArray sdks = level.getJSONArray("sdks");
        for (int i = 0; i < sdks.length(); i++) {
            JSONObject sdk = sdks.getJSONObject(i);
            names.add(sdk.getString("name"));
            limits.add(sdk.getInt("limit"));
        }
        refresh();
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /**
     * Starts the counts afresh on a new day, then keeps the networks still under their limit.
     */
    public synchronized void refresh() {
        String today = today();
        if (!today.equals(prefs.getString("day", null))) {
            prefs.edit().clear().putString("day", today).commit();
        }
        available.clear();
        for (int i = 0; i < names.size(); i++) {
            if (prefs.getInt(names.get(i), 0) < limits.get(i)) {
                available.add(names.get(i));
            }
        }
    }

    /**
     * The networks left at the last refresh, in server order.
     */
    public synchronized List<String> getSDKNames() {
        return new ArrayList<String>(available);
    }

    /**
     * Counts one show for the network at this index of getSDKNames().
     */
    public synchronized void markShown(int index) {
        String name = available.get(index);
        prefs.edit().putInt(name, prefs.getInt(name, 0) + 1).commit();
    }

    public synchronized boolean isAvailable() {
        return !available.isEmpty();
    }
}
