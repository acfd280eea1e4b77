/*
 * Posts the text of one input field to the OA server and closes when the server reports success.
 * OnSend starts SubmitTask. Its onPreExecute validates on the UI thread, doInBackground calls
 * submit with OaUrl plus the out_sign_create path, and onPostExecute parses the JSON reply. The
 * saved login session goes out as a cookie whose name comes from a string resource.
 */
package com.td.view;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class NewOutCheckActivity extends BaseActivity{
	/**
	 * Static, but reassigned from the resource in every onCreate.
	 */
	private static String phpsessidName;
	private String Psession;
	private String OaUrl;
	private SharedPreferences Shared;
	private String weburl;
	private EditText content;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newoutcheck_layout);
		phpsessidName=getString(R.string.sessid_name);
		weburl 		= getString(R.string.out_sign_create);
		Shared	= getSharedPreferences("login", MODE_PRIVATE);
		Psession= Shared.getString("Psession", "");
		OaUrl	= Shared.getString("OaUrl", "");
		content = (EditText)findViewById(R.id.content);
	}
	
	public void OnSend(View v){
		new SubmitTask().execute();
	}
	
	public void OnBackToList(View v){
		finish();
	}
	/**
	 * Sends the text as form field "title", UTF-8 encoded. It returns the body only for HTTP 200;
	 * any other status or any exception gives "". The connection manager is shut down in finally,
	 * even when execute throws.
	 */
	private String submit(String url,String content) {
		String result	= "";
		HttpPost httpPost	= new HttpPost(url);
		httpPost.setHeader("Cookie",phpsessidName+"="+Psession);
		List<NameValuePair> params	= new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("title", content));
		try {
			HttpEntity httpEntity	= new UrlEncodedFormEntity(params, HTTP.UTF_8);
			httpPost.setEntity(httpEntity);
			HttpClient httpClient	= new DefaultHttpClient();
			try {
				HttpResponse response	= httpClient.execute(httpPost);
				if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
				{
					result	= EntityUtils.toString(response.getEntity());
				}
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	class SubmitTask extends AsyncTask<Void,Void, String>{
		String myContent = "";
		@Override
		protected void onPreExecute() {
			myContent = content.getText().toString();
			// Empty input shows a warning and cancels the task, so onPostExecute does not run and
			// the progress dialog is never shown.
			if(TextUtils.isEmpty(myContent)){
				Toast.makeText(NewOutCheckActivity.this, getResources().getString(R.string.empty_alert), Toast.LENGTH_SHORT).show();
				super.cancel(true);
			}else{
				mpDialog.show();
			}
		}
		@Override
		protected String doInBackground(Void... arg0) {
			return submit(OaUrl+weburl , myContent);
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mpDialog.dismiss();
			// A failed request returns "", not null, so it reaches the parser, fails there and
			// shows the failure toast.
			if(result!=null){
				try {
					JSONObject obj = new JSONObject(result);
					// Code "ok" reports RESULT_OK to the caller and closes; any other code shows
					// the server's "tips" text and stays open.
					if(obj.getString("code").equals("ok")){
						Toast.makeText(NewOutCheckActivity.this, "创建成功", Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK);
						finish();
					}else{
						Toast.makeText(NewOutCheckActivity.this, obj.getString("tips"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(NewOutCheckActivity.this, "创建失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		
	}
}
