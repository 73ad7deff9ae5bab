/*
 * Shared base for user account calls: adds tgid to the common params and turns the reply's user
 * object into a flat string map for the listener.
 */
package com.ixderia.sgsdk.tgsdklib.request;

import com.ixderia.sgsdk.tgsdklib.TGSDK;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBaseRequest extends BaseRequest {
    @Override
    protected Map<String, String> parseResponse(JSONObject jsonRsp) {
        // A map is returned only when the reply has a user object with an id, and each value
        // becomes a string, nested objects as JSON text. Otherwise, or on a JSONException, null is
        // returned and onSuccess gets null.
        try {
            if (jsonRsp.has("user")) {
                JSONObject jsonUser = jsonRsp.getJSONObject("user");
                if (jsonUser.has("id")) {
                    // 用戶信息字段
                    Map<String, String> rspInfo = new HashMap<String, String>();
                    Iterator<String> keys = jsonUser.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        rspInfo.put(key, String.valueOf(jsonUser.get(key)));
                    }

                    return rspInfo;
                }
            }
        } catch (JSONException ex) {

        }

        return null;
    }

    @Override
    protected void addCommonParams() {
        super.addCommonParams();

        // 添加tgid，沒有則設為空字符串
        String tgid = TGSDK.getInstance().tgid;
        if (tgid == null) {
            tgid = "";
        }

        params.put("tgid", tgid);
    }
}
