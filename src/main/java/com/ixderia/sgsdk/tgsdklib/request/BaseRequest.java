/*
 * Base for HTTP calls to the SDK's server: execute gathers params through addCommonParams,
 * encrypts them as JSON with the app ID and POSTs them to the endpoint, with the params' a and c
 * values appended as a query string. OkHttp answers on its own thread. The reply is decrypted,
 * parsed as JSON and checked for optcode, and only then does the subclass's parseResponse build
 * the map handed to the listener. Every outcome, success or failure, reaches the listener only
 * through dispatchSuccess or dispatchError, which do nothing when no listener is set.
 */
package com.ixderia.sgsdk.tgsdklib.request;

import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest {
    // 接收服務器調用的監聽器
    public interface Listener {
        /**
         * Reached through TGSDK.runAtUIThread; rsp may be null, since CounterRequest and
         * UserBaseRequest pass null on success in some cases.
         */
        void onSuccess(BaseRequest sender, Map<String, String> rsp);

        /**
         * error is plain text: an IOException message or the message of a TGHttpException naming
         * the URL.
         */
        void onError(BaseRequest sender, String error);
    }

    public Object tag;

    public Listener listener;

    // 請求參數列表
    protected Map<String, String> params;
    /**
     * One OkHttpClient per request instance; execute enqueues on it, so the callbacks below run
     * off the calling thread.
     */
    protected OkHttpClient client;

    public BaseRequest() {
        this.params = new HashMap<String, String>();

        listener = null;
        client = new OkHttpClient();
    }

    /**
     * Passes the success callback to TGSDK.runAtUIThread rather than calling the listener on
     * OkHttp's callback thread; with no listener the result is dropped.
     */
    protected final void dispatchSuccess(final Map<String, String> retValues) {
        if (listener != null) {
            TGSDK.getInstance().runAtUIThread(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(BaseRequest.this, retValues);
                }
            });
        }
    }

    /**
     * Same hand-off as dispatchSuccess, for failures.
     */
    protected final void dispatchError(final String msg) {
        if (listener != null) {
            TGSDK.getInstance().runAtUIThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(BaseRequest.this, msg);
                }
            });
        }
    }

    protected static String toHttpUrl(String url) {
        int index = url.indexOf("://");
        if (index >= 0) {
            url = url.substring(index + "://".length());
        }

        String header = "https://";
        return header + url;
    }

    /**
     * Default target for user calls; subclasses may point elsewhere, and a configured tgSocialHost
     * replaces the host part.
     */
    protected String getEndpoint() {
        return configHost("tgSocialHost", "s.sdkservice.example/api_open.php?");
    }

    /**
     * The endpoint with its host replaced by the config value of hostKey, when one is set (see
     * TGSDK.enableTestServer).
     */
    protected static String configHost(String hostKey, String endpoint) {
        String host = TGSDK.getSDKConfig(hostKey);
        // Keeps the endpoint from its first '/' onwards: host "test.example" with
        // "s.sdkservice.example/api_open.php?" gives "test.example/api_open.php?".
        return host == null ? endpoint : host + endpoint.substring(endpoint.indexOf('/'));
    }

    /**
     * Runs at the start of each execute; subclasses call super and then add their own keys,
     * including the "c" and "a" that execute also puts in the URL.
     */
    protected void addCommonParams() {
        // 添加公共參數
        params.put("appid", TGSDK.getInstance().appID);
        params.put("publisherid", TGSDK.getInstance().publisherID);
        params.put("version", TGSDK.SDKVersion());
        params.put("platform", "android");
        params.put("deviceid", TGSDK.getInstance().udid);
        params.put("channelid", TGSDK.getInstance().channelID);
    }

    /**
     * Called on the network thread only after optcode is true; its return value, which may be
     * null, is what onSuccess receives.
     */
    protected abstract Map<String, String> parseResponse(JSONObject jsonRsp);

    public void execute() {
        try {
            // Read once and passed both to encrypt and decrypt and to the YoMob-App-ID header, so
            // request and reply use the same value.
            final String sdkAppId = TGSDK.getInstance().appID;

            // 添加通用參數
            addCommonParams();

            // 獲取目標地址
            String endPoint = toHttpUrl(getEndpoint());

            // 參數序列化並加密
            String data = TGSDKUtil.encrypt(TGSDKUtil.mapToJson(params), sdkAppId);

            String urlParams = String.format("a=%s&c=%s", params.get("a"), params.get("c"));
            String target = endPoint;
            // An endpoint already ending in "?" takes the query directly; otherwise a "?" is
            // inserted first.
            if (target.substring(endPoint.length() - 1).equalsIgnoreCase("?")) {
                target += urlParams;
            } else {
                target += "?" + urlParams;
            }

            final String finalEndpoint = target;
            // This URL check is the only step here that throws MalformedURLException, which the
            // outer catch reports to the listener.
            final URL finalTarget = new URL(finalEndpoint);

            // 構造Request
            Request request = new Request.Builder().url(finalTarget).addHeader("User-Agent", "TGSDK")
                    .addHeader("Content-Type", "text/plain").addHeader("YoMob-App-ID", sdkAppId)
                    .post(RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), data)).build();

            // 執行調用
            client.newCall(request).enqueue(new Callback() {
                // 發生異常
                @Override
                public void onFailure(Call call, IOException e) {
                    TGSDKUtil.warning("Request Error : " + e.getLocalizedMessage());
                    TGSDKUtil.postCatchedExceptionToBugly(e);
                    dispatchError(e.getLocalizedMessage());
                }

                // 調用成功
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // 檢查返回狀態
                    if (!response.isSuccessful()) {
                        // Non-2xx status: the response is closed here because the finally block
                        // below is not reached, and the error names the URL and the status code.
                        response.close();
                        dispatchError(new TGHttpException("TGSDK HTTP STATUS ERROR", "[" + finalEndpoint + "] Statue = " + response.code()).getMessage());
                        return;
                    }

                    // 接收返回數據
                    ResponseBody rspBody = response.body();
                    // string() reads the whole body; the decrypted text must be non-empty JSON to
                    // go further.
                    String rspText = TGSDKUtil.decrypt(rspBody.string(), sdkAppId);
                    if (rspText == null || rspText.length() == 0) {
                        rspBody.close();
                        dispatchError(new TGHttpException("TGSDK HTTP ERROR", "[" + finalEndpoint + "] Body is empty").getMessage());
                        return;
                    }

                    // 轉換成json遍歷返回值
                    try {
                        JSONObject jsonRsp = new JSONObject(rspText);

                        // Early returns inside this try still run the finally block that closes
                        // the body.
                        if (!jsonRsp.has("optcode")) {
                            dispatchError(new TGHttpException("TGSDK HTTP ERROR", "[" + finalEndpoint + "] optcode not found").getMessage());
                            return;
                        }

                        // String.valueOf accepts both a JSON boolean true and the string "true";
                        // anything else is treated as a server error.
                        String opt = String.valueOf(jsonRsp.get("optcode"));
                        if (opt.equalsIgnoreCase("true")) {
                            // 訪問成功派發事件
                            dispatchSuccess(parseResponse(jsonRsp));
                        } else {
                            // 訪問出錯，tg返回錯誤

                            String errorMessage = "";
                            // The error text is errcode plus info, else message, else "unknow":
                            // {"optcode":false,"errcode":101,"info":"bad"} gives "101 : bad",
                            // while {"optcode":0} gives "unknow".
                            if (jsonRsp.has("errcode")) {
                                errorMessage = jsonRsp.get("errcode") + " : ";
                            }

                            if (jsonRsp.has("info")) {
                                errorMessage += jsonRsp.get("info");
                            } else {
                                if (jsonRsp.has("message")) {
                                    errorMessage += jsonRsp.get("message");
                                } else {
                                    errorMessage += "unknow";
                                }
                            }

                            dispatchError(new TGHttpException("TGSDK HTTP RETURN ERROR", "[" + finalEndpoint + "] " + errorMessage).getMessage());
                        }
                    } catch (JSONException ex) {
                        // Malformed JSON, or a failed get on a key, lands here and is reported
                        // with the URL.
                        dispatchError(new TGHttpException("TGSDK HTTP RESPONSE PARSE ERROR", "[" + finalEndpoint + "] " + ex.getLocalizedMessage()).getMessage());
                    } finally {
                        // 最後要關閉資源
                        rspBody.close();
                    }
                }
            });
        } catch (MalformedURLException ex) {
            if (listener != null) {
                dispatchError(ex.getLocalizedMessage());
            }
        }
    }
}
