package stubserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's web service (not to be had here), behind StubServer: user accounts by
 * name and password or by partner pair.
 */
final class WebService {

    private final StubServer server;
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private int nextId = 10001;

    WebService(StubServer server) {
        this.server = server;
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
}
