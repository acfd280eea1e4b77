/*
 * Lets the user edit a group's name, remark, introduction and subject, and sends the changes to
 * the server. onCreate reads the server URL and session from the "login" preferences and fills the
 * four fields from intent extras. The save button runs updateTask, which posts the current field
 * values from a background thread and turns the JSON reply into a result string. On "ok" the
 * activity opens GroupMessage for the same group and finishes. A server message is shown as a
 * toast, and any other outcome leaves the user on the screen.
 */
package com.td.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class EditGroupMessage extends BaseActivity  {
	//编辑群模块
      private Button saveBtn;//保存
      private Button backBtn;//返回
      private EditText groupname;//群名称	
      private EditText remark;//备注
      private EditText group_introduction_text;//群介绍
      private EditText subject;//群主题
      private String group_id;//群id
      private String group_name;//群名称
      private String group_remark;//群备注
      private String group_introduction;//群介绍
      private String group_subject;//群主题
      private SharedPreferences Shared;//数据存储
      /**
       * Read once in onCreate and reused by the request: Psession goes into the Cookie header and
       * OaUrl prefixes the request path.
       */
      private String Psession;//sessionid
  	  private String OaUrl;//服务器url
      @Override
      public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_group_message);
    	// Both values default to "" when the login preferences lack them.
    	Shared=getSharedPreferences("login", MODE_PRIVATE);
    	OaUrl=Shared.getString("OaUrl", "");
    	Psession =Shared.getString("Psession", "");
    	groupname=(EditText)findViewById(R.id.groupname);
    	remark=(EditText)findViewById(R.id.remark);
    	group_introduction_text=(EditText)findViewById(R.id.group_introduction);
    	subject=(EditText)findViewById(R.id.subject);
    	saveBtn=(Button)findViewById(R.id.imageButton1);
    	backBtn=(Button)findViewById(R.id.imageButton7);
    	// Extras that are absent come back as null, and setText(null) shows an empty field.
    	Intent intent=getIntent();
    	group_name=intent.getStringExtra("group_name");
    	group_introduction=intent.getStringExtra("group_introduction");
    	group_subject=intent.getStringExtra("group_subject");
    	group_remark=intent.getStringExtra("group_remark");
    	group_id=intent.getStringExtra("group_id");
    	groupname.setText(group_name);
    	remark.setText(group_remark);
    	subject.setText(group_subject);
    	group_introduction_text.setText(group_introduction);
    	saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSave();
			}
		});
    	backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnBack();
			}
		});
		}
      /**
       * Does the same navigation as a successful save but sends nothing: it reopens GroupMessage
       * with the group id under "q_uid" and finishes, so this screen leaves the back stack.
       */
      private void OnBack(){
		   Intent intent=new Intent(EditGroupMessage.this,GroupMessage.class);
		   intent.putExtra("q_uid", group_id);
		   startActivity(intent);
		   finish();
      }
      private void onSave(){
    	  new updateTask().execute();
      }
      //编辑群模块改变信息提交到服务器更改后台信息
      private class updateTask extends AsyncTask<String, Void, String> {
  		@Override
  		protected String doInBackground(String... params) {
  	    return updateJson(OaUrl+getString(R.string.url_group_manage));
  		}
  		@Override
  		protected void onPostExecute(String result) {
  			  // The result is one of four kinds. "ok" navigates away, and any other non-empty
  			  // string is the server's tips text, shown as a toast. A null (connection refused) or
  			  // "" (any other failure) ends silently and keeps the screen open.
  			  if (!TextUtils.isEmpty(result)&&result.equals("ok")) {
  			   Intent intent=new Intent(EditGroupMessage.this,GroupMessage.class);
  			   intent.putExtra("q_uid", group_id);
  			   startActivity(intent);
  			   finish();
  			  }else if(!TextUtils.isEmpty(result))
  				  Toast.makeText(EditGroupMessage.this, result, Toast.LENGTH_LONG).show();
  			super.onPostExecute(result);
  		}	
  	}
      private String updateJson(String url) {
  		HttpPost request = new HttpPost(url);
  		List<NameValuePair> params = new ArrayList<NameValuePair>();
  		request.setHeader("Cookie", getString(R.string.sessid_name)+"=" + Psession);
  		// "A"="update" picks the server action. The text values are read from the fields when the
  		// request is built, so the user's current edits are sent rather than the original extras.
  		params.add(new BasicNameValuePair("A","update"));
  		params.add(new BasicNameValuePair("group_id",group_id));
  		params.add(new BasicNameValuePair("remark",remark.getText().toString()));
  		params.add(new BasicNameValuePair("group_introduction",group_introduction_text.getText().toString()));
  		params.add(new BasicNameValuePair("group_subject",subject.getText().toString()));
  		params.add(new BasicNameValuePair("group_name",groupname.getText().toString()));
  		HttpClient httpClient = new DefaultHttpClient();
  		try {
  			HttpEntity entity = new UrlEncodedFormEntity(params,
  					"UTF-8");
  			request.setEntity(entity);
  			HttpResponse httpResponse = httpClient.execute(request);
  			StringBuilder builder = new StringBuilder();
  			// A non-200 status skips the body and falls through to return "".
  			if (httpResponse.getStatusLine().getStatusCode() == 200) {
  				BufferedReader buffer = new BufferedReader(
  						new InputStreamReader(httpResponse.getEntity()
  								.getContent()));
  				for (String s = buffer.readLine(); s != null; s = buffer
  						.readLine()) {
  					builder.append(s);
  				}
  				buffer.close();
  				String result = builder.toString();
  				// The body must be a JSON object with a "status" key. If the key is missing,
  				// getString throws JSONException, which the generic catch turns into "".
  				JSONObject nJSONObject=new JSONObject(result);
      			String status=nJSONObject.getString("status");
      			if (status!=null&&status.equals("ok")) {
      				return status;
  				}
      			else if (status!=null&&status.equals("failed")) {
      				return nJSONObject.getString("tips");
				}
  			}
  		} catch (HttpHostConnectException e) {
  			return null;
  		} catch (Exception e) {
  			e.printStackTrace();
  		} finally {
  			// The per-request client is shut down on every path, including returns from inside the
  			// try, so its connections are released.
  			httpClient.getConnectionManager().shutdown();
  		}
  		return "";
  	}
}
