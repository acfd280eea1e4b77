/*
 * Lets the user type a remark and posts it to a server, then reports the outcome. onCreate reads
 * the session, user id and server base URL from the "login" preferences and the type from the
 * launching intent. onMyRecord starts a getSignIn task, which calls sendResult on a background
 * thread. onPostExecute shows the result as a toast and closes the screen when it is non-empty.
 */
package com.td.view;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;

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
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RemarkActivity extends BaseActivity {


	/**
	 * Cookie name that sendResult pairs with the stored Psession value to carry the login session.
	 */
	private static String phpsessidName = "GOASESSID";

	private EditText content_edittex;
	
	private SharedPreferences Shared;
	private String Psession;
	private String Uid;
	private String OaUrl;
	private String attendance_url;
	private Map<String, String> map;
	private TextView titleText;
	private String type;
	private Button submitButton;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reason);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		Psession = Shared.getString("Psession", "");
		Uid=Shared.getString("UID", "");
		OaUrl = Shared.getString("OaUrl", "");
		attendance_url=getString(R.string.add_signremarks_url);
		// Sent unchanged as the "type" form field of every submission.
		type=getIntent().getStringExtra("type");
		
		content_edittex=(EditText) findViewById(R.id.reason);
		titleText=(TextView) findViewById(R.id.user_nameText);
		titleText.setText("提交备注");
		submitButton=(Button) findViewById(R.id.button1);
		submitButton.setText("提交");
		
		map = new HashMap<String, String>();
		
	}

	/**
	 * 发送提交
	 * 
	 * @param view
	 */
	public void onMyRecord(View view) {
		// Each call starts a new task, so each tap sends its own POST.
		new getSignIn().execute();
		
	}

	/**
	 * 后台提交备注并显示结果
	 */
	public class getSignIn extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String content = content_edittex.getText().toString(); 
			// The request URL joins the stored base address with the path from the string
			// resource.
			return sendResult(OaUrl+attendance_url,content);
		}

		@Override
		protected void onPostExecute(String result) {

			// sendResult returns "" on every failure path, so an empty result shows a failure
			// notice and keeps the screen open with the typed remark.
			if (result != null && result.length() > 0) {
				Toast.makeText(getApplicationContext(), result,
						Toast.LENGTH_SHORT).show();
				
				finish();
			} else {
				Toast.makeText(getApplicationContext(), "提交失败",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Blocks on network I/O, so it runs only from doInBackground. It returns "提交成功" when the JSON
	 * "code" is "ok" and the server's "tips" text otherwise. It returns "" on a non-200 status or
	 * on any exception, such as bad JSON or a missing key.
	 */
	public String sendResult(String send_url,String content) {
		String result = "";
		HttpPost httpRequest = new HttpPost(send_url);
		// 设置Cookie
		httpRequest.setHeader("Cookie", phpsessidName + "=" + Psession);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		
		// 参数
		params.add(new BasicNameValuePair("type", type));
		params.add(new BasicNameValuePair("id", Uid));
		params.add(new BasicNameValuePair("remark", content));
		// 取得默认的HttpClient
		HttpClient httpclient = new DefaultHttpClient();
		try {
			// 设置参数
			HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");
			httpRequest.setEntity(httpentity);
			// 取得HttpResponse
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			// HttpStatus.SC_OK表示连接成功
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 取得返回的数据
				String body = EntityUtils.toString(httpResponse.getEntity());

				// 定义一个json解析
				JSONObject json = new JSONObject(body);
				// For example, {"code":"ok"} gives "提交成功", while {"code":"fail","tips":"X"} gives
				// "X".
				result =json.getString("code").equals("ok")?"提交成功":json.getString("tips"); 
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// This runs on success and on failure, releasing the client that is created fresh for
			// each call.
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}
	
	/**
	 * Closes the screen without sending anything.
	 */
	public void OnBackToMain(View view) {
		finish();
	}
	
}
