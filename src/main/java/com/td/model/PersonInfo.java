/*
 * Three-string bean. PersonAdapter's rows show name and priv_name; id is not displayed.
 */
package com.td.model;

/**
 * 外出督查名单里的一个人：id（用户编号）、姓名、角色。
 */
public class PersonInfo {
	private String id;
	private String name;
	private String priv_name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPriv_name() {
		return priv_name;
	}

	public void setPriv_name(String priv_name) {
		this.priv_name = priv_name;
	}
}
