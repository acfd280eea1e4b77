/*
 * Composes and sends an internal mail: a new message, a reply (type 290) or a forward (type 291).
 * When launched with chooseintent 1, the screen also shows the original message in a WebView.
 * Recipients and copy recipients are lists of maps filled in by the tree chooser and shown as
 * removable buttons. Attachments are fileName/filePath maps shown through MyAttachAdapter. OnSend
 * runs SendEmailAsync, whose uploadFile posts a multipart form with the session cookie to OaUrl
 * plus the configured path; its result handler then either toasts and finishes or shows an error
 * dialog. Downloads started in the original message go through a choice dialog and the
 * downloadprogress activity, whose result comes back in onActivityResult.
 */
package com.android.spiritxinxian;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrofen.tree_structure.Tree_Structure_Activity;
import com.td.lib.BaseActivity;
import com.td.lib.CornerListView;
import com.td.lib.HttpRequest;
import com.td.lib.MyFilePathChooser;
import com.td.lib.isAppAvailible;
import com.td.utils.OpenAlreadyDownloadFileUtils;
import com.td.view.MyFileManager;
import com.td.view.downloadprogress;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class newemail extends BaseActivity{
	/**
	 * Built once in onCreate and set on attachListview each time an attachment is added, so the
	 * list always renders the current attachList.
	 */
	private MyAttachAdapter			attachAdapter;
	/**
	 * Request codes for the camera and the gallery chooser. Only PHOTO_PICKED_WITH_DATA is handled
	 * in the RESULT_OK switch of onActivityResult.
	 */
	private static final int		CAMERA_WITH_DATA					= 1001;
	private static final int		PHOTO_PICKED_WITH_DATA				= 1002;
	/**
	 * Id passed to showDialog for the delete-all-attachments confirmation. It shares the value 0
	 * with FILE_DOWNLOAD_CODE, but dialog ids and request codes are separate namespaces.
	 */
	private static final int		DIALOG_CONFIRM_ID						= 0;
	/**
	 * Three rows per list: the first holds buttons for entries 0 to 2, the second for entries 3 to
	 * 5, and the third holds only an ellipsis once a seventh entry exists.
	 */
	private LinearLayout			receiverRow1,receiverRow2,receiverRow3,copyRow1,copyRow2,copyRow3;
	/**
	 * Cookie name read from resources in onCreate and used in uploadFile to build the
	 * "name=session" Cookie header.
	 */
	private static String			phpsessidName;
	private String					weburl;
	private String					Psession;
	private String					OaUrl;
	private SharedPreferences		Shared;
	private String					detail_url;
	private String					user_name;
	private String					user_id;
	private String					subject;
	/**
	 * Selected recipients. Each map carries at least user_uid and user_name; uploadFile joins the
	 * user_uid values and initreceiver shows the user_name values.
	 */
	ArrayList<Map<String, Object>>	choosedhuman	= new ArrayList<Map<String, Object>>();
	/**
	 * Selected copy recipients, with the same map layout as choosedhuman, rendered by initcopy.
	 */
	ArrayList<Map<String, Object>>	choosedcopyhuman	= new ArrayList<Map<String, Object>>();
	/**
	 * Request codes shared by this activity's startActivityForResult calls and onActivityResult;
	 * each code selects one block there.
	 */
	private final static int		FILE_DOWNLOAD_CODE					= 0;
	private final static int		FILE_RESULT_CODE					= 1;
	private final static int		ADD_RECEIVER_CODE					= 2;		// 增加收件人code
	private final static int		ADD_COPY_CODE						= 3;		// 增加抄送人code
	private CornerListView attachListview;
	/**
	 * Holder of the row most recently bound by MyAttachAdapter.getView; DelButtonListener reads
	 * its delete button id.
	 */
	private ViewHolder holder = null;
	private RelativeLayout	attachLayout;
	private TextView attachTxt;
	private EditText editSubject,editContent,editWebmail;
	/**
	 * Attachments, each a map with "fileName" (the text after the last slash) and "filePath" (the
	 * full local path read during upload).
	 */
	private ArrayList<Map<String, Object>> attachList=new ArrayList<Map<String, Object>>();
	private Button			btnattachhide,btnattachshow;
	private Bitmap					bitMap;
	/**
	 * Set to 1 by the caller for a reply or forward; the original message is then loaded and its
	 * fields copied in onCreate.
	 */
	private int chooseintent=0;
	private final static int		REQUEST_DOWNLOAD_PATH				= 6;
	/**
	 * Receives P and email_id in uploadFile.
	 */
	HashMap<String, String>			hmap								= new HashMap<String, String>();
	/**用来存放 标题的字符串 */
	private String[]	itemstring;
	//是否点击alertdialog
	private boolean					isAttachShow = false;
	/**
	 * Spinner shown by OnSend and cancelled in SendEmailAsync.onPostExecute.
	 */
	private ProgressDialog mpDialog;
	private HttpRequest	httprequest;
	private LinearLayout old_ll;
	private int emailOperateType;
	private String emailid;//邮件的id,编辑手机邮件中的参数
	private WebView old_web;
	/**
	 * Filled in by onDownloadStart and read later by the choice dialog, downloadfileToPath and the
	 * download result handler, so they always refer to the most recent WebView download.
	 */
	private String attachment_url,filename,filemimetype,fileExtension;
	private String q_id;//邮件id，转发或回复邮件中的邮件的id
	private String attachment_id;//把附件的名字传过去，转发邮件中的附件
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Session, base server URL and resource strings are read before any view or request uses
		// them. Psession and OaUrl fall back to "" when the "login" preferences lack them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newemail);
		phpsessidName = getString(R.string.sessid_name);
		weburl = getString(R.string.email_operate_url);
		Shared=getSharedPreferences("login", MODE_PRIVATE);
		Psession=Shared.getString("Psession", "");
		OaUrl=Shared.getString("OaUrl", "");
		receiverRow1 = (LinearLayout) findViewById(R.id.linearLayout1);
		receiverRow2 = (LinearLayout) findViewById(R.id.linearLayout4);
		receiverRow3 = (LinearLayout) findViewById(R.id.linearLayout5);
		copyRow1 = (LinearLayout) findViewById(R.id.LinearLayout01);
		copyRow2 = (LinearLayout) findViewById(R.id.LinearLayout02);
		copyRow3 = (LinearLayout) findViewById(R.id.LinearLayout04);
		old_ll=(LinearLayout)this.findViewById(R.id.old_ll);
		old_web = (WebView) this.findViewById(R.id.old_web);
		attachLayout=(RelativeLayout)findViewById(R.id.attachLayout);
		attachTxt=(TextView)findViewById(R.id.attachTxt);
		attachListview=(CornerListView)findViewById(R.id.listView1);
		attachAdapter=new MyAttachAdapter(this);
		btnattachhide=(Button)findViewById(R.id.btnattachhide);
		btnattachshow=(Button)findViewById(R.id.btnattachshow);
		editSubject=(EditText) findViewById(R.id.editSubject);
		editContent=(EditText) findViewById(R.id.editContent);
		editWebmail=(EditText) findViewById(R.id.editWebmail);
		Intent intent=this.getIntent();
		// The operate type defaults to 0, which uploadFile and toastShowResult treat as a plain
		// new message.
		emailOperateType=intent.getIntExtra("EmailOperateType", 0);//290为回复邮件
		user_name=intent.getStringExtra("user_name");
		user_id=intent.getStringExtra("user_id");
		chooseintent=intent.getIntExtra("chooseintent", 0);
		// Reply or forward: the subject, sender and original-message URL come from the intent, and
		// the original message is shown in old_ll.
		if (chooseintent==1) {
			subject=intent.getStringExtra("subject");//邮件的标题
			user_id=intent.getStringExtra("user_id");//收件人的user_id
			user_name=intent.getStringExtra("user_name");//收件人的名字
			detail_url=intent.getStringExtra("url");//旧邮件的详情面
			q_id=intent.getStringExtra("q_id");//邮件的id，针对回复或转发邮件
			attachment_id=intent.getStringExtra("attachment_id");//把附件的名字传过去，转发邮件中的附件
			editSubject.setText(subject);
			InitNewold_web();
			old_ll.setVisibility(View.VISIBLE);
		}
		// The progress dialog must exist before OnSend can show it.
		this.InitProgress();//初始化邮件发送进度框
		// When a user id was passed, it is preset as the single recipient. The same id is used as
		// user_uid, which is the value uploadFile sends in to_id.
		if (!TextUtils.isEmpty(user_id)) {
			Map<String, Object> replymap = new HashMap<String, Object>();
			replymap.put("user_uid", user_id);
			replymap.put("user_name", user_name);
			replymap.put("user_id", user_id);
			replymap.put("priv_name", "");
			replymap.put("dept_name", "");
			choosedhuman.add(replymap);
			initreceiver();
		}
	}
	/**
	 * 初始化旧邮件内容
	 */
	public void InitNewold_web() {
		// This HttpRequest instance is also used by MyWebViewClient to sync cookies on later
		// navigations, so it must be created before the page loads.
		httprequest=new HttpRequest();
		//html页面缩放，排版
		old_web.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		old_web.getSettings().setLoadWithOverviewMode(true);
		old_web.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		old_web.getSettings().setJavaScriptEnabled(true);
		//让webview在本地看到JavaScript接口
		old_web.addJavascriptInterface(this, "Android");
		//设置cookei
		if (isOaHost(detail_url)) {
			httprequest.synCookies(newemail.this,detail_url, Psession);
		}
		//走网络加载
		old_web.loadUrl(detail_url);
		System.out.println("emailview-------detail_url========"+detail_url);
		//设置webview载入到本地显示
		old_web.setWebViewClient(new MyWebViewClient()); 
		//添加对webview下载的监听
		old_web.setDownloadListener(new MyWebViewDownLoadListener());
		
	}
	/**
	 * Compares only the host parts, ignoring case, so scheme, port and path differences do not
	 * matter. It returns false when either URL is empty or OaUrl has no host.
	 */
	private boolean isOaHost(String url) {
		if (TextUtils.isEmpty(OaUrl) || TextUtils.isEmpty(url)) {
			return false;
		}
		String baseHost = Uri.parse(OaUrl).getHost();
		String targetHost = Uri.parse(url).getHost();
		return baseHost != null && baseHost.equalsIgnoreCase(targetHost);
	}
	/**
	 * Takes the value after "filename=". For `attachment; filename="a b.doc"; size=1` it returns
	 * `a b.doc`; for `attachment; filename=x.pdf; size=1` it returns `x.pdf`. A quoted value
	 * without a closing quote returns everything after the opening quote, and a header without
	 * "filename=" returns null.
	 */
	private static String parseFileName(String contentDisposition) {
		if (contentDisposition == null) return null;
		int start = contentDisposition.indexOf("filename=");
		if (start < 0) return null;
		String name = contentDisposition.substring(start + "filename=".length()).trim();
		if (name.startsWith("\"")) {
			int end = name.indexOf('"', 1);
			return end > 0 ? name.substring(1, end) : name.substring(1);
		}
		int end = name.indexOf(';');
		return end >= 0 ? name.substring(0, end).trim() : name;
	}
	/**
	 * 输出附件下载进度
	 * @param url
	 * @param filename
	 */
	@JavascriptInterface
	public void downloadfile(String url,String filename)
	{
        // Hands the download to downloadprogress with the session value as cookie. Its result
        // comes back under FILE_DOWNLOAD_CODE, where the returned path is opened.
        Intent intent = new Intent(newemail.this, downloadprogress.class); 
        intent.putExtra("url", url); 
        intent.putExtra("filename", filename);
        intent.putExtra("cookie", Psession);
        startActivityForResult(intent, FILE_DOWNLOAD_CODE); 
	}
	

	// 提示是否查看当前文件
	private class MyWebViewDownLoadListener implements DownloadListener {  
        @Override  
        public void onDownloadStart(String url, String userAgent,  
                String contentDisposition, String mimetype, long contentLength) {  
        	// The header name takes precedence; URLUtil.guessFileName is the fallback when the
        	// header yields null or an empty name.
        	attachment_url=url;
        	filename=parseFileName(contentDisposition);
        	if(TextUtils.isEmpty(filename))
        		filename=URLUtil.guessFileName(url, contentDisposition, mimetype);
        	// The extension is the text after the last dot: "report.pdf" gives "pdf". A name
        	// without a dot, such as "README", gives the whole name, because lastIndexOf returns
        	// -1.
        	if(!TextUtils.isEmpty(filename))
        		fileExtension=filename.substring(filename.lastIndexOf(".")+1,filename.length());
        	else
        		Log.e("newemail", "filename is empty");
        	filemimetype=mimetype;
            
    		// The flag stops repeated download events from stacking several choice dialogs; it is
    		// cleared when the dialog is clicked or cancelled.
    		if (!isAttachShow) {
    			attachshow();
			}
        }
	}
	/**
	 * Offers two actions for the pending download: item 0 downloads to the default place, and item
	 * 1 first opens a folder chooser whose result (REQUEST_DOWNLOAD_PATH) calls
	 * downloadfileToPath. The item labels come from R.array.itemstring in this order.
	 */
	public void attachshow()
    {
    	isAttachShow=true;
		isAppAvailible.isAvilible(newemail.this, "com.olivephone.edit");
    	itemstring=getResources().getStringArray(R.array.itemstring);
	 	String attachweb_tosee=getString(R.string.attachweb_tosee);
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(attachweb_tosee);
	    builder.setItems(itemstring, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
		        	switch(which) {  
	                case 0:  //点击下载按钮   
	                	System.out.println("点击00000000000000000--attachment_url=="+attachment_url+"----filename=="+filename);
	                	downloadfile(attachment_url,filename);
	                	break;  
	                case 1:  //选择保存路径后下载   
	                	System.out.println("点击1111111111111");
	            	   	Intent intent = new Intent();
	    	    		intent.putExtra("isChooseFile", false);
	    		        intent.setClass(newemail.this, MyFilePathChooser.class);
	    		        startActivityForResult(intent,REQUEST_DOWNLOAD_PATH);
	    		        break;
	                default:  
	                    break;  
	        	}
	        	// Any click, including an unknown index, re-enables the dialog for the next
	        	// download.
	        	isAttachShow=false;
			}
			});
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {			
			public void onCancel(DialogInterface arg0) {
				isAttachShow=false;
			}
		});
        builder.setIcon(android.R.drawable.ic_dialog_info);
	    builder.create().show();
    }

    //点击相机
	protected void doTakePhoto() {
		// ActivityNotFoundException is only printed, so on a device with no camera app nothing
		// happens.
		try {
		    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(cameraIntent, CAMERA_WITH_DATA);
     } catch (ActivityNotFoundException e) {
            e.printStackTrace();
       }
  }
	//点击图片
	private void doSelectImageFromLoacal() {
		 // Wraps an ACTION_PICK for images in a chooser; the chosen image returns under
		 // PHOTO_PICKED_WITH_DATA with RESULT_OK.
		 String choosepic = getString(R.string.choosepic);
    	 Intent localIntent = new Intent();
	     localIntent.setType("image/*");
	     localIntent.setAction(Intent.ACTION_PICK);
	     Intent chooserIntent = Intent.createChooser(localIntent, choosepic);
	     startActivityForResult(chooserIntent, PHOTO_PICKED_WITH_DATA);
    }
	/**
	 * Each request code is checked in its own if block. Only the download, folder and file blocks
	 * ignore resultCode; the copy block needs resultCode ADD_COPY_CODE, and the image case needs
	 * RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	      //下载文件时，文件的物理路径
		if (requestCode == FILE_DOWNLOAD_CODE && data != null) {
        	String filepath = data.getStringExtra("filepath");
        	data.getStringExtra("mimetype");
        	// downloadprogress reports failure with an empty path; otherwise the file is opened
        	// using the extension taken from the last WebView download.
        	if(filepath.equals("")){
        		Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
        	}else{
        		OpenAlreadyDownloadFileUtils.openAlreadyDownloadFile(context,fileExtension,filepath);
        	}
        }
		    //下载文件时，文件的保存路径
        if(requestCode==REQUEST_DOWNLOAD_PATH){
        	System.out.println("requestCode == REQUEST_DOWNLOAD_PATH");
        	if(data != null) {
        		String path = data.getStringExtra("path");
        		System.out.println("emailview---onActivity--保存路径为=="+path);
        		downloadfileToPath(attachment_url, path);
        	}
        }
		//从本地文件目录选择文件
		if (FILE_RESULT_CODE == requestCode) {
			if (data != null) {
                final Bundle bundle = data.getExtras();
                if (bundle != null) {
					// The file manager returns a full path in "file"; "/sdcard/docs/a.txt" becomes
					// fileName "a.txt".
					Map<String, Object> attachMap = new HashMap<String, Object>();
					String filePath = bundle.getString("file");
					String fileName = filePath.substring(filePath.lastIndexOf("/")+1);
					attachMap.put("fileName", fileName);
					attachMap.put("filePath", filePath);
					attachList.add(attachMap);

					// The adapter is set again and the height recomputed, because the ListView
					// sits inside a scrolling layout and gets its height from its rows.
					attachListview.setVisibility(View.VISIBLE);
					attachListview.setAdapter(attachAdapter);
					setListViewHeightBasedOnChildren(attachListview);
					if(attachList.size()>0){
						attachLayout.setVisibility(View.VISIBLE);
					}
					String afile=getString(R.string.afile);
					// The label is the count followed by the resource suffix, for example 2 files
					// gives "2" plus afile.
					attachTxt.setText(String.valueOf(attachList.size())+afile);
				}
			}
	 	}
		//增加收件人
        if (requestCode == ADD_RECEIVER_CODE) {
        	// The chooser returns the complete new selection, so the old list is replaced rather
        	// than merged, and the rows are rebuilt.
        	ArrayList<Map<String, Object>> choosed=new ArrayList<Map<String, Object>>();
        	if(data!=null){
        		choosed=(ArrayList<Map<String, Object>>) data.getSerializableExtra("mChoosedItems");
        		choosedhuman.clear();
            	choosedhuman=(ArrayList<Map<String, Object>>) choosed.clone();
        		initreceiver();
        	}
        }
        //增加抄送人
        if (requestCode == ADD_COPY_CODE) {
        	// A copy selection is taken only when the chooser returns ADD_COPY_CODE as its result
        	// code.
        	if(resultCode==ADD_COPY_CODE){
	        	ArrayList<Map<String, Object>> choosed=new ArrayList<Map<String, Object>>();
	        	if(data!=null){
	        		choosed=(ArrayList<Map<String, Object>>) data.getSerializableExtra("mChoosedItems");
	        		choosedcopyhuman.clear();
	        		choosedcopyhuman=(ArrayList<Map<String, Object>>) choosed.clone();
	        		initcopy();
	        	}
        	}
        }
		if(resultCode == RESULT_OK)
		{
			switch(requestCode)
			{
				//图片
				case PHOTO_PICKED_WITH_DATA:
					// Any bitmap held from an earlier pick is recycled before a new one is
					// handled.
					if (this.bitMap != null && !this.bitMap.isRecycled())
					{
						this.bitMap.recycle();
					}
					Uri selectedImageUri = data.getData();
					System.out.println("selectedImageUri========="+selectedImageUri);
					if (null != selectedImageUri) {
						String picturePath;
						String path=selectedImageUri.toString();
						if (path.startsWith("file")) {
							// 从文件中选择
							picturePath=path.substring("file://".length());
							picturePath=Uri.decode(picturePath);
						}else {
							//图片选取路径
							String[] filePathColumn = { MediaStore.Images.Media.DATA };
			
							Cursor cursor = getContentResolver().query( selectedImageUri, filePathColumn, null, null, null);
							picturePath = null;
							if (cursor != null && cursor.moveToFirst()) {
			
							int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
							if (columnIndex >= 0) {
								picturePath = cursor.getString(columnIndex);
							}
							}
							if (cursor != null) {
								cursor.close();
							}
						}
						// When no path can be resolved, the pick is dropped without adding an
						// attachment.
						if (TextUtils.isEmpty(picturePath)) {
							break;
						}
				
						System.out.println("picturePath=============="+picturePath);
						Map<String, Object> attachMap = new HashMap<String, Object>();
						String fileName = picturePath.substring(picturePath.lastIndexOf("/")+1);
						attachMap.put("fileName", fileName);
						attachMap.put("filePath", picturePath);
						attachList.add(attachMap);
						attachListview.setVisibility(View.VISIBLE);
						attachListview.setAdapter(attachAdapter);
						setListViewHeightBasedOnChildren(attachListview);
					
						if(attachList.size()>0){
							attachLayout.setVisibility(View.VISIBLE);
						}
						String afile=getString(R.string.afile);
						attachTxt.setText(String.valueOf(attachList.size())+afile);
					}
					break;
			}
		}
	}
	/**
	 * 下载文件到指定的保存路径
	 * @param url
	 * @param editPath
	 */
	public void downloadfileToPath(String url,String editPath) {
        // Same hand-off as downloadfile, plus the chosen folder as editPath; no cookie extra is
        // added here.
        Intent intent = new Intent(newemail.this, downloadprogress.class); 
        intent.putExtra("url", url); 
        intent.putExtra("filename", filename);
        //保存路径
        intent.putExtra("editPath", editPath);
    	startActivityForResult(intent,FILE_DOWNLOAD_CODE);
	}
	//返回邮件页面
	public void OnBackToList(View view)
	{
		finish();
	}
	public void OnSend(View view)
	{
		System.out.println("newemail-----OnSend---choosedhuman==="+choosedhuman);
		// Sending needs at least one recipient, one copy recipient or some external address text.
		// The dialog opens after the task starts and is closed in onPostExecute.
		if (choosedhuman.size() == 0 && choosedcopyhuman.size() == 0 && editWebmail.getText().length()==0)
    	{
    		this.blankalert();
    	}else{
    		new SendEmailAsync().execute();//发送邮件
    		mpDialog.show();//显示邮件发送进度
    	}
	}
	/**
	 * Scales each axis separately to the target size, so the aspect ratio can change: 400x200 to
	 * 100x100 uses factors 0.25 and 0.5.
	 */
	public static Bitmap PicZoom(Bitmap bmp, int width, int height) {
		int bmpWidth = bmp.getWidth();
		int bmpHeght = bmp.getHeight();
		Matrix matrix = new Matrix();
		matrix.postScale((float) width / bmpWidth, (float) height / bmpHeght);
		return Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeght, matrix, true);
	}
	/**
	 * Returns an integer shrink factor from whichever side exceeds its target, using the width
	 * when both do. Old 1000x800 with target 200x300 gives 1000/200 = 5; old 100x100 with target
	 * 200x200 gives 1. The result is never below 1.
	 */
	public static int reckonThumbnail(int oldWidth, int oldHeight, int newWidth, int newHeight) {
	    int be = 1;
	    if (oldHeight > newHeight && oldWidth > newWidth) {
	      be = (int) (oldWidth / (float) newWidth);
	      be = (be <= 1) ? 1 : be;
	    } else if (oldHeight <= newHeight && oldWidth > newWidth) {
	      be = (int) (oldWidth / (float) newWidth);
	      be = (be <= 1) ? 1 : be;
	    } else if (oldHeight > newHeight && oldWidth <= newWidth) {
	      be = (int) (oldHeight / (float) newHeight);
	      be = (be <= 1) ? 1 : be;
	    }
	    return be;
	}
	//弹出窗口上传图片
	public void picchoose(){
		 // The two items map to doTakePhoto and doSelectImageFromLoacal in order.
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 builder.setTitle(getString(R.string.str_imageupload));
		 builder.setItems(new String[] {getString(R.string.str_takephoto),getString(R.string.str_choosephoto)}, new 
		 DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int which) {
		    	 switch(which) {
		            case 0:
		            	doTakePhoto();// 用户点击了从照相机获取
		            	break;
		            case 1:
		            	doSelectImageFromLoacal();// 从相册中去获取
		            	break;
		            default:
		            	break;
		        }
		     }
		 });
		 builder.setIcon(android.R.drawable.ic_dialog_info);
		 builder.create().show();
	}
    //提示邮件发送情况
	private void toastShowResult(String msg) {
		// An empty message means the server answered plain "OK", so a fixed success text is chosen
		// by operate type. Only a reply (290) reports RESULT_OK to the caller.
		if (TextUtils.isEmpty(msg)) {
		    if (emailOperateType == 290) {
		        Toast.makeText(this,"回复成功", Toast.LENGTH_SHORT).show();
		        setResult(RESULT_OK);
		        finish();
		    } else if (emailOperateType ==291) {
		        Toast.makeText(this, "转发成功", Toast.LENGTH_SHORT).show();
		        finish();
		    }else {
		        Toast.makeText(this, "发送成功", Toast.LENGTH_SHORT).show();
		        finish();
		    }
		}else {
		    // A non-empty message is shown as it is, and the screen closes in either case.
		    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		    if (emailOperateType == 290) {
		        setResult(RESULT_OK);
		    }
		        finish();
		}
	}
	/**
	 * 初始化邮件发送进度框
	 */
	private void InitProgress()
   	{
		String sending_please_wait = getString(R.string.sending_please_wait);
		// The dialog is modal to outside touches and shows an indeterminate spinner with the
		// sending text.
		mpDialog = new ProgressDialog(this);
		mpDialog.setCanceledOnTouchOutside(false);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(sending_please_wait);
		mpDialog.setIndeterminate(false);
   	}
	//邮件提交
	private String uploadFile(String uploadUrl) {
		// Returns the full response body with line breaks removed, or "" when any step throws,
		// because msgresult is assigned only after the whole response is read.
		String msgresult = "";
		String receiver="",copy="";
		String webmail=editWebmail.getText().toString();
		String subject=editSubject.getText().toString();
		String content=editContent.getText().toString();
		// to_id=1,2,3,4
		for (int i = 0; i < choosedhuman.size(); i++) {
			receiver+=choosedhuman.get(i).get("user_uid");
			if (i<choosedhuman.size()-1) {
				receiver+=",";
			}
		}
		for (int i = 0; i < choosedcopyhuman.size(); i++) {
			copy+=choosedcopyhuman.get(i).get("user_uid");
			if (i<choosedcopyhuman.size()-1) {
				copy+=",";
			}
		}
		// line end
		String lineEnd = "\r\n";
		// two hyphens
		String twoHyphens = "--";
		// boundary
		String boundary = "---------------------------11538186919912";

		// The session and mail id are stored in hmap before the connection opens.
		hmap.put("P", Psession);
		hmap.put("email_id", emailid);
		HttpURLConnection conn = null;
		DataOutputStream dos = null;
		FileInputStream fis = null;
		InputStream is = null;

		try {
            URL url = new URL(uploadUrl);
			
			conn = (HttpURLConnection) url.openConnection();
			
			// The session travels as a cookie named phpsessidName, the same value synced into the
			// WebView.
			conn.setRequestProperty("Cookie",phpsessidName+"="+Psession);

			// 允许输入输出流
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			conn.setReadTimeout(100000);
			conn.setConnectTimeout(100000);
			
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			// write data
			dos = new DataOutputStream(conn.getOutputStream());

			// Each form part is a boundary line, a Content-Disposition header, a blank line and
			// then the URL-encoded value, all ending in CRLF.
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"to_id\"" + lineEnd);
			dos.writeBytes(lineEnd+URLEncoder.encode(""+receiver, "UTF-8") + lineEnd);
			
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"cs_id\"" + lineEnd);
			dos.writeBytes(lineEnd+URLEncoder.encode(""+copy, "UTF-8") + lineEnd);
			
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"webmail\"" + lineEnd);
			dos.writeBytes(lineEnd+URLEncoder.encode(""+webmail, "UTF-8") + lineEnd);
						
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"subject\"" + lineEnd);
			dos.writeBytes(lineEnd+URLEncoder.encode(""+subject, "UTF-8") + lineEnd);
			
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"content\"" + lineEnd);
			dos.writeBytes(lineEnd+URLEncoder.encode(""+content, "UTF-8") + lineEnd);

			// A reply adds the original id and type "rp". A forward adds the id, type "fw" and
			// attachment_id so that the server can reuse the original attachments.
			if (emailOperateType==290) {
			//回复邮件
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"EMAIL_ID\"" + lineEnd);
			dos.writeBytes(lineEnd+URLEncoder.encode(""+q_id, "UTF-8") + lineEnd);

			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"type\"" + lineEnd);
			dos.writeBytes(lineEnd+URLEncoder.encode("rp", "UTF-8") + lineEnd);
			}else if (emailOperateType==291) {
			//转发邮件
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"EMAIL_ID\"" + lineEnd);
			dos.writeBytes(lineEnd+URLEncoder.encode(""+q_id, "UTF-8") + lineEnd);

			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"type\"" + lineEnd);
			dos.writeBytes(lineEnd+URLEncoder.encode("fw", "UTF-8") + lineEnd);
			
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"attachment_id\"" + lineEnd);
			dos.writeBytes(lineEnd+URLEncoder.encode(""+attachment_id, "UTF-8") + lineEnd);
				}
			//附件
			for (int i = 0; i < attachList.size(); i++) {
				String path=(String) attachList.get(i).get("filePath");
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"EmailContent[attachment]["+i+"]\";filename=\"" + URLEncoder.encode(""+path.substring(path.lastIndexOf("/")+1), "UTF-8") + "\"" + lineEnd);
				System.out.println("-===="+URLEncoder.encode(""+path.substring(path.lastIndexOf("/")+1), "UTF-8") + "\"" );
				dos.writeBytes(lineEnd);
				fis = new FileInputStream(path);
				
				byte[] buffer = new byte[8192];
				int count = 0;
				// write file
				while ((count = fis.read(buffer)) != -1) {
					dos.write(buffer, 0, count);
				}

				fis.close();
				dos.writeBytes(lineEnd);
			}
			
			
			// The closing boundary has two trailing hyphens. The response is read only after the
			// body is flushed and closed.
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			dos.flush();
			dos.close();
			is = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			StringBuilder str = new StringBuilder();
			String s = br.readLine();
			while (null != s) {
				str.append(s);
				s = br.readLine();
			}
			msgresult = str.toString();
			dos.close();
			is.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Cleanup runs on both paths; each close is wrapped on its own so that one failure
			// does not skip the rest.
			try { if (fis != null) fis.close(); } catch (Exception e) { }
			try { if (dos != null) dos.close(); } catch (Exception e) { }
			try { if (is != null) is.close(); } catch (Exception e) { }
			if (conn != null) conn.disconnect();
		}
		return msgresult;
	}
	//显示附件列表
	public void attachShow(View view)
	{
		// The show and hide buttons swap visibility so that only the opposite action is offered.
		attachListview.setVisibility(View.VISIBLE);
		btnattachhide.setVisibility(View.VISIBLE);
		btnattachshow.setVisibility(View.GONE);
	}
	//隐藏附件列表
	public void attachHide(View view)
	{
		attachListview.setVisibility(View.GONE);
		btnattachhide.setVisibility(View.GONE);
		btnattachshow.setVisibility(View.VISIBLE);
	}
	//添加附件
	public void addattach(View view)
	{
		Intent intent = new Intent(this,MyFileManager.class);
		startActivityForResult(intent,FILE_RESULT_CODE);
	}
	//添加图片
	public void addimage(View view)
	{
		doSelectImageFromLoacal();
	}
	//删除全部附件
	public void attachDelAll(View view){
		// showDialog builds the dialog through onCreateDialog once and then reuses it for later
		// calls with the same id.
		showDialog(DIALOG_CONFIRM_ID);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CONFIRM_ID://确定删除全部附件
			String delete_all_attachments = getString(R.string.delete_all_attachments);
			String prompt = getString(R.string.prompt);
			AlertDialog.Builder confirm = new AlertDialog.Builder(this);
			confirm.setMessage(delete_all_attachments);
			confirm.setTitle(prompt);
			confirm.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The list is cleared and both the attachment header and the list are hidden.
					dialog.dismiss();
					attachList.clear();					
					attachLayout.setVisibility(View.GONE);
					attachListview.setVisibility(View.GONE);
				}
			});
			confirm.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			dialog = confirm.create();
			break;
		}
		return dialog;
	}

	/**
	 * The button's tag is its index in choosedhuman, set by initreceiver. Removing by that index
	 * and then calling initreceiver rebuilds all rows, so the remaining buttons get new, matching
	 * tags.
	 */
	public void removereceiver(final View view){
			String delete_the_addresseer = getString(R.string.delete_the_addresseer);
			String prompt = getString(R.string.prompt);
			AlertDialog.Builder confirm = new AlertDialog.Builder(this);
			confirm.setMessage(delete_the_addresseer);
			confirm.setTitle(prompt);
			confirm.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					int tag = (Integer) view.getTag();
					choosedhuman.remove(tag);
					receiverRow1.removeView(view);
					initreceiver();
					dialog.dismiss();
				}
			});
			confirm.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			confirm.create().show();
	}
	
	/**
	 * The same flow as removereceiver, applied to choosedcopyhuman and initcopy.
	 */
	public void removecopy(final View view){
					String delete_the_CC = getString(R.string.delete_the_CC);
					String prompt = getString(R.string.prompt);
					AlertDialog.Builder confirm = new AlertDialog.Builder(this);
					confirm.setMessage(delete_the_CC);
					confirm.setTitle(prompt);
					confirm.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							int tag = (Integer) view.getTag();
							choosedcopyhuman.remove(tag);
							copyRow2.removeView(view);
							initcopy();
							dialog.dismiss();
						}
					});
					confirm.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					confirm.create().show();
				
	}

	/**
	 * Rebuilds the recipient rows from scratch. Entries 0 to 2 go to row one and 3 to 5 to row
	 * two; at index 6 one ellipsis goes to row three and the loop stops. With 8 recipients, six
	 * buttons and one ellipsis appear, and the last two recipients have no button to remove them.
	 */
	public void initreceiver(){
		receiverRow1.removeAllViews();
		receiverRow2.removeAllViews();
		receiverRow3.removeAllViews();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = 5;
		lp.rightMargin = 5;
		lp.topMargin=5;
		for (int i = 0; i < choosedhuman.size(); i++) {
			if (i<3) {
				String receivename = (String) choosedhuman.get(i).get("user_name");
				Button button = new Button(this);
				button.setTag(i);
				button.setText(receivename);
				button.setTextColor(Color.WHITE);
				button.setBackgroundResource(R.drawable.btn_back);
				button.setPadding(4, 5, 4, 5);
				receiverRow1.addView(button,lp);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						removereceiver(arg0);
					}
				});
			}
			if (i>2&&i<6) {
				String receivename = (String) choosedhuman.get(i).get("user_name");
				Button button = new Button(this);
				button.setTag(i);
				button.setText(receivename);
				button.setTextColor(Color.WHITE);
				button.setBackgroundResource(R.drawable.btn_back);
				button.setPadding(4, 5, 4, 5);
				receiverRow2.addView(button,lp);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						removereceiver(arg0);
					}
				});
			}
			if (i>5) {
				// 超过6个收件人时只显示省略号
				TextView text = new TextView(this);
				text.setTextSize(14);
				text.setTextColor(Color.rgb(38, 38, 38));
				text.setText("······");
				receiverRow3.addView(text,lp);
				break;
			}
		}
	}
	/**
	 * Mirrors initreceiver for copy recipients, using the same row split and the same stop at
	 * index 6.
	 */
	public void initcopy(){
		copyRow1.removeAllViews();
		copyRow2.removeAllViews();
		copyRow3.removeAllViews();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = 5;
		lp.rightMargin = 5;
		lp.topMargin=5;
		for (int i = 0; i < choosedcopyhuman.size(); i++) {
			if (i<3) {
				String receivename = (String) choosedcopyhuman.get(i).get("user_name");
				Button button = new Button(this);
				button.setTag(i);
				button.setText(receivename);
				button.setTextColor(Color.WHITE);
				button.setBackgroundResource(R.drawable.btn_back);
				button.setPadding(4, 5, 4, 5);
				copyRow1.addView(button,lp);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						removecopy(arg0);
					}
				});
			}
			if (i>2&&i<6) {
				String receivename = (String) choosedcopyhuman.get(i).get("user_name");
				Button button = new Button(this);
				button.setTag(i);
				button.setText(receivename);
				button.setTextColor(Color.WHITE);
				button.setBackgroundResource(R.drawable.btn_back);
				button.setPadding(4, 5, 4, 5);
				copyRow2.addView(button,lp);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						removecopy(arg0);
					}
				});
			}
			if (i>5) {
				// 超过6个抄送人时只显示省略号
				TextView text = new TextView(this);
				text.setTextSize(14);
				text.setTextColor(Color.rgb(38, 38, 38));
				text.setText("······");
				copyRow3.addView(text,lp);
				break;
			}
		}
	}
	//choose receiver
	public void AddReceiver(View view) {
		// The current selection is passed as "choosed" so that the chooser can start from it, and
		// request 1 marks it as a recipient pick.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("choosed", choosedhuman);
		intent.putExtras(bundle);
		intent.putExtra("request", 1);
		intent.putExtra("type", "email");
		intent.setClass(this, Tree_Structure_Activity.class);
		startActivityForResult(intent, ADD_RECEIVER_CODE);
	}
	//add copy
	public void AddCopy(View view) {
		// Request 2 marks a copy pick; the result returns under ADD_COPY_CODE.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("choosed", choosedcopyhuman);
		intent.putExtras(bundle);
		intent.putExtra("request", 2);
		intent.putExtra("type", "email");
		intent.setClass(this, Tree_Structure_Activity.class);
		startActivityForResult(intent, ADD_COPY_CODE);
	}
	//动态设置listview的高度
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		// Measures every row with unspecified specs and sums the heights, then adds one divider
		// per gap and 1 pixel. For example, 3 rows of 60 px with a 2 px divider give 180 + 4 + 1 =
		// 185.
		if (listAdapter != null) {

			int totalHeight = 0;
			for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
				View listItem = listAdapter.getView(i, null, listView);
				listItem.measure(0, 0);// 计算子项View 的宽高
				totalHeight += listItem.getMeasuredHeight();// 统计所有子项的总高度
			}

			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));//listView.getDividerHeight()获取子项间分隔符占用的高度
			// params.height最后得到整个ListView完整显示需要的高度
			params.height+=1;
			listView.setLayoutParams(params);
		}
	}
	 //提示发送失败弹出
	public void erralert(String result)
	{
		// Shows the raw server response, or "" after a failed request, under the send-failed
		// title.
		String sendfailed = getString(R.string.sendfailed);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(sendfailed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(result);
		builder.setPositiveButton(R.string.confirm, null);
		builder.create().show();
	}
	//选择收件人为空
	public void blankalert()
	{
		// Shown by OnSend when there is no recipient, no copy recipient and no external address.
		String sendfailed = getString(R.string.sendfailed);
		String select_at_least = getString(R.string.select_at_least);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(sendfailed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(select_at_least);
		builder.setPositiveButton(R.string.confirm, null);
		builder.create().show();
	}

/**
 * Caches the two child views of an attachment row so that a recycled row skips findViewById.
 */
public final class ViewHolder{
	public TextView attachName;
	public Button attachDelete;
}
//删除附件按钮点击监听器
private class DelButtonListener implements View.OnClickListener
{
	/**
	 * The row index captured when the row was bound; notifyDataSetChanged rebinds the rows, so the
	 * remaining rows get updated indexes.
	 */
	private int position;
	DelButtonListener(int pos) {
       	position = pos;
   	}
	@Override
	public void onClick(View view)
	{
		
		int vid = view.getId();
		// Compares the clicked view's id with the delete button id of the last bound row. Because
		// every row inflates the same layout, the ids of all delete buttons are equal.
		if (vid == holder.attachDelete.getId()) {
			attachList.remove(position);
			attachAdapter.notifyDataSetChanged();
			// The count label uses a fixed suffix here, while adding an attachment uses the afile
			// resource. The attachment header hides once the list is empty.
			attachTxt.setText(String.valueOf(attachList.size())+"个文件");
			if (attachList.size()==0) {
				attachLayout.setVisibility(View.GONE);
			}
			setListViewHeightBasedOnChildren(attachListview);
		}
	}
}
public class MyAttachAdapter extends BaseAdapter{
		private LayoutInflater inflater; 
		public MyAttachAdapter(Context context){
			inflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return attachList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return attachList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the tagged holder when a recycled view is given. Each bind also reassigns the
			// activity-wide holder field and attaches a fresh listener for this position.
			if (convertView == null) {
                holder = new ViewHolder();  
                convertView = inflater.inflate(R.layout.attachitem, null);
                holder.attachName = (TextView) convertView.findViewById(R.id.attachName);
        		holder.attachDelete = (Button) convertView.findViewById(R.id.attachDelete);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }
			String fileName=(String) attachList.get(position).get("fileName");
        	holder.attachName.setText(fileName);
        	holder.attachDelete.setOnClickListener(new DelButtonListener(position));
            return convertView;  
		}
		
	}

	private class SendEmailAsync extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... arg0) {
			// Runs the network upload off the main thread; the URL is the stored server base
			// followed by the email path resource.
			return uploadFile(OaUrl+weburl);
		}

		@Override
		protected void onPostExecute(String result) {
			System.out.println("newemail---SendEmailAsync---result=="+result);
			// The spinner closes before any result handling. A bare JSON string "OK" (with quotes)
			// counts as success without parsing.
			mpDialog.cancel();
			if (result.equals("\"OK\"")) {
				toastShowResult("");
			}else {
				try {
					// Any other body must be a JSON object with both "code" and "tips". A missing
					// key, non-JSON text or the "" returned after an error throws JSONException
					// and leads to erralert.
					JSONObject json = new JSONObject(result);
		            String code = json.getString("code");
		            String tips = json.getString("tips");
		            // Success when code is "OK" or tips equals the success text; toastShowResult
		            // then shows tips and closes the screen.
		            if (code.equals("OK")||tips.equals("邮件发送成功")||result.equals("OK")) {
		            	toastShowResult(tips);
					}else {
						erralert(result);
					}
		            super.onPostExecute(result);
				} catch (JSONException e) {
					e.printStackTrace();
					erralert(result);
				}
			}
		}
	}
	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Cookies are re-synced only for same-host URLs. Each link then loads in this same
			// WebView, and returning true stops the system from handling it.
			if (isOaHost(url)) {
				httprequest.synCookies(newemail.this,url, Psession);
			}
			view.loadUrl(url);
			Log.v("url", url);
			return true;
		}
		@Override
		public void onLoadResource(WebView view, String url) {
			// Sub-resources on the same host also get the session cookie.
			if (isOaHost(url)) {
				httprequest.synCookies(newemail.this,url, Psession);
			}
			super.onLoadResource(view, url);
		}
		@SuppressLint("NewApi")
		@Override
		public void onReceivedSslError(WebView view,SslErrorHandler handler, SslError error) {
			// Cancelling makes the WebView refuse any page whose certificate check fails, instead
			// of loading it.
			handler.cancel();
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}

}
