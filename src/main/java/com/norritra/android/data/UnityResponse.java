package com.norritra.android.data;

import com.norritra.android.Application;

/**
 * A message from Unity: the nonce it answers and its JSON param.
 */
public class UnityResponse {
	public int nonce;
	public String param;

	public UnityResponse() {
	}

	public <T> T getParam(Class<T> type) {
		return Application.getJson().fromJson(param, type);
	}
}
