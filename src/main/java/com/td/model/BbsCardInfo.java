package com.td.model;

/**
 * One card (post) of a discussion area's card list: its id, subject, author, time, whether it has
 * attachments ("1") and the address of its page (url, appended to OaUrl).
 */
public class BbsCardInfo {

	private String create_time;
	private String create_user;
	private String has_attachment;
	private String q_id;
	private String subject;
	private String url;

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public String getCreate_user() {
		return create_user;
	}

	public void setCreate_user(String create_user) {
		this.create_user = create_user;
	}

	public String getHas_attachment() {
		return has_attachment;
	}

	public void setHas_attachment(String has_attachment) {
		this.has_attachment = has_attachment;
	}

	public String getQ_id() {
		return q_id;
	}

	public void setQ_id(String q_id) {
		this.q_id = q_id;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
