package com.td.model;

import java.io.Serializable;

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
}
