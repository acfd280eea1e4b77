package com.td.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 公文的一个页签：key 是页签的序号（"1" 到 "4"，依次为公文、正文、流程、意见），value 是页签上显示的名字。
 * 列表把一篇公文的页签（tabconfig）作为 Serializable 交给 documentview2。
 */
public class DocTabConfigInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String key;
	private String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** The tabs of a row's "tabconfig" array ({key, value} each), as the lists' page loads read them. */
	public static List<DocTabConfigInfo> listOf(JSONArray tabconfig) throws JSONException {
		List<DocTabConfigInfo> tabs = new ArrayList<DocTabConfigInfo>();
		for (int i = 0; i < tabconfig.length(); i++) {
			DocTabConfigInfo tab = new DocTabConfigInfo();
			tab.setKey(tabconfig.getJSONObject(i).getString("key"));
			tab.setValue(tabconfig.getJSONObject(i).getString("value"));
			tabs.add(tab);
		}
		return tabs;
	}
}
