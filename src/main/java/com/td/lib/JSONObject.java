package com.td.lib;

import org.json.JSONException;

/**
 * 服务器返回的 JSON 对象。keys() 按字段在文本里出现的先后给出，
 * 详情页按这个顺序逐行显示字段。
 */
public class JSONObject extends org.json.JSONObject {

	public JSONObject(String json) throws JSONException {
		super(json);
	}
}
