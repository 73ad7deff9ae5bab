/*
 * Runs WeChat Pay purchases through one shared instance. initialize registers the WeChat API with
 * the app id from PlusPayParams. initWeiXinPay shows a loading dialog, asks the server for a
 * signed order and stores the resulting PayReq. payWithWeiXin sends that stored request to WeChat,
 * and the result comes back through handleIntent into onResp, which reports to the stored
 * callback. checkPayOrder separately asks the server for an order's status. The pending request,
 * product id, callback and dialog all live in the singleton, so the code expects one purchase at a
 * time, with calls in that order.
 */
package com.ixderia.dotsandco.pluspay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.ixderia.dotsandco.net.PlusPayAPI;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class PlusPayHelper implements IWXAPIEventHandler {
	private static PlusPayHelper instance = null;
	IWXAPI iwxapi = null;
	private String productId;
	private PlusPayCallback callback = null;
	private PayReq wxPayReq = null;
	private ProgressDialog loadingDlg = null;

	private PlusPayHelper() {

	}

	/**
	 * Creates the shared instance on the first call and returns it afterwards.
	 */
	public static PlusPayHelper getInstance() {
		if (instance == null)
			instance = new PlusPayHelper();
		return instance;
	}

	/**
	 * The dialog is created on the main looper because callers may be on another thread. Nothing
	 * is posted while a dialog is already stored.
	 */
	public void showLoading(final Activity activity) {
		Log.d("PlusPay", "...showLoading...");
		if (loadingDlg == null) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					Log.d("PlusPay", "showLoading...");
					loadingDlg = ProgressDialog.show(activity, "", "Loading...", true);
					loadingDlg.show();
				}
			});
		}
	}

	/**
	 * Clearing the field on the main thread lets a later showLoading create a new dialog.
	 */
	public void hideLoading() {
		Log.d("PlusPay", "...hideLoading...");
		if (loadingDlg != null) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					Log.d("PlusPay", "hideLoading...");
					loadingDlg.cancel();
					loadingDlg = null;
				}
			});
		}
	}

	/**
	 * Must run before handleIntent, isInstallWeiXin or payWithWeiXin, which all use iwxapi. When
	 * the id is null or empty, iwxapi stays unset.
	 */
	public void initialize(Activity activity) {
		String wx_app_id = PlusPayParams.getInstance().getWXAppID(activity);
		if (wx_app_id != null && wx_app_id.length() > 0) {
			iwxapi = WXAPIFactory.createWXAPI(activity, null);
			iwxapi.registerApp(wx_app_id);
		}
	}

	/**
	 * WeChat calls onReq or onResp on this object with the result carried by the intent.
	 */
	public void handleIntent(Intent intent) {
		iwxapi.handleIntent(intent, this);
	}

	/**
	 * The result is delivered on the main thread. Status 1 reports success with the server's
	 * product id, 2 reports failure as "<orderid> status: 2", and any other value, including -1
	 * for errors, is only logged.
	 */
	public void checkPayOrder(Activity activity, final String orderid, final PlusPayCallback callback) {
		String wx_app_id = PlusPayParams.getInstance().getWXAppID(activity);
		PlusPayAPI.checkPayOrder(wx_app_id, orderid, new PlusPayAPI.CheckOrderCallback() {
			@Override
			public void onCheckOrderResult(final String productId, final int status) {
				if (callback != null) {
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (1 == status) {
								callback.onPaySuccess(productId);
							} else if (2 == status) {
								callback.onPayFailure(orderid + " status: 2");
							} else {
								Log.d("PlusPay", "CheckOrder " + orderid + " = " + status);
							}
						}
					});
				}
			}
		});
	}

	public boolean isInstallWeiXin() {
		return iwxapi.isWXAppInstalled();
	}

	/**
	 * The callback and productId are stored before the server call, so a later onResp reports
	 * against this product.
	 */
	public void initWeiXinPay(final Activity activity, String playerId,
							  final String productId, String productInfo, float price, final PlusPayCallback callback) {
		showLoading(activity);
		this.callback = callback;
		this.productId = productId;

		String wx_app_id = PlusPayParams.getInstance().getWXAppID(activity);
		PlusPayAPI.wxUnifiedorder(wx_app_id, playerId, productId, productInfo, price, new PlusPayAPI.WXUnifiedorderCallback() {
			@Override
			public void onSuccess(
					final String appid,
					final String noncestr,
					final String packageValue,
					final String partnerid,
					final String prepayid,
					final String timestamp,
					final String sign,
					final String orderid) {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Builds the signed request from the server fields and keeps it for
						// payWithWeiXin. onPayInitialized hands over orderid, which checkPayOrder
						// can use later.
						hideLoading();
						PayReq request = new PayReq();
						request.appId = appid;
						request.partnerId = partnerid;
						request.prepayId = prepayid;
						request.packageValue = packageValue;
						request.nonceStr = noncestr;
						request.timeStamp = timestamp;
						request.sign = sign;
						wxPayReq = request;
						if (callback != null)
							callback.onPayInitialized(productId, orderid);
					}
				});
			}

			@Override
			public void onFailure(final String errorMsg) {
				if (callback != null) {
					// Both branches hide the dialog on the UI thread. Only the first one also
					// reports the error.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideLoading();
							callback.onPayFailure(errorMsg);
						}
					});
				} else {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideLoading();
						}
					});
				}
			}
		});
	}

	/**
	 * A non-null callback replaces the stored one. The pending request is cleared after sending,
	 * so a second call without a new initWeiXinPay reports "request is null".
	 */
	public void payWithWeiXin(final Activity activity, final PlusPayCallback callback) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					PlusPayHelper.this.callback = callback;
				}
				if (null != wxPayReq) {
					iwxapi.sendReq(wxPayReq);
				} else {
					if (callback != null) {
						callback.onPayFailure("request is null");
					}
				}

				wxPayReq = null;
			}
		});
	}

	public void payWithAliPay(Activity activity) {
		PayTask payTask = new PayTask(activity);
		boolean showLoading = true;
		payTask.pay("", showLoading);
	}

	@Override
	public void onReq(BaseReq baseReq) {

	}

	@Override
	public void onResp(BaseResp baseResp) {
		// Only pay responses are handled, and they clear any pending request. ERR_OK reports the
		// stored productId; other codes report "errCode : errStr".
		hideLoading();
		//wechat
		if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			wxPayReq = null;
			if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
				if (callback != null) {
					callback.onPaySuccess(productId);
				}
			} else {
				if (callback != null) {
					callback.onPayFailure(baseResp.errCode + " : " + baseResp.errStr);
				}
			}
		}
	}
}
