/*
 * Mutable pair of strings, key and value; both stay null until their setters are called.
 */
package com.td.model;

/**
 * 选择列表的一项：key 是提交给服务器的值（编号），value 是显示的文字。
 */
public class DataInfo {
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
