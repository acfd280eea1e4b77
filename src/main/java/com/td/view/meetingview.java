package com.td.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.login;
import com.zalrofen.tree_structure.Tree_Structure_Activity;
import com.td.lib.BaseActivity;
import com.td.lib.DownloadPathDialog;
import com.td.lib.HttpRequest;
import com.td.lib.JSONObject;
import com.td.lib.OpenFileUseOtherAPP;
import com.td.lib.isAppAvailible;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.MultiPickDialog;
import kankan.wheel.widget.MultiPickDialogListener;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * 个人中心-more-会议申请查看
 */
public class meetingview extends BaseActivity implements View.OnClickListener {

	private static final int FILE_DOWNLOAD_CODE = 0;

	private static final int DIALOG_OFFICE_DOWNLOAD = 1;// 提示安装olivephone

	private static final int ADD_RECEIVER_CODE = 2;// 选择转交人员

	private WebView webview;
	private LinearLayout loadingLayout;
	private ImageView loadinggif;// 加载gif图片
	private Button operationButton;
	private AnimationDrawable anim;
	private String leftbtnfunc;
	private String leftbtnname;
	private String rightbtnfunc;
	private String rightbtnname;
	private String title;
	private String OaUrl;
	private SharedPreferences Shared;
	private String Psession;
	private HttpRequest httprequest;
	private static String phpsessidName = "GOASESSID";
	private String turnUrl;// 转交url
	private String enturnUrl;// 委托url
	private String signURl;// 签收url
	private String refuseUrl;// 拒签url
	private int flag;// flag ==1 签收操作 ； flag ==2 转发操作
	private String Id;
	private String content_idea;// 转交、拒签意见
	private String content;// 转交人员
	Intent launchIntent;
	private String q_id;// 会议唯一ID
	private TextView firstActionText;
	private TextView entrustText;
	private TextView refuseText;
	ArrayList<Map<String, Object>> choosedhuman = new ArrayList<Map<String, Object>>();
	private MultiPickDialog picDialog;
	private Handler mHandler = new Handler();
	private View mask;
	private LinearLayout operation_btn;//按钮集合
	private static final int REQUEST_DOWNLOAD_PATH = 6;
	private String[] itemstring;
	private String Mid;
	private boolean isbtnrightvisible = false;
	private boolean isAttachShow = false;
	private String attachment_url;
	private String filename;
	private String filemimetype;


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meetingview);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		Psession = Shared.getString("Psession", "");
		anim = new AnimationDrawable();
		OaUrl = Shared.getString("OaUrl", "");
		signURl = getResources().getString(R.string.sign_url);
		turnUrl = getResources().getString(R.string.turn_url);
		enturnUrl = getResources().getString(R.string.enturn_url);
		refuseUrl = getResources().getString(R.string.refuse_url);
		launchIntent = getIntent();
		Id = launchIntent.getStringExtra("id");
		q_id = launchIntent.getStringExtra("meeting_id");
		Mid = launchIntent.getStringExtra("Mid");
		flag = Integer.parseInt(Id);
		InitView();
		InitWebView();
	}

	public void InitView() {
		loadingLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		operationButton = (Button) findViewById(R.id.imageButton1);
		anim = new AnimationDrawable();
		loadingLayout.setVisibility(View.GONE);
		operation_btn = (LinearLayout) findViewById(R.id.operation_btn);
		mask = findViewById(R.id.mask);
		RelativeLayout group_chat = (RelativeLayout) findViewById(R.id.group_chat);
		RelativeLayout single_chat = (RelativeLayout) findViewById(R.id.single_chat);
		RelativeLayout refuse_chat = (RelativeLayout) findViewById(R.id.rufuse_chat);
		firstActionText = (TextView) findViewById(R.id.textView1);
		entrustText=(TextView) findViewById(R.id.TextView01);
		refuseText=(TextView) findViewById(R.id.TextView02);
		if (flag == 1 || flag == 4) {
			operationButton.setVisibility(View.VISIBLE);
			group_chat.setVisibility(View.VISIBLE);
			single_chat.setVisibility(View.VISIBLE);
			refuse_chat.setVisibility(View.VISIBLE);
			firstActionText.setText("签收");
			entrustText.setText("委托");
			refuseText.setText("拒签");
		} else if (flag == 2) {
			operationButton.setVisibility(View.VISIBLE);
			group_chat.setVisibility(View.VISIBLE);
			single_chat.setVisibility(View.GONE);
			refuse_chat.setVisibility(View.GONE);
			firstActionText.setText("转发");
		} else {
			operationButton.setVisibility(View.GONE);
		}
		mask.setOnClickListener(this);
		single_chat.setOnClickListener(this);
		group_chat.setOnClickListener(this);
		refuse_chat.setOnClickListener(this);
	}

	@SuppressLint("JavascriptInterface")
	public void InitWebView() {
		httprequest = new HttpRequest();
		String detail_url = getIntent().getStringExtra("detail_url");
		HttpRequest httprequest = new HttpRequest();
		webview = (WebView) findViewById(R.id.myweb);
		webview.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.addJavascriptInterface(this, "Android");
		httprequest.synCookies(this, OaUrl + detail_url, Psession);
		webview.loadUrl(OaUrl + detail_url);
		webview.setWebViewClient(new MyWebViewClient());
		webview.setDownloadListener(new MyWebViewDownLoadListener());
	}

	@JavascriptInterface
	public void buildHead(String jsonheader) {
	}

	public void OnBackToMain(View view) {
		finish();
	}

	@JavascriptInterface
	public void backToList() {
		finish();
	}

	public void OnBack(View view) {
		finish();
	}

	public class MyWebViewClient extends WebViewClient {

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (openOffOaHost(url)) {
				return true;
			}
			httprequest.synCookies(meetingview.this, url, Psession);
			view.loadUrl(url);
			Log.v("url", url);
			return true;
		}
		@SuppressLint("NewApi")
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			handler.cancel();
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			webview.setVisibility(View.GONE);
			loadinggif.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.VISIBLE);
			anim = (AnimationDrawable) loadinggif.getBackground();
			anim.stop();
			anim.start();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			anim.stop();
			loadingLayout.setVisibility(View.GONE);
			webview.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
	}
	private class MyWebViewDownLoadListener implements DownloadListener {
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			attachment_url = url;
			filename = HttpRequest.fileName(url, contentDisposition, mimetype);
			filemimetype = mimetype;
			if (isAttachShow == false) {
				attachshow();
			}
		}
	}
	private View.OnClickListener leftbtnclick = new View.OnClickListener() {

		public void onClick(View v) {
			String jsfunc = "javascript:M.page.run('" + leftbtnfunc + "')";
			webview.loadUrl(jsfunc);
		}
	};

	private View.OnClickListener rightbtnclick = new View.OnClickListener() {

		public void onClick(View v) {
			String jsfunc = "javascript:M.page.run('" + rightbtnfunc + "')";
			webview.loadUrl(jsfunc);
		}
	};

	@JavascriptInterface
	public void downloadfile(final String url, final String filename) {
		Intent intent = new Intent(this, downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		startActivityForResult(intent, FILE_DOWNLOAD_CODE);
	}
	public void downloadfileToPath(String url, String savePath) {
		Intent intent = new Intent(this, downloadprogress.class);
		intent.putExtra("url", url);
		intent.putExtra("filename", filename);
		intent.putExtra("editPath", savePath);
		startActivityForResult(intent, FILE_DOWNLOAD_CODE);
	}

	@SuppressWarnings({ "unchecked" })
	protected void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {
		if (requestCode == FILE_DOWNLOAD_CODE && data != null) {
			String filepath = data.getStringExtra("filepath");
			if (filepath.equals("")) {
				Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, getText(R.string.download_success)
						+ filepath, Toast.LENGTH_LONG).show();
				OpenFileUseOtherAPP.openFile(this, filepath);
			}
		} else if (requestCode == REQUEST_DOWNLOAD_PATH) {
			System.out.println("requestCode == REQUEST_DOWNLOAD_PATH");
			if (resultCode == DownloadPathDialog.DOWNLOADPATHDIALOG_RESULT_CODE) {
				String path = data.getStringExtra("resultPath");
				System.out.println("emailview---onActivity--保存路径为=="
						+ path);
				downloadfileToPath(attachment_url, path);
			}
		}else if (requestCode==ADD_RECEIVER_CODE) {
			ArrayList<Map<String, Object>> choosed = new ArrayList<Map<String, Object>>();
			choosed = (ArrayList<Map<String, Object>>) data
					.getSerializableExtra("mChoosedItems");
			choosedhuman = (ArrayList<Map<String, Object>>) choosed.clone();
			if (choosedhuman.size()>0) {
				picDialog.show();
				String receiver="";
				nameID="";
				for (int i = 0; i < choosedhuman.size(); i++) {
					receiver += choosedhuman.get(i).get("user_name") + ",";
					nameID+=choosedhuman.get(i).get("user_uid")+",";
				}
				picDialog.content.setText(receiver);
			} else {
				Toast.makeText(this, "请选择人员", Toast.LENGTH_SHORT).show();
				picDialog.show();
			}
		}
	}
	public void attachshow() {
		isAttachShow = true;
		isAppAvailible.isAvilible(this, "com.olivephone.edit");// 是否安装有olivephone软件
		itemstring = getResources().getStringArray(R.array.itemstring);
		String attachweb_tosee = getString(R.string.attachweb_tosee);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(attachweb_tosee);
		builder.setItems(itemstring, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					downloadfile(attachment_url, filename);
					break;
				case 1:
					Intent intent = new Intent();
					intent.setDataAndType(Uri.fromFile(new File(
							"/sdcard/ExampleOA")), "*/*");
					intent.setClass(meetingview.this, DownloadPathDialog.class);
					startActivityForResult(intent, REQUEST_DOWNLOAD_PATH);
					break;
				}
				isAttachShow = false;
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
				isAttachShow = false;
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.create().show();
	}
	
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_OFFICE_DOWNLOAD:
			String install = getString(R.string.install);
			String td_oa = getString(R.string.td_oa);
			String downloadnow = getString(R.string.downloadnow);
			String notdownload = getString(R.string.notdownload);
			final String url_olivephone = getString(R.string.url_olivephone);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(install);
			builder.setTitle(td_oa);
			builder.setPositiveButton(downloadnow,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Uri uri = Uri.parse(url_olivephone);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					});
			builder.setNegativeButton(notdownload,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;
		default:
			break;
		}
		return dialog;
	}
	@JavascriptInterface
	public void ShowPic(String picurl, String filename) {
		Intent intent = new Intent(this, imageview.class);
		intent.putExtra("picurl", picurl);
		intent.putExtra("filename", filename);
		startActivity(intent);
	}
	boolean hasClickOptation = false;
	/**
	 * 点击处理右上角按钮的响应
	 */
	public void Operation(View view) {
		if (hasClickOptation) {
			operation_btn.setVisibility(View.GONE);
			mask.setVisibility(View.GONE);
			hasClickOptation = false;
		} else {
			hasClickOptation = true;
			mask.setVisibility(View.VISIBLE);
			operation_btn.setVisibility(View.VISIBLE);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mask:
			operation_btn.setVisibility(View.GONE);
			mask.setVisibility(View.GONE);
			hasClickOptation = false;
			break;
		case R.id.group_chat:
			if (flag == 2) {
				picDialog = new MultiPickDialog(this, flag, false,
						new MultiPickDialogListener() {
							public void onFinish() {
								content = nameID;
								content_idea = picDialog.content_idea.getText()
										.toString();
								new PostTurnTask().execute();// 转交
							}
							public void onCancel() {
							}

							public void onSelect() {
								Intent intent = new Intent();
								Bundle bundle = new Bundle();// 传递已选的人员
								bundle.putSerializable("choosed", choosedhuman);
								intent.putExtras(bundle);
								intent.putExtra("request", 1);
								intent.setClass(meetingview.this,Tree_Structure_Activity.class);
								startActivityForResult(intent, ADD_RECEIVER_CODE);
							}
							public void onClear() {
								choosedhuman.clear();
							}
						});
				picDialog.show();
			} else {
				new SignTask().execute();// 签收
			}
			operation_btn.setVisibility(View.GONE);
			mask.setVisibility(View.GONE);
			hasClickOptation = false;
			break;
		case R.id.single_chat:// 委托
			picDialog = new MultiPickDialog(this, flag, false,
					new MultiPickDialogListener() {
						public void onFinish() {
							content = nameID;
							content_idea = picDialog.content_idea.getText()
									.toString();
							new PostEnTurnTask().execute();// 委托
						}
						public void onCancel() {
						}

						public void onSelect() {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();// 传递已选的人员
							bundle.putSerializable("choosed", choosedhuman);
							intent.putExtras(bundle);
							intent.putExtra("request", 1);
							intent.setClass(meetingview.this,
									Tree_Structure_Activity.class);
							startActivityForResult(intent, ADD_RECEIVER_CODE);
						}
						public void onClear() {
							choosedhuman.clear();
						}
					});
			picDialog.show();
			operation_btn.setVisibility(View.GONE);
			mask.setVisibility(View.GONE);
			hasClickOptation = false;
			break;
		case R.id.rufuse_chat:
			picDialog = new MultiPickDialog(this, flag, true,
					new MultiPickDialogListener() {
						public void onFinish() {
							content_idea = picDialog.content_idea.getText()
									.toString();
							new RefuseTask().execute();// 拒签
						}
						public void onCancel() {
						}

						public void onSelect() {
						}
						public void onClear() {
							choosedhuman.clear();
						}
					});
			picDialog.show();
			operation_btn.setVisibility(View.GONE);
			mask.setVisibility(View.GONE);
			hasClickOptation = false;
			break;
		}
	}

	/**
	 * 解析操作结果json，提示msg，成功时关闭页面
	 * 
	 * @param result
	 *            ：服务器返回的json字符串
	 */
	public void toSignJson(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.getString("type").equals("success")) {
				Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** 会议签收 */
	private String postSign(String url) {
		HttpPost request = new HttpPost(url);
		request.setHeader("Cookie", phpsessidName + "=" + Psession);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("Q_ID", q_id));
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(request);
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				String s = buffer.readLine();
				while (s != null) { // 读取数据
					str.append(s);
					s = buffer.readLine();
				}
				return str.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof HttpHostConnectException) {
				Intent intent = new Intent();
				intent.putExtra("RELOGIN", "isLost");
				intent.setClass(meetingview.this, login.class);
				startActivity(intent);
				finish();
			}
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return "";
	}

	/** 信息拒签 */
	private String postRefuse(String url) {
		HttpPost request = new HttpPost(url);
		request.setHeader("Cookie", phpsessidName + "=" + Psession);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("Q_ID", q_id));
		params.add(new BasicNameValuePair("REFUSE_OPINION", content_idea));
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(request);
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				String s = buffer.readLine();
				while (s != null) { // 读取数据
					str.append(s);
					s = buffer.readLine();
				}
				return str.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof HttpHostConnectException) {
				Intent intent = new Intent();
				intent.putExtra("RELOGIN", "isLost");
				intent.setClass(meetingview.this, login.class);
				startActivity(intent);
				finish();
			}
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return "";
	}

	public String nameID = "";

	/** 信息转发 */
	private String postTurn(String url) {
		HttpPost request = new HttpPost(url);
		request.setHeader("Cookie", phpsessidName + "=" + Psession);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ID", Mid));
		params.add(new BasicNameValuePair("READ_USER", nameID));
		params.add(new BasicNameValuePair("TRANSMIT_OPINION", content_idea));
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(request);
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				String s = buffer.readLine();
				while (s != null) { // 读取数据
					str.append(s);
					s = buffer.readLine();
				}
				return str.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof HttpHostConnectException) {
				Intent intent = new Intent();
				intent.putExtra("RELOGIN", "isLost");
				intent.setClass(meetingview.this, login.class);
				startActivity(intent);
				finish();
			}
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return "";
	}

	/** 信息委托 */
	private String postEnTurn(String url) {
		HttpPost request = new HttpPost(url);
		request.setHeader("Cookie", phpsessidName + "=" + Psession);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("Q_ID", q_id));
		params.add(new BasicNameValuePair("MANDATARY", nameID));
		params.add(new BasicNameValuePair("ENTUST_OPINION", content_idea));
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(request);
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				String s = buffer.readLine();
				while (s != null) { // 读取数据
					str.append(s);
					s = buffer.readLine();
				}
				return str.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof HttpHostConnectException) {
				Intent intent = new Intent();
				intent.putExtra("RELOGIN", "isLost");
				intent.setClass(meetingview.this, login.class);
				startActivity(intent);
				finish();
			}
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return "";
	}

	/** 会议签收Task */
	public class SignTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return postSign(OaUrl + signURl);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				toSignJson(result);
			} else {
				Toast.makeText(meetingview.this, "请求有错", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/** 会议拒签Task */
	public class RefuseTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return postRefuse(OaUrl + refuseUrl);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				toSignJson(result);
			} else {
				Toast.makeText(meetingview.this, "请求有错", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/** 会议转发Task */
	public class PostTurnTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return postTurn(OaUrl + turnUrl);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				toSignJson(result);
			} else {
				Toast.makeText(meetingview.this, "请求有错", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/** 会议委托Task */
	public class PostEnTurnTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return postEnTurn(OaUrl + enturnUrl);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				toSignJson(result);
			} else {
				Toast.makeText(meetingview.this, "请求有错", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
	@JavascriptInterface
	public void showTips(final String tips){
		mHandler.post(new Runnable() {			
			public void run() {
				DisplayMetrics aDisplayMetrics=new DisplayMetrics();
				aDisplayMetrics=getResources().getDisplayMetrics();
				float density=aDisplayMetrics.density;
				View toastRoot = getLayoutInflater().inflate(R.layout.toast, null); 
				Toast toast=new Toast(getApplicationContext());
				toast.setView(toastRoot); 
				TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
				tv.setText(tips);
				tv.setTextColor(Color.WHITE);
				toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int)(50*density)); 
				toast.show();  
			}
		});
	}
}
