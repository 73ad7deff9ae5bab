/*
 * Builds JSON POST requests over HTTPS whose body is encrypted, and delivers the decrypted JSON
 * reply asynchronously. A caller fills a Builder with host, path, app id, query pairs and body
 * parameters. build() turns these into an APIRequest, which assembles the URL, serializes the
 * parameters to JSON, encrypts them with CryptHelper using the app id, and wraps URL and
 * ciphertext in an HttpAPI. go() posts that text through OkHttp, and the APIRequest receives
 * OkHttp's callback itself, decrypting the reply with the same app id and passing the parsed
 * object or an error to an APICallback.
 */
package com.ixderia.dotsandco.net;

import com.ixderia.dotsandco.utils.CryptHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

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

public class HttpAPI {
    private OkHttpClient client = null;
    private URL url = null;
    private String body = null;

    /**
     * On a malformed URL the stack trace is printed and url stays null; the body is stored either
     * way.
     */
    public HttpAPI(String urlStr, String body){
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        this.body = body;
    }

    /**
     * The client is created on first use. Each APIRequest builds its own HttpAPI, so requests do
     * not share a client.
     */
    private OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    public static class Builder {
        private String controller;
        private String action;
        private StringBuffer query = null;
        private HashMap<String, Object> body = null;
        private String host;
        private String path;
        private String appid;
        
        public Builder setAppId(String appId) {
            this.appid = appId;
            return this;
        }
        
        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setController(String controller) {
            this.controller = controller;
            return this;
        }

        public Builder setAction(String action) {
            this.action = action;
            return this;
        }

        /**
         * Each pair gets a leading "&": addQuery("a", 1).addQuery("b", "x") gives "&a=1&b=x", and
         * the URL then ends in "?&a=1&b=x". Values are appended as their String.valueOf text.
         */
        public Builder addQuery(String k, Object v) {
            if(this.query == null) {
                this.query = new StringBuffer(32);
            }
            this.query.append("&");
            this.query.append(k);
            this.query.append("=");
            this.query.append(v);
            return this;
        }

        /**
         * A repeated key replaces the earlier value, and HashMap does not keep insertion order, so
         * the JSON field order is not fixed.
         */
        public Builder addParameter(String k, Object v) {
            if(this.body == null) {
                this.body = new HashMap<>(16);
            }
            this.body.put(k, v);
            return this;
        }

        public APIRequest build() {
            return new APIRequest(this);
        }
    }

    public static class APIRequest implements Callback {
        private HttpAPI api;
        private String appid;
        private APICallback callback;

        private APIRequest(Builder builder) {
            this.appid = builder.appid;
            StringBuffer urlBuf = new StringBuffer();
            urlBuf.append("https://");
            urlBuf.append(builder.host);
            if(!builder.path.startsWith("/")) {
                urlBuf.append("/");
            }
            urlBuf.append(builder.path);
            if(builder.query != null ) {
                urlBuf.append("?");
                urlBuf.append(builder.query.toString());
            }
            // The HttpAPI is created only inside this branch, and go() reads it, so a request
            // needs at least one addParameter call before build().
            if(builder.body != null && !builder.body.isEmpty()) {
                JSONObject body = new JSONObject();
                // If put throws, the loop stops, and only the keys copied before the failure are
                // sent.
                try {
                    for (String key : builder.body.keySet()) {
                        body.put(key, builder.body.get(key));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String bodyStr = body.toString();
                // The app id passed here must match the one onResponse gives to decrypt, because
                // both sides of the exchange use it.
                String bodyEncrypt = CryptHelper.encrypt(bodyStr, builder.appid);
                api = new HttpAPI(urlBuf.toString(), bodyEncrypt);
            }
        }

        /**
         * enqueue returns at once. OkHttp later calls onResponse or onFailure on its own worker
         * thread, so APICallback methods do not run on the UI thread.
         */
        public void go(APICallback callback) {
            this.callback = callback;
            Request request = new Request.Builder().url(api.url)
                                .addHeader("User-Agent", "DotsAndCo")
                                .addHeader("Content-Type", "text/plain")
                                .post(RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), api.body))
                                .build();
            api.getClient().newCall(request).enqueue(this);
        }

        /**
         * Every failure reports code -1, including HTTP errors and parse errors that onResponse
         * sends here.
         */
        @Override
        public void onFailure(Call call, IOException e) {
            if(callback != null) {
                callback.onFailure(-1, e.getLocalizedMessage());
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // A non-2xx reply is closed and reported as a failure with a message such as "HTTP
            // ERROR 500".
            if(!response.isSuccessful()) {
                response.close();
                onFailure(call, new IOException("HTTP ERROR " + response.code()));
                return;
            }
            ResponseBody body = response.body();
			// body.string() reads the whole reply before decrypting it. A JSON parse error becomes
			// a failure, and finally closes the body on every path.
			try {
				String decryptBody = CryptHelper.decrypt(body.string(), appid);
				JSONObject jsonObject = new JSONObject(decryptBody);
				if(callback != null) {
					callback.onSuccess(jsonObject);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				onFailure(call, new IOException(e.getLocalizedMessage()));
			} finally {
				body.close();
			}
        }
    }

    /**
     * Both methods are invoked from OkHttp's worker thread.
     */
    public interface APICallback {
        void onSuccess(JSONObject resultJson);
        void onFailure(int errorCode, String errorMsg);
    }
}
