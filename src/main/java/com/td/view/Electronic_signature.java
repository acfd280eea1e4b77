/*
 * Shows the user's seals, parsed from a JSON array passed in the intent, and saves the chosen seal
 * to the server after a password prompt. A tapped row opens a dialog, and if the typed text equals
 * that seal's stored password, savesealTask posts the form and seal data in the background. The
 * "type" extra chooses both the endpoint and whether the task, order and key ids are added. A
 * non-null reply finishes the activity with code 123 for the two countersign types and 4
 * otherwise. Back and OnBack also finish with 4.
 */
package com.td.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.ElectronicAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Electronic_signature extends BaseActivity {
	private SharedPreferences Shared; // 存储数据
	private String Psession;
	private String OaUrl;
	/**
	 * Holds one map per seal, in bind_data order, so a row position indexes both the adapter's
	 * rows and the seal used for the password check and upload.
	 */
	ArrayList<Map<String, String>> list;

	/**
	 * Raw JSON array string. It is parsed into list and is also sent whole as BIND_DATA.
	 */
	private String bind_data;
	private String form_id;// 表单名称
	private String data_id; // 对象id
	private String item_id;// 对象item 主字段
	private String weburl;// 上传服务器地址

	/**
	 * These three are sent only when type is "electronSign" or "workflow_sign".
	 */
	private String taskPk;
	private String signOrder;
	private String keyId;
	private String type;

	private ListView listview;
	private ElectronicAdapter adapter;
	/**
	 * 123 marks a successful save for the countersign types. ElcSIGNATURE_RESULT_CODE (4) covers
	 * other saves as well as leaving via back or OnBack.
	 */
	private final int ELECTRON_SIGN_RESULT_CODE = 123;
	public static final int ElcSIGNATURE_RESULT_CODE = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.electronic_sign_list);
		weburl = this.getString(R.string.url_upload_signature);

		Shared = getSharedPreferences("login", MODE_PRIVATE);
		Psession = Shared.getString("Psession", "");
		OaUrl = Shared.getString("OaUrl", "");
		Intent intent = getIntent();
		form_id = intent.getStringExtra("form_id");
		data_id = intent.getStringExtra("data_id");
		item_id = intent.getStringExtra("item_id");
		taskPk = intent.getStringExtra("taskPk");
		signOrder = intent.getStringExtra("signOrder");
		keyId = intent.getStringExtra("keyId");
		bind_data = intent.getStringExtra("bind_data");
		type = intent.getStringExtra("type");

		// 对必要数据封装
		list = new ArrayList<Map<String, String>>();
		// Each entry needs "id", "seal_pic", "password" and "seal_name", and a missing key throws.
		// Entries parsed before the failure stay in list and later ones are dropped. Unparseable
		// bind_data leaves list empty.
		try {
			JSONArray info = new JSONArray(bind_data);
			for (int i = 0; i < info.length(); i++) {
				JSONObject listobj = info.getJSONObject(i);
				String id = listobj.getString("id");
				String seal_pic = listobj.getString("seal_pic");
				String password = listobj.getString("password");
				String seal_name = listobj.getString("seal_name");

				Map<String, String> map = new HashMap<String, String>();
				map.put("id", id);
				map.put("seal_pic", seal_pic);
				map.put("password", password);
				map.put("seal_name", seal_name);
				this.list.add(map);

			}
		} catch (Exception e) {
			Log.e("log", e.getMessage());
		}
		listview = (ListView) findViewById(R.id.listview);
		adapter = new ElectronicAdapter(this, list, OaUrl);
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {

				final EditText passwordInput = new EditText(
						Electronic_signature.this);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						Electronic_signature.this)
						.setTitle("请输入签章密码")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(passwordInput)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// The match is exact, case-sensitive string equality with
										// this row's stored password. On a mismatch a toast is
										// shown, the dialog closes, and nothing is uploaded.
										if (list.get(position).get("password") != null
												&& list.get(position)
														.get("password")
														.equals(passwordInput
																.getText()
																.toString())) {
											// The row position is passed to the task so it sends
											// this seal's seal_pic.
											new savesealTask().execute(position);
										} else {
											Toast.makeText(
													Electronic_signature.this,
													"密码输入错误", 500).show();
										}
									}
								});
				// A null listener means Cancel only dismisses the dialog.
				builder.setNegativeButton("取消", null);
				builder.show();

			}
		});
	}

	// 保存签章到服务器
	private class savesealTask extends AsyncTask<Integer, Void, String> {

		@Override
		protected String doInBackground(Integer... params) {
			String url;
			// The endpoint depends on type: "workflow_sign" uses the workflow countersign path and
			// "electronSign" the document countersign path. Any other value, null included, falls
			// to saveseal. For example, type null posts to OaUrl + "/mobile/document/saveseal".
			if ("workflow_sign".equals(type)) {
				url = OaUrl + "/mobile/workflow/SaveCountersignSeal";
			} else if ("electronSign".equals(type)) {
				url = OaUrl + "/mobile/document/SaveCountersignSeal";
			} else {
				url = OaUrl + "/mobile/document/saveseal";
			}
			HttpPost ContentRequest = new HttpPost(url);
			ContentRequest.setHeader("Cookie",
					getString(R.string.sessid_name) + "=" + Psession);
			List<NameValuePair> mp = new ArrayList<NameValuePair>();
			mp.add(new BasicNameValuePair("FORM_ID", form_id));
			mp.add(new BasicNameValuePair("DATA_ID", data_id));
			mp.add(new BasicNameValuePair("ITEM_ID", item_id));
			mp.add(new BasicNameValuePair("BIND_DATA", bind_data));
			mp.add(new BasicNameValuePair("seal_pic", list.get(params[0]).get(
					"seal_pic")));
			// Adds the three task fields only for the two countersign types, matching the
			// countersign endpoints chosen above.
			if ("electronSign".equals(type) || "workflow_sign".equals(type)) {
				mp.add(new BasicNameValuePair("TASK_PK", taskPk));
				mp.add(new BasicNameValuePair("SIGN_ORDER", signOrder));
				mp.add(new BasicNameValuePair("KEY_ID", keyId));
			}
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpEntity entity = new UrlEncodedFormEntity(mp, "UTF-8");
				ContentRequest.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(ContentRequest);
				StringBuilder builder = new StringBuilder();
				// The body is returned only on status 200. A non-200 status or any exception leads
				// to the null return below.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					BufferedReader buffer = new BufferedReader(
							new InputStreamReader(httpResponse.getEntity()
									.getContent()));
					for (String s = buffer.readLine(); s != null; s = buffer
							.readLine()) {
						builder.append(s);
					}
					buffer.close();
					return builder.toString();

				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return null;

		}

		@Override
		protected void onPostExecute(String result) {

			// Only null counts as failure: it shows a toast and keeps the list open. Any non-null
			// body, whatever it contains, closes the screen with a result code.
			if (result == null) {
				Toast.makeText(Electronic_signature.this, "签章保存失败",
						Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent();
			// The caller tells countersign saves (123) from other saves (4) by this code, and the
			// returned intent carries no data.
			if ("electronSign".equals(Electronic_signature.this.type)
					|| "workflow_sign"
							.equals(Electronic_signature.this.type)) {
				Electronic_signature.this
						.setResult(ELECTRON_SIGN_RESULT_CODE, intent);
			} else {
				setResult(ElcSIGNATURE_RESULT_CODE, intent);
			}			
			finish();

			super.onPostExecute(result);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here and returns code 4 with an empty intent, the same code a
		// default-type save uses. Other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
		 	setResult(ElcSIGNATURE_RESULT_CODE, intent);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event); // 调用父类
		}
	}
	/**
	 * Does the same thing as the back key: it sets code 4 with an empty intent and finishes.
	 */
	public void OnBack(View v) {
		Intent intent = new Intent();			
		setResult(ElcSIGNATURE_RESULT_CODE, intent);
		finish();
	}
}
