/*
 * A counter event request. The constructors build a JSON payload once, holding SDK identity, a
 * timestamp and enriched metadata, and execute POSTs that payload, encrypted, to the counter
 * endpoint. Unlike BaseRequest it sends no params or query string and ignores the reply body,
 * reporting only the HTTP status. fromJson rebuilds a request from a payload string produced
 * earlier and keeps that text unchanged.
 */
package com.ixderia.sgsdk.tgsdklib.request;

import android.os.Build;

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
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class CounterRequest extends BaseRequest {
    /**
     * Device brand, model and OS release joined by underscores, computed once when the class
     * loads.
     */
    private static final String SYSTEM_INFO = Build.BRAND + "_" + Build.MODEL + "_" + Build.VERSION.RELEASE;

    public int serial = 0;
    public long lastTime = -1L;
    public boolean requeue = true;

    private String counterId = null;
    private String payload = null;

    /**
     * Used only by fromJson, which sets counterId and payload itself.
     */
    private CounterRequest() {

    }

    /**
     * Copies the map into a JSON object. A null or empty map gives empty metadata, and a
     * JSONException stops the copy but still builds the payload from the keys already copied.
     */
    public CounterRequest(String id, HashMap<String, String> metadata) {
        counterId = id;

        JSONObject metadataJson = new JSONObject();
        try {
            // 構造metadata
            if (metadata != null && !metadata.isEmpty()) {
                for (String key : metadata.keySet()) {
                    metadataJson.put(key, metadata.get(key));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        populate(id, metadataJson);
    }

    /**
     * The given object is modified in place: populate adds udid, net, system and bundleid to it.
     */
    public CounterRequest(String id, JSONObject metadata) {
        populate(id, metadata);
    }

    /**
     * Only counterid is parsed; the payload is kept verbatim, so its original time and metadata
     * are sent again. Invalid JSON or a missing counterid throws JSONException even though none is
     * declared.
     */
    public static CounterRequest fromJson(String json) {
        try {
            JSONObject payload = new JSONObject(json);
            CounterRequest req = new CounterRequest();
            req.counterId = String.valueOf(payload.get("counterid"));
            req.payload = json;

            return req;
        } catch (JSONException ex) {
            // 解析失敗時原樣拋出異常
            throw sneakyThrow(ex);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private void populate(String id, JSONObject metadata) {
        counterId = id;

        JSONObject counterInfo = new JSONObject();
        try {
            // 自動添加SDK必要metadata
            metadata.put("udid", TGSDK.getInstance().udid);

            // isWIFI results 0, 1 and 2 map to "3g", "wifi" and "unknow"; any other value leaves
            // net unset.
            int wifi = TGSDK.isWIFI();
            if (0 == wifi) {
                // 3G
                metadata.put("net", "3g");
            } else if (1 == wifi) {
                // WIFI
                metadata.put("net", "wifi");
            } else if (2 == wifi) {
                // unknow
                metadata.put("net", "unknow");
            }

            metadata.put("system", SYSTEM_INFO);
            metadata.put("bundleid", TGSDK.getInstance().bundleID);

            // 構造counter
            counterInfo.put("appid", TGSDK.getInstance().appID);
            counterInfo.put("publisherid", TGSDK.getInstance().publisherID);
            counterInfo.put("channelid", TGSDK.getInstance().channelID);
            String tgid = TGSDK.getInstance().tgid;
            // userid is sent as an empty string until tgid is known.
            counterInfo.put("userid", tgid != null ? tgid : "");
            counterInfo.put("counterid", counterId);
            counterInfo.put("version", TGSDK.SDKVersion());
            counterInfo.put("platform", "2");
            // Seconds since the epoch as text, captured at construction: 1700000000123 ms gives
            // "1700000000". Metadata is then nested as a JSON string, not as an object.
            counterInfo.put("time", String.valueOf(System.currentTimeMillis() / 1000L));

            // 加入metadata
            counterInfo.put("metadata", metadata.toString());

            // 序列化為JSON String
            payload = counterInfo.toString();
        } catch (JSONException e) {
            // payload is assigned last, so on failure it keeps its earlier value, which is null
            // for a new request.
            e.printStackTrace();
        }
    }

    public final String getCounterId() {
        return counterId;
    }

    public final String getPayload() {
        return payload;
    }

    @Override
    protected String getEndpoint() {
        return configHost("tgCounterHost", "counter.sdkservice.example/api_client.php");
    }

    /**
     * Counter calls carry their data in payload, and the execute below never calls this.
     */
    @Override
    protected void addCommonParams() {
        // 不需要添加common參數
    }

    /**
     * The reply is not parsed; success is reported with a null map.
     */
    @Override
    protected Map<String, String> parseResponse(JSONObject rspJson) {
        // 沒有返回信息
        return null;
    }

    @Override
    public void execute() {
        try {
            String endpoint = getEndpoint();
            if (endpoint == null) {
                // 沒有測試端點暫時忽略
                dispatchError("Test site not ready");
                return;
            }

            // No a/c query is appended; the counter endpoint is used as it is, only forced to
            // HTTPS.
            final String finalEndpoint = toHttpUrl(endpoint);

            final URL target = new URL(finalEndpoint);

            final String sdkAppId = TGSDK.getInstance().appID;
            // The whole prebuilt payload is encrypted with the app ID; nothing is added at send
            // time.
            final String encData = TGSDKUtil.encrypt(payload, sdkAppId);

            // 構造Request
            Request request = new Request.Builder().url(target).addHeader("User-Agent", "TGSDK")
                    .addHeader("Content-Type", "text/plain").addHeader("YoMob-App-ID", sdkAppId)
                    .post(RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), encData)).build();

            // 執行調用
            client.newCall(request).enqueue(new Callback() {
                // 發生異常
                @Override
                public void onFailure(Call call, IOException e) {
                    TGSDKUtil.postCatchedExceptionToBugly(e);
                    dispatchError(e.getLocalizedMessage());
                }

                // 調用成功
                @Override
                public void onResponse(Call call, Response response) {
                    // 檢查返回狀態
                    if (!response.isSuccessful()) {
                        // Only the status code decides the outcome; the body is neither decrypted
                        // nor read, and both branches fall through to close it.
                        dispatchError(new TGHttpException("COUNTER HTTP ERROR", "STATUS Error : " + response.code()).getMessage());
                    } else {
                        dispatchSuccess(null);
                    }

                    // 最後要關閉資源
                    response.body().close();
                }
            });
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            dispatchError(ex.getLocalizedMessage());
        }
    }
}
