package com.android.spiritxinxian;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.list.new_workflow_list;
import com.td.view.work_flowview2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for naming and creating a new workflow under the category passed as "q_id".
 */
public class new_workflow extends BaseActivity{
	
	private String weburl, OaUrl, Psession, category_id, nameUrl;
	private EditText editname;
	private ProgressDialog mpDialog;
	private SharedPreferences Shared;
	private static String phpsessidName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		
		setContentView(R.layout.new_work_flow);
		
		weburl = getString(R.string.url_new_workflow);
		nameUrl = getString(R.string.url_getworkflowname);
		
		Shared = getSharedPreferences("login",MODE_PRIVATE);
		phpsessidName = getString(R.string.sessid_name);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		
		editname = (EditText) findViewById(R.id.editName);
		Intent intent = getIntent();
		String defaultname = intent.getStringExtra("q_name");
		category_id = intent.getStringExtra("q_id");
		
		// The default name is the passed "q_name" plus the current time, for example
		// name(yyyy-MM-dd HH:mm:ss). A missing extra makes it start with "null".
		SimpleDateFormat   sDateFormat   =   new   SimpleDateFormat("yyyy-MM-dd HH:mm:ss");     
		String   date   =   sDateFormat.format(new Date());     
		defaultname = defaultname + "(" + date + ")";
		editname.setText(defaultname);
		
		
		// InitProgress must run before the task starts, because the task's onPreExecute shows
		// mpDialog.
		InitProgress();
		new getNameTask().execute();
	}
	
	/**
	 * Returns the body lines joined without separators on status 200. It returns null on any other
	 * status or on an error.
	 */
	public String getJSONArray(String path, String id) throws Exception
	{
		HttpPost request = new HttpPost(path);
		
		request.setHeader("Cookie", phpsessidName + "=" + Psession);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", id));
		
		HttpClient httpClient = new DefaultHttpClient();
		try{
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			request.setEntity(entity);
	        HttpResponse httpResponse = httpClient.execute(request);
	        StringBuilder str = new StringBuilder();
	        if (httpResponse.getStatusLine().getStatusCode() == 200)
	        {
	               BufferedReader buffer = new BufferedReader( new InputStreamReader (httpResponse.getEntity().getContent()));
	               String s = buffer.readLine();
	                while(s!=null)
	                {
	                	str.append(s);
	                	s=buffer.readLine();
	                }
	             buffer.close();
	             return str.toString();
	        }
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			httpClient.getConnectionManager().shutdown();
		}
		return null;
		
	}
	
	public void OnBackToList(View v) {
		
		finish();
		
	}

	public void OnOK(View v) {
		
		new CreateAsync().execute();
		mpDialog.show();
		
	}
	
	private void InitProgress()
	{
		String creating_please_wait = getString(R.string.creating_please_wait);
		
		mpDialog = new ProgressDialog(this);
		mpDialog.setCanceledOnTouchOutside(false);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(creating_please_wait);
		mpDialog.setIndeterminate(false);
	}
	
	
	private class CreateAsync extends AsyncTask<Void, Void, String> {
	   	
	    @Override
	    protected String doInBackground(Void... params) {
	    	 String result = CreateWork();
	    	 
	    	 System.out.println("new_workflow---CreateAsync--result==" + result);
	    	 
	         return result;
		     
	    } 
	    
		@Override
	    protected void onPostExecute(String result) {
			mpDialog.cancel();
		
			String status = "";
			String detail_url = "";
			String q_id = "";
			
			try {
				JSONObject json = new JSONObject(result);
				status = json.getString("status");
				detail_url = json.getString("detail_url");

				// This expects detail_url to contain "id/" followed later by "/processId". A URL
				// ending in id/123/processId/1 gives "123".
				int idStart = detail_url.indexOf("id/") + 3, idEnd = detail_url.indexOf("/processId");
				if (idStart >= 3 && idEnd >= idStart)
					q_id = detail_url.substring(idStart, idEnd);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
	    	// CreateWork returns "" on failure. That fails to parse, so status stays "" and the
	    	// error dialog opens with an empty detail.
	    	if (status.equals("OK")) {
				HttpRequest httprequest = new HttpRequest();
				String host_url = httprequest.getDetailAddress(OaUrl);
				// The server's detail_url is appended to the host address derived from OaUrl.
				detail_url = host_url + detail_url;

				Intent intent = new Intent(new_workflow.this,work_flowview2.class);
				intent.putExtra("detail_url", detail_url);
				intent.putExtra("q_id", q_id);
				startActivity(intent);
				new_workflow.this.finish();
			} else {
				erralert(detail_url);
			}
	     super.onPostExecute(result);
	    }
	}
	
	/**
	 * Returns the body on HTTP 200 and "" for any other status or an exception. It runs on the
	 * background thread but reads editname directly.
	 */
	public String CreateWork(){
				
		String result = "";
		
		HttpPost ContentRequest = new HttpPost(OaUrl + weburl);  
		ContentRequest.setHeader("Cookie", phpsessidName + "=" + Psession);		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("APPLICATION_ID", category_id));
		params.add(new BasicNameValuePair("PROCESS_NAME", editname.getText().toString()));
		
		HttpClient httpClient = new DefaultHttpClient();
		try{
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			ContentRequest.setEntity(entity);
		    HttpResponse httpResponse = httpClient.execute(ContentRequest);
		    
		    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		    	
		    	result = EntityUtils.toString(httpResponse.getEntity());
		    	
		    }
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			httpClient.getConnectionManager().shutdown();
		}
		 return result;
	}
	
	public void erralert(String result)
	{
		String savefailed = getString(R.string.savefailed);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(savefailed);  
		builder.setIcon(android .R.drawable.ic_dialog_info);  
		builder.setMessage(result);  
		
		builder.setPositiveButton(R.string.confirm, null); 
		builder.create().show();
	}
	
	class getNameTask extends AsyncTask<Void, Void, String>
	{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			mpDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			
			String result = null;
			
			try {
				result = getJSONArray(OaUrl + nameUrl, category_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mpDialog.dismiss();
			if (result == null)
				return;
			
			JSONArray jsonarray = null;
			String name = "";
			
			try {
				// The reply is a JSON array whose first element is either the suggested name or
				// "FALSE".
				jsonarray = new JSONArray(result);
				name = jsonarray.get(0).toString();
				
				// A suggested name replaces the timestamped default. "FALSE" means the name lookup
				// failed, so the screen returns to the workflow list.
				if(!name.equals("FALSE"))
				    editname.setText(name);
				else
				{
				    Toast.makeText(new_workflow.this, "获取名称失败", Toast.LENGTH_SHORT).show();
				    Intent intent = new Intent(new_workflow.this,new_workflow_list.class);
				    startActivity(intent);
				    new_workflow.this.finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	

}
