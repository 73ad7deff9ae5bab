/*
 * Username and password registration: sends c=user, a=register and both fields along with tgid and
 * the common params.
 */
package com.ixderia.sgsdk.tgsdklib.request;

public final class UserRegisterRequest extends UserBaseRequest {
    public String username;
    public String password;

    @Override
    protected void addCommonParams() {
        super.addCommonParams();

        params.put("c", "user");
        params.put("a", "register");
        params.put("username", username);
        params.put("password", password);
    }
}
