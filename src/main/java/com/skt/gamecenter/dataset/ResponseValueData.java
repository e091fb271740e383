package com.skt.gamecenter.dataset;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A whole reply of the game center server: its values and its named lists of objects.
 */
public class ResponseValueData extends ResponseValueDataList {

	public ResponseValueData(JSONObject values) {
		super(values);
	}

	public int getDataListSize(String name) {
		JSONArray list = values.optJSONArray(name);
		return (list == null) ? 0 : list.length();
	}

	public ResponseValueDataList getListData(int i, String name) {
		return new ResponseValueDataList(values.optJSONArray(name).optJSONObject(i));
	}
}
