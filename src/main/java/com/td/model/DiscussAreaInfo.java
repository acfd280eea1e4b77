package com.td.model;

import java.io.Serializable;

/**
 * One discussion area of the server's area list: its id, its name and the address of its card
 * list (comment_url, appended to OaUrl). DiscussAreaList hands it to DiscussCardList as an extra.
 */
public class DiscussAreaInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String comment_url;
	private String name;
	private String q_id;

	public String getComment_url() {
		return comment_url;
	}

	public void setComment_url(String comment_url) {
		this.comment_url = comment_url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getQ_id() {
		return q_id;
	}

	public void setQ_id(String q_id) {
		this.q_id = q_id;
	}
}
