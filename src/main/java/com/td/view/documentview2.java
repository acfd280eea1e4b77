/*
 * Renames up to four tab labels from the "tabconfig" extra once the base page is built.
 */
package com.td.view;

import android.os.Bundle;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.model.DocTabConfigInfo;

import java.util.List;

/**
 * 办理或查看一篇公文（待办、已办、待阅、已阅、已签收、查询结果）：页面与页面调用的接口同
 * documentview_agent，页签的名字取自列表给的 tabconfig（key 为页签序号 "1" 到 "4"，value 为名字）。
 * Extras："detail_url" 页面的完整地址，"q_id"、"ftype"、"title"，"tabconfig"（List&lt;DocTabConfigInfo&gt;，可为空）。
 */
public class documentview2 extends documentview_agent {
	private static final int[] TAB_TEXTS = { R.id.tabtext1, R.id.tabtext2, R.id.tabtext3, R.id.tabtext4 };

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The tab views are looked up only after the superclass onCreate, which is where the
		// content view is set.
		super.onCreate(savedInstanceState);
		List<DocTabConfigInfo> tabconfig = (List<DocTabConfigInfo>) getIntent().getSerializableExtra("tabconfig");
		// Without a config the layout's default tab names stay.
		if (tabconfig == null) {
			return;
		}
		for (DocTabConfigInfo tab : tabconfig) {
			for (int i = 0; i < TAB_TEXTS.length; i++) {
				// Keys are compared as the text "1" to "4". For example, key "2" sets tabtext2.
				// Other keys are ignored, and a later duplicate key overwrites an earlier one.
				if (String.valueOf(i + 1).equals(tab.getKey())) {
					((TextView) findViewById(TAB_TEXTS[i])).setText(tab.getValue());
				}
			}
		}
	}
}
