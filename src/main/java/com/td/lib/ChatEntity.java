/*
 * Holds one chat message as strings, plus the layout resource used to inflate its row. ChatAdapter
 * reads isvoicemsg to pick the row kind, uses duration to size voice buttons and appends the
 * attachment fields to base URLs. Only content, layoutID, send_name and timestamp can change after
 * construction.
 */
package com.td.lib;

public class ChatEntity {
	private String q_id;
	private String q_name;
	private String content;
	private String send_time;
	private String avatar_url;
	private String msg_type_name;
	private String isvoicemsg;
	private String attachment_url;
	private String attachment_name;
	private String duration;
	private String send_name;
	private String timestamp;
	private int layoutID;
	/**
	 * layoutID sits between attachment_name and duration here, unlike the field order; the
	 * neighbouring arguments are all Strings, so a swap among them still compiles.
	 */
	public ChatEntity(String q_id, String q_name, String content,
			String send_time, String avatar_url, String msg_type_name,
			String isvoicemsg, String attachment_url, String attachment_name,
			int layoutID,String duration,String send_name,String timestamp) {
		super();
		this.q_name=q_name;
		this.content = content;
		this.send_time = send_time;
		this.avatar_url = avatar_url;
		this.layoutID = layoutID;
		this.msg_type_name = msg_type_name;
		this.isvoicemsg = isvoicemsg;
		this.attachment_url = attachment_url;
		this.attachment_name = attachment_name;
		this.q_id = q_id;
		this.duration=duration;
		this.send_name=send_name;
		this.timestamp=timestamp;
	}

	public String getq_id() {
		return q_id;
	}

	public String getq_Name() {
		return q_name;
	}

	public String getContent() {
		return content;
	}

	public String getsend_Time() {
		return send_time;
	}

	public String getavatar_Url() {
		return avatar_url;
	}

	public String getisvoicemsg() {// 用于获取isvoicemsg字段
		return isvoicemsg;
	}

	public String getattachment_url() {
		return attachment_url;
	}

	public String getattachment_name() {
		return attachment_name;
	}
	public String getMsg_type_name() {
		return msg_type_name;
	}
	public void setContent(String content){
		this.content = content;
	}
	/**
	 * Kept as text; ChatAdapter parses it as an integer number of seconds for voice messages.
	 */
	public String getDuration(){
		return duration;
	}

	public int getLayoutID() {
		return layoutID;
	}

	public void setLayoutID(int layoutID) {
		this.layoutID = layoutID;
	}

	public String getSend_name() {
		return send_name;
	}

	public void setSend_name(String send_name) {
		this.send_name = send_name;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
