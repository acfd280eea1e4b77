/*
 * Shows one user's profile as a list of label and value rows. onCreate reads the server base
 * address and session id from the "login" preferences and the target user from the intent extras,
 * then starts getUserInfoTask. The task posts a getUserInfo request in the background and, back on
 * the UI thread, turns each JSON key into either the avatar image or a row in linearlayout. The
 * phone rows open a call or SMS choice, the work phone row dials directly, and the buttons open
 * the mail or message screens or return the user to the caller for removal from a group.
 */
package com.td.view;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.newemail;
import com.android.spiritxinxian.sendmessage;
import com.lidroid.xutils.BitmapUtils;
import com.td.lib.BaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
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
import org.json.JSONObject;

/*
 * 用户信息页面
 * 成员信息人员到人员详细页面时，可以显示成员的信息
 * 点击写邮件，打开新邮件写信功能(打开相关联)
 * 点击写短信，可以打开写短信页面
 */
public class userview extends BaseActivity {

	private SharedPreferences Shared;
	/**
	 * OaUrl is the server base that both the request URL and relative avatar paths are appended
	 * to; Psession is sent as the session cookie value.
	 */
	private String OaUrl,Psession,phpsessidName,weburl;
	/**
	 * These hold localized row labels, not user data; onPostExecute swaps raw JSON keys for them
	 * and then matches rows by comparing against them.
	 */
	private String avatars,name,department,sex,part,qq;
	private String phone,workphone,Email,individuality_signature,job;
	private  Button emailButton,messageButton,deleteButton;
	private ImageView imageAvatar;
	private LinearLayout linearlayout;
	private String user_uid,user_name,user_id;
	/**
	 * Filled from getBooleanExtra with a false default, so unboxing it in onCreate cannot meet a
	 * null.
	 */
	private Boolean isMyInfo;
	private String is_group_mamage;
	BitmapUtils bitmapUtils;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userview);
		//String 变量赋值
		avatars = getString(R.string.avatars);
		name = getString(R.string.name);
		department = getString(R.string.department);
		sex = getString(R.string.sex);
		part = getString(R.string.part);
		qq = getString(R.string.qq);
		phone = getString(R.string.phone);
		workphone = getString(R.string.workphone);
		Email = getString(R.string.Email);
		individuality_signature = getString(R.string.individuality_signature);
		job = getString(R.string.job);

		bitmapUtils = new BitmapUtils(this);
		phpsessidName = getString(R.string.sessid_name);
		weburl = getString(R.string.url_user_detail);
		// 读SharedPreferences里面保存的数据
		Shared = getSharedPreferences("login",Activity.MODE_PRIVATE);
		// With no saved login both values fall back to empty strings, so the request goes to
		// weburl alone with an empty cookie value.
		OaUrl = Shared.getString("OaUrl","");
		Psession = Shared.getString("Psession","");

		Intent intentCheck = getIntent();
		user_name = intentCheck.getStringExtra("user_name");
		user_uid = intentCheck.getStringExtra("user_uid");
		// The extra "q_id" is kept separately from user_uid; only sendemail passes it on, while
		// the request and sendmessage use user_uid.
		user_id = intentCheck.getStringExtra("q_id");
		isMyInfo = intentCheck.getBooleanExtra("isMyInfo",false);
		is_group_mamage = intentCheck.getStringExtra("is_group_mamage");

		emailButton = (Button) findViewById(R.id.email_button);
		messageButton = (Button) findViewById(R.id.message_button);
		deleteButton = (Button) findViewById(R.id.delete_button);
		// Viewing your own profile leaves the delete button as the layout defines it, and the
		// group-manager check below only runs for other users.
		if(isMyInfo){//从“我”入口进入时，隐藏写邮件和写短信按钮
			emailButton.setVisibility(View.GONE);
			messageButton.setVisibility(View.GONE);
		}
		else{
			// The string comparison is null-safe, so a caller that sends no "is_group_mamage"
			// extra simply gets no delete button.
			if(is_group_mamage!=null&&is_group_mamage.equals("1"))//有组管理权限时
				deleteButton.setVisibility(View.VISIBLE);
		}

		linearlayout = (LinearLayout) findViewById(R.id.linearLayout1);
		imageAvatar = (ImageView)findViewById(R.id.imageAvatar);

		//----------------------------执行异步任务----------------------
		new getUserInfoTask().execute();
	}
	/**
	 * Runs the network call off the UI thread and builds the views in onPostExecute, which runs on
	 * the UI thread.
	 */
	private class getUserInfoTask extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... params) {
			// Stays null on a non-200 status or any exception, which onPostExecute treats as "show
			// nothing".
			String result=null;
			HttpPost request = new HttpPost(OaUrl + weburl);
			// The session is passed as a cookie named by sessid_name; for a name "S" and session
			// "abc" the header reads "S=abc".
			request.setHeader("Cookie", phpsessidName + "=" + Psession);//在header中设置sessid

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("ATYPE", "getUserInfo"));
			// The server identifies the user by user_uid, sent as the Q_ID form field.
			nameValuePairs.add(new BasicNameValuePair("Q_ID", user_uid));
			try {
				HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
				request.setEntity(entity);

				HttpClient httpClient = new DefaultHttpClient();
				try {
					HttpResponse httpResponse = httpClient.execute(request);
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

						result= EntityUtils.toString(httpResponse.getEntity());
					}
				} finally {
					// The client is shut down in finally so its connections are released whether
					// or not execute succeeds.
					httpClient.getConnectionManager().shutdown();
				}
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		// 返回参数是doInBackground的返回类型
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				return;
			}
			// A body that is not a JSON object leaves jsoncontent null and the method returns
			// without adding any rows.
			JSONObject jsoncontent = null;
			try {
				jsoncontent = new JSONObject(result);// 转换为JSONObject
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jsoncontent == null) {
				return;
			}
			// Rows are added in the order keys() yields them, so the layout order follows the JSON
			// object rather than a fixed field order.
			Iterator<String> iter = jsoncontent.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				System.out.println("key" + key);
				String value = null;
				try {
					value = jsoncontent.get(key).toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(key.equals("avatar")){
					// The default picture is set first, so the avatar view is never left empty
					// while a remote image loads.
					imageAvatar.setImageResource(R.mipmap.avatar0);
					System.out.println("avatar--value=========" + value);
					if(value.equals("0")){
						imageAvatar.setImageResource(R.mipmap.avatar0);
					}
					else if(value.equals("1")){
						imageAvatar.setImageResource(R.mipmap.avatar1);
					}
					else{
						// A value other than "0" or "1" is taken as a path on the server; with
						// OaUrl "base/" and value "img/u.png" BitmapUtils loads "base/img/u.png".
						value = OaUrl + value;
						bitmapUtils.display(imageAvatar, value);
					}
				}else{
					// Keys with empty values produce no row and no separator.
					if(value.length()>0){
						if(key.equals("avatar"))
							key = avatars;
						else if(key.equals("user_name"))
							key = name;
						else if(key.equals("dept_name"))
							key = department;
						else if(key.equals("sex"))
							key = sex;
						else if(key.equals("user_priv"))
							key = part;
						else if(key.equals("oicq_no"))
							key = qq;
						else if(key.equals("tel_no_dept"))
							key = workphone;
						else if(key.equals("mobile_no"))
							key = phone;
						else if(key.equals("email"))
							key = Email;
						else if(key.equals("signature"))
							key = individuality_signature;
						else if(key.equals("priv_name"))
							key = job;
						//---------------------------进入LinearLayout----------------------------
						// 线
						LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT, 1);
						// These sizes are raw pixels, not dp. dividerParams gives the separator a height of
						// 1 pixel with 10 pixels above it.
						dividerParams.setMargins(0, 10, 0,0);

						// Each row is a horizontal LinearLayout, a label and then its value, with
						// 5 pixel side margins and 10 pixels above.
						LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						rowParams.setMargins(5, 10, 5, 0);
						LinearLayout ll = new LinearLayout(userview.this);
						ll.setPadding(0, 10, 0, 10);//setPadding (int left, int top, int right, int bottom) 设置空白的内边界。
						TextView keyText = new TextView(userview.this);
						keyText.setTextColor(Color.rgb(51, 51, 51));
						keyText.setTextSize(16);
						TextPaint tp = keyText.getPaint();
						tp.setFakeBoldText(true);
						keyText.setText(key);
						ll.addView(keyText);//LinearLayout下的textview

						// The match is on the localized label, so it relies on "mobile_no" having
						// been mapped to phone just above.
						if(key.equals(phone)){
							TextView valueText = new TextView(userview.this);
							valueText.setTextColor(Color.rgb(127, 127, 127));
							valueText.setTextSize(16);
							valueText.setText(Html.fromHtml("<font color=blue><u>"+value+"</u></font>"));//点击手机号码TextView，弹出对话框
							// The value is copied into a final local so the anonymous listener can
							// capture it for this row.
							final String number =value;
							valueText.setOnClickListener(new View.OnClickListener() {
								                       @Override
								                       public void onClick(View arg0) {
									                       // The mobile number offers a choice between calling
									                       // and texting rather than dialing straight away.
									                       txtphone(number);
								                       }
							                       }

							);
							ll.addView(valueText);
						} else if(key.equals(workphone)){
							TextView valueText = new TextView(userview.this);
							valueText.setTextColor(Color.rgb(127, 127, 127));
							valueText.setTextSize(16);
							valueText.setText(Html.fromHtml("<font color=blue><u>"+value+"</u></font>"));//点击单位电话TextView，直接拨打电话
							final String number =value;
							valueText.setOnClickListener(new View.OnClickListener() {
								                       @Override
								                       public void onClick(View arg0) {
									                       // The work phone is dialed directly; with value
									                       // "12345" the intent data is "tel:12345".
									                       Intent it = new Intent(Intent.ACTION_CALL,
											                       Uri.parse("tel:" + number));
									                       startActivity(it);
								                       }
							                       }
							);
							ll.addView(valueText);
						} else {
							TextView valueText = new TextView(userview.this);
							valueText.setTextColor(Color.rgb(127, 127, 127));
							valueText.setTextSize(16);
							valueText.setText(value);
							ll.addView(valueText);
						}

						ll.setLayoutParams(rowParams);//左右内边距
						linearlayout.addView(ll);
						// The grey separator follows a row only while more keys follow.
						if(iter.hasNext()){
							View divider = new View(userview.this);//大灰线
							divider.setLayoutParams(dividerParams);
							divider.setBackgroundColor(Color.rgb(200, 207, 212));
							linearlayout.addView(divider);
						}
					}
				}
			}
		}
	}
	// 网络图片加载
	public static Drawable loadImageFromUrl(String url) {
		URL mUrl = null;
		InputStream is = null;
		try {
			mUrl = new URL(url);
			is = (InputStream) mUrl.getContent();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} // 打开网络输入流
		Drawable d = Drawable.createFromStream(is, "src");
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return d;
	}

	/*返回按钮，返回到上一页面，返回码resultCode为 RESULT_CANCELED*/
	public void OnBack(View view) {
		// Ends the screen without setting a result, so a caller waiting for one receives
		// RESULT_CANCELED.
		finish();
	}
	//打开拨打电话和发短信窗口
	public void txtphone(final String number) {
		String telephone = getString(R.string.telephone);
	    AlertDialog.Builder builder = new AlertDialog.Builder(userview.this);
	    builder.setTitle(telephone); // 设置对话框的标题

	    String str_phonecall = getString(R.string.str_phonecall);
	    String str_message = getString(R.string.str_message);
	 // 设置对话框的按钮
	    CharSequence[] strings = {
			    str_phonecall.toString(),
			    str_message.toString()
	    };
	    builder.setItems(strings, new DialogInterface.OnClickListener() {

	     @Override
	           public void onClick(DialogInterface dialog, int which) {
	      // 设置事件的处理
	      switch (which) {
	      // Position 0 is the first item, str_phonecall, and dials "tel:" plus the number.
	      case 0:
	       Intent intent1 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
	       startActivity(intent1);
	       break;
	      case 1:
	       // Position 1, str_message, opens the SMS composer addressed through an "smsto:" URI.
	       Uri smsToUri = Uri.parse("smsto:" + number);
	       Intent intent2 = new Intent(Intent.ACTION_SENDTO, smsToUri);
	       startActivity(intent2);
	       break;
	      }
	     }
	    });

	    builder.setIcon(android.R.drawable.ic_dialog_info);
	    builder.create().show();
	}

	public void sendemail(View view) {
		// Opens the mail composer addressed to this user; chooseintent 2 is the value this screen
		// sends to newemail.
		Intent intent = new Intent(userview.this, newemail.class);		
		intent.putExtra("user_name", user_name);
		intent.putExtra("user_id", user_id);
		// The mail screen gets user_id, taken from the "q_id" extra, not user_uid.
		intent.putExtra("chooseintent", 2);
		startActivity(intent);
	}

	public void sendmessage(View view) {
		// Opens the message screen for this user, identified by user_uid, with chooseintent set to
		// 1.
		Intent intent = new Intent(userview.this, sendmessage.class);
		intent.putExtra("user_name", user_name);
		intent.putExtra("user_uid", user_uid);
		intent.putExtra("chooseintent",1);
		startActivity(intent);
	}

	/**
	 * Returns the user's name and uid to the caller with result code 2, which the caller must
	 * check for.
	 */
	public void deleteFromGroup(View view) {
		Intent intent = new Intent();
		intent.putExtra("user_name", user_name);
		intent.putExtra("user_uid", user_uid);
		// Result code 2 is distinct from RESULT_CANCELED, which OnBack leaves, so the caller can
		// tell a delete request from a plain back.
		this.setResult(2, intent);//返回startActivityForResult结果
		finish();
	}
}
