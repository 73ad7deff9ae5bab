/*
 * Partner account login: on top of the common params and tgid it sends c=user, a=login and the
 * partner's uid and id, which must be set before execute.
 */
package com.ixderia.sgsdk.tgsdklib.request;

public final class PartnerLoginRequest extends UserBaseRequest {
    public String partnerUid;
    public String partnerId;

    @Override
    protected void addCommonParams() {
        super.addCommonParams();

        params.put("c", "user");
        params.put("a", "login");
        params.put("p_uid", partnerUid);
        params.put("p_parter", partnerId);
        params.put("type", "parter");
    }
}
