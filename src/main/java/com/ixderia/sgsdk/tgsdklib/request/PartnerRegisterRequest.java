/*
 * Partner account registration: sends c=user, a=register and the partner uid and id on top of the
 * common params and tgid.
 */
package com.ixderia.sgsdk.tgsdklib.request;

public final class PartnerRegisterRequest extends UserBaseRequest {
    public String partnerUid;
    public String partnerId;

    @Override
    protected void addCommonParams() {
        super.addCommonParams();

        params.put("c", "user");
        params.put("a", "register");
        params.put("p_uid", partnerUid);
        params.put("p_parter", partnerId);
        params.put("type", "parter");
    }
}
