/*
 * Shows one contact's details. onCreate loads the localized field labels and the session values
 * from the "login" preferences, then starts a background task. That task posts ATYPE=getDetail and
 * Q_ID, with the session cookie, to OaUrl+weburl. Back on the UI thread, each non-empty JSON field
 * becomes a row under linearLayout1, with a bold label, the value and a one-pixel divider. The
 * avatar key either selects a bundled image or starts a second download task. Mobile numbers open
 * a call/SMS dialog, while work and home numbers dial directly.
 */
package com.td.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.utils.ToastUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class contactview  extends BaseActivity{
 
	/**
	 * The "login" preferences store, read here for OaUrl (server base) and Psession (session id
	 * sent as a cookie).
	 */
	private SharedPreferences Shared;
	private String weburl;
	private String OaUrl;
	private String Psession;
	private String phpsessidName;
	private String q_id;
	private LinearLayout linearlayout;
	private ImageView imageAvatar;
	private Context context;
	/**
	 * Localized labels that replace raw JSON keys. phone, workphone and homephone are also
	 * compared later to decide which rows become clickable.
	 */
	private String department,contactname,contactgroup,unit,workphone,phone,email,homeaddress
	,remark,nickname,msn,qq,sex,job,zipcode,businessfax,
	family,spouse,children,homephone,birthday,unitaddress;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactview);
		context = this;
		department = getString(R.string.department);
		contactname = getString(R.string.contactname);
		contactgroup = getString(R.string.contactgroup);
		unit = getString(R.string.unit);
		family = getString(R.string.family);
		job = getString(R.string.job);
		birthday = getString(R.string.birthday);
		qq = getString(R.string.qq);
		sex = getString(R.string.sex);
		workphone = getString(R.string.workphone);
		phone = getString(R.string.phone);
		email = getString(R.string.Email);
		businessfax = getString(R.string.businessfax);
		homephone = getString(R.string.homephone);
		nickname = getString(R.string.nickname);
		msn = getString(R.string.msn);
		spouse = getString(R.string.spouse);
		children = getString(R.string.children);
		unitaddress = getString(R.string.unitaddress);
		zipcode = getString(R.string.zipcode);
		homeaddress = getString(R.string.homeaddress);
		remark = getString(R.string.remark);
		phpsessidName = getString(R.string.sessid_name);
		Shared= getSharedPreferences("login", MODE_PRIVATE);
		weburl = getString(R.string.url_contact_view);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		// Identifies the contact to fetch. It is sent as the Q_ID form parameter.
		q_id= getIntent().getStringExtra("q_id");
		linearlayout = (LinearLayout)findViewById(R.id.linearLayout1);
		imageAvatar =(ImageView)findViewById(R.id.imageAvatar);
		// Every field above must be assigned before this line, because getJsonData reads them from
		// the worker thread.
		new GetContactsDataTask().execute();
	}
	/**
	 * Blocking network call, run only from doInBackground. It returns the response body only for
	 * HTTP 200. Any other status or any exception yields null, which onPostExecute shows as "no
	 * data".
	 */
	private String getJsonData(){
		String result = null;
		HttpPost request=new HttpPost(OaUrl+weburl);
		// The cookie name comes from a string resource and the value from preferences, giving a
		// header like "NAME=VALUE".
		request.setHeader("Cookie", phpsessidName + "=" + Psession);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ATYPE","getDetail"));
		params.add(new BasicNameValuePair("Q_ID",q_id));
		HttpClient httpClient = new DefaultHttpClient();
		try 
		{
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(entity);
	
			HttpResponse httpResponse = httpClient.execute(request);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if(statusCode == 200){
			 result = EntityUtils.toString(httpResponse.getEntity());
			}
		} catch (Exception e){ 
			e.printStackTrace();
		} finally {
			// Runs on both success and failure, so the per-call client's connections are always
			// released. The client is never reused.
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}
	private class GetContactsDataTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return getJsonData();
		}
		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// isEmpty covers both a null result (failed request or non-200 status) and an empty
			// body.
			if(TextUtils.isEmpty(s)){
				 ToastUtils.show(contactview.this, "无数据" );
			}
			else{
				try {
					JSONObject jsoncontent = new JSONObject(s);
					// Rows are appended in the order this key iterator yields them.
					Iterator iter = jsoncontent.keys();
					while (iter.hasNext()) {
						String key = (String) iter.next();
						// Every value is converted with toString, so numbers show as their text.
						String value=jsoncontent.get(key).toString();
						// The avatar is handled before the length check, so this branch makes the
						// image and View1 visible even when the value is empty.
						if(key.equals("avatar")){
							imageAvatar.setVisibility(View.VISIBLE);
							findViewById(R.id.View1).setVisibility(View.VISIBLE);
							if(value.equals("0")){
								imageAvatar.setImageResource(R.mipmap.avatar0);
							}
							else if(value.equals("1")){
								imageAvatar.setImageResource(R.mipmap.avatar1);
							}
							else { 
								if(OaUrl.startsWith("http://")){
								String hostAndRest=OaUrl.substring(7);
								int portColon=hostAndRest.indexOf(":");
								// host without port; the whole rest when no port is given
								String addresswithoutport= portColon >= 0 ? hostAndRest.substring(0,portColon) : hostAndRest;
								String avatarurl="http://"+addresswithoutport;
								value=avatarurl+value+"&P="+Psession;
								}
								else if(OaUrl.startsWith("https://")){
									String hostAndRest=OaUrl.substring(8);
									int portColon=hostAndRest.indexOf(":");
									String addresswithoutport= portColon >= 0 ? hostAndRest.substring(0,portColon) : hostAndRest;
									String avatarurl="https://"+addresswithoutport;
									value=avatarurl+value+"&P="+Psession;
									}
								// Copied to a final local so the anonymous task below can capture
								// it.
								final String avatarPath = value;
								// Downloads the image off the UI thread and sets it when done. If
								// loadImageFromUrl fails to produce a drawable, the view receives
								// null.
								new AsyncTask<Void, Void, Drawable>() {
									@Override
									protected Drawable doInBackground(Void... p) {
										return loadImageFromUrl(avatarPath);
									}
									@Override
									protected void onPostExecute(Drawable drawable) {
										imageAvatar.setImageDrawable(drawable); 
									}
								}.execute();
							}
						}
						else if(value.length()>0){
							if(key.equals("dept_long_name")){
								key=department;
							}
							else if(key.equals("psn_name")){
								key=contactname;
							}
							else if(key.equals("group_name")){
								key=contactgroup;
							}
							else if(key.equals("post_no_home")){
								key=family;
							}
							else if(key.equals("dept_name")){
								key=unit;
							}
							else if(key.equals("ministration")){
								key=job;
							}
							else if(key.equals("birthday")){
								 key=birthday;
								 // The birthday "1970-01-01" is skipped with continue, so no row
								 // or divider is added for it.
								 if(value.equals("1970-01-01")){
										continue;
									} 
								
							}
							else if(key.equals("qicq_no")){
								 key=qq;
							}
							else if(key.equals("sex")){
								 key=sex;
							}
							else if(key.equals("tel_no_dept")){
								key=workphone;
							}
							else if(key.equals("mobile_no")){
								key=phone;
							}
							else if(key.equals("email")){
								key=email;
							}
							else if(key.equals("fax_no_dept")){
								 key=businessfax;
							}
							else if(key.equals("tel_no_home")){
								key=homephone;
							}
							else if(key.equals("nick_name")){
								key=nickname;
							}
							else if(key.equals("icq_no")){
								key=msn;
							}
							else if(key.equals("mate")){
								key=spouse;
							}
							else if(key.equals("child")){
								key=children;
							}
							else if(key.equals("add_dept")){
								key=unitaddress;
							}
							else if(key.equals("post_no_dept")){
								key=zipcode;
							}
							else if(key.equals("add_home")){
								key=homeaddress;
							}
							else if(key.equals("notes")){
								key=remark;
							}
							// Divider is full width and 1 pixel tall. Row margins and padding
							// below are also in pixels, while text sizes are in sp.
							LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1);
							LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
							// 设置margin属性
							rowParams.setMargins(5, 10, 5, 10);
							LinearLayout layout = new LinearLayout(context);
							layout.setPadding(0, 10, 0, 10);
							TextView txtkey = new TextView(context);
							txtkey.setTextColor(Color.rgb(51, 51, 51));
							TextPaint tp = txtkey.getPaint(); 
							tp.setFakeBoldText(true);
							txtkey.setTextSize(16);
							txtkey.setText(key);
							layout.addView(txtkey);
							// key now holds the label text, so phone rows are recognized by
							// comparing against the label strings. The mobile row gets the
							// call/SMS dialog, and work/home rows call on tap.
							if(key.equals(phone)){
								TextView txtvalue = new TextView(context);
								txtvalue.setTextColor(Color.rgb(127, 127, 127));
								txtvalue.setTextSize(16);
								txtvalue.setText(Html.fromHtml("<font color=blue><u>" + value + "</u></font>"));
								// A final copy lets the click listener capture this row's number.
								final String number=value;
								txtvalue.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										txtphone(number);
									}
								});
								layout.addView(txtvalue);
							}
							else if(key.equals(workphone)||key.equals(homephone)){
								TextView txtvalue = new TextView(context);
								txtvalue.setTextColor(Color.rgb(127, 127, 127));
								txtvalue.setTextSize(16);
								txtvalue.setText(Html.fromHtml("<font color=blue><u>" + value + "</u></font>"));
								final String number=value;
								txtvalue.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										// ACTION_CALL places the call without a confirmation
										// screen.
										Intent phone = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + number));               
										startActivity(phone);
									}
								});
								layout.addView(txtvalue);
							}
							else{
								TextView txtvalue = new TextView(context);
								txtvalue.setTextSize(16);
								txtvalue.setTextColor(Color.rgb(127, 127, 127));
								txtvalue.setText(value);
								layout.addView(txtvalue);
							}
							layout.setLayoutParams(rowParams);
							linearlayout.addView(layout);
							// A divider follows every row, including the last one.
							View view = new View(context);
							view.setLayoutParams(dividerParams);
							view.setBackgroundColor(Color.rgb(200, 207, 212));
							linearlayout.addView(view);
						}
					}
				}
				catch(JSONException e){
					e.printStackTrace();
				}

			}
		}

	}
	/**
	 * Blocking download, called only from the avatar background task. On a malformed URL or an I/O
	 * error the stream stays null, and the exception is only printed.
	 */
	public static Drawable loadImageFromUrl(String url) {
		URL m = null;
		InputStream i = null;
		try {
			m = new URL(url);
			i = (InputStream) m.getContent();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The stream is decoded first and closed afterwards, since createFromStream reads it
		// fully.
		Drawable d = Drawable.createFromStream(i, "src");
		if (i != null) {
			try {
				i.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return d;
	}	

	/**
	 * Ends the activity, returning to the previous screen.
	 */
	public void OnBack(View view) {
		finish();
	}
	/**
	 * Builds a two-item dialog for a mobile number. Item 0 calls it, and item 1 opens an SMS
	 * composer addressed to it.
	 */
	public void txtphone(final String number) {
		String telephone = getString(R.string.telephone);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(telephone);
		String strs[] = { getString(R.string.str_phonecall),
				getString(R.string.str_message) };

		builder.setItems(strs, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped item's index in strs, so the order of strs must match these
				// cases.
				switch (which) {
				case 0: {
					Intent phone = new Intent(Intent.ACTION_CALL,
							Uri.parse("tel:" + number));
					startActivity(phone);
				}
					break;
				case 1: {
					Uri smsToUri = Uri.parse("smsto:" + number);
					Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
							smsToUri);
					startActivity(sendIntent);
				}
					break;

				}
			}

		});
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.create().show();
	}

}
