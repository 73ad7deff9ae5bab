/*
 * Runs the SDK against a local StubServer to check what it sends and how it handles answers:
 * device binding and session counters at start, platform and partner accounts, counter payloads,
 * and keeping counters across failed sends. Each test gets a fresh server and AppHost before it
 * runs, and the server is stopped after it. The server records each request with its route, host
 * and JSON body in received, and counters(id) lists the counters sent under an id.
 */
package com.ixderia.sgsdk.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.ixderia.AppHost;
import com.ixderia.sgsdk.tgsdklib.manager.RequestManager;
import com.ixderia.sgsdk.tgsdklib.request.CounterRequest;
import com.ixderia.sgsdk.tgsdklib.unity.TGSDKUnityMethods;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    private StubServer server;
    private AppHost app;

    @Before
    public void start() throws Exception {
        server = StubServer.start();
        app = new AppHost();
        // Android reads android_id through Settings.System from Secure; Robolectric keeps the two apart
        Settings.System.putString(app.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Waiting for the active counter as well as initSDK means start-up has reached the server
     * before a test reads server.received or stops the server.
     */
    private void initialize() {
        TGSDKUnityMethods.initialize();
        app.awaitUnity("TGSDK.initSDK(");
        awaitCounter("active");
    }

    private List<JSONObject> awaitCounter(String id) {
        return AppHost.awaitCounter(server, id);
    }

    @Test
    public void initializeBindsTheDeviceAndCountsTheSession() throws Exception {
        initialize();
        // tgid is the id bound to this device at start, and the same value must be persisted under
        // "tgid" in the com.ixderia.tgsdk preferences.
        String tgid = TGSDK.getInstance().tgid;
        assertNotNull(tgid);
        assertEquals(tgid, app.activity.getSharedPreferences("com.ixderia.tgsdk", 0).getString("tgid", null));
        // The first request of a start must be user/register, carrying the partner "default" and
        // the android_id as p_uid, which is why start() stores device-1.
        StubServer.Received bind = server.received.get(0);
        assertEquals("user/register", bind.route);
        assertEquals("default", bind.body.getString("p_parter"));
        assertEquals("device-1", bind.body.getString("p_uid"));
        assertEquals(1, server.counters("newplayer").size());

        // Pausing and resuming the Robolectric activity must bring a session counter with the
        // manifest's bundle id and then a heartbeat.
        app.controller.pause().resume();
        assertEquals("com.ixderia.dotsandco", awaitCounter("session").get(0).getString("bundle_id"));
        awaitCounter("heartbeat");
    }

    @Test
    public void platformRegisterThenLoginAnswerTheAccountAndAWrongPasswordIsRefused() throws Exception {
        initialize();
        TGSDKUnityMethods.userPlatformRegister("ann", "secret");
        // The success message is kept whole: a login to the same account must send the same text
        // with Register replaced by Login, so both carry the same account id.
        String id = app.awaitUnity("TGSDK.userPlatformRegisterSuccess(");
        TGSDKUnityMethods.userPlatformLogin("ann", "secret");
        assertEquals(id.replace("Register", "Login"), app.awaitUnity("TGSDK.userPlatformLoginSuccess("));

        TGSDKUnityMethods.userPlatformLogin("ann", "wrong");
        // A refused login reports to Unity the request URL together with the server's error code 4
        // and its message.
        assertEquals("TGSDK.userPlatformLoginFailed(Fail:TGSDK HTTP RETURN ERROR : "
                + "[https://s.sdkservice.example/api_open.php?a=login&c=user] 4 : wrong password)",
                app.awaitUnity("TGSDK.userPlatformLoginFailed("));
    }

    @Test
    public void partnerRegisterLoginAndBindAnswerOneAccount() throws Exception {
        initialize();
        TGSDKUnityMethods.userPartnerRegister("uid-7", "facebook");
        // The regex removes everything up to the last '(' and the closing ')', so
        // "TGSDK.userPartnerRegisterSuccess(42)" leaves "42".
        String id = app.awaitUnity("TGSDK.userPartnerRegisterSuccess(").replaceAll(".*\\(|\\)", "");
        TGSDKUnityMethods.userPartnerLogin("uid-7", "facebook");
        assertEquals("TGSDK.userPartnerLoginSuccess(" + id + ")", app.awaitUnity("TGSDK.userPartnerLoginSuccess("));
        // Binding a second partner uid must answer an account different from the one registered,
        // and binding it again must answer that same account.
        TGSDKUnityMethods.userPartnerBind("uid-8", "facebook");
        String bound = app.awaitUnity("TGSDK.userPartnerBindSuccess(");
        // Cleared so the next awaitUnity cannot return the first bind's message.
        app.unity.clear();
        TGSDKUnityMethods.userPartnerBind("uid-8", "facebook");
        assertEquals(bound, app.awaitUnity("TGSDK.userPartnerBindSuccess("));
        assertTrue(!bound.equals("TGSDK.userPartnerBindSuccess(" + id + ")"));
    }

    @Test
    public void countersCarryTheirMetadataAndPaymentFields() throws Exception {
        initialize();
        // The metadata's level and the SDK's own bundle_id and udid must all arrive in the one
        // level_up counter.
        TGSDKUnityMethods.sendCounter("level_up", "{\"level\":3}");
        JSONObject level = awaitCounter("level_up").get(0);
        assertEquals("3", level.getString("level"));
        assertEquals("com.ixderia.dotsandco", level.getString("bundle_id"));
        assertEquals("device-1", level.getString("udid"));

        // Arguments run order id, product, currency, payment method, then four numbers; the
        // asserts pin quantity 2 and goodsAmount 120, and the two 6f values are not checked here.
        // userid must be the device's tgid.
        TGSDKUnityMethods.paymentCounter("order-1", "gems", "CNY", "weixin", 6f, 2, 6f, 120);
        JSONObject payment = awaitCounter("payment").get(0);
        assertEquals("gems", payment.getString("productId"));
        assertEquals("weixin", payment.getString("paymentMethod"));
        assertEquals("order-1", payment.getString("transactionId"));
        assertEquals("CNY", payment.getString("currency"));
        assertEquals("2", payment.getString("quantity"));
        assertEquals("120", payment.getString("goodsAmount"));
        assertEquals(TGSDK.getInstance().tgid, payment.getString("userid"));
    }

    @Test
    public void aCounterSentWhileTheServerIsDownIsKeptAndSentAfterTheNextSuccess() throws Exception {
        initialize();
        // With the server down both counters fail, but only the one sent through Unity is stored
        // under "pending" in com.ixderia.tgsdk.requests.
        server.stop();
        // The heartbeat goes out with false, and the assert below expects it never to be stored.
        TGSDK.SendCounter("heartbeat", false);
        TGSDKUnityMethods.sendCounter("offline", "");
        AppHost.await("the stored counter", () -> app.activity.getSharedPreferences("com.ixderia.tgsdk.requests", 0)
                .getString("pending", "").contains("offline"));
        // The sleep gives the heartbeat's failed send time to finish, so its absence from the
        // store is not just a matter of timing.
        Thread.sleep(300);
        assertTrue(!app.activity.getSharedPreferences("com.ixderia.tgsdk.requests", 0).getString("pending", "").contains("heartbeat"));

        // RequestManager is built again from the activity before the server comes back. The stored
        // counter must still go out after the next successful send, leaving nothing pending and no
        // heartbeat resent.
        RequestManager.createRequestManager(app.activity);
        server = StubServer.start();
        TGSDKUnityMethods.sendCounter("online", "");
        awaitCounter("offline");
        assertEquals(1, server.counters("online").size());
        assertEquals(0, server.counters("heartbeat").size());
        assertEquals(null, RequestManager.getInstance().getPendingRequest());
    }

    @Test
    public void aCounterAnsweredWithAnErrorStatusIsKeptAndSentOnceTheServerAnswers() throws Exception {
        initialize();
        // The stub answers with this HTTP status, and a 503 must be kept like a send to a stopped
        // server.
        server.errorStatus = 503;
        TGSDKUnityMethods.sendCounter("refused", "");
        AppHost.await("the stored counter", () -> app.activity.getSharedPreferences("com.ixderia.tgsdk.requests", 0)
                .getString("pending", "").contains("refused"));

        // With errorStatus back at 0 the stub answers normally again, and the next successful
        // counter must flush the refused one.
        server.errorStatus = 0;
        TGSDKUnityMethods.sendCounter("online", "");
        awaitCounter("refused");
        assertEquals(null, RequestManager.getInstance().getPendingRequest());
    }

    @Test
    public void theTestServerSwitchSendsEveryRequestToTheTestHosts() throws Exception {
        // The switch is set before initialize, so even the first request, the register, must reach
        // the social test host, and each counter the counter test host.
        TGSDKUnityMethods.enableTestServer();
        initialize();
        assertEquals("social.test-server.example", server.received.get(0).host);
        for (StubServer.Received r : server.received) {
            if (r.route.equals("counter")) {
                assertEquals("counter.test-server.example", r.host);
            }
        }
    }

    @Test
    public void aCounterPayloadCarriesTheSdkFieldsAndItsMetadataAsText() throws Exception {
        initialize();
        HashMap<String, String> metadata = new HashMap<>();
        metadata.put("bundleid", "mine");
        metadata.put("k", "v");
        // time is in whole seconds and may be at most one second after this reading.
        long before = System.currentTimeMillis() / 1000;
        // getPayload is read directly, without a send.
        JSONObject payload = new JSONObject(new CounterRequest("c1", metadata).getPayload());
        assertEquals("c1", payload.getString("counterid"));
        assertEquals("YOUR_TGSDK_APP_ID", payload.getString("appid"));
        assertEquals(TGSDK.getInstance().tgid, payload.getString("userid"));
        assertEquals("2", payload.getString("platform"));
        assertTrue(Long.parseLong(payload.getString("time")) - before <= 1);
        // metadata is nested as a JSON string. It keeps the caller's k, but the SDK's bundleid and
        // udid replace the caller's "mine".
        JSONObject inner = new JSONObject(payload.getString("metadata"));
        assertEquals("v", inner.getString("k"));
        assertEquals("com.ixderia.dotsandco", inner.getString("bundleid"));
        assertEquals("device-1", inner.getString("udid"));
        // The map passed in still holds exactly its two entries, so the fields the SDK adds go
        // into the payload only.
        assertEquals("v", metadata.get("k"));
        assertEquals(2, metadata.size());
    }
}
