package com.zalvovan.unity;

import com.zalvovan.Result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer to one Unity call: the caller's handlerNum, the Result and any extra values, sent to
 * Unity as one JSON object.
 */
public class NMGMessage {
	private final JSONObject json = new JSONObject();

	public NMGMessage(int handlerNum, Result result) {
		put("handlerNum", handlerNum);
		put("resultCode", result.getCode());
		put("resultMessage", result.getMessage());
	}

	public void put(String key, Object value) {
		try {
			json.put(key, JSONObject.wrap(value));
		} catch (JSONException e) {
			throw new IllegalArgumentException(key, e);
		}
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
