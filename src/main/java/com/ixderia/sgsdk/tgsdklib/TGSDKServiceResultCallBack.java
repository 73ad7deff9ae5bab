package com.ixderia.sgsdk.tgsdklib;

import java.util.Map;

/**
 * Result of a TGSDK service call: initialize and the user requests.
 */
public interface TGSDKServiceResultCallBack
{
	void onSuccess(Object tag, Map<String, String> data);

	void onFailure(Object tag, String info);
}
