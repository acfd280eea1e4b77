/*
 * Shows a meeting sign-in screen built from a scanned code and sends the sign-in to the server.
 * onCreate reads the server address, session value and user name from the "login" preferences,
 * takes the scanned text from the intent, cuts out the JSON after the "Meeting_Sign_In:" prefix
 * and fills the meeting fields through showMeeting. The sign-in button's handler starts SignTask,
 * which posts meeting_id with the session cookie off the main thread and then updates the sign
 * time and button text from the JSON reply. The session value and cookie name sit in static
 * fields, so the static loadImageFromUrl sends whatever the most recent onCreate read.
 */
package com.td.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.DialogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class meetingSignInView extends BaseActivity{
	private TextView meetingNameText;
	private TextView meetingTimeText;
	private TextView signUserText;
	private LinearLayout signTimeLayout;
	private TextView signTimeText;
	private Button ensureButton;
	private LinearLayout linearlayout;
	private ImageView imageAvatar;
	
	/**
	 * Set only when showMeeting reads every field of the scanned JSON; SignTask posts it as the
	 * form field "meeting_id".
	 */
	private String meeting_id;
	/**
	 * Starts as the device's local time for display and is replaced on screen by the server's
	 * sign_time once the reply is "OK" or "EXIST".
	 */
	private String sign_time;
	
	private SharedPreferences Shared;
	private String OaUrl;
	private static String Psession;
	private String userName;
	private String userUid;
	private String scanningResult;
	private String weburl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meetingsigninview);
		getString(R.string.avatars);
		// Static cookie name used by both request paths in this class, so it must be set here
		// before either of them runs.
		phpsessidName = getString(R.string.sessid_name);
		weburl = "/mobile/meeting/createsign";
		
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		userName = Shared.getString("User_name", "");
		userUid = Shared.getString("UID", "");
		scanningResult = getIntent().getStringExtra("scanningResult");
		System.out.println("scanningResult========="+scanningResult);
		sign_time = getTimeNow();
		
		meetingNameText = (TextView)findViewById(R.id.meetingNameText);
		meetingTimeText = (TextView)findViewById(R.id.meetingTimeText);
		signUserText = (TextView)findViewById(R.id.signUserText);
		signTimeLayout = (LinearLayout)findViewById(R.id.signTimeLayout);
		signTimeText = (TextView)findViewById(R.id.signTimeText);
		ensureButton = (Button)findViewById(R.id.ensure_button);
		
		// The raw scanned text is shown first; showMeeting overwrites it with meeting_name when
		// the JSON parses.
		meetingNameText.setText(scanningResult);
		signUserText.setText(userName);
		signTimeText.setText(sign_time);
		
		// the scanned code carries a JSON payload after this prefix
		int prefixStart,length;
		String json_str;
		// If the prefix is absent, indexOf gives -1 and parsing gets an empty text, which fails.
		prefixStart = scanningResult.indexOf("Meeting_Sign_In:");
		length = "Meeting_Sign_In:".length();
		// Any text before the prefix is dropped: for "Meeting_Sign_In:{...}", prefixStart is 0 and
		// length is 16, so substring(16) keeps everything from the opening brace.
		json_str = prefixStart < 0 ? "" : scanningResult.substring(prefixStart+length);
		showMeeting(json_str);
		
		linearlayout = (LinearLayout)findViewById(R.id.linearLayout1);
		imageAvatar = (ImageView)findViewById(R.id.imageAvatar);
	}
	
	/**
	 * Fields are read in order, so a missing "meeting_time" leaves the time text unchanged and
	 * meeting_id null, and the sign-in button is then disabled.
	 */
	private void showMeeting(String result) {
		try {
			JSONObject meeting = new JSONObject(result);
			String title = meeting.getString("meeting_name");
			meetingNameText.setText(title);
			
			String meeting_time = meeting.getString("meeting_time");
			meetingTimeText.setText(meeting_time);
			
			meeting_id = meeting.getString("meeting_id");
		} catch (JSONException e) {
			e.printStackTrace();
			ensureButton.setEnabled(false);
		}
	}
	
	/**
	 * Time.month counts from zero, hence the +1; the fields are not zero-padded, so minute 7
	 * prints as "7", and the separators include full-width colons.
	 */
	private String getTimeNow(){
		Time time = new Time();
		time.setToNow();
		int year = time.year;
		int month = time.month+1;
		int date = time.monthDay;
		int hour = time.hour;
		int minute = time.minute;
		int second = time.second;
		return year+"- "+month+"- "+date+"  "+hour+"： "+minute+"： "+second;
	}

    private static String phpsessidName;
    /**
     * Opens the URL with the session cookie and decodes the response body into a Drawable;
     * exceptions are only printed, and the stream and connection are closed after decoding whether
     * or not opening succeeded.
     */
    public static Drawable loadImageFromUrl(String url) 
    { 
    	System.out.println("loadImageFromUrl------url===="+url);
        URL mUrl; 
        InputStream in = null; 
        HttpURLConnection conn = null;
        try { 
            mUrl = new URL(url);

    		conn = (HttpURLConnection) mUrl.openConnection();  
    		// Both values come from static fields, so the cookie reflects the most recent onCreate
    		// of this class.
    		conn.setRequestProperty("Cookie", phpsessidName+"="+Psession);
    		conn.setDoInput(true);  
    		conn.connect();  
    		
            in = conn.getInputStream();
        } catch (MalformedURLException ex) { 
            ex.printStackTrace(); 
        } catch (IOException e) { 
            e.printStackTrace(); 
        } 
        // Decoding has to happen before the stream is closed below, since the Drawable is read
        // from it here.
        Drawable d = Drawable.createFromStream(in, "src");
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (conn != null) {
            conn.disconnect();
        }
        return d; 
    } 
    
	public void OnBack(View view) {
		finish();
	}
	
	public void ensureSignIn(View view) {
			// A new task is created per click because an AsyncTask instance can be executed only
			// once.
			new SignTask().execute();
	}
	
   /**
    * Opens the imageview activity, handing over the picture address and file name as intent
    * extras.
    */
   public void ShowPic(String picurl, String filename){
	  Intent intent = new Intent(this, imageview.class);
	  intent.putExtra("picurl", picurl);
	  intent.putExtra("filename", filename);
	  startActivity(intent);
   }  
   
	private class SignTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// Stays empty when the status is not 200 or the request throws; onPostExecute then
			// fails to parse it and shows the conversion dialog with an empty body.
			String result = "";
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpPost httpPost = new HttpPost(OaUrl+weburl);
				httpPost.setHeader("Cookie", phpsessidName+"="+Psession);
				List<NameValuePair> nvps =new ArrayList<NameValuePair>();
	            nvps.add(new BasicNameValuePair("meeting_id",meeting_id));
	        	httpPost.setEntity(new UrlEncodedFormEntity(nvps));
				
				HttpResponse response = httpClient.execute(httpPost);
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					result = EntityUtils.toString(response.getEntity(), "UTF-8");
				}
				System.out.println("HttpRequest--putRequest()--result=-="+result);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Shutting the manager down in finally releases the client's connections on
				// success and on failure alike.
				httpClient.getConnectionManager().shutdown();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				JSONObject jsonobject = new JSONObject(result);
				// "OK" and "EXIST" both reveal the server's sign_time and relabel the button,
				// "FALSE" only shows a dialog, and any other code shows the raw reply; a missing
				// "sign_time" after the success toast falls through to the JSON error dialog.
				String statusString = jsonobject.getString("code");
				if(statusString.equals("OK")){
					Toast.makeText(context, "签到成功！", Toast.LENGTH_SHORT).show();
					String time = jsonobject.getString("sign_time");
					signTimeLayout.setVisibility(View.VISIBLE);
					signTimeText.setText(time);
					ensureButton.setText("签到成功");
				}else if(statusString.equals("EXIST")){
					DialogUtils.showDialog(context, "提示", "您已签到，无需再次签到。");
					String time = jsonobject.getString("sign_time");
					signTimeLayout.setVisibility(View.VISIBLE);
					signTimeText.setText(time);
					ensureButton.setText("已签到");
				}else if(statusString.equals("FALSE")){
					DialogUtils.showDialog(context, "提示", "签到失败！");
				}else{
					DialogUtils.showDialog(context, "调试信息", result);
				}
				
			} catch (JSONException e1) {
				DialogUtils.showDialog(context, "无法转换为JSON", result);
			}
		}
	}
   
}
