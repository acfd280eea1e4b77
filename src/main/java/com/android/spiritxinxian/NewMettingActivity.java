package com.android.spiritxinxian;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.td.lib.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 发起会议：填写会议名称、主题、时间、地点和详情，在 MettingClassifyActivity 里选会议类型，
 * 提交到服务器。成功时以 RESULT_OK 关闭，会议列表随即重新加载。
 */
public class NewMettingActivity extends BaseActivity {

	private static final int CLASSIFY_CODE = 1;

	private String OaUrl;
	private String Psession;
	private String phpsessidName;
	private String weburl;

	private EditText nameEdit;
	private EditText topicEdit;
	private EditText startEdit;
	private EditText endEdit;
	private EditText addressEdit;
	private EditText descEdit;
	private TextView classifyText;
	private String classId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newmetting);
		SharedPreferences Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		phpsessidName = getString(R.string.sessid_name);
		weburl = "/mobile/meeting/create";

		nameEdit = (EditText) findViewById(R.id.nameEdit);
		topicEdit = (EditText) findViewById(R.id.topicEdit);
		startEdit = (EditText) findViewById(R.id.startEdit);
		endEdit = (EditText) findViewById(R.id.endEdit);
		addressEdit = (EditText) findViewById(R.id.addressEdit);
		descEdit = (EditText) findViewById(R.id.descEdit);
		classifyText = (TextView) findViewById(R.id.classifyText);
	}

	public void OnBack(View view) {
		finish();
	}

	public void OnChooseClassify(View view) {
		Intent intent = new Intent(this, MettingClassifyActivity.class);
		startActivityForResult(intent, CLASSIFY_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CLASSIFY_CODE && resultCode == RESULT_OK && data != null) {
			classId = data.getStringExtra("class_id");
			classifyText.setText(data.getStringExtra("class_name"));
		}
	}

	public void OnSend(View view) {
		if (nameEdit.getText().toString().trim().length() == 0) {
			Toast.makeText(this, "请输入会议名称", Toast.LENGTH_SHORT).show();
			return;
		}
		if (classId.length() == 0) {
			Toast.makeText(this, "请选择会议类型", Toast.LENGTH_SHORT).show();
			return;
		}
		LoadingShow("正在发送，请稍候");
		new CreateTask().execute();
	}

	/** 提交新会议；HTTP 200 时返回服务器的回答，否则返回 "" */
	private String postMeeting() {
		String result = "";
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(OaUrl + weburl);
			httpPost.setHeader("Cookie", phpsessidName + "=" + Psession);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("name", nameEdit.getText().toString().trim()));
			params.add(new BasicNameValuePair("topic", topicEdit.getText().toString()));
			params.add(new BasicNameValuePair("start_time", startEdit.getText().toString()));
			params.add(new BasicNameValuePair("end_time", endEdit.getText().toString()));
			params.add(new BasicNameValuePair("meeting_address", addressEdit.getText().toString()));
			params.add(new BasicNameValuePair("desc", descEdit.getText().toString()));
			params.add(new BasicNameValuePair("class_id", classId));
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	private class CreateTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return postMeeting();
		}

		@Override
		protected void onPostExecute(String result) {
			LoadingHide();
			if (result.equals("\"OK\"")) {
				Toast.makeText(NewMettingActivity.this, "会议已发起", Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				finish();
			} else if (result.equals("IsLost")) {
				Toast.makeText(NewMettingActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(NewMettingActivity.this, "发起失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
