/*
 * Tests the WeChat payment path of PlusPay against a StubServer, with the app hosted by AppHost.
 * Each test starts a fresh stub server and host, drives PlusPayUnity the way Unity's scripts
 * would, and checks the "[Unity]" messages, the dialogs, and the requests the server records.
 * initWeiXinPay is the shared first step: it creates an order on the server and returns the order
 * id taken from the onPayInitialized message. Results arrive asynchronously, so tests wait with
 * awaitUnity or AppHost.await instead of asserting at once.
 */
package com.ixderia.dotsandco.pluspay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.ixderia.AppHost;
import com.ixderia.dotsandco.net.HttpAPI;
import com.ixderia.dotsandco.unity.PlusPayUnity;
import com.ixderia.dotsandco.utils.CryptHelper;
import com.ixderia.dotsandco.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlusPayTest {
    private StubServer server;
    private AppHost app;

    @Before
    public void start() throws Exception {
        server = StubServer.start();
        // AppHost clears the SDK and PlusPayHelper singletons, so no order or WeChat api from an
        // earlier test leaks into this one.
        app = new AppHost();
    }

    @After
    public void stop() {
        server.stop();
    }

    private String initWeiXinPay() {
        PlusPayUnity.initialize();
        PlusPayUnity.initWeiXinPay("player-9", "gems_60", "60 gems", "6.00");
        String message = app.awaitUnity("PlusPay.onPayInitialized(");
        // Strips the method name and the closing parenthesis; for example,
        // "PlusPay.onPayInitialized(PP12)" gives "PP12".
        return message.substring(message.indexOf('(') + 1, message.length() - 1);
    }

    @Test
    public void initializeMakesTheWeChatApiWhichFindsNoWeChatHere() {
        PlusPayUnity.initialize();
        assertNotNull(PlusPayHelper.getInstance().iwxapi);
        // The api object exists, but no WeChat app is installed under Robolectric, so the check
        // reports false.
        assertFalse(PlusPayUnity.isInstallWeiXin());
    }

    @Test
    public void initWeiXinPayShowsLoadingWhileTheServerMakesTheOrder() throws Exception {
        String orderId = initWeiXinPay();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        // By the time onPayInitialized arrives, the progress dialog has been shown and hidden
        // again, so the latest dialog is that ProgressDialog and it is no longer showing.
        assertFalse(loading.isShowing());
        // The first request the stub received is the order creation; the stub exposes its route
        // and decoded body.
        StubServer.Received order = server.received.get(0);
        assertEquals("/pay/pay_weixin.php", order.route);
        assertEquals("player-9", order.body.getString("player_id"));
        assertEquals("gems_60", order.body.getString("product_id"));
        assertEquals("60 gems", order.body.getString("product_info"));
        // The price passed as the text "6.00" arrives in the body as the number 6.0.
        assertEquals(6.0, order.body.getDouble("price"), 0);
        assertTrue(orderId.startsWith("PP"));
    }

    @Test
    public void initWeiXinPayAnsweredWithAnErrorStatusFailsAndHidesTheLoading() {
        // Makes the stub answer with HTTP 500, which should reach Unity as the text "HTTP ERROR
        // 500".
        server.errorStatus = 500;
        PlusPayUnity.initialize();
        PlusPayUnity.initWeiXinPay("player-9", "gems_60", "60 gems", "6.00");
        assertEquals("PlusPay.onPayFailure(HTTP ERROR 500)", app.awaitUnity("PlusPay.onPayFailure("));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void payWithWeiXinSendsTheServersRequestOnceAndRefusesWithoutOne() throws Exception {
        // Before any order exists there is nothing to send, so the call is refused with "request
        // is null".
        PlusPayUnity.payWithWeiXin();
        assertEquals("PlusPay.onPayFailure(request is null)", app.awaitUnity("PlusPay.onPayFailure("));

        initWeiXinPay();
        final IWXAPI wechat = PlusPayHelper.getInstance().iwxapi;
        final List<BaseReq> sent = new CopyOnWriteArrayList<>();
        // A dynamic proxy around the real IWXAPI records each sendReq argument and forwards every
        // call unchanged, so the PayReq can be inspected without WeChat installed.
        PlusPayHelper.getInstance().iwxapi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[] {IWXAPI.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add((BaseReq) args[0]);
                    }
                    return method.invoke(wechat, args);
                });
        PlusPayUnity.payWithWeiXin();
        AppHost.await("sendReq", () -> !sent.isEmpty());
        PayReq request = (PayReq) sent.get(0);
        assertEquals("YOUR_WX_APP_ID", request.appId);
        assertEquals("Sign=WXPay", request.packageValue);
        assertEquals("stub-merchant", request.partnerId);
        assertTrue(request.prepayId.startsWith("wx"));
        assertEquals(32, request.sign.length());
        // Cleared so the awaitUnity below matches the new failure rather than the one from the
        // start of the test.
        app.unity.clear();
        PlusPayUnity.payWithWeiXin();
        assertEquals("PlusPay.onPayFailure(request is null)", app.awaitUnity("PlusPay.onPayFailure("));
        // The second payWithWeiXin found no request, and sent still holds one item, so the order's
        // request was sent only once.
        assertEquals(1, sent.size());
    }

    @Test
    public void checkPayOrderReportsAnUnpaidOrder() {
        String orderId = initWeiXinPay();
        PlusPayUnity.checkPayOrder(orderId);
        // The stub reports a freshly made order as unpaid, in the form "<orderId> status: 2".
        assertEquals("PlusPay.onPayFailure(" + orderId + " status: 2)", app.awaitUnity("PlusPay.onPayFailure("));
    }

    @Test
    public void showAndHideLoading() {
        PlusPayUnity.showLoading();
        // showLoading does not show the dialog at once, so the test runs the main looper until it
        // appears.
        AppHost.await("the loading dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        PlusPayUnity.hideLoading();
        AppHost.await("the dialog to go", () -> !loading.isShowing());
    }

    @Test
    public void payWithAliPayReturns() throws Exception {
        // Runs on its own thread so a call that blocks cannot hang the test; join waits up to ten
        // seconds, and the thread must have ended by then.
        Thread pay = new Thread(() -> PlusPayHelper.getInstance().payWithAliPay(app.activity));
        pay.start();
        pay.join(10_000);
        assertFalse(pay.isAlive());
    }

    /** A result intent as WeChat's app sends it: the response with WeChat's token and checksum. */
    private static Intent fromWeChat(PayResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String content = "weixin://sendresp?appid=YOUR_WX_APP_ID";
        return new Intent().putExtras(bundle)
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
                .putExtra(ConstantsAPI.CONTENT, content)
                .putExtra(ConstantsAPI.SDK_VERSION, Build.SDK_INT)
                .putExtra(ConstantsAPI.APP_PACKAGE, "com.tencent.mm")
                .putExtra(ConstantsAPI.CHECK_SUM, com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, "com.tencent.mm"));
    }

    @Test
    public void wechatsResultReachesThePaymentHelperThroughTheEntryActivity() throws Exception {
        initWeiXinPay();
        PayResp resp = new PayResp();
        resp.errCode = PayResp.ErrCode.ERR_OK;
        resp.prepayId = "wx1";
        app.unity.clear();
        // setup runs onCreate, which hands the intent to PlusPayHelper and calls finish, so the
        // activity is already finishing when setup returns.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(resp)).setup().get();
        assertTrue(entry.isFinishing());
        // Success reports the product id of the order created by initWeiXinPay.
        assertEquals("PlusPay.onPaySuccess(gems_60)", app.awaitUnity("PlusPay.onPaySuccess("));

        PayResp cancelled = new PayResp();
        cancelled.errCode = PayResp.ErrCode.ERR_USER_CANCEL;
        cancelled.errStr = "cancel";
        // A failure is reported as the errCode, " : ", then errStr; here that is "-2 : cancel".
        Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(cancelled)).setup();
        assertEquals("PlusPay.onPayFailure(-2 : cancel)", app.awaitUnity("PlusPay.onPayFailure("));
    }

    @Test
    public void requestsAreEncryptedAsTheServerDecryptsThem() throws Exception {
        // CryptHelper is given only the app id, while the stub takes this longer secret; the two
        // round trips below check that the two sides still agree.
        String secret = "YOUR_WX_APP_ID" + "PLACEHOLDER";
        // Contains a non-ASCII character to check that it survives encryption and decryption in
        // both directions.
        String text = "{\"order_id\":\"PP1\",\"note\":\"\u00e9\"}";
        assertEquals("PP1", StubServer.decrypt(CryptHelper.encrypt(text, "YOUR_WX_APP_ID"), secret).getString("order_id"));
        assertEquals(text, CryptHelper.decrypt(StubServer.encrypt(text, secret), "YOUR_WX_APP_ID"));

        final List<Integer> status = new CopyOnWriteArrayList<>();
        // Although the host names another server, the assertions below expect the stub to receive
        // this request.
        HttpAPI.APIRequest request = new HttpAPI.Builder().setHost("api.payments.example").setPath("pay/check_order.php")
                .setAppId("YOUR_WX_APP_ID").addParameter("order_id", "PP404").build();
        request.go(new HttpAPI.APICallback() {
            @Override
            public void onSuccess(JSONObject resultJson) {
                // A JSON answer's errcode and a transport failure's code go into the same list.
                // The test expects 1 either way for the unknown order PP404.
                status.add(resultJson.optInt("errcode"));
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                status.add(errorCode);
            }
        });
        AppHost.await("the answer", () -> !status.isEmpty());
        assertEquals(Integer.valueOf(1), status.get(0));
        assertEquals("/pay/check_order.php", server.received.get(0).route);
        assertEquals("PP404", server.received.get(0).body.getString("order_id"));
    }
}
