/*
 * Shows a detail page in a WebView. onCreate reads the saved session and base URL from the "login"
 * preferences and prefixes the intent's "detail_url" extra with that base. InitwebView then syncs
 * the session cookie for that address before loading it. The inner client repeats the cookie sync
 * for each link it follows in the same view, shows a looping loading animation while a page loads,
 * and cancels loads that hit SSL errors.
 */
package com.td.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;

public class OutRecordDetail extends BaseActivity {
	private String Psession;
	private WebView webView;
	private String OaUrl;
	private HttpRequest httprequest;
	private String detail_url;
	private SharedPreferences Shared;
	private String phpsessidName;
	private LinearLayout layout;
	private AnimationDrawable anim;
	private ImageView loadinggif;
	private RelativeLayout relativeLayout2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_record_detail);
		phpsessidName = getString(R.string.sessid_name);
		Shared = getSharedPreferences("login", MODE_PRIVATE);

		Psession = Shared.getString("Psession", "");
		OaUrl = Shared.getString("OaUrl", "");
		detail_url = getIntent().getStringExtra("detail_url");
		// Plain concatenation with no separator added, so the extra must already be a path that
		// fits after OaUrl; a missing extra yields OaUrl followed by "null".
		detail_url = OaUrl+detail_url;

		InitwebView();
	
		

	}

	public void InitwebView() {
		  anim = new AnimationDrawable();
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		relativeLayout2 = (RelativeLayout) findViewById(R.id.relativeLayout2);

		loadinggif = (ImageView) findViewById(R.id.imageView2);

		// Both panels start hidden; onPageStarted shows them once loading begins.
		layout.setVisibility(View.GONE);
		relativeLayout2.setVisibility(View.GONE);
		webView = (WebView) findViewById(R.id.webView1);
		WebSettings settings = this.webView.getSettings();
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(this, "Android");
		
			httprequest = new HttpRequest();
		
		// The cookie is synced before loadUrl so the first request already carries the session.
		httprequest.synCookies(this, detail_url, Psession);

		webView.loadUrl(detail_url);
		webView.setWebViewClient(new MywebViewClient());

	}

	public void OnBackToMain(View v) {
		
		finish();
	
	}

	public class MywebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// When openOffOaHost returns true the URL is consumed here and nothing is loaded in
			// this view.
			if (openOffOaHost(url)) {
				return true;
			}
			// Each followed link gets the session cookie again and loads in this same view;
			// returning true stops the WebView from handling it a second time.
			httprequest.synCookies(OutRecordDetail.this, url, Psession);
			view.loadUrl(url);

			return true;
		}

		@SuppressLint("NewApi")
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error)
		{
			// 证书错误时拒绝加载
			handler.cancel();

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
			webView.setVisibility(View.GONE);
			loadinggif.setVisibility(View.VISIBLE);
			layout.setVisibility(View.VISIBLE);
			relativeLayout2.setVisibility(View.VISIBLE);
			
			// 获取动画Drawable对象
			anim = (AnimationDrawable) loadinggif.getBackground();

			// Stopping first makes start restart the animation even if it is still running from an
			// earlier page.
			anim.stop();
			anim.start();

		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);

			
		}
		@Override
		public void onPageFinished(WebView view, String url) {

			super.onPageFinished(view, url);
			// If onPageStarted never ran, anim is still the empty drawable made in InitwebView, so
			// stop has nothing to stop.
			anim.stop();
		
			loadinggif.setVisibility(View.GONE);
			layout.setVisibility(View.GONE);
			// Unlike the loading layout, relativeLayout2 stays visible after the page finishes.
			relativeLayout2.setVisibility(View.VISIBLE);
			webView.setVisibility(View.VISIBLE);
			webView.requestFocus();
		}

	}
}
