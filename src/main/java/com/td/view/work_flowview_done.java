package com.td.view;

/**
 * 查看已办或已结束的工作流：页面与页面调用的接口同 work_flowview（页面只读，不再转交）。
 * Extras："detail_url" 页面的完整地址，"q_id" 流水号。
 */
public class work_flowview_done extends work_flowview {
}
