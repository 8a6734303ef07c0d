package com.norritra.android.interfaces;

import com.norritra.android.data.UnityResponse;

/**
 * Completed when Unity answers a request with "$callback" under the request's nonce.
 */
public interface UnityCallback {
	void onResponse(UnityResponse response);
}
