/*
 * Wraps two payment-server calls on top of HttpAPI: checking an order's state and creating a
 * WeChat Pay order. Each call sends an encrypted request keyed by the given app id. Its
 * APICallback unpacks named JSON fields into a narrower callback, so network, HTTP and
 * missing-field errors all reach the caller as one kind of failure.
 */
package com.ixderia.dotsandco.net;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PlusPayAPI {

	/**
	 * Sends order_id and reads product_id and status from the reply. Any failure reports ("", -1),
	 * and nothing is reported when callback is null.
	 */
	public static void checkPayOrder(String appid, final String orderid, final CheckOrderCallback callback) {
		HttpAPI.APIRequest apiRequest = new HttpAPI.Builder()
				.setHost("api.payments.example")
				.setPath("/pay/check_order.php")
				.setAppId(appid)
				.addParameter("order_id", orderid)
				.build();
		apiRequest.go(new HttpAPI.APICallback() {
			@Override
			public void onSuccess(JSONObject resultJson) {
				if (callback != null) {
					try {
						String product = resultJson.getString("product_id");
						int status = resultJson.getInt("status");
						Log.d("PlusPay", "CheckPayOrder Result : " + status + ", " + product);
						callback.onCheckOrderResult(product, status);
					} catch (JSONException e) {
						e.printStackTrace();
						// -1 marks both a missing field here and a transport failure in onFailure
						// below.
						callback.onCheckOrderResult("", -1);
					}
				}
			}

			@Override
			public void onFailure(int errorCode, String errorMsg) {
				Log.d("PlusPay", "CheckPayOrder Failure : " + errorCode + "-" + errorMsg);
				if (callback != null) {
					callback.onCheckOrderResult("", -1);
				}
			}
		});
	}

	public interface CheckOrderCallback {
		void onCheckOrderResult(String productId, int status);
	}

	/**
	 * Sends player, product, description and the float price as a JSON number, and hands the
	 * signed payment fields back to the caller.
	 */
	public static void wxUnifiedorder(
			final String appid,
			String playerId,
			String productId,
			String productInfo,
			float price,
			final WXUnifiedorderCallback callback
	) {

		HttpAPI.APIRequest apiRequest = new HttpAPI.Builder()
				.setHost("api.payments.example")
				.setPath("/pay/pay_weixin.php")
				.setAppId(appid)
				.addParameter("player_id", playerId)
				.addParameter("product_id", productId)
				.addParameter("product_info", productInfo)
				.addParameter("price", price)
				.build();

		apiRequest.go(new HttpAPI.APICallback() {
			@Override
			public void onSuccess(JSONObject resultJson) {
				if (callback != null) {
					try {
						// timestamp is read with get and String.valueOf, so a number such as 12345
						// and the string "12345" both arrive as "12345".
						callback.onSuccess(
								resultJson.getString("appid"),
								resultJson.getString("noncestr"),
								resultJson.getString("package"),
								resultJson.getString("partnerid"),
								resultJson.getString("prepayid"),
								String.valueOf(resultJson.get("timestamp")),
								resultJson.getString("sign"),
								resultJson.getString("orderid")
						);
					} catch (JSONException e) {
						// Only the JSON exception message is passed on. The errorCode from the
						// transport failure below is dropped as well.
						callback.onFailure(e.getLocalizedMessage());
					}
				}
			}

			@Override
			public void onFailure(int errorCode, String errorMsg) {
				if (callback != null) {
					callback.onFailure(errorMsg);
				}
			}
		});
	}


	public interface WXUnifiedorderCallback {
		void onSuccess(
				String appid,
				String noncestr,
				String packageValue,
				String partnerid,
				String prepayid,
				String timestamp,
				String sign,
				String orderid
		);

		void onFailure(String errorMsg);
	}
}
