/*
 * Adds only the flow_id string to the fields inherited from OutApproveInfo, which it reuses
 * unchanged.
 */
package com.td.model;

/**
 * 我发起的一条申请（外出、请假）：编号、标题、类型、审批人、提交时间、审批时间（没审批时为空串）、
 * 详情页地址（接在服务器地址后）；走工作流的请假有 flow_id（工作流编号），其余为 "0"。
 */
public class MystartInfo extends OutApproveInfo {
	private String flow_id;

	public String getFlow_id() {
		return flow_id;
	}

	public void setFlow_id(String flow_id) {
		this.flow_id = flow_id;
	}
}
