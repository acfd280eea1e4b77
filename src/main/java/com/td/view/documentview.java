package com.td.view;

/**
 * 查看一篇待签收或草稿公文：页面与页面调用的接口同 documentview_agent（签收、签批、手写签名、
 * 附件和正文的下载）。
 * Extras："detail_url" 页面的完整地址；列表还带 "q_id"、"ftype"、"title"。
 */
public class documentview extends documentview_agent {
}
