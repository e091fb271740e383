package com.skt.gamecenter.dataset;

import org.json.JSONObject;

/**
 * The values of one object of a reply, such as one friend of a list.
 */
public class ResponseValueDataList {

	protected final JSONObject values;

	public ResponseValueDataList(JSONObject values) {
		this.values = values;
	}

	// null when the reply has no such value
	public String getResponseValue(String key) {
		return values.optString(key, null);
	}
}
