package com.ixderia.dotsandco.pluspay;

/**
 * Receives the stages of a purchase: order created with its id, payment succeeded, or payment
 * failed with a message.
 */
public interface PlusPayCallback {
	void onPayInitialized(String productId, String orderid);

	void onPaySuccess(String productId);

	void onPayFailure(String errorMsg);
}
