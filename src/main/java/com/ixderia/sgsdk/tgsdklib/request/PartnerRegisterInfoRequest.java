/*
 * Partner account registration that also asks for user info: it sends the same fields as the plain
 * partner register plus info=true and setserver=1. parseResponse records whether the server
 * reports the user as new, then returns the usual user map.
 */
package com.ixderia.sgsdk.tgsdklib.request;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class PartnerRegisterInfoRequest extends UserBaseRequest {
    public String partnerUid;
    public String partnerId;

    private boolean isNew = false;

    public final boolean isNew() {
        return isNew;
    }

    @Override
    protected void addCommonParams() {
        super.addCommonParams();

        params.put("c", "user");
        params.put("a", "register");
        params.put("p_uid", partnerUid);
        params.put("p_parter", partnerId);
        params.put("type", "parter");
        params.put("info", "true");
        params.put("setserver", "1");
    }

    @Override
    protected Map<String, String> parseResponse(JSONObject jsonRsp) {
        // Runs before the success callback, so isNew is settled when onSuccess fires; it becomes
        // true only when user.is_new equals 1, and a JSONException resets it to false.
        try {
            if (jsonRsp.has("user")) {
                JSONObject jsonUser = jsonRsp.getJSONObject("user");
                if (jsonUser.has("is_new") && 1 == jsonUser.getInt("is_new")) {
                    isNew = true;
                }
            }
        } catch (JSONException ex) {
            isNew = false;
        }

        return super.parseResponse(jsonRsp);
    }

    @Override
    protected String getEndpoint() {
        return configHost("tgSocialHost", "s.sdkservice.example/api_open.php?");
    }
}
