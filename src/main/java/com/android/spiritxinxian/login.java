/*
 * Runs the login screen. It restores the saved form and up to three server addresses from the
 * "login" SharedPreferences, then signs the user in either directly or after an SSL VPN handshake.
 * A direct login runs LoginOutTask, which sends a logout with the previously stored session and
 * then chains LoginThread. LoginThread calls LoginCheck off the main thread and turns its code
 * into an alert, an update prompt or the ispirittab screen. With the VPN switched on, initSslVpn
 * resolves the VPN host in GetInetAddressTask, and the SangforAuth callbacks in vpnCallback log in
 * and then start the same LoginThread. LoginCheck keeps the server reply in fields, and
 * WriteConfig and saveuser copy those fields into preferences and into the Userinfo application
 * object.
 */
package com.android.spiritxinxian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.sangfor.ssl.IVpnDelegate;
import com.sangfor.ssl.SFException;
import com.sangfor.ssl.SangforAuth;
import com.sangfor.ssl.common.VpnCommon;
import com.sangfor.ssl.service.setting.SystemConfiguration;
import com.td.lib.HttpRequest;
import com.td.lib.MySDcardFile;
import com.td.utils.ToastUtils;
import com.td.view.downloadprogress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class login extends Activity implements IVpnDelegate{
	private EditText Password;
	private EditText Username;
	private Spinner Address;
	private CheckBox Savepwd, Autologin;
	/**
	 * Display names of the address slots whose address is not blank, in slot order; the spinner
	 * adapter is built over this list, so its indexes match addressEntries.
	 */
	private List<String> AddressList;
	private String StrAddress;
	private static final int EDIT_ADDRESS_CODE = 0;
	private ProgressDialog mpDialog;
	private SharedPreferences Shared;
	private String username="";
	private String uid;
	private String download_url;
	/**
	 * Starts as an empty string so that the compareTo in WriteConfig does not throw before a
	 * server reply fills it; LoginCheck overwrites it from td_myoa_version.
	 */
	private String webversion ="";
	private String weburl;
	private String has_newversion;
	/**
	 * Scheme-prefixed base URL set by LoginCheck and LoginOutTask; GetImageTask appends logoUrl to
	 * it, so it has to be filled before the logo download starts.
	 */
	private String strURL;
	/**
	 * logoName is the file name of the cached logo. It is read from preferences, reset to nologo
	 * when no such file exists, and set to logoMd5 once a downloaded logo is saved, so a changed
	 * logo_md5 from the server leads to a new download.
	 */
	private String logoName, logoUrl, logoMd5;
	private String app_title;
	/**
	 * Time in milliseconds at which onCreate ran; every LoginCheck from this activity instance
	 * sends it as SYSTIME.
	 */
	private Long systime;
	private String P_VER, C_VER;
	private ArrayList<Map<String, String>> addressEntries;
	private String im_port="";
	private String im_host="";
	private ImageView logoView;
	/**
	 * Session id from the last LoginCheck that returned status YES; other replies leave it
	 * unchanged.
	 */
	private String pSession;
	private HttpRequest httpRequest;
	/**
	 * Session stored by an earlier saveuser, read once in onCreate and sent with the logout
	 * request that comes before each direct login.
	 */
	private String loginOutSession;
	/**
	 * These ids go to showDialog and are separate from the startActivityForResult request codes,
	 * so DIALOG_LOGOUT_ID and EDIT_ADDRESS_CODE can both be 0 without clashing.
	 */
	private static final int DIALOG_LOGOUT_ID = 0;
	private static final int DIALOG_UPDATE_ID = 1;
	private static final int FILE_DOWNLOAD_CODE = 101;
	private String login_out_url;
	/**
	 * Never reassigned in this class, so saveuser always stores 0 for MessageView.
	 */
	private int ismessageview=0;
	private String login_func_str;
	private String components;
	private int loginerr;
	private String user_app_list;
	private String secure_key;
	private String push_alias;
	private boolean isMoreThan1102;
	private boolean isOpenVpn;
	private SangforAuth sfAuth;
	/**
	 * Fallback VPN port, used when vpn_port is empty or not a number.
	 */
	private int VPN_PORT = 443;
	/**
	 * Written by GetInetAddressTask on its worker thread and read in its onPostExecute on the main
	 * thread.
	 */
	private InetAddress  m_iAddr = null;
	private String vpn_ip,vpn_username,vpn_password,vpn_port;
	private static final String TAG = login.class.getSimpleName();
	/**
	 * Filled from the server reply in LoginCheck and written by WriteConfig; it is null until a
	 * reply has been parsed.
	 */
	private String authorization_code;
	/**
	 * Sets up the screen and decides what happens at start. The Intent extras error, RELOGIN and
	 * loginerr choose between stopping here (loginerr 1), the connection timed out alert (loginerr
	 * 2), an automatic login, or a lost-session notice.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//解决此activity重复启动
		avoidAppRestart();
		// avoidAppRestart may have called finish(); returning here keeps a duplicate instance from
		// inflating the layout and logging in again.
		if (isFinishing()) return;
		setContentView(R.layout.login);
		Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
		// Slot 3 of the address list is rewritten on every start with the app name and default
		// address resources, so that entry always reflects them after a restart.
		Shared.edit().putString("p_name3", getString(R.string.app_name)).commit();
		Shared.edit().putString("p_address3", getString(R.string.default_address_url)).commit();
		Intent intentCheck=getIntent();
		weburl=getString(R.string.url_login);
		login_out_url =  getString(R.string.login_out_url);
		loginOutSession = Shared.getString("Psession", "");
		isMoreThan1102 = Shared.getBoolean("isMoreThan1102", false);
		
		// 获取当前应用程的版本信息
		PackageManager pm = this.getPackageManager() ;
		PackageInfo pi = null ;
		try {
			// 通过包管理器获得指定包名的包信息
			pi = pm.getPackageInfo( getPackageName() , 0 ) ;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// C_VER is sent to the server by LoginCheck and passed to loginprogress by Login.
		C_VER = pi.versionName;
		logoView= (ImageView) findViewById(R.id.logoView);
		Address=(Spinner) findViewById(R.id.address);
		Username=(EditText) findViewById(R.id.Username);
		Password=(EditText) findViewById(R.id.Password);
		Savepwd=(CheckBox) findViewById(R.id.savepwd);
		httpRequest = new HttpRequest();
		isOpenVpn = Shared.getBoolean("is_open_vpn", false);
				
		Autologin=(CheckBox) findViewById(R.id.autologin);
		P_VER="6";
		systime = System.currentTimeMillis();
		InitProgress();
		int err=intentCheck.getIntExtra("error", 0);
		String strRelogin=intentCheck.getStringExtra("RELOGIN");
		loginerr=intentCheck.getIntExtra("loginerr", 0);
		// ReadConfig has to run before the checks below, because the automatic login reads the
		// restored Autologin box, the text fields and addressEntries.
		ReadConfig();
		if(loginerr!=1){
			if(loginerr == 2){
				addresserr();
			}else{
				// Automatic login happens only on a fresh start, not when RELOGIN is present and
				// not when error is 1. Login() hands the credentials to loginprogress and finishes
				// this activity, yet the rest of this branch still runs.
				if(Autologin.isChecked()&&strRelogin==null && err!= 1){
						WriteConfig();
						saveuser();
						Login();
				}else if(strRelogin != null && strRelogin.equals("isLost")){
					Toast.makeText(login.this, "您已掉线，请重新登录", Toast.LENGTH_SHORT).show();
					Shared.edit().putBoolean("is_already_login", false).commit();//设置‘已登录’状态为false
				}
				// Enter in the password field clicks the login button. Only ACTION_UP is handled,
				// so one key press, which delivers both a down and an up event, logs in once.
				Password.setOnKeyListener(new View.OnKeyListener() {
					
					//回车登录
					Button loginButton = (Button) login.this.findViewById(R.id.loginButton);
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent ev) {
							boolean ret = false;
							if (keyCode == KeyEvent.KEYCODE_ENTER && ev.getAction() == KeyEvent.ACTION_UP){
								//performClick() 事件
								loginButton.performClick();
								ret = true;
							} else {
								ret = false;
							}
							return ret;
						}
				});
				getLogo();
				vpn_ip = Shared.getString("vpn_ip", "");
				vpn_username = Shared.getString("vpn_username", "");
				vpn_password = Shared.getString("vpn_password", "");
				vpn_port = Shared.getString("vpn_port", "");
			}
		}
	}

	/**
	 * JPushInterface.onResume here and onPause below are called from the matching lifecycle
	 * methods, so the push library sees this activity's resumes and pauses.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	/**
	 * Shows the cached logo named logoName when MySDcardFile has it. Otherwise it sets logoName to
	 * nologo, so LoginThread downloads a logo whenever the server's logo_md5 differs from that
	 * name.
	 */
	private void getLogo(){
		MySDcardFile mySDcardFile=new MySDcardFile();
		if(mySDcardFile.hasFile(logoName)){
			try {
				Bitmap bitmap=mySDcardFile.getBitmap(logoName);
				logoView.setImageBitmap(bitmap);	
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}else{
			logoName="nologo";
		}
	}
	
	@Override
	protected void onDestroy() {
		System.out.println("login---------------onDestroy()");
		super.onDestroy();
	}
	
	private void UpdateDialog(final String url) {
		
	  	 //开启了一个事件对话框，它的用法如下
			Dialog dialog = new AlertDialog.Builder(this)
	      //设置标题
	      .setTitle("更新提示!")
	      //设置图标
	      .setIcon(android.R.drawable.ic_menu_info_details)
	      //设置一行Message,内容
	      .setMessage("发现有新版本客户端，是否更新？")
	      .setPositiveButton("确认", new DialogInterface.OnClickListener() {
	          
	          
	          public void onClick(DialogInterface dialog, int which) {
	        	  System.out.println("点击确认！！！url=="+url);
	        	  //下载更新
	        	  downloadfile(url,"TongDaAPP.apk");
	          }
	      })
	      .setNegativeButton("取消", new DialogInterface.OnClickListener() {
	          public void onClick(
	              DialogInterface dialog,
	              int whichButton) {
	          }
	      })
	      .create();//创建事件对话框
		  // 显示对话框
		  dialog.show();
}	

	/**
	 * Starts downloadprogress for a result with the URL and file name; the outcome comes back in
	 * onActivityResult under FILE_DOWNLOAD_CODE.
	 */
	public void downloadfile(String url,String filename){
		String Psession = null;
		Intent intent=new Intent(login.this, downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		intent.putExtra("cookie", Psession);
		startActivityForResult(intent,FILE_DOWNLOAD_CODE);
	}
	
	/**
	 * Click handler of the login button. It checks the trimmed user name first and then the
	 * selected address, saves the form with WriteConfig, and then takes the VPN path or runs
	 * LoginOutTask, which logs the previous session out before LoginThread logs in.
	 */
	public void OnLoginClick(View view) {
		if("".equals(Username.getText().toString().trim())){
			usernamealert();
		} else {
			if (isBlank(StrAddress)) {
				addressalert();
			} else {
				WriteConfig();
				if (isOpenVpn) {// 开启VPN认证
					initSslVpn();
				} else {
					new LoginOutTask().execute();
				}
			}
		}
	        
	}
	
	/**
	 * Hides the soft keyboard, using the window token of the user name field.
	 */
	public void OnBackClick(View view) {
		EditText editUsername = (EditText) findViewById(R.id.Username);
		InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editUsername.getWindowToken(),0);//用于隐藏软键盘
	}
	
	/**
	 * Opens the spinner's drop-down, so another view can act as the address picker.
	 */
	public void addressClick(View view) {
		Address.performClick();
	}
	
	/**
	 * Restores the form and the address list from preferences. Slots 1 to 3 are read, and a slot
	 * is kept only when its address is not blank. Spinner positions therefore index
	 * addressEntries, not slot numbers: with slot 1 empty and slots 2 and 3 set, position 0 is
	 * slot 2 and position 1 is slot 3.
	 */
	private void ReadConfig() {
    	isOpenVpn = Shared.getBoolean("is_open_vpn", false);
    	vpn_ip = Shared.getString("vpn_ip", "");
    	vpn_username = Shared.getString("vpn_username", "");
    	vpn_password = Shared.getString("vpn_password", "");
    	vpn_port = Shared.getString("vpn_port", "");
    	logoName = Shared.getString("logoname", "logo");
	    Username.setText(Shared.getString("username",null));
	    Password.setText(Shared.getString("password",null));
	    Savepwd.setChecked(Shared.getBoolean("savepwd", false));
		Autologin.setChecked(Shared.getBoolean("autologin", false));
        AddressList=new ArrayList<String>();
        addressEntries = new ArrayList<Map<String, String>>(); 
        for (int i = 1; i < 4; i++) {
        	String p_name = Shared.getString("p_name" + String.valueOf(i), null);
        	String p_address = Shared.getString("p_address" + String.valueOf(i), null);
        	if (isBlank(p_address) == false) {
        		AddressList.add(p_name);
        		Map<String, String> map = new HashMap<String, String>();
        		map.put("p_name", p_name);
    			map.put("p_address", p_address);
    			addressEntries.add(map);
        	}
		}
        ArrayAdapter<String> spinneradapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, AddressList);
        spinneradapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        String select_the_network_environment = getString(R.string.select_the_network_environment);
        Address.setPrompt(select_the_network_environment);
        Address.setAdapter(spinneradapter);
        spinneradapter.notifyDataSetChanged();
        // The saved position is restored here, and the listener below keeps StrAddress in step
        // with later selections. onNothingSelected clears it, so OnLoginClick then shows the
        // address alert.
        Address.setSelection(Shared.getInt("spinnerposition", 0));
        Log.d("readposition", String.valueOf(Shared.getInt("spinnerposition", 0)));
        Address.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	@Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
        		StrAddress = addressEntries.get(position).get("p_address");
        		Log.d("StrAddress", StrAddress);
        	}

            public void onNothingSelected(AdapterView<?> arg0) {
            	StrAddress = ""; 
            }
        });
	}
	
	/**
	 * Reloads only the VPN settings and the address spinner, leaving the typed user name and
	 * password as they are; onActivityResult calls it when another screen returns result code 1.
	 */
	private void ReadConfigForAddress() {
		Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
    	isOpenVpn = Shared.getBoolean("is_open_vpn", false);
    	vpn_ip = Shared.getString("vpn_ip", "");
    	vpn_username = Shared.getString("vpn_username", "");
    	vpn_password = Shared.getString("vpn_password", "");
    	vpn_port = Shared.getString("vpn_port", "");
        AddressList=new ArrayList<String>();
        addressEntries = new ArrayList<Map<String, String>>(); 
        for (int i = 1; i < 4; i++) {
        	String p_name = Shared.getString("p_name" + String.valueOf(i), null);
        	String p_address = Shared.getString("p_address" + String.valueOf(i), null);
        	if (isBlank(p_address) == false) {
        		AddressList.add(p_name);
        		Map<String, String> map = new HashMap<String, String>();
        		map.put("p_name", p_name);
    			map.put("p_address", p_address);
    			addressEntries.add(map);
        	}
		}
        ArrayAdapter<String> spinneradapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, AddressList);
        spinneradapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        String select_the_network_environment = getString(R.string.select_the_network_environment);
        Address.setPrompt(select_the_network_environment);
        Address.setAdapter(spinneradapter);
        spinneradapter.notifyDataSetChanged();
        Address.setSelection(Shared.getInt("spinnerposition", 0));
        Log.d("readposition", String.valueOf(Shared.getInt("spinnerposition", 0)));
        Address.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	@Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
        		StrAddress = addressEntries.get(position).get("p_address");
        		Log.d("StrAddress", StrAddress);
        	}

            public void onNothingSelected(AdapterView<?> arg0) {
            	StrAddress = ""; 
            }
        });
	}

	/**
	 * Builds the single progress dialog shared by LoginOutTask, the VPN steps and LoginThread. A
	 * touch outside does not dismiss it, so it stays until one of those paths dismisses or cancels
	 * it.
	 */
	private void InitProgress() {
		String login_please_wait = getString(R.string.login_please_wait);
		mpDialog = new ProgressDialog(this);
		mpDialog.setCanceledOnTouchOutside(false);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(login_please_wait);
		mpDialog.setIndeterminate(false);

	}
	/**
	 * Saves the form. The password is kept only when Savepwd is checked and is otherwise replaced
	 * with an empty string; each value is committed on its own.
	 */
	private void WriteConfig() {
		Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
		Shared.edit().putString("username", Username.getText().toString()).commit();
		if (Savepwd.isChecked()) {
			Shared.edit().putString("password", Password.getText().toString())
					.commit();
		} else {
			Shared.edit().putString("password", "").commit();
		}
		// LoginCheck, saveuser, Login and LoginOutTask later use the spinner position saved here
		// to pick the address.
		Shared.edit().putInt("spinnerposition", Address.getSelectedItemPosition()).commit();
		Shared.edit().putBoolean("savepwd", Savepwd.isChecked()).commit();
		Shared.edit().putBoolean("autologin", Autologin.isChecked()).commit();
		Shared.edit().putString("authorization_code", authorization_code).commit();
		// A plain string comparison: a webversion of 2.1.0 compares greater (its third character 1
		// beats 0) and sets the flag, while an equal string or the initial empty string clears it.
		if (webversion.compareTo("2.0.20161102") > 0) {
			Shared.edit().putBoolean("isMoreThan1102", true).commit();
		} else {
			Shared.edit().putBoolean("isMoreThan1102", false).commit();
		}
	}
	
	/**
	 * Posts the user name, password, SYSTIME, P_VER and C_VER as a UTF-8 form to the address plus
	 * weburl and turns the JSON reply into a code. It returns 1 when status is YES (and sets
	 * pSession), 0 when it is NO, and the raw status text for any other value. It returns 2 when
	 * the reply is not HTTP 200 or the request throws.
	 */
	private String LoginCheck() {
		String strName = Username.getText().toString();
		String strPassword = Password.getText().toString();
		String status = "";
		String sessionid = "";
		strURL="";
		// The saved spinner position picks the address, and entry 0 is used when that position is
		// past the end. With two entries and a saved position of 2, entry 0 is taken.
		if(addressEntries.size()>Shared.getInt("spinnerposition", 0)){
			StrAddress = addressEntries.get(Shared.getInt("spinnerposition", 0)).get("p_address");
    	}else{
    		StrAddress = addressEntries.get(0).get("p_address");
    	}
		strURL  = StrAddress;	
		Pattern pattern1 = Pattern.compile("(?:(?!^(http://|https://)).)*");
		Matcher matcher1 = pattern1.matcher(strURL);
		if(matcher1.matches()){
			strURL = "http://"+strURL;
		}
		// The result is kept in the strURL field because GetImageTask later builds the logo URL
		// from it.
		HttpPost loginRequest = new HttpPost(strURL+weburl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("USERNAME",strName));
		params.add(new BasicNameValuePair("PASSWORD",strPassword));
		params.add(new BasicNameValuePair("SYSTIME",String.valueOf(systime)));
		params.add(new BasicNameValuePair("P_VER",P_VER));
		params.add(new BasicNameValuePair("C_VER",C_VER));
		System.out.println("C_VERC_VERC_VERC_VERC_VER=========="+C_VER);
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			loginRequest.setEntity(entity);
			// Connect and read timeouts are both 10000 ms, so an unreachable server ends in code 2
			// after about ten seconds per phase.
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
			
			HttpResponse httpResponse = httpClient.execute(loginRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 得到应答的字符串，这也是一个 JSON 格式保存的数据
				String result = EntityUtils.toString(httpResponse.getEntity());
				// A body that is not JSON is only logged. status then stays empty, and the method
				// returns that empty string, which LoginThread shows through erroralert.
				try {
					
					JSONObject jsonObject = new JSONObject(result); // 创建一个包含原始json串的json对象
					status = jsonObject.optString("status");
					uid = jsonObject.optString("uid");
					username = jsonObject.optString("login_user_name");
					webversion = jsonObject.optString("td_myoa_version");
					sessionid = jsonObject.optString("session_id");
					// optInt gives 0 when im_port is missing, so im_port then becomes the string
					// 0.
					int port = jsonObject.optInt("im_port");
					im_host = jsonObject.optString("im_host");
					System.out.println("获取的IM服务:地址和接口======"+im_host+":"+port);
					im_port = String.valueOf(port);
					login_func_str = jsonObject.optString("login_func_str");
					app_title = jsonObject.optString("app_title");
					has_newversion =  jsonObject.optString("has_newversion");
					download_url =  jsonObject.optString("download_url");
					secure_key = jsonObject.optString("secure_key");
					user_app_list = jsonObject.optString("user_app");
					logoUrl = jsonObject.optString("logo_url");
					logoMd5 = jsonObject.optString("logo_md5");
					components = jsonObject.optString("components");
					push_alias = jsonObject.optString("push_alias");
					authorization_code = jsonObject.optString("authorization_code");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (status.equals("YES")) {
					pSession = sessionid;
					return "1";
				} else if (status.equals("NO")) {
					return "0";
				}
				return status;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The client is shut down on every path, including the early returns above.
			httpClient.getConnectionManager().shutdown();
		}
		return "2";
	}

	/**
	 * Copies the last login reply into preferences and into the application object, which must be
	 * a Userinfo or the cast throws. It picks the address from the saved spinner position as
	 * LoginCheck does and stores the http-prefixed value as OaUrl.
	 */
	public void saveuser(){
		Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
		Shared.edit().putString("port", im_port).commit();
		Shared.edit().putString("im_host",im_host).commit();
		
		if(addressEntries.size()>Shared.getInt("spinnerposition", 0)){
			StrAddress = addressEntries.get(Shared.getInt("spinnerposition", 0)).get("p_address");
    	}else{
    		StrAddress = addressEntries.get(0).get("p_address");
    	}
		// This local strURL leaves the strURL field unchanged.
		String strURL=StrAddress;
		Pattern pattern1 = Pattern.compile("(?:(?!^(http://|https://)).)*");
		Matcher matcher1 = pattern1.matcher(strURL);
		if(matcher1.matches()){
			strURL = "http://"+strURL;
		}
		  
		 Userinfo userinfo = (Userinfo)login.this.getApplicationContext();
		 Shared.edit().putString("UID", uid).commit();
		 Shared.edit().putString("Psession", pSession).commit();
		 Shared.edit().putString("OaUrl", strURL).commit();
		 Shared.edit().putString("login_func_str", login_func_str).commit();
		 Shared.edit().putString("app_title", app_title).commit();
		 Shared.edit().putString("Web_version", webversion).commit();
		 Shared.edit().putString("User_name", username).commit();
		 Shared.edit().putInt("MessageView", ismessageview).commit();
		 Shared.edit().putString("secure_key", secure_key).commit();
		 Shared.edit().putString("user_app_list", user_app_list).commit();
		 Shared.edit().putString("components", components).commit();
		 // 只记录session是否存在，不输出其内容
		 Log.w("TestOnLine", "---------存入的 session--------"+ !isBlank(pSession));
		 // Reads the session back right after the commit, to check that getString sees the value
		 // just written.
		 String temPsession =  Shared.getString("Psession", "");
		 Log.w("TestOnLine", "---------读取的session--------"+ !isBlank(temPsession));
		 userinfo.SetUid(uid);
		 userinfo.SetPsession(pSession);
		 userinfo.SetOaUrl(strURL);
		 userinfo.Setlogin_func_str(login_func_str);
		 userinfo.SetUser_name(username);
		 userinfo.SetWeb_version(webversion);
		 userinfo.Setapp_title(app_title);
		 userinfo.SetMessageView(ismessageview);
		 userinfo.SetSecure_Key(secure_key);
		 
	}
	
	//  设置JPUSH的别名（alias）
	private void setJPushAlias(){
		// Two calls in sequence: first an empty alias is set, and only when the library reports
		// back through gotResult is push_alias set, with no callback for that second call.
		JPushInterface.setAlias(login.this,"",new TagAliasCallback(){
			public void gotResult(int state, String alias, Set<String> arg2) {
				JPushInterface.setAlias(login.this, push_alias, null);
			}
		});
	}

	/**
	 * Used for the automatic login from onCreate. Instead of checking here, it passes the user
	 * name, password, http-prefixed address, C_VER and weburl to loginprogress and finishes this
	 * activity.
	 */
	public void Login(){
		if(addressEntries.size()>Shared.getInt("spinnerposition", 0)){
			StrAddress = addressEntries.get(Shared.getInt("spinnerposition", 0)).get("p_address");
    	}else{
    		StrAddress = addressEntries.get(0).get("p_address");
    	}
		String strName = Username.getText().toString();
		String strPassword = Password.getText().toString();
		String strURL=StrAddress;
		Pattern pattern1 = Pattern.compile("(?:(?!^(http://|https://)).)*");
		Matcher matcher1 = pattern1.matcher(strURL);
		if(matcher1.matches()){
			strURL = "http://"+strURL;
		}
		Intent intent=new Intent();
		intent.putExtra("username", strName);
		intent.putExtra("password", strPassword);
		intent.putExtra("address", strURL);
		intent.putExtra("C_VER", C_VER);
		intent.putExtra("weburl", weburl);
		intent.setClass(login.this,loginprogress.class);
		startActivity(intent);
		
		finish();
	}
	/**
	 * Shown by OnLoginClick when the trimmed user name is empty.
	 */
	public void usernamealert(){
		String login_failed = getString(R.string.login_failed);
		String inputusername = getString(R.string.inputusername);
		AlertDialog.Builder builder = new AlertDialog.Builder(login.this);
		builder.setTitle(login_failed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(inputusername);
		builder.setPositiveButton(R.string.confirm, null);
		builder.create().show();
	}
	
	/**
	 * Shown by OnLoginClick when no address is selected.
	 */
	public void addressalert(){
		String login_failed = getString(R.string.login_failed);
		String inputOAaddress = getString(R.string.inputOAaddress);
		AlertDialog.Builder builder = new AlertDialog.Builder(login.this);
		builder.setTitle(login_failed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(inputOAaddress);
		builder.setPositiveButton(R.string.confirm, null);
		builder.create().show();
	}

	/**
	 * Generic failure alert, used for VPN errors and for any status text from LoginCheck other
	 * than the known codes.
	 */
	public void erroralert(String str){
		String login_failed = getString(R.string.login_failed);
		 AlertDialog.Builder builder = new AlertDialog.Builder(login.this);
		 builder.setTitle(login_failed);
		 builder.setIcon(android.R.drawable.ic_dialog_info);
		 builder.setMessage(str);
		 builder.setPositiveButton(R.string.confirm, null);
		 builder.create().show();
	}
	
	/**
	 * Shown when LoginCheck returns 0, that is, status NO.
	 */
	public void loginerroralert(){
		String login_failed = getString(R.string.login_failed);
		String login_again = getString(R.string.login_again);
		AlertDialog.Builder builder = new AlertDialog.Builder(login.this);
		builder.setTitle(login_failed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(login_again);
		builder.setPositiveButton(R.string.confirm, null);
		builder.create().show();
	}
	
	/**
	 * Shown for code 2 from LoginCheck and for loginerr 2 in onCreate; the message is the
	 * connection timed out resource.
	 */
	public void addresserr(){
		String login_failed = getString(R.string.login_failed);
		String connection_timed_out = getString(R.string.connection_timed_out);
		AlertDialog.Builder builder = new AlertDialog.Builder(login.this);
		builder.setTitle(login_failed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(connection_timed_out);
		builder.setPositiveButton(R.string.confirm, null);
		builder.create().show();
	}
	
	/**
	 * Back is always consumed: the || short-circuits, so super is not called for it and the key
	 * does not finish the activity. Only the first event of a press (repeat count 0) opens the
	 * exit dialog, so holding the key does not request it again. Other keys go to super, and its
	 * result is returned.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean key = keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			showDialog(DIALOG_LOGOUT_ID);// 显示对话框
		}
		return key;
	}

	/**
	 * Builds the managed dialogs asked for through showDialog; the activity creates each id once
	 * and reuses that dialog on later calls.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_LOGOUT_ID:
				String exitnote = getString(R.string.exitnote);
				String prompt = getString(R.string.prompt);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(exitnote);
				builder.setTitle(prompt);
				builder.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Confirming exit brings up the home screen and then ends the
								// whole process with System.exit(0), not just this activity.
								Intent startMain = new Intent(
										Intent.ACTION_MAIN);
								startMain.addCategory(Intent.CATEGORY_HOME);
								startMain
										.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(startMain);
								System.exit(0); // 退出程序
							}
						});
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				dialog = builder.create();
				break;
			case DIALOG_UPDATE_ID:
				String whether_to_upgrade = getString(R.string.whether_to_upgrade);
				String update_immediately = getString(R.string.update_immediately);
				String td_oa = getString(R.string.td_oa);
				AlertDialog.Builder builderUpdate = new AlertDialog.Builder(this);
				builderUpdate.setMessage(whether_to_upgrade);
				builderUpdate.setTitle(td_oa);
				builderUpdate.setPositiveButton(update_immediately,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Pattern pattern1 = Pattern.compile("(?:(?!^(http://|https://)).)*");
								String url = StrAddress+download_url;
								Matcher matcher1 = pattern1.matcher(url);
								if(matcher1.matches()){
									url = "http://"+url;
								}
								//下载更新
								downloadfile(url,"TongDaAPP.apk");
							}
						});
				builderUpdate.setNegativeButton(R.string.not_to_upgrade,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Declining the update goes on like a successful login in
								// LoginThread (alias, WriteConfig, saveuser, secure_key, then
								// ispirittab), with a slide-in animation added. Unlike that path,
								// it does not start GetImageTask.
								dialog.dismiss();
								setJPushAlias();
								WriteConfig();
								  /*
								  * @说明
								  * 存储用户信息
								  * 
								  */							
									saveuser();
									Shared.edit().putString("secure_key", secure_key).commit();
									Intent intent=new Intent();
									intent.setClass(login.this, ispirittab.class);
									startActivity(intent);
									// 设置activity切换动画
									overridePendingTransition(R.anim.slide_bottom_in, 0);
									finish();
							}
							
						});
				dialog = builderUpdate.create();
				break;
		}
		return dialog;
	}
	
	/**
	 * True for null, for an empty string or for one made only of whitespace, such as three spaces.
	 */
	public static boolean isBlank(String str) {
		if (str == null || str.trim().length() == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Opens addressedit for a result; onActivityResult reloads the address list when the result
	 * code is 1.
	 */
	public void editaddress(View view) {
		Intent intent = new Intent(this, addressedit.class);
		startActivityForResult(intent, EDIT_ADDRESS_CODE);
	}		

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This check looks only at resultCode and not at requestCode, so a result code of 1 from
		// any activity started for a result rebuilds the spinner.
		if (resultCode == 1) {
			ReadConfigForAddress();
		}
		// A download counts as failed when no Intent or an empty filepath comes back. A path whose
		// file no longer exists gets the not_find_apk message. Otherwise the file is opened with
		// ACTION_VIEW and the Android package MIME type, so the system installer handles it.
		if(requestCode == FILE_DOWNLOAD_CODE) {
			String filepath = "";
			String mimetype = "";
			if(data == null) {
				filepath = "";
			} else {
				filepath = data.getStringExtra("filepath");
				mimetype = data.getStringExtra("mimetype");
			}
			if(filepath.equals("")) {
				Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				File mFile = new File(filepath);
				if (!mFile.exists()) {
					ToastUtils.show(this, getString(R.string.not_find_apk));
				} else {
					intent.setDataAndType(Uri.fromFile(mFile),	"application/vnd.android.package-archive");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		      		startActivity(intent);
				}
			}
		}
		
	}
	
	//关于
	public void onAboutClick(View view) {
		Intent intent = new Intent(this, about.class);
		startActivity(intent);
	}
	
	/**
	 * Starts the VPN path. It logs out of any earlier VPN session, sets up SangforAuth with this
	 * activity as its IVpnDelegate and a 5 second connect timeout, shows the progress dialog and
	 * resolves the host in GetInetAddressTask; the following steps arrive in vpnCallback.
	 */
	private void initSslVpn() {
		//先注销一下，保证每次都是重新认证
		SangforAuth.getInstance().vpnLogout();

		// 获取实例
		sfAuth = SangforAuth.getInstance();
		// 初始化工作
		try {
			sfAuth.init(this, this, 1);
			// 设置认证时的网络连接超时，单位：秒
			sfAuth.setLoginParam("Auth.Connect.timeout", String.valueOf(5));
		} catch (SFException e) {
			// A failed init is only logged, and the host lookup below still runs.
			e.printStackTrace();
		}
		mpDialog.show();
		// VPN地址，端口号初始化
		 new GetInetAddressTask().execute();
	}

	// VPN认证，当前只处理用户名/口令认证
	 private void doVpnLogin(int authType) {
	 	// Only authType 1 sets the name and password parameters and calls vpnLogin. The returned
	 	// flag says only whether the call went through; the outcome of the login arrives later in
	 	// vpnCallback.
	 	Log.d(TAG, "doVpnLogin authType " + authType);
	 
	 	boolean ret = false;
	 	SangforAuth sfAuth = SangforAuth.getInstance();
	 	switch (authType) {
	 		 // 用户名+密码认证
		 	case 1: 
		 	
			 	// 设置登录参数
			 	sfAuth.setLoginParam("NamePasswordAuth.name", vpn_username);
			 	sfAuth.setLoginParam("NamePasswordAuth.password", vpn_password);
			 	ret = sfAuth.vpnLogin(1);
			 	break;
		 	default: 
			 	Log.w(TAG, "default authType " + authType);
			 	break;
	 	}
	 
	 	if (ret) {
	 	 	Log.i(TAG, "success to call login method");
	 	} else {
		 	Log.i(TAG, "fail to call login method");
	 	}
	 }
	 
	 /**
	  * Only logs the start (status 0) and the end (status 1) of an automatic re-login; other
	  * statuses are ignored.
	  */
	 @Override
		public void reloginCallback(int status, int result) {
			switch (status) {
			case 0:
				Log.e(TAG, "relogin callback start relogin start ...");
				break;
			case 1:
				Log.e(TAG, "relogin callback end relogin ...");
				if (result == -1) { // 重新登录成功
					Log.e(TAG, "relogin callback, relogin success!");
				} else {
					Log.e(TAG, "relogin callback, relogin failed");
				}
				break;
			default:
				break;
			}
	 }
	 
	 /**
	  * 认证状态等变化，通知APP进行相应的操作
	  * 
	  * 认证成功后，发起OA登录请求
	  * 
	  * @param vpnResult
	  * @param authType
	  */
	 @Override
	 public void vpnCallback(int vpnResult, int authType) {
	 	// Drives the VPN path one step at a time. Init success (1) leads to doVpnLogin.
	 	// Authentication success (2) with authType 17 leads to LoginThread when getModuleUsed()
	 	// returns 1. Init or auth failures (-2, -1) dismiss the progress dialog and show an alert,
	 	// and the other results are only logged or toasted.
	 	SangforAuth sfAuth = SangforAuth.getInstance();
	 	switch (vpnResult) {
		 	case -2: // RESULT_VPN_INIT_FAIL
			 	Log.i(TAG, "RESULT_VPN_INIT_FAIL, error is " + sfAuth.vpnGeterr());
			 	mpDialog.dismiss();
			 	erroralert("vpn初始化vpn失败！");
			 	break;
		 	case -1: // RESULT_VPN_AUTH_FAIL
			 	sfAuth.vpnGeterr();
			 	Log.i(TAG, "RESULT_VPN_AUTH_FAIL, error is " + sfAuth.vpnGeterr());
			 	mpDialog.dismiss();
			 	erroralert("vpn认证失败！");
			 	break;
		 	case 3: // RESULT_VPN_AUTH_LOGOUT
			 	Log.i(TAG, "RESULT_VPN_AUTH_LOGOUT");
			 	break;
		 	case 4: // RESULT_VPN_AUTH_CANCEL
			 	Log.i(TAG, "RESULT_VPN_AUTH_CANCEL");
			 	break;
		 	case 1: // RESULT_VPN_INIT_SUCCESS
			 	Log.i(TAG, "RESULT_VPN_INIT_SUCCESS, current vpn status is " + sfAuth.vpnQueryStatus());
			 	Log.i(TAG, "vpnResult===================" + vpnResult + "\nauthType ==================" + authType);
			 	doVpnLogin(1);
			 	break;
		 	case 5: // RESULT_VPN_L3VPN_SUCCESS
			 	Log.i(TAG, "RESULT_VPN_L3VPN_SUCCESS ===== " + SystemConfiguration.getInstance().getSessionId());
			 	break;
		 	case -3: // RESULT_VPN_L3VPN_FAIL
			 	Log.i(TAG, "RESULT_VPN_L3VPN_FAIL, error is " + sfAuth.vpnGeterr());
			 	break;
		 	case 2: // 认证成功
		 		if (authType == 17) {
				 	Log.i(TAG, "welcom to sangfor sslvpn!");
				 	displayToast("vpn认证成功！");
				 	// web资源请求
				 	if (SangforAuth.getInstance().getModuleUsed() == 1) {
					 	doResourceRequest();
				 	}
		 		}
		 		break;
		 	case 12: // 终端上线
			 	Log.i(TAG, "online");
			 	displayToast("online");
			 	break;
		 	case 13: // 终端下线
			 	Log.i(TAG, "offline");
			 	displayToast("offline");
			 	break;
		 	default: 
			 	Log.i(TAG, "default result, vpn result is " + vpnResult);

			 break;
		 }
	 }
	 
	 /**
	  * Runs the server login check on a worker thread once the VPN is up; LoginThread also cancels
	  * the progress dialog that initSslVpn showed.
	  */
	 private void doResourceRequest() {
		 new LoginThread().execute();
	 }

	 private void displayToast(String str) {
		 Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	 }

	 /**
	  * Logs only whether the data array is null; its content is not used.
	  */
	 @Override
	 public void vpnRndCodeCallback(byte[] data) {
	 	Log.d(TAG, "vpnRndCodeCallback data: " + Boolean.toString((data == null)));
	 }
	 
	 /**
	  * Finishes this instance when it is not the root of its task yet was started from the
	  * launcher with ACTION_MAIN. A launcher start into a task that already holds other activities
	  * therefore does not add a second login screen, and onCreate returns early.
	  */
	 private void avoidAppRestart() {
	 
	 	// 该处解决此activity重复启动问题
	 	if (!isTaskRoot()) {
	 		Intent intent = getIntent();
	 		if (intent != null) {
		 		String action = intent.getAction();
		 		if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
					 	&& Intent.ACTION_MAIN.equals(action)) {
			 		finish();
		 		}
	 	}
	 	}
	 }
	 
	 //用于判断用户是否认证成功后，请求web资源
	 private class LoginThread extends AsyncTask<Void, Void, String> {
		 @Override
		 protected String doInBackground(Void... arg0) {
			 return LoginCheck();
		 	}
	 
		 /**
		  * Back on the main thread, it cancels the shared progress dialog and acts on the code.
		  * For 1, it asks about an update when has_newversion is the string true, or else saves
		  * the session and opens ispirittab. For 2 it shows the timeout alert, for 0 the
		  * login_again alert, and any other text is shown as it is.
		  */
		 protected void onPostExecute(String result) {
			 mpDialog.cancel();
			 if (result.equals("1")) {
			 if (has_newversion.equals("true")) {
				 showDialog(DIALOG_UPDATE_ID);
				 } else { 
					 setJPushAlias();
					 WriteConfig();
					 /*
					  * @说明
					  * 存储用户信息
					  * 
					  */
					 saveuser();

					 Shared.edit().putString("secure_key", secure_key).commit();
					 Intent intent=new Intent();
					 intent.setClass(login.this, ispirittab.class);
					 startActivity(intent);
					 // GetImageTask starts after finish(). The task still runs and stores the new
					 // logo name and file, which getLogo uses on the next start.
					 finish();
					 if (!logoName.equals(logoMd5)) {
						 new GetImageTask().execute();
						 }
					}} else if (result.equals("2")) {
					 addresserr();
				 } else if (result.equals("0")) {
					 loginerroralert();
				 } else {
					 erroralert(result);
				 }
			 	super.onPostExecute(result);
			 }

	 }
	 
	 /**
	  * 检查是否有新版本
	 * 
	 */
	 private class CheckNewTask extends AsyncTask<Void,Void,List<String>>{
		 @Override
		 protected List<String> doInBackground(Void... params) {
			 HttpRequest httpRequest = new HttpRequest();
			 List< String> resultList = new ArrayList<String>();
			 // 获取当前应用程的版本信息
			 PackageManager pm = login.this.getPackageManager() ;
			 PackageInfo pi = null ;
			 try {
				 // 通过包管理器获得指定包名的包信息
				 pi = pm.getPackageInfo( login.this.getPackageName() , 0 ) ;
			 } catch (PackageManager.NameNotFoundException e) {
				 e.printStackTrace();
			 }
			 String versionName = pi.versionName;
			 System.out.println("当前应用程序的版本号为：" + versionName);
	        
			 resultList = httpRequest.isNewVersions("http://"+ StrAddress +"/mobile/default/Upgrade/VERSION/"+versionName);
			 System.out.println("http://"+ StrAddress +"/mobile/default/Upgrade/VERSION/"+versionName);
			 System.out.println("CheckNewTask---resultList==="+resultList);
			 return resultList;
		 }

		 protected void onPostExecute(List<String> resultList) {
			 if(resultList.size()>0){
				 if(resultList.get(0).equals("OK")) { //if have new version also is OK
				 String url = "http://"+StrAddress+":8021"+resultList.get(1).toString();
				 UpdateDialog(url);	
			}
			}
		 }
	 }

	 /**
	  * Downloads the logo from strURL plus logoUrl, sending a cookie that pairs the sessid_name
	  * resource with pSession. It reads the whole body into memory in 1024-byte chunks and decodes
	  * it; any exception yields null.
	  */
	 private class GetImageTask extends AsyncTask<Void, Void, Bitmap>{
		 @Override
		 protected Bitmap doInBackground(Void... arg0) {
			 String phpsessidName=getString(R.string.sessid_name);
			 Bitmap bitmap=null;
			 HttpURLConnection conn = null;
			 try{
				 URL url = new URL(strURL+ logoUrl);
				 conn = (HttpURLConnection) url.openConnection();
				 conn.setRequestProperty("Cookie",phpsessidName+"="+pSession);
				 conn.setRequestMethod("GET");
				 conn.setConnectTimeout(5 * 1000);
				 conn.connect();
				 InputStream in=conn.getInputStream();
				 ByteArrayOutputStream bos=new ByteArrayOutputStream();
				 byte[] buffer=new byte[1024];
				 int len=0;
				 while((len=in.read(buffer))!=-1){
					 bos.write(buffer, 0, len);
				 }
				 byte[] dataImage = bos.toByteArray();
				 bos.close();
				 in.close();
				 // decodeByteArray returns null for data that is not an image, which onPostExecute
				 // handles like a failed download.
				 bitmap= BitmapFactory.decodeByteArray(dataImage, 0, dataImage.length);;
			 } catch (Exception e) {
				 e.printStackTrace();
				 System.out.println("----------------------------------------------");
			 } finally {
				 if (conn != null) {
					 conn.disconnect();
				 }
			 }
			 return bitmap;
		 }
	 	 
		 /**
		  * A null bitmap stores nologo as logoname. A decoded one is shown, saved through
		  * MySDcardFile under the logoMd5 name, and that name is stored, so getLogo finds it next
		  * time and LoginThread skips the download while logo_md5 stays the same.
		  */
		 protected void onPostExecute(Bitmap result) {
		 	System.out.println("Bitmap result============"+result);
		 	if(result==null){
				 logoName="nologo";
				 Shared.edit().putString("logoname", logoName).commit();
			 }else{
				 logoName=logoMd5;
				 Shared.edit().putString("logoname", logoName).commit();
				 logoView.setImageBitmap(result);				
				 MySDcardFile mySDcardFile=new MySDcardFile();
				 mySDcardFile.saveBitMap(logoName, result);
	        }
	    }
	 }

	/**
	 * Resolves vpn_ip with InetAddress.getByName on a worker thread, because a name lookup may use
	 * the network, and then calls vpnInit on the main thread.
	 */
	private class GetInetAddressTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			m_iAddr = null;
			try {
				m_iAddr = InetAddress.getByName(vpn_ip);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A failed lookup leaves m_iAddr null: the dialog is dismissed and the VPN address
			// error is shown.
			if ((m_iAddr == null) || (m_iAddr.getHostAddress() == null)) {
				Log.d(TAG, "vpn host error");
				mpDialog.dismiss();
				erroralert("vpn地址错误！");
			} else {
				long ip = VpnCommon.ipToLong(m_iAddr.getHostAddress());
				int port = VPN_PORT;
				// Port choice: a vpn_port of 8443 gives 8443; an empty value keeps 443; a
				// non-number such as abc raises NumberFormatException and also gives 443.
				if (!TextUtils.isEmpty(vpn_port)) {
					try {
						port = Integer.parseInt(vpn_port);
					} catch (NumberFormatException e) {
						Log.w("login", "字符串转化为整数异常！");
						port = VPN_PORT;
					}
				}
				// A false return is only logged here.
				if (!sfAuth.vpnInit(ip, port)) {
					Log.d(TAG, "vpn init fail, errno is " + sfAuth.vpnGeterr());
				}
			}
		}
	}
	/**
	 * 先退出登陆，再重新登陆
	 */
	private class LoginOutTask extends AsyncTask<Void, Void, String> {
		/**
		 * The constructor runs on the calling main thread, so the progress dialog is visible
		 * before the background work starts; the check avoids calling show on a dialog that is
		 * already showing.
		 */
		private LoginOutTask() {
			if (!mpDialog.isShowing()) {
				mpDialog.show();
			}
		}
		
		/**
		 * Picks the base URL from the saved spinner position as LoginCheck does, and sends the
		 * logout there with the session read in onCreate.
		 */
		protected String doInBackground(Void... arg0) {
			strURL="";
			if(addressEntries.size()>Shared.getInt("spinnerposition", 0)){
				StrAddress = addressEntries.get(Shared.getInt("spinnerposition", 0)).get("p_address");
	    	}else{
	    		StrAddress = addressEntries.get(0).get("p_address");
	    	}
			strURL  = StrAddress;	
			Pattern pattern1 = Pattern.compile("(?:(?!^(http://|https://)).)*");
			Matcher matcher1 = pattern1.matcher(strURL);
			if(matcher1.matches()){
				strURL = "http://"+strURL;
			}
			return httpRequest.putRequest(strURL+login_out_url, loginOutSession);
		}

		/**
		 * Always chains LoginThread whatever the logout returned, so a failed logout does not stop
		 * the new login.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			new LoginThread().execute();
		}

	}
}
