package com.android.spiritxinxian;

import android.app.Application;
import android.os.Vibrator;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 应用对象：登录后保存当前用户的会话信息，并持有定位客户端；启动时配置图片加载器。
 */
public class Userinfo extends Application {

	public LocationClient mLocationClient;
	public TextView mTv;
	public Vibrator mVibrator;

	private String uid;
	private String psession;
	private String oaUrl;
	private String login_func_str;
	private String user_name;
	private String web_version;
	private String app_title;
	private String secure_key;
	private int messageView;

	@Override
	public void onCreate() {
		super.onCreate();
		mLocationClient = new LocationClient(this);
		// the screens load pictures with ImageLoader.getInstance(), which needs a configuration first
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public void SetUid(String uid) {
		this.uid = uid;
	}

	public void SetPsession(String psession) {
		this.psession = psession;
	}

	public void SetOaUrl(String oaUrl) {
		this.oaUrl = oaUrl;
	}

	public void Setlogin_func_str(String login_func_str) {
		this.login_func_str = login_func_str;
	}

	public void SetUser_name(String user_name) {
		this.user_name = user_name;
	}

	public void SetWeb_version(String web_version) {
		this.web_version = web_version;
	}

	public void Setapp_title(String app_title) {
		this.app_title = app_title;
	}

	public void SetSecure_Key(String secure_key) {
		this.secure_key = secure_key;
	}

	public void SetMessageView(int messageView) {
		this.messageView = messageView;
	}
}
