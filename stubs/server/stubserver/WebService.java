/*
 * Keeps accounts in memory under a key built from the username or the partner pair, numbering new
 * ids from 10001. Register refuses an empty username or partner uid, and an existing key unless
 * info is "true". Login checks the stored password only for non-partner accounts. Adsense copies
 * each scene from the loaded ads data and drops network shares whose name after the third_ prefix
 * is not in the request's comma-separated sdks list. It adds an MD5 hashimg for any img and keeps
 * only the installed networks' params and level entries. Every refusal carries optcode false and
 * an errcode from 1 to 5.
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's web service (not to be had here), behind StubServer: user accounts by
 * name and password or by partner pair, and the ad configuration built from the data file
 * stubs/adscenes.json, which the tests may change through {@link #ads}.
 */
public final class WebService {

    /** The ad data: scenes, network params, level and the app's settings. */
    public final JSONObject ads;
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private int nextId = 10001;

    WebService() {
        try {
            ads = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "adscenes.json")), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Accounts are keyed by "name:" + username, or "partner:" + p_parter + "/" + p_uid. */
    private static String key(JSONObject request) {
        if ("parter".equals(request.optString("type"))) {
            return "partner:" + request.optString("p_parter") + "/" + request.optString("p_uid");
        }
        return "name:" + request.optString("username");
    }

    private static JSONObject refusal(int errcode, String info) throws JSONException {
        return new JSONObject().put("optcode", false).put("errcode", errcode).put("info", info);
    }

    private static JSONObject answer(JSONObject account, int isNew) throws JSONException {
        JSONObject user = new JSONObject().put("id", account.getString("id"))
                .put("join_date", account.getString("join_date")).put("is_new", isNew);
        return new JSONObject().put("optcode", true).put("user", user);
    }

    /** A register, or with info "true" a bind, which gives the existing account back. */
    synchronized JSONObject register(JSONObject request) throws JSONException {
        String key = key(request);
        if (key.endsWith(":") || key.endsWith("/")) {
            return refusal(1, "account name is empty");
        }
        JSONObject account = accounts.get(key);
        if (account != null) {
            return "true".equals(request.optString("info")) ? answer(account, 0) : refusal(2, "account exists");
        }
        account = new JSONObject().put("id", String.valueOf(nextId++))
                .put("join_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .put("password", request.optString("password"));
        accounts.put(key, account);
        return answer(account, 1);
    }

    synchronized JSONObject login(JSONObject request) throws JSONException {
        JSONObject account = accounts.get(key(request));
        if (account == null) {
            return refusal(3, "account not found");
        }
        if (!"parter".equals(request.optString("type")) && !account.getString("password").equals(request.optString("password"))) {
            return refusal(4, "wrong password");
        }
        return answer(account, 0);
    }

    /**
     * The ad configuration for the app that asks: its scenes, with the networks it reports
     * installed ("sdks") and only those, the params of those networks and the level of them.
     */
    synchronized JSONObject adsense(JSONObject request) throws Exception {
        if (request.optString("appid").isEmpty()) {
            return refusal(5, "app not found");
        }
        List<String> installed = Arrays.asList(request.optString("sdks").split(","));
        JSONObject info = new JSONObject();
        JSONObject scenes = ads.getJSONObject("scenes");
        for (Iterator<String> it = scenes.keys(); it.hasNext(); ) {
            String name = it.next();
            JSONObject scene = new JSONObject(scenes.getJSONObject(name).toString());
            scene.put("scene", name).put("appid", request.getString("appid"));
            for (String content : new String[] {"adcontent", "adcontent_nowifi"}) {
                JSONObject shares = scene.optJSONObject(content);
                if (shares != null) {
                    for (String network : keys(shares)) {
                        if (!installed.contains(network.substring("third_".length()))) {
                            shares.remove(network);
                        }
                    }
                }
            }
            if (!scene.optString("img").isEmpty()) {
                scene.put("hashimg", StubServer.md5(scene.getString("img")));
            }
            info.put(name, scene);
        }
        JSONObject sdk = new JSONObject();
        for (String network : keys(ads.getJSONObject("sdk"))) {
            if (installed.contains(network)) {
                sdk.put(network, ads.getJSONObject("sdk").get(network));
            }
        }
        JSONObject answer = new JSONObject().put("optcode", true).put("info", info).put("sdk", sdk)
                .put("bundleid", request.optString("bundleid"));
        for (String key : new String[] {"channelid", "country_id", "expire_time", "expire_limit"}) {
            answer.put(key, ads.get(key));
        }
        if (ads.has("level")) {
            JSONArray level = new JSONArray();
            JSONArray all = ads.getJSONObject("level").getJSONArray("sdks");
            for (int i = 0; i < all.length(); i++) {
                if (installed.contains(all.getJSONObject(i).getString("name"))) {
                    level.put(all.get(i));
                }
            }
            answer.put("level", new JSONObject().put("sdks", level));
        }
        return answer;
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        return keys;
    }

    /** The placeholder image stubs/cp.png, under its own name only. */
    byte[] image(String name) throws IOException {
        return name.equals("cp.png") ? Files.readAllBytes(Paths.get("stubs", "cp.png")) : null;
    }
}
