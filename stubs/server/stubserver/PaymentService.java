package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the payment server (a billing service, not to be had here), behind StubServer: it
 * makes WeChat orders and answers their state, which is always unpaid (2). Requests are encrypted
 * with CryptHelper's scheme and the WeChat app id, which this stand-in takes from the system
 * property stub.wxAppId.
 */
public final class PaymentService {

    /** CryptHelper's key is the MD5 of the app id followed by this sign. */
    private static final String SIGN = "PLACEHOLDER";
    private static final int UNPAID = 2;

    final String appId = System.getProperty("stub.wxAppId", "YOUR_WX_APP_ID");
    private final Map<String, JSONObject> orders = new HashMap<>();
    private int nextOrder = 1;

    String secret() {
        return appId + SIGN;
    }

    /** A new order for the player's product at its price, with the fields WeChat's PayReq needs. */
    synchronized JSONObject order(JSONObject request) throws Exception {
        String orderId = String.format("PP%08d", nextOrder++);
        orders.put(orderId, new JSONObject().put("product_id", request.getString("product_id"))
                .put("player_id", request.optString("player_id")).put("price", request.get("price")).put("status", UNPAID));
        JSONObject answer = new JSONObject().put("appid", appId)
                .put("noncestr", UUID.randomUUID().toString().replace("-", ""))
                .put("package", "Sign=WXPay").put("partnerid", "stub-merchant")
                .put("prepayid", "wx" + UUID.randomUUID().toString().replace("-", ""))
                .put("timestamp", System.currentTimeMillis() / 1000);
        answer.put("sign", sign(answer)).put("orderid", orderId);
        return answer;
    }

    /** WeChat's pay sign: MD5 of the fields as k=v sorted by key and joined by &, upper case. */
    static String sign(JSONObject fields) throws Exception {
        List<String> pairs = new ArrayList<>();
        for (String key : new String[] {"appid", "noncestr", "package", "partnerid", "prepayid", "timestamp"}) {
            pairs.add(key + "=" + fields.get(key));
        }
        Collections.sort(pairs);
        return StubServer.md5(String.join("&", pairs)).toUpperCase();
    }

    synchronized JSONObject check(JSONObject request) throws JSONException {
        JSONObject order = orders.get(request.optString("order_id"));
        if (order == null) {
            return new JSONObject().put("errcode", 1).put("info", "order not found");
        }
        return new JSONObject().put("product_id", order.getString("product_id")).put("status", order.getInt("status"));
    }
}
