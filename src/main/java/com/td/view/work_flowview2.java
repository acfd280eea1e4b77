/*
 * Adds two countersign entry points to the workflow page. The page's script calls
 * mobile_WriteSignature or mobile_ElectronicSignature. Each opens a signing screen for a result,
 * with the form and task identifiers as extras. onActivityResult reloads the web view only when
 * that screen returns its success code. Every other request code is passed on to the superclass
 * handler.
 */
package com.td.view;

import android.content.Intent;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.spiritxinxian.R;

/**
 * 办理工作流（待办）：页面与页面调用的接口同 work_flowview，另有会签——手写会签签名
 * （mobile_WriteSignature）和选用电子签章（mobile_ElectronicSignature），签好后重新载入页面。
 * Extras："detail_url" 办理页面的完整地址，"q_id" 流水号。
 */
public class work_flowview2 extends work_flowview {
	/**
	 * These two request codes are handled here and never reach work_flowview, so they must not
	 * clash with codes it uses.
	 */
	private static final int COUNTERSIGN_REQUEST_CODE = 3;
	private static final int ELECTRON_SIGN_REQUEST_CODE = 4;
	/** Electronic_signature 存好 workflow_sign 签章后的返回码 */
	private static final int ELECTRON_SIGN_RESULT_CODE = 123;

	//会签签名
	@JavascriptInterface
	public void mobile_WriteSignature(String form_id, String data_id, String item_id, String taskPk,
			String signOrder, String keyId) {
		Intent intent;
		// Devices whose model name contains "EBEN" get DocumentScrawlDialog instead of
		// write_signature, and both receive the same extras.
		if (Build.MODEL.indexOf("EBEN") != -1) {
			intent = new Intent(work_flowview2.this, DocumentScrawlDialog.class);
		} else {
			intent = new Intent(work_flowview2.this, write_signature.class);
		}
		intent.putExtra("type", "write");
		intent.putExtra("form_id", form_id);
		intent.putExtra("data_id", data_id);
		intent.putExtra("item_id", item_id);
		intent.putExtra("taskPk", taskPk);
		intent.putExtra("signOrder", signOrder);
		intent.putExtra("keyId", keyId);
		this.startActivityForResult(intent, COUNTERSIGN_REQUEST_CODE);
		// The transition animation is set right after starting the signing screen.
		this.overridePendingTransition(R.anim.alpha_scale_rotate1, R.anim.my_alpha_action);
	}

	//会签电子签章：bind_data 是可选的签章（JSON 数组：id、seal_pic、password、seal_name）
	@JavascriptInterface
	public void mobile_ElectronicSignature(String form_id, String data_id, String item_id, String bind_data,
			String taskPk, String signOrder, String keyId) {
		Intent intent = new Intent(work_flowview2.this, Electronic_signature.class);
		intent.putExtra("type", "workflow_sign");
		intent.putExtra("form_id", form_id);
		intent.putExtra("data_id", data_id);
		intent.putExtra("item_id", item_id);
		intent.putExtra("bind_data", bind_data);
		intent.putExtra("taskPk", taskPk);
		intent.putExtra("signOrder", signOrder);
		intent.putExtra("keyId", keyId);
		this.startActivityForResult(intent, ELECTRON_SIGN_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == COUNTERSIGN_REQUEST_CODE) {
			// The write_signature code is expected whichever of the two signing screens was
			// opened. Any other result, such as a cancel, leaves the page unchanged.
			if (resultCode == write_signature.WRITESIGNATURE_RESULT_CODE) {
				((WebView) findViewById(R.id.webView1)).reload();
			}
		} else if (requestCode == ELECTRON_SIGN_REQUEST_CODE) {
			// Only this code triggers a reload, so the page shows the new seal only after a
			// successful save.
			if (resultCode == ELECTRON_SIGN_RESULT_CODE) {
				((WebView) findViewById(R.id.webView1)).reload();
			}
		} else {
			// Codes handled above are not passed on to the superclass.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
