/*
 * Holds one scene from the ad server's reply as public fields, filled by loadFromJSON. Plain
 * values are copied with JSONObject's opt getters, the type code is mapped to TGAdType, and the
 * adcontent maps have the "third_" prefix stripped from network names so their keys match plugin
 * names. getADNames and adType give safe defaults for a config that has not been loaded.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One scene of the ad server's "info" object.
 */
public class TGSDKADConfig {

    /**
     * The server names networks "third_<network>"; the plugins go by the plain name.
     */
    private static final String NETWORK_PREFIX = "third_";

    public String scene;
    public String img;
    public String url;
    public String toappid;
    public TGAdType type;
    public int isab;
    public String params_key;
    public Map<String, String> adcontent;
    public Map<String, String> adcontent_nowifi;
    public int chooseType;
    public int backfill;
    public String env;
    public Map<String, Object> params_value;
    public String hashimg;

    /**
     * Reloads every field from one scene object; a key that is absent leaves its field empty or 0.
     */
    public void loadFromJSON(JSONObject json) throws JSONException {
        scene = json.optString("scene");
        img = json.optString("img");
        url = json.optString("url");
        toappid = json.optString("toappid");
        // An unknown or missing code gives null, which adType reports as "0".
        type = TGAdType.fromCode(json.optString("type"));
        isab = json.optInt("isab");
        params_key = json.optString("params_key");
        adcontent = networks(json.optJSONObject("adcontent"));
        adcontent_nowifi = networks(json.optJSONObject("adcontent_nowifi"));
        chooseType = json.optInt("chooseType");
        backfill = json.optInt("backfill");
        env = json.optString("env");
        hashimg = json.optString("hashimg");
        // A fresh map on every load, so keys from a previously loaded scene do not carry over.
        params_value = new HashMap<String, Object>();
        JSONObject params = json.optJSONObject("params_value");
        if (params != null) {
            for (Iterator<String> it = params.keys(); it.hasNext(); ) {
                String key = it.next();
                params_value.put(key, params.get(key));
            }
        }
    }

    private static Map<String, String> networks(JSONObject content) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        if (content != null) {
            for (Iterator<String> it = content.keys(); it.hasNext(); ) {
                String key = it.next();
                // For example, "third_oneway" becomes "oneway"; a key without the prefix is kept
                // as is. If both forms of a name appear, whichever key is iterated later wins.
                String name = key.startsWith(NETWORK_PREFIX) ? key.substring(NETWORK_PREFIX.length()) : key;
                // Any JSON value becomes a string through String.valueOf, so the number 3 is
                // stored as "3".
                map.put(name, String.valueOf(content.get(key)));
            }
        }
        return map;
    }

    public Set<String> getADNames() {
        // The network names for this scene; empty before any load.
        return adcontent == null ? Collections.<String>emptySet() : adcontent.keySet();
    }

    public String adType() {
        return type == null ? "0" : type.code;
    }
}
