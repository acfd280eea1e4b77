/*
 * Edits the settings kept in the "login" preferences: which of two radio options is checked
 * (stored as 1 or 0 under imserverconfig), three name/address pairs, and the VPN IP, user name,
 * password, port and on/off flag. onCreate loads the stored values into the views, and initVpnView
 * does the same for the VPN panel and wires its switch and its show/hide header. The save button
 * writes everything back, then closes through saveVpnSetting, but only when the VPN is off or
 * verifyInput passes. saveVpnSetting, OnBack and the back key each set result code 1 before
 * finish().
 */
package com.android.spiritxinxian;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.sangfor.ssl.SangforAuth;
import com.td.lib.BaseActivity;

public class addressedit extends BaseActivity{
	/**
	 * Three name/address pairs, each persisted under the matching p_nameN / p_addressN key.
	 */
	private EditText p_name1,p_address1,p_name2,p_address2,p_name3,p_address3;
	private SharedPreferences Shared;
	private RadioGroup imserverconfig;
	private RadioButton radio0,radio1;

	private LinearLayout vpn_toggle_ll;
	private LinearLayout vpn_setting_hide_or_show_ll;

	private TextView vpn_toggle_textview;
	private ImageView vpn_toggle_pic_iv;
	private EditText vpn_ip_adress_et;
	private EditText vpn_username_et;
	private EditText vpn_password_et;
	private EditText vpn_port_et;
	private SwitchButton switch_button;
	/**
	 * Mirrors the VPN switch: read from is_open_vpn in initVpnView, updated by the switch
	 * listener, and decides whether the VPN fields must be validated on save.
	 */
	private boolean isOpenVpnServer = false;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addressedit);

		imserverconfig = (RadioGroup)findViewById(R.id.radioGroup1);
		radio0 = (RadioButton)findViewById(R.id.radio0);
		radio1 = (RadioButton)findViewById(R.id.radio1);
		p_name1=(EditText)findViewById(R.id.p_name1);
		p_address1=(EditText)findViewById(R.id.p_address1);
		p_name2=(EditText)findViewById(R.id.p_name2);
		p_address2=(EditText)findViewById(R.id.p_address2);
		p_name3=(EditText)findViewById(R.id.p_name3);
		p_address3=(EditText)findViewById(R.id.p_address3);
        // Shared must be assigned here before initVpnView runs, because that method reads through
        // it.
        Shared=getSharedPreferences("login",MODE_PRIVATE);

        int imservercheck;
        // A missing key defaults to 1, so radio0 is checked on first run.
        imservercheck=Shared.getInt("imserverconfig", 1);
        if (imservercheck==1) {
			radio0.setChecked(true);radio1.setChecked(false);
        } else {
			radio0.setChecked(false);radio1.setChecked(true);
		}
        // A missing key yields null, which setText shows as empty text.
        p_name1.setText(Shared.getString("p_name1",null)); p_address1.setText(Shared.getString("p_address1",null));
        p_name2.setText(Shared.getString("p_name2",null)); p_address2.setText(Shared.getString("p_address2",null));
        p_name3.setText(Shared.getString("p_name3",null)); p_address3.setText(Shared.getString("p_address3",null));
		initVpnView();

		Button saveButton=(Button)findViewById(R.id.button1);
		saveButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				int imservercheck;

				// A pair with an address but no name gets a default name from resources; an empty
				// address leaves the name as typed, even if it is blank.
				if (p_name1.getText().toString().length()==0&&p_address1.getText().toString().length()>0) {
					p_name1.setText(R.string.network11);
				}
				if (p_name2.getText().toString().length()==0&&p_address2.getText().toString().length()>0) {
					p_name2.setText(R.string.network22);
				}
				if (p_name3.getText().toString().length()==0&&p_address3.getText().toString().length()>0) {
					p_name3.setText(R.string.network33);
				}
				// radio0 maps to 1 and anything else, including no selection, maps to 0, matching
				// the default of 1 read in onCreate.
				if (imserverconfig.getCheckedRadioButtonId()==R.id.radio0) {
					imservercheck=1;
				}else {
					imservercheck=0;
				}

				// Each put is committed with its own editor, so the radio choice and the
				// name/address pairs are already stored even if VPN validation fails below and the
				// screen stays open.
				Shared=getSharedPreferences("login", MODE_PRIVATE);
				Shared.edit().putInt("imserverconfig", imservercheck).commit();
				
				Shared.edit().putString("p_name1", p_name1.getText().toString()).commit(); Shared.edit().putString("p_address1", p_address1.getText().toString()).commit();
				Shared.edit().putString("p_name2", p_name2.getText().toString()).commit(); Shared.edit().putString("p_address2", p_address2.getText().toString()).commit();
				Shared.edit().putString("p_name3", p_name3.getText().toString()).commit(); Shared.edit().putString("p_address3", p_address3.getText().toString()).commit();

				// The trimmed values are both validated and saved, so leading and trailing spaces
				// never reach the preferences.
				String ip = vpn_ip_adress_et.getText().toString().trim();
				String username = vpn_username_et.getText().toString().trim();
				String password = vpn_password_et.getText().toString().trim();
				String port = vpn_port_et.getText().toString().trim();

				// With the VPN on and a required field blank, the VPN panel is made visible so the
				// error set by verifyInput can be seen, and the screen stays open; the port is not
				// checked.
				if(isOpenVpnServer && !verifyInput(ip, username, password)){
					vpn_setting_hide_or_show_ll.setVisibility(View.VISIBLE);
					return;
				}
				saveVpnSetting(ip,username,password,port,isOpenVpnServer);
			}	
		});
	}
	/**
	 * Writes all VPN fields in one commit, then returns result code 1 with an empty intent and
	 * closes. When the VPN is off, the fields are stored as typed, blank or not.
	 */
	private void saveVpnSetting(String ip,String username,String password,String port,boolean isOpenVpnServer){
		SharedPreferences.Editor editor = Shared.edit();
		editor.putString("vpn_ip", ip);
		editor.putString("vpn_username", username);
		editor.putString("vpn_password", password);
		editor.putString("vpn_port", port);
		editor.putBoolean("is_open_vpn", isOpenVpnServer);
		editor.commit();//提交修改
		Intent intent=new Intent();
		setResult(1, intent);// 提供数据返回给主Activity
		finish();
	}
	/**
	 * Binds the VPN views and fills them from preferences, using empty strings for missing keys
	 * and false for is_open_vpn. The switch state is set before its listener is attached, so
	 * loading triggers no logout and no write.
	 */
	private void initVpnView(){
		vpn_toggle_ll = (LinearLayout)findViewById(R.id.vpn_toggle_ll);
		vpn_setting_hide_or_show_ll = (LinearLayout)findViewById(R.id.vpn_setting_hide_or_show_ll);
		vpn_toggle_textview = (TextView)findViewById(R.id.vpn_toggle_textview);
		vpn_toggle_pic_iv = (ImageView)findViewById(R.id.vpn_toggle_pic_iv);
		switch_button = (SwitchButton)findViewById(R.id.switch_button);
		vpn_ip_adress_et = (EditText)findViewById(R.id.vpn_ip_adress_et);
		vpn_username_et = (EditText)findViewById(R.id.vpn_username_et);
		vpn_password_et = (EditText)findViewById(R.id.vpn_password_et);
		vpn_port_et = (EditText)findViewById(R.id.vpn_port_et);
		Shared.getString("vpn_name","");
		String vpn_ip = Shared.getString("vpn_ip","");
		String vpn_username = Shared.getString("vpn_username","");
		String vpn_password = Shared.getString("vpn_password","");
		String vpn_port = Shared.getString("vpn_port","");
		isOpenVpnServer = Shared.getBoolean("is_open_vpn",false);

		switch_button.setChecked(isOpenVpnServer);
		vpn_ip_adress_et.setText(vpn_ip);
		vpn_username_et.setText(vpn_username);
		vpn_password_et.setText(vpn_password);
		vpn_port_et.setText(vpn_port);

		switch_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				// Toggling persists the flag at once, independent of the save button; turning it
				// off calls the VPN library's logout before storing false.
				isOpenVpnServer = isChecked;
				if (isChecked){
					Shared.edit().putBoolean("is_open_vpn", true).commit();
				}else{
					SangforAuth.getInstance().vpnLogout();
					Shared.edit().putBoolean("is_open_vpn", false).commit();
				}
			}
		});

		vpn_toggle_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// isShown() reflects actual on-screen visibility, including ancestors, so the
				// header switches between collapsed (open label, next icon) and expanded (hide
				// label, last icon).
				boolean isShown = vpn_setting_hide_or_show_ll.isShown();
				if (isShown){
					vpn_setting_hide_or_show_ll.setVisibility(View.GONE);
					vpn_toggle_textview.setText(getString(R.string.open_vpn_setting));
					vpn_toggle_pic_iv.setBackgroundResource(R.mipmap.btn_next02);
				}else{
					vpn_setting_hide_or_show_ll.setVisibility(View.VISIBLE);
					vpn_toggle_textview.setText(getString(R.string.hide_vpn_setting));
					vpn_toggle_pic_iv.setBackgroundResource(R.mipmap.btn_last02);
				}
			};
		});
	}

	/**
	 * Hides the soft keyboard using p_name1's window token; the screen stays open.
	 */
	public void OnBackClick(View view){
		EditText nameField=(EditText)findViewById(R.id.p_name1);
		InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
	}
	public void OnBack(View view){
		Intent intent=new Intent();
		setResult(1, intent);// 提供数据返回给主Activity
		finish();
	}

	/**
	 * Checks ip, username and password in that order and marks only the first empty one; for
	 * example, an empty ip and an empty username flag only the IP field. Returns true only when
	 * all three are non-empty.
	 */
	private boolean verifyInput(String ip, String username, String password) {
		if (TextUtils.isEmpty(ip)) {
			vpn_ip_adress_et.setError("请输入IP地址！");
		} else if (TextUtils.isEmpty(username)) {
			vpn_username_et.setError("请输入用户名！");
		} else if (TextUtils.isEmpty(password)) {
			vpn_password_et.setError("请输入密码！");
		} else {
			return true;
		}

		return false;
	}

	/**
	 * The back key sets result 1 and finishes, then still passes the event on to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		//按下的如果是BACK
		if(keyCode==KeyEvent.KEYCODE_BACK){
			Intent intent=new Intent();
			setResult(1, intent);// 提供数据返回给主Activity
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}	
}
