/*
 * Checks two ad rules without a server: how TGSDKADConfig reads one scene's JSON, and how AdLevel
 * orders networks and drops those that reach a daily show limit. The config test loads twice into
 * one object to show that a second load resets the fields its JSON omits. The level test keeps its
 * counts in the TGADLevel preferences and shows they outlive the AdLevel object and reset when the
 * stored day changes.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixderia.AppHost;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {

    @Test
    public void configReadsASceneAndDropsTheNetworkPrefix() throws Exception {
        TGSDKADConfig config = new TGSDKADConfig();
        // Keys of adcontent and adcontent_nowifi lose their "third_" prefix. Shares come back as
        // strings whether the JSON gives a string or a number, so 60 becomes "60", and flags given
        // as "1" are read as the int 1.
        config.loadFromJSON(new JSONObject("{\"scene\":\"s1\",\"type\":\"2\",\"isab\":\"1\",\"img\":\"https://x/a.png\","
                + "\"adcontent\":{\"third_oneway\":\"40\",\"third_centrixlink\":60},\"adcontent_nowifi\":{\"third_tgadsdk\":\"1\"},"
                + "\"params_value\":{\"coins\":5},\"chooseType\":1,\"backfill\":\"1\",\"hashimg\":\"abc\",\"params_key\":\"k\"}"));
        assertEquals("s1", config.scene);
        assertEquals(TGAdType.TGAdType3rdAward, config.type);
        assertEquals("2", config.adType());
        assertEquals(1, config.isab);
        assertEquals(1, config.chooseType);
        assertEquals(1, config.backfill);
        assertEquals("abc", config.hashimg);
        assertEquals("k", config.params_key);
        assertEquals("60", config.adcontent.get("centrixlink"));
        // The network names come only from adcontent; the no-WiFi list is kept separately.
        assertEquals(new java.util.HashSet<>(Arrays.asList("oneway", "centrixlink")), config.getADNames());
        assertEquals(Collections.singletonMap("tgadsdk", "1"), config.adcontent_nowifi);
        // params_value keeps the JSON number 5 as a number, not as text.
        assertEquals(5, config.params_value.get("coins"));

        // A second load into the same object: type "4" maps to interstitial, and fields missing
        // from this JSON fall back to 0, "", no networks and no params instead of keeping the
        // first load's values.
        config.loadFromJSON(new JSONObject("{\"scene\":\"s2\",\"type\":\"4\"}"));
        assertEquals(TGAdType.TGAdType3rdInterstitial, config.type);
        assertEquals(0, config.isab);
        assertEquals("", config.img);
        assertTrue(config.getADNames().isEmpty());
        assertNull(config.params_value.get("coins"));
    }

    @Test
    public void levelKeepsServerOrderAndDropsNetworksAtTheirDailyLimit() throws Exception {
        AppHost app = new AppHost();
        JSONObject json = new JSONObject("{\"sdks\":[{\"name\":\"tgadsdk\",\"limit\":1},{\"name\":\"oneway\",\"limit\":2}]}");
        // Networks keep the order of the server's sdks array, and each limit counts shows per day.
        AdLevel level = new AdLevel(app.activity, json);
        assertEquals(Arrays.asList("tgadsdk", "oneway"), level.getSDKNames());

        // markShown takes an index into the current list. The list only changes on refresh(), so
        // the first network, with limit 1, is gone only after the refresh.
        level.markShown(0);
        assertEquals(Arrays.asList("tgadsdk", "oneway"), level.getSDKNames());
        level.refresh();
        assertEquals(Arrays.asList("oneway"), level.getSDKNames());

        // Two more shows at index 0, now the second network, reach its limit of 2. A new AdLevel
        // built from the same JSON reads the stored counts and finds nothing left to show.
        level.markShown(0);
        level.markShown(0);
        AdLevel restarted = new AdLevel(app.activity, json);
        assertFalse(restarted.isAvailable());

        // Storing an older day under "day" makes refresh treat the date as new, so the counts
        // reset and both networks return in server order.
        app.activity.getSharedPreferences("TGADLevel", Context.MODE_PRIVATE).edit().putString("day", "20000101").commit();
        restarted.refresh();
        assertEquals(Arrays.asList("tgadsdk", "oneway"), restarted.getSDKNames());
    }
}
