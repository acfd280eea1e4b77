/*
 * Shows a one-to-one chat with the user whose id arrives in the "q_id" intent extra, and sends
 * text, voice, photo and location messages to that user over HTTP, using the session cookie saved
 * at login. History loads once through getlist and getMessageList into the shared LinkedList list.
 * Later messages come through getSingleNew and getSingleNewMsg, which ask only for entries newer
 * than the last timestamp in list and then rebuild the ChatAdapter over it. That fetch runs on the
 * refresh button, on a matching push broadcast, after a text send, after a voice upload and after
 * an image upload. Voice messages start recording on a long press of the talk button, are stopped
 * when the finger lifts, and are then uploaded.
 */
package com.td.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.Userinfo;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.td.lib.BaseFragmentActivity;
import com.td.lib.ChatAdapter;
import com.td.lib.ChatEntity;
import com.td.lib.CommonUtils;
import com.td.lib.MyBaiduMap;
import com.td.lib.UploadFile;
import com.td.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two emoji listener interfaces let the emoji fragment in the layout write into editcontent.
 * Most state lives in fields that the UI thread, AsyncTask workers and the volume sampler thread
 * all read, so the order in which onCreate assigns them matters.
 */
@SuppressLint("CutPasteId")
public class messageview extends BaseFragmentActivity implements EmojiconGridFragment.OnEmojiconClickedListener,EmojiconsFragment.OnEmojiconBackspaceClickedListener {
	
	
	/**
	 * Read only once, when the class is initialised, to build ALBUM_PATH and Second_PATH. Changing
	 * these public fields later does not move where recordings are stored.
	 */
	public static String FirstFolder = "TongDa/WeiXun";
	public static  String SecondFolder = "MessageVoice";
	/**
	 * Folder on external storage for this feature. Its subfolder Second_PATH holds voice
	 * recordings, and PHOTO_DIR below holds camera photos.
	 */
	private static final String ALBUM_PATH=Environment.getExternalStorageDirectory()+File.separator + FirstFolder + File.separator;
	private static final String Second_PATH=ALBUM_PATH+SecondFolder+File.separator;
	private static final File PHOTO_DIR = new File(ALBUM_PATH + "ASoohue/CameraCache");
	/**
	 * Request codes that onActivityResult switches on. They must stay distinct from one another so
	 * that each result reaches the right case.
	 */
	private static final int LOCATION_CODE = 0x65;  // 定位  BaiDuMap
	private static final int CAMERA_CODE = 1001;  //摄像头
	private static final int PHOTO_PICKED_CODE = 1002;  //图库
	private static final int UPLOAD_IMAGE_CODE = 1005;  //图片上传
	// 录音状态
	private static int RECORD_ING = 1;
	/**
	 * Recording state is static, so it is shared by every instance of this activity. It is 0
	 * before any recording, RECORD_ING while the sampler loops and RECODE_ED after a stop.
	 */
	private static int RECODE_ED = 2;
	private static int RECODE_STATE = 0;
	View fragment;
	private ImageButton btnvoice;
	private ImageButton btntext;
	private ImageButton btnemotion;
	private Button btnsendvoice;
	private  Button btn_send;
	private EditText editcontent;
	private int ismessageview;//判断messageview在不在前台
	private SharedPreferences Shared;
	private ChatAdapter adapter;
	private ImageView loadinggif;
	//声明变量
	private LinearLayout layout;
	private LinearLayout nodata_ll;
	private String websendurl;
	private ImageButton refreshBtn;
	private String weburl;
	private float density;
	private int screenwidth;
	private String q_name;
	private MediaRecorder mediaRecorder;
	private Dialog dialog;
	private ImageView dialog_img;
	private Thread recordThread;
	private File audioRecFile;
	private int recordduration;
	private ImageButton btnfuntion;
	private GridView funtionGrid;
	private boolean emotionIsShow = false;
	private boolean funtionFoused = false;
	private ImageView image;
	private String uploadurl;
	private Userinfo userinfo;
	private String myUid;
	/**
	 * "talk" makes setImageButtonBackground start a recording and "listen" makes it stop one. The
	 * long-click and touch-up handlers set it just before that call.
	 */
	private String flag="talk";
	ListView chatlist = null; 
    /**
     * Replaced in onCreate by the "q_id" extra, which is null if the starting intent lacks it. It
     * is sent as USER_UID or DEST_UID in every request.
     */
    private String q_uid="";
    private String OaUrl;
    private String phpsessidName;
    private String Psession;
    private Bitmap bitMap;
    /**
     * Name of the latest camera file under PHOTO_DIR. doTakePhoto sets it, and the CAMERA_CODE
     * result forwards it so the preview screen can find the photo.
     */
    private String FileName;
    private AnimationDrawable loadingAnim;
    private AnimationDrawable anim;
    private String no_photo;
    private TextView textview;
    private String webVersion;
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messageview);
        // Name of the session cookie. Every request sends it as "name=Psession".
        phpsessidName = getString(R.string.sessid_name);
        //获取用户保存的缓存
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		// These are paths relative to the server; each request prefixes them with OaUrl from the
		// login preferences.
		weburl = getString(R.string.url_messagedetail);
		websendurl = getString(R.string.url_sendmessage);
		uploadurl = getString(R.string.url_uploadvoice);
		userinfo = (Userinfo) getApplicationContext();
		//记录messageview启动状态 
		Shared.edit().putInt("MessageView", 1).commit();
		// The "MessageView" preference is set to 1 here and to 0 in onDestroy, so other code can
		// tell whether this chat screen exists.
		userinfo.SetMessageView(ismessageview);
        webVersion=Shared.getString("Web_version", "");
        OaUrl=Shared.getString("OaUrl","");
        Psession=Shared.getString("Psession","");
        myUid=Shared.getString("UID","");
        no_photo = getString(R.string.no_photo);
        //push数据接受注册广播
        dataReceiver = new DataReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("pushmsg_view");
		Display currentDisplay = this.getWindow().getWindowManager().getDefaultDisplay();
		// Screen width and density are passed into every ChatAdapter, so they must be set before
		// the first adapter is built.
		screenwidth = currentDisplay.getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		density = dm.density;
		registerReceiver(dataReceiver, filter);
        //添加到messageview
        chatlist = (ListView) findViewById(R.id.chatlist);
        textview = (TextView) findViewById(R.id.textView1);
        editcontent = (EditText) findViewById(R.id.editContent);
        layout = (LinearLayout) findViewById(R.id.linearLayout1);
        loadinggif = (ImageView) findViewById(R.id.imageView2);
        refreshBtn = (ImageButton) findViewById(R.id.imageButton1);
        refreshBtn.setBackgroundResource(R.mipmap.btn_refresh);
		Intent intent= getIntent();
    	q_uid = intent.getStringExtra("q_id");
    	q_name = intent.getStringExtra("q_name");
    	textview.setText(q_name); 
    	 
    	//////////////对防止输入表情功能/////////开始
		btnvoice = (ImageButton) findViewById(R.id.btnvoice);
		btntext = (ImageButton) findViewById(R.id.btntext);
		btnsendvoice = (Button) findViewById(R.id.btnsendvoice);
		btn_send = (Button) findViewById(R.id.btn_send);
		btnemotion = (ImageButton) findViewById(R.id.btnemotion);
		btnfuntion = (ImageButton) findViewById(R.id.btnfuntion);
		image = (ImageView) findViewById(R.id.imageView1);
	    // A long press starts recording and shows the level dialog. Returning true consumes the
	    // long click so no plain click follows.
	    btnsendvoice.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				btnsendvoice.setText(getResources().getString(R.string.unpresstalk));
				flag = "talk";
				setImageButtonBackground();
				return true;
			}
		});
		// The touch listener returns false, so the button still sees the press and can fire the
		// long click; only lifting the finger is acted on.
		btnsendvoice.setOnTouchListener(new MyClickListener());
		///刷新
	 	refreshBtn.setOnClickListener(new Button.OnClickListener(){
	 		@Override
			public void onClick(View v) {
	 			// Checks the connection before starting the refresh; with no connection, only the
	 			// toast is shown.
	 			if(NetworkUtils.isNetworkConnected(messageview.this)){
	 				//检查是否存在新数据
	 				OnRefresh();
	 			}else{
	 				Toast.makeText(messageview.this, getString(R.string.network_not_connection_text), Toast.LENGTH_SHORT).show();
	 			}
	 		}
	 	});	
		funtionGrid = (GridView) findViewById(R.id.funtionGrid);	

		// funtionGrid must already be found, because initfuntion sets its adapter and click
		// handler.
		initfuntion();
		fragment = findViewById(R.id.emojicons);
		// The emoji panel starts hidden, which matches emotionIsShow starting as false; the toggle
		// methods depend on the two agreeing.
		fragment.setVisibility(View.GONE);
		nodata_ll = (LinearLayout) findViewById(R.id.nodata_ll);
		//点击 editText 时，更改状态
		editcontent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				funtionGrid.setVisibility(View.GONE);
				fragment.setVisibility(View.GONE);
			}
		});

		editcontent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any text, even a single space, swaps the function button for the send button;
				// clearing the field swaps them back.
				if(!TextUtils.isEmpty(editcontent.getText())){
                   btn_send.setVisibility(View.VISIBLE);
					btnfuntion.setVisibility(View.INVISIBLE);
				}else{
					btn_send.setVisibility(View.GONE);
					btnfuntion.setVisibility(View.VISIBLE);
				}
			}

		});

        // The list is created before the load task starts, because getMessageList fills it on the
        // worker thread and all later fetches append to it.
        list = new LinkedList<ChatEntity>();
        new getlist().execute();
   	    
       loadingAnim = new AnimationDrawable();     
       loadinggif.setVisibility(View.VISIBLE);
       // The AnimationDrawable created just above is replaced by the view's own background.
       // Calling stop before start restarts it from the first frame, because start does nothing
       // while the animation is already running.
       loadingAnim = (AnimationDrawable) loadinggif.getBackground();
       loadingAnim.stop();
       loadingAnim.start();         
    }   
	LinkedList<ChatEntity> list;
	 /**
	  * Runs on getSingleNew's worker thread. It posts one request for messages newer than the last
	  * one held, parses them and appends them to list.
	  */
	 public void getSingleNewMsg(){   
		String newresult="";
		HttpPost request = new HttpPost(OaUrl+weburl);
		request.addHeader("Cookie",phpsessidName+"="+Psession);
        List<NameValuePair> params = new ArrayList<NameValuePair>();//参数
        params.add(new BasicNameValuePair("A", "getnew"));
        params.add(new BasicNameValuePair("USER_UID",q_uid));
        params.add(new BasicNameValuePair("TYPE", "user"));
        // MSG_TIME is the timestamp of the newest held entry, or "0" when list is empty. This
        // relies on list being ordered oldest first, with its last element the latest message.
        String msg_time="0";
        if(list.size()>0){
        	msg_time = list.getLast().getTimestamp();
        }
        params.add(new BasicNameValuePair("MSG_TIME",msg_time));
        HttpClient httpClient = new DefaultHttpClient();
        try {    
            HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");//url编码转换
            request.setEntity(entity);
            HttpResponse httpResponse = httpClient.execute(request);  
            StringBuilder body = new StringBuilder();
            System.out.println("messageview---if==HttpStatus.SC_OK--00000");
            // On a status other than 200, newresult stays "". That string is not "NONEWDATA", so
            // new JSONArray("") throws, the catch below handles it and nothing is appended.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            	BufferedReader in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
            	String line = in.readLine();
            	while(line != null){
            		body.append(line);
            		line = in.readLine();
            	}
            	newresult = body.toString();
                System.out.println("messageview--getSingleNewMsg--newresult==" +newresult);		
                
            }
	    // The server answers with this plain marker instead of a JSON array when nothing is newer
	    // than MSG_TIME.
	    if(newresult.equals("NONEWDATA")){
        	Toast.makeText(this, R.string.no_newmessage, Toast.LENGTH_SHORT).show();
	    }else{	
	    	JSONArray messages = new JSONArray(newresult);
	    	final LinkedList<ChatEntity> fresh = new LinkedList<ChatEntity>();
			// The condition i+1 > 0 is the same as i >= 0, so the array is walked from its last
			// element to its first. For three items the indexes are 2, 1, 0, and fresh ends up in
			// the reverse of the array's order.
			for(int i = messages.length()-1; i+1 > 0; i--){
				   JSONObject item = messages.getJSONObject(i);
				   String q_id = item.getString("user_uid");
				   String q_name = item.getString("user_name");
				   String content = item.getString("content");				
				   String send_time=item.getString("send_time");
				   String avatar=item.getString("avatar");
				   String msg_type_name=item.getString("msg_type_name");//图片  文本等判断
				   String msg_from=item.getString("msg_from");//消息发送方判断
				   String isvoicemsg=item.getString("isvoicemsg");
				   String attachment_url=item.getString("attachment_url");
				   String attachment_name=item.getString("attachment_name");
				   String duration=item.getString("duration");
				   String timestamp=item.getString("timestamp");
				   if(avatar.length()>1){
						if(OaUrl.startsWith("http://")){
							String address1 = OaUrl.substring(7);
							String url="http://"+address1;
							avatar=url+ avatar;
						}else if(OaUrl.startsWith("https://")){
							String address1 = OaUrl.substring(8);
							String url="https://"+address1;
							avatar=url+ avatar;
						}			
					}				   
				   // A msg_from of "1" selects the chatb row layout; any other value selects
				   // chata.
				   if(!msg_from.equals("1")){
					   ChatEntity chat = new ChatEntity(q_id, q_name,
								content,send_time ,
								avatar, msg_type_name, isvoicemsg, attachment_url, attachment_name, R.layout.chata,duration,"",timestamp);
						fresh.add(chat);  	  
				   }else{
					   ChatEntity chat = new ChatEntity(q_id, q_name,
								content,send_time,
								avatar, msg_type_name, isvoicemsg, attachment_url, attachment_name, R.layout.chatb,duration,"",timestamp);
						fresh.add(chat); 
				   }	   
				} 
			// A new adapter is built over the same list each time, so the ListView redraws with
			// the appended entries; both change on the UI thread, which may be this one.
			FutureTask<Void> addRows = new FutureTask<Void>(new Runnable() {
				public void run() {
					list.addAll(fresh);
					adapter = new ChatAdapter(messageview.this,list,chatlist,Psession,OaUrl,density,screenwidth);
					chatlist.setAdapter(adapter);
				}
			}, null);
			runOnUiThread(addRows);
			// Waits, so the next fetch reads the last timestamp after these rows.
			addRows.get();
	    }	
      }catch (Exception e) {
			 e.printStackTrace();
		} finally {
			// Shutting down the connection manager closes this request's connection; each call
			// builds its own client.
			httpClient.getConnectionManager().shutdown();
		}
	}

	public void OnBack(View view) {
		finish();
	}
	/**
	 * The fetch runs on an AsyncTask because getSingleNewMsg does network I/O, which must stay off
	 * the UI thread.
	 */
	public void OnRefresh(){
		 System.out.println("messageview ---- Onrefresh.....");
	     new getSingleNew().execute();		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(dataReceiver);
		userinfo = (Userinfo) getApplicationContext();
		Shared.edit().putInt("MessageView", 0).commit();
		userinfo.SetMessageView(ismessageview);
	}
	
	/**长按开始录制，松开结束录制*/
	public void setImageButtonBackground(){
		// Any flag other than "talk" or "listen" does nothing.
		if("talk".equals(flag)){
				startRecording();
			    showVoiceDialog();		
		}else if("listen".equals(flag)){       
			    stopRecording();		
		}
	}
	
	/**
	 * Recording needs writable external storage. The chat folder is made with its parents, then
	 * the voice folder inside it.
	 */
	private void startRecording() {		
		// 首先判断是否有扩展卡存在
		if (!CommonUtils.isSdCardAvailable() || CommonUtils.isSdCardReadOnly()) {
			sdcardalert();
			return;
		}		
       // Creates the top folder together with any missing parents; the voice folder below uses
       // mkdir, so its parent must already exist.
       File tongdaroot = new File(ALBUM_PATH);
       if (!tongdaroot.exists()) {			
			tongdaroot.mkdirs();		
	   }      
        File audioRecPath = new File(Second_PATH);		
		// 如果目录不存在，则创建一个目录
		if (!audioRecPath.exists()) {			
			audioRecPath.mkdir();
		}		
		try {			
			// Also stops early when CommonUtils reports too little storage; no file or recorder is
			// created in that case.
			if (audioRecPath == null || !CommonUtils.isSdCardStorageAvailable()) {				
				return;
			}
               // A timestamp in milliseconds makes each recording's file name unique unless two
               // starts fall in the same millisecond.
               String recordtime = String.valueOf(System.currentTimeMillis());    
		       audioRecFile = new File(audioRecPath.getPath()+"/R_6_"+recordtime+".amr");
				audioRecFile.createNewFile();
			// MediaRecorder requires this order: source, format, encoder, output file, prepare,
			// then start. Swapping any two calls throws IllegalStateException.
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mediaRecorder.setOutputFile(audioRecFile.getAbsolutePath());
			mediaRecorder.prepare();
			mediaRecorder.start();
			// The state becomes RECORD_ING only after start has succeeded. If prepare or start
			// throws, stopRecording sees no running recording and only closes the dialog.
			startVolumeSampling();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
	
	private void stopRecording() {		
		// Only a running recording stops. A second release while the upload runs, or a release
		// after a failed start, does nothing here. The state changes under the sampler's lock
		// before the stop, so the sampler reads no level from a stopped recorder.
		if (audioRecFile != null && RECODE_STATE == RECORD_ING) {
			synchronized (volumeSampler) {
				RECODE_STATE = RECODE_ED;
			}
			// 停止
			mediaRecorder.stop();
			mediaRecorder.release();
			image.setVisibility(View.GONE);
			// The saved file is opened with MediaPlayer only to read its length in milliseconds.
			// UploadVoice sends that value as recordduration.
			MediaPlayer mp = MediaPlayer.create(this, Uri.parse(audioRecFile.getPath())); 
			recordduration = mp.getDuration();  //获取文件的时长，单位为毫秒 
			// Uploads on a worker thread; the file path is the only argument, and the duration is
			// read from the field.
			new UploadVoice().execute(audioRecFile.getPath());
		}
		// The level dialog closes on each release, also after a start that failed.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	/**录音显示帧图片*/
 	private Runnable volumeSampler = new Runnable() {
		@Override
		public void run() {
			// The loop ends once stopRecording sets RECODE_STATE to RECODE_ED. The state is
			// re-checked after each sleep, under the lock that stopRecording takes, so no
			// amplitude is read from a recorder that has just been stopped.
			while (RECODE_STATE == RECORD_ING) {
				try {
					// 每200毫秒采样一次
					Thread.sleep(200);
					synchronized (this) {
						if (RECODE_STATE == RECORD_ING) {
							// getMaxAmplitude returns the peak since the previous call, so each
							// sample covers roughly the last 200 ms. The value goes to the UI
							// thread through the handler, since dialog_img may only be changed
							// there.
							int voiceValue = mediaRecorder.getMaxAmplitude();
							Message m = handler.obtainMessage();
							m.what = VOICE_AMPLITUDE_SIGN;
							m.arg1 = voiceValue;
							handler.sendMessage(m);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Message code for amplitude samples. The handler ignores any other what value.
	 */
	private final int VOICE_AMPLITUDE_SIGN = 17;
	/**
	 * Built during construction of the activity on the main thread, so handleMessage runs on the
	 * UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case VOICE_AMPLITUDE_SIGN:
				// 调整声音图标
				setDialogImage(msg.arg1);
				break;
			}
		}
	};
	
	/**
	 * Maps an amplitude to one of six level images by ranges that widen as the value grows. For
	 * example, 1000 gives vol_2, 15000 gives vol_4 and 30000 gives vol_6. A value that equals a
	 * bound, such as 400, matches no branch and the previous image stays.
	 */
	private void setDialogImage(int voiceValue) {
		if (voiceValue < 200.0) {
			dialog_img.setImageResource(R.mipmap.toast_vol_1);
		} else if (voiceValue > 200.0 && voiceValue < 400) {
			dialog_img.setImageResource(R.mipmap.toast_vol_2);
		} else if (voiceValue > 400.0 && voiceValue < 800) {
			dialog_img.setImageResource(R.mipmap.toast_vol_2);
		} else if (voiceValue > 800.0 && voiceValue < 1600) {
			dialog_img.setImageResource(R.mipmap.toast_vol_2);
		} else if (voiceValue > 1600.0 && voiceValue < 3200) {
			dialog_img.setImageResource(R.mipmap.toast_vol_3);
		} else if (voiceValue > 3200.0 && voiceValue < 5000) {
			dialog_img.setImageResource(R.mipmap.toast_vol_3);
		} else if (voiceValue > 5000.0 && voiceValue < 7000) {
			dialog_img.setImageResource(R.mipmap.toast_vol_3);
		} else if (voiceValue > 7000.0 && voiceValue < 10000.0) {
			dialog_img.setImageResource(R.mipmap.toast_vol_4);
		} else if (voiceValue > 10000.0 && voiceValue < 14000.0) {
			dialog_img.setImageResource(R.mipmap.toast_vol_4);
		} else if (voiceValue > 14000.0 && voiceValue < 17000.0) {
			dialog_img.setImageResource(R.mipmap.toast_vol_4);
		} else if (voiceValue > 17000.0 && voiceValue < 20000.0) {
			dialog_img.setImageResource(R.mipmap.toast_vol_5);
		} else if (voiceValue > 20000.0 && voiceValue < 24000.0) {
			dialog_img.setImageResource(R.mipmap.toast_vol_5);
		} else if (voiceValue > 24000.0 && voiceValue < 28000.0) {
			dialog_img.setImageResource(R.mipmap.toast_vol_5);
		} else if (voiceValue > 28000.0) {
			dialog_img.setImageResource(R.mipmap.toast_vol_6);
		}
	}
	
	void showVoiceDialog() {		
		// Each recording builds a new dialog and rebinds dialog_img, so the handler always updates
		// the dialog that is showing.
		dialog = new Dialog(this, R.style.DialogStyle);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.my_dialog);
		dialog_img = (ImageView) dialog.findViewById(R.id.dialog_img);
		dialog.show();
	}
	
	void startVolumeSampling() {
		// The state is set before the thread starts, so the sampler's loop condition already holds
		// on entry.
		RECODE_STATE = RECORD_ING;
		recordThread = new Thread(volumeSampler);
		recordThread.start();		
	}
	
	 /**
	  * Runs on getlist's worker thread, before any adapter exists, and appends straight into list.
	  * A status other than 200 leaves list empty, and getlist then shows the empty view.
	  */
	 public void getMessageList() {
		 HttpPost request = new HttpPost(OaUrl+weburl);
	        request.addHeader("Cookie",phpsessidName+"="+Psession);
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("USER_UID",q_uid));
	        params.add(new BasicNameValuePair("TYPE","user"));
	        // The "loadlist" action sends no MSG_TIME, so the server chooses which history to
	        // return.
	        params.add(new BasicNameValuePair("A","loadlist"));
	        HttpClient httpClient = new DefaultHttpClient();
	        try {
	            //设置编码格式
	            HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");//url编码转换
	            request.setEntity(entity);//将数据添加到请求对象里面， 设置为请求数据            
	            //获取HttpClient对象
	            //HttpGet：与服务器建立链接，并请求数据     HttpPost:提供要上传到服务器的数据
	            HttpResponse httpResponse = httpClient.execute(request);  //HttpResponse：服务器返回的响应内容
	            StringBuilder body = new StringBuilder();
	            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	            	BufferedReader in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
	            	String line = in.readLine();
	            	while(line != null){
	            		body.append(line);
	            		line = in.readLine();
	            	}
	                String result = body.toString();  
                    System.out.println("messageview--getMessageList--result==" +result);		
	                JSONArray messages = new JSONArray(result);
                    // 反向添加
				     for(int i = messages.length()-1; i+1 > 0; i--){
					   JSONObject item = messages.getJSONObject(i);
					   String q_id = item.getString("user_uid");
					   String q_name = item.getString("user_name");
					   String content = item.getString("content");				
					   String send_time=item.getString("send_time");
					   String avatar=item.getString("avatar");
					   String msg_type_name=item.getString("msg_type_name");
					   String msg_from=item.getString("msg_from");
					   String isvoicemsg=item.getString("isvoicemsg");
					   String attachment_url=item.getString("attachment_url");
					   String attachment_name=item.getString("attachment_name");
					   String duration=item.getString("duration");
					   String timestamp=item.getString("timestamp");
					   // Same avatar prefixing as in getSingleNewMsg; a server URL with a scheme
					   // other than http or https leaves the avatar relative.
					   if(avatar.length()>1){
							if(OaUrl.startsWith("http://")){
								String address1 = OaUrl.substring(7);
								String url="http://"+address1;
								avatar=url+ avatar;
							}else if(OaUrl.startsWith("https://")){
								String address1 = OaUrl.substring(8);
								String url="https://"+address1;
								avatar=url+ avatar;
							}			
						}			   
					   if(!msg_from.equals("1")){
						   ChatEntity chat = new ChatEntity(q_id, q_name,
									content,send_time ,
									avatar, msg_type_name, isvoicemsg, attachment_url, attachment_name, R.layout.chata,duration,"",timestamp);
							list.add(chat);  	  
					   }else{
						   ChatEntity chat = new ChatEntity(q_id, q_name,
									content,send_time,
									avatar, msg_type_name, isvoicemsg, attachment_url, attachment_name, R.layout.chatb,duration,"",timestamp);
							list.add(chat); 
					   }	   
					} 
	            } 
	           
	        }catch (Exception e) {
	            e.printStackTrace();
	        } finally {
	            httpClient.getConnectionManager().shutdown();
	        }
	}
	
	public void OnSend(View view){
		  	String contenttext = editcontent.getText().toString();
		  	// Only an empty field is refused; text made of spaces is sent as typed.
		  	if(contenttext.length() == 0){
		  		Toast.makeText(this, R.string.enter_sendcontent, Toast.LENGTH_SHORT).show();
		  	}else{
		  		new  SendMessegeTask().execute(contenttext);
		  	}
	}	
	
	 private class UploadVoice extends AsyncTask<String, Void, String> {
			@Override
			protected String doInBackground(String... params) {
				// The upload's outcome is not checked; "OK" is returned in every case, so the
				// refresh in onPostExecute always runs.
				UploadFile.uploadVoice(OaUrl+uploadurl,recordduration,Psession,q_uid,params[0]);
				return "OK";
			}			
			protected void onPostExecute(String result){
			    // Stops the loading animation and hides its layout, the same cleanup that getlist
			    // does after the first load.
			    loadingAnim.stop();
				layout.setVisibility(View.GONE);
                audioRecFile = null;
				// Either way getSingleNew fetches the new messages on a worker thread.
				if(myUid.equals(q_uid)){	
				    System.out.println("----------------getSingleNewMsg();-------------");	
					new getSingleNew().execute();
				}else{
				    System.out.println("----------------getVoiceSend();-------------");	
				    new getSingleNew().execute();
				}	
			    super.onPostExecute(result);
			}
	}	

	private class SendMessegeTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... param) {
			String contenttext = param[0];
			String result = null;
			HttpPost request = new HttpPost(OaUrl+websendurl);
		    // setHeader replaces any existing Cookie header, whereas the fetch methods use
		    // addHeader; with one cookie the request is the same.
		    request.setHeader("Cookie",phpsessidName+"="+Psession);
		    List<NameValuePair> params = new ArrayList<NameValuePair>();
		    params.add(new BasicNameValuePair("CONTENT", contenttext));
		    params.add(new BasicNameValuePair("DEST_UID",q_uid));
	        HttpClient httpClient = new DefaultHttpClient();
	        try {
	            //设置编码格式
	            HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");//url编码转换
	            request.setEntity(entity);//将数据添加到请求对象里面， 设置为请求数据            
	            //获取HttpClient对象   
	            //HttpGet：与服务器建立链接，并请求数据     HttpPost:提供要上传到服务器的数据
	            HttpResponse httpResponse = httpClient.execute(request);  //HttpResponse：服务器返回的响应内容
	            StringBuilder body = new StringBuilder();
	            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	            	BufferedReader in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
	            	String line = in.readLine();
	            	while(line != null){
	            		body.append(line);
	            		line = in.readLine();
	            	}
	                result = body.toString();    
	            }
	        }catch (Exception e) {
	            e.printStackTrace();
	        } finally {
	            httpClient.getConnectionManager().shutdown();
	        }
				return result;
			}
			protected void onPostExecute(String result) {
				 super.onPostExecute(result);
				System.out.println("OnSend----result======" +result);			
				try {
					// A null or non-JSON result throws here and is caught below before setText, so
					// the typed text stays in the field.
					JSONObject item = new JSONObject(result);
					String status = item.getString("status");
					// Only "ok" triggers a fetch of the new messages; "failed" shows the server's
					// tips text instead.
					if(status!=null && status.equals("ok")){
					 	new getSingleNew().execute();
					}else if(status!=null && status.equals("failed")){
						String tips = item.getString("tips");
						Toast.makeText(messageview.this, tips, Toast.LENGTH_SHORT).show();
					}
					// The field is cleared and the keyboard hidden for any parseable response,
					// whatever its status.
					editcontent.setText("");
				    InputMethodManager imm = (InputMethodManager) messageview.this.getSystemService(INPUT_METHOD_SERVICE);
			        imm.hideSoftInputFromWindow(editcontent.getWindowToken(), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }	
		}	
	
	@SuppressWarnings("resource")
	private void uploadFile(String uploadUrl)  {
		System.out.println("messageview--uploadFile--uploadUrl==" +uploadUrl);	
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		HttpURLConnection conn = null;
		try {
		String boundary = "---------------------------11538186919912";// 数据分隔线
		URL url = new URL(uploadUrl);
		conn = (HttpURLConnection) url.openConnection();// 一个连接
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "Keep-Alive"); // 持久连接
		conn.setRequestProperty("Content-Type","multipart/form-data;boundary="+ boundary);
		conn.setRequestProperty("Cookie",phpsessidName+"="+Psession);
		DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
		dos.writeBytes(twoHyphens + boundary + lineEnd);
		dos.writeBytes("Content-Disposition: form-data; name=\"UPLOAD_MODE\"" + lineEnd);
		// Each form value is URL-encoded before it is written, so the server must decode it.
		dos.writeBytes(lineEnd + URLEncoder.encode("1","UTF-8")+ lineEnd);
		dos.writeBytes(twoHyphens + boundary + lineEnd);
		dos.writeBytes("Content-Disposition: form-data; name=\"DEST_UID\"" + lineEnd);
		dos.writeBytes(lineEnd + URLEncoder.encode(""+q_uid,"UTF-8")+ lineEnd);
		dos.writeBytes(twoHyphens + boundary + lineEnd);
		dos.writeBytes("Content-Disposition: form-data; name=\"DURATION\"" + lineEnd);
		dos.writeBytes(lineEnd + URLEncoder.encode(""+recordduration,"UTF-8")+ lineEnd);
		dos.writeBytes(twoHyphens + boundary + lineEnd);
		dos.writeBytes("Content-Disposition: form-data; name=\"P_VER\"" + lineEnd);
		dos.writeBytes(lineEnd + URLEncoder.encode("6","UTF-8")+ lineEnd);
		dos.writeBytes(twoHyphens + boundary + lineEnd);
		dos.writeBytes("Content-Disposition: form-data; name=\"MSG_CATE\"" + lineEnd);
		dos.writeBytes(lineEnd + URLEncoder.encode("voice","UTF-8")+ lineEnd);
		String path=audioRecFile.getPath();
		System.out.println("上传音频文件的位置为：：：：：：："+path);	
		dos.writeBytes(twoHyphens + boundary + lineEnd);
		// The file part's name is the text after the last '/' in the path; for ".../R_6_123.amr"
		// it is "R_6_123.amr".
		dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile_1\";filename=\"" + path.substring(path.lastIndexOf("/") + 1)+ "\"" + lineEnd);
		dos.writeBytes(lineEnd);
		// 读取文件
		FileInputStream fis = new FileInputStream(path);
		// Copies the file into the request in chunks of up to 8192 bytes, writing only the count
		// each read returns.
		byte[] buffer = new byte[8192]; // 8k 缓存大小
		int count = 0;
		try {
			while ((count = fis.read(buffer)) != -1) {
				dos.write(buffer, 0, count);
			}
		} finally {
			fis.close();
		}
		dos.writeBytes(lineEnd);
		// The closing boundary ends with an extra "--", which marks the end of the multipart body.
		dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
		dos.flush();
		dos.close();
		InputStream is = conn.getInputStream();
		// The response is decoded as GBK and read to the end.
		InputStreamReader isr = new InputStreamReader(is, "GBK");
		BufferedReader br = new BufferedReader(isr);
		StringBuilder body = new StringBuilder();
		String line = br.readLine();
		while (line != null) {
			body.append(line);
			line = br.readLine();
		}		
		dos.close();
		is.close();
		System.out.println("messageview-----uploadFile----over  ");	
	} catch (Exception e) {
		e.printStackTrace();
	} finally {
		if (conn != null) {
			conn.disconnect();
		}
	}
	    
 }
	
	 /**
	  * Switches to voice input. An open function grid or emoji panel is hidden and its flag
	  * flipped, so the next toggle opens it again.
	  */
	 public void voiceshow(View view){
		btnsendvoice.setVisibility(View.VISIBLE);
		btntext.setVisibility(View.VISIBLE);
		btnvoice.setVisibility(View.GONE);
		editcontent.setVisibility(View.GONE);
		if(funtionGrid.isShown()){
			 funtionFoused = !funtionFoused;
			 funtionGrid.setVisibility(View.GONE);
		}
		
		if(fragment.isShown()){		
		     emotionIsShow = !emotionIsShow;
		     fragment.setVisibility(View.GONE);
		     btnemotion.setImageResource(R.mipmap.face_normal);
		}
		
     }

	/**
	 * 键盘切换
	 */
	public void textshow(View view){
		// Switches back to text input. The panels are left as they are.
		btnsendvoice.setVisibility(View.GONE);
		btntext.setVisibility(View.GONE);
		btnvoice.setVisibility(View.VISIBLE);
		editcontent.setVisibility(View.VISIBLE);
	 }

	/**
	 * 点击表情键
	 * @param view
	 */
	public void onClickEmotion(View view) {
		// 隐藏软键盘,切换表情面板
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editcontent.getWindowToken(), 0);
		// emotionIsShow is the only record of the panel's state; it is flipped after the
		// visibility change, so each click alternates between open and closed.
		if(emotionIsShow){
			fragment.setVisibility(View.GONE);
			btnemotion.setImageResource(R.mipmap.face_normal);
		}else{
			fragment.setVisibility(View.VISIBLE);
			btnemotion.setImageResource(R.mipmap.chatting_keyboard_btn_normal);
		}
		emotionIsShow = !emotionIsShow;

		// Opening or closing emoji also hides the function grid, keeping funtionFoused in step
		// with it.
		if(funtionGrid.isShown()){
			funtionFoused = !funtionFoused;
			funtionGrid.setVisibility(View.GONE);
		}

	}

	/**
	 * 点击功能键
	 * @param view
	 */
	public void moreBtnFunction(View view ){
		// 隐藏软键盘,切换功能面板
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editcontent.getWindowToken(), 0);
		// Toggles the function grid by funtionFoused and closes the emoji panel, keeping
		// emotionIsShow in step, the mirror of onClickEmotion.
		if(funtionFoused){
			funtionGrid.setVisibility(View.GONE);
		}else{
			funtionGrid.setVisibility(View.VISIBLE);
		}

		funtionFoused = !funtionFoused;

		if(fragment.isShown()){
			emotionIsShow = !emotionIsShow;
			fragment.setVisibility(View.GONE);
			btnemotion.setImageResource(R.mipmap.face_normal);
		}

	 }
	 
	 /**
	  * Sends the same request as getSingleNewMsg but appends straight into list and sets the
	  * adapter on the calling thread. A "NONEWDATA" reply makes no change and shows no toast.
	  */
	 public void getVoiceSend(){	
			 HttpPost request = new HttpPost(OaUrl+weburl);
			 List<NameValuePair> params = new ArrayList<NameValuePair>();
			 request.setHeader("Cookie",phpsessidName+"="+Psession);
			 params.add(new BasicNameValuePair("A", "getnew"));
			 params.add(new BasicNameValuePair("USER_UID",q_uid));
		     params.add(new BasicNameValuePair("TYPE","user"));
			 String msg_time = "0";
			  if(list.size()>0){
		        msg_time = list.getLast().getTimestamp();
		      }
		        params.add(new BasicNameValuePair("MSG_TIME",msg_time));
		        HttpClient httpClient = new DefaultHttpClient();
		        try {  
		            HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");//url编码转换
		            request.setEntity(entity);//将数据添加到请求对象里面， 设置为请求数据            
		            //获取HttpClient对象
		            //HttpGet：与服务器建立链接，并请求数据     HttpPost:提供要上传到服务器的数据
		            HttpResponse httpResponse = httpClient.execute(request);  //HttpResponse：服务器返回的响应内容
		            StringBuilder body = new StringBuilder();
		            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		               	BufferedReader in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
		            	String line = in.readLine();
		            	while(line != null){
		            		body.append(line);
		            		line = in.readLine();
		            	}
	                   String result = body.toString();
	                 if(!result.equals("NONEWDATA")){
	                 JSONArray messages = new JSONArray(result);
	                 for(int i = messages.length()-1; i+1 > 0; i--){
					   JSONObject item = messages.getJSONObject(i);
					   String q_id = item.getString("user_uid");
					   String q_name = item.getString("user_name");
					   String content = item.getString("content");				
					   String send_time=item.getString("send_time");
					   String avatar=item.getString("avatar");
					   String msg_type_name=item.getString("msg_type_name");
					   String msg_from=item.getString("msg_from");
					   String isvoicemsg=item.getString("isvoicemsg");
					   String attachment_url=item.getString("attachment_url");
					   String attachment_name=item.getString("attachment_name");
					   String duration=item.getString("duration");
					   String timestamp=item.getString("timestamp");
					   if(avatar.length()>1){
							if(OaUrl.startsWith("http://")){
								String address1 = OaUrl.substring(7);
								String url="http://"+address1;
								avatar=url+ avatar;
							}else if(OaUrl.startsWith("https://")){
								String address1 = OaUrl.substring(8);
								String url="https://"+address1;
								avatar=url+ avatar;
							}			
						}			   
					   if(!msg_from.equals("1")){
						   ChatEntity chat = new ChatEntity(q_id, q_name,
									content,send_time ,
									avatar, msg_type_name, isvoicemsg, attachment_url, attachment_name, R.layout.chata,duration,"",timestamp);
							list.add(chat);  	  
					   }else{
						   ChatEntity chat = new ChatEntity(q_id, q_name,
									content,send_time,
									avatar, msg_type_name, isvoicemsg, attachment_url, attachment_name, R.layout.chatb,duration,"",timestamp);
							list.add(chat); 
					   }	
					}
	                 adapter = new ChatAdapter(this,list,chatlist,Psession,OaUrl,density,screenwidth);
		 			 chatlist.setAdapter(adapter);
	              }
                }
		     }catch (Exception e) {
		            e.printStackTrace();
		      } finally {
		            httpClient.getConnectionManager().shutdown();
		      }
	 }
		
	 //sdcard可用警告框
		public void sdcardalert(){
		    // Shows only an info dialog with a confirm button; the recording attempt has already
		    // ended.
		    String  recordingfailed= getString(R.string.recordingfailed); 
			String checkSD= getString(R.string.checkSD); 
			AlertDialog.Builder builder = new AlertDialog.Builder(messageview.this);     
	          builder.setTitle(recordingfailed);  
	          builder.setIcon(android.R.drawable.ic_dialog_info);  
	          builder.setMessage(checkSD);           
	          builder.setPositiveButton(R.string.confirm, null);     
	          builder.create().show();  
			}
		
		public void funtion(View view) {
			// VISIBLE is 0, while INVISIBLE is 4 and GONE is 8, so "> 0" means the grid is not
			// shown. In that case the grid opens and the emoji panel closes; otherwise the grid
			// closes.
			if(funtionGrid.getVisibility() > 0){
				funtionGrid.setVisibility(View.VISIBLE);
				fragment.setVisibility(View.GONE);
			}else{
				funtionGrid.setVisibility(View.GONE);
			}

			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		@Override
		public void onEmojiconBackspaceClicked(View v) {
			// Deletes from editcontent as the emoji fragment's backspace key.
			EmojiconsFragment.backspace(editcontent);
		}

		@Override
		public void onEmojiconClicked(Emojicon emojicon) {
			EmojiconsFragment.input(editcontent, emojicon);
		}


		/**
		 * Fills funtionGrid from two parallel arrays that must stay the same length and order. The
		 * positions 0, 1 and 2 are the cases handled in the click switch below.
		 */
		private void initfuntion(){

			funtionGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));

			 int[] func_image = {
					 R.mipmap.share_picture,
					 R.mipmap.share_take_photo,
					 R.mipmap.share_location,
			 };

			String[] func_text = {
								 "图片",
								 "拍照",
								 "定位",
			 };

			List<Map<String,Object>> listItems = new ArrayList<Map<String,Object>>();

			for(int i=0;i<func_text.length;i++) {
				Map<String,Object>listItem = new HashMap<String,Object>();
				listItem.put("image",func_image[i]);
				listItem.put("text",func_text[i]);
				listItems.add(listItem);
			}

			SimpleAdapter simpleAdapter = new SimpleAdapter(this,
					listItems,
					R.layout.singlefuntion,
					new String[]{"image","text"},
					new int[]{R.id.funtion,R.id.func_text});
			funtionGrid.setAdapter(simpleAdapter);

			funtionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					switch (position){
						case 0:
							// Compares the server version string character by character, not as
							// numbers. A stored version that sorts at or below this literal gets
							// the toast instead of the gallery.
							if(webVersion.compareTo("2.0.20160906")<=0){
								Toast.makeText(messageview.this,"当前服务器不支持此功能",Toast.LENGTH_SHORT).show();
							}else{
								doPickPhotoFromGallery();
							}
							break;
						case 1:
							if(webVersion.compareTo("2.0.20160906")<=0){
								Toast.makeText(messageview.this,"当前服务器不支持此功能",Toast.LENGTH_SHORT).show();
							}else{
								doTakePhoto();
							}
							break;
						case 2:
							// The map activity's result comes back under LOCATION_CODE with
							// latitude, longitude and address extras.
							Intent intent2 = new Intent(messageview.this, MyBaiduMap.class);
							messageview.this.startActivityForResult(intent2,LOCATION_CODE);
							break;

					}

				}
			});
		}
	  ////启功相机
		protected void doTakePhoto() {
			try {
				if (!PHOTO_DIR.exists()) {
					boolean iscreat = PHOTO_DIR.mkdirs();
					Log.e("YAO", "" + iscreat);
				}
				// Each photo gets a millisecond-based name inside PHOTO_DIR. The camera writes to
				// that file because the intent carries it as EXTRA_OUTPUT.
				FileName = System.currentTimeMillis() + ".png";
				mCurrentPhotoFile = new File(PHOTO_DIR, FileName);
				Intent intent = getTakePickIntent(mCurrentPhotoFile);
				startActivityForResult(intent, CAMERA_CODE);
			} catch (ActivityNotFoundException e) {

				// Shows this literal text, not a string resource.
				Toast.makeText(this, "photoPickerNotFoundText",
						Toast.LENGTH_LONG).show();
			}
		}
		public static Intent getTakePickIntent(File f) {
			// EXTRA_OUTPUT makes the camera save the full image to the given file rather than
			// return a thumbnail in the result.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));

			return intent;
		}
		//拍照照片文件
		private File mCurrentPhotoFile;
		protected void doPickPhotoFromGallery() {
			try {
		       Intent intent = getPhotoPickIntent();
				startActivityForResult(intent, PHOTO_PICKED_CODE);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, no_photo, Toast.LENGTH_LONG)
						.show();
			}
		}
		public static Intent getPhotoPickIntent() {
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setType("image/*");
			return intent;
		}
		// 启动相机、图库、定位结束时调用，返回信息
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Gallery and camera results both open showimageview for upload, with chooseintent
			// 0x01 for a picked URI and 0x02 for a named camera file. Its result returns under
			// UPLOAD_IMAGE_CODE.
			switch (requestCode) {
				case PHOTO_PICKED_CODE:
					if (resultCode == RESULT_OK) {
						if (bitMap != null && !bitMap.isRecycled()) {
							bitMap.recycle();
						}
						// getData is read only when the result is RESULT_OK, which is when the
						// gallery returns an intent with the chosen URI.
						Uri uri = data.getData();
						Intent intent1 = new Intent();
						intent1.setData(uri);
						intent1.putExtra("chooseintent", 0x01);
						intent1.putExtra("uploadurl",OaUrl+uploadurl);
						intent1.putExtra("Psession", Psession);
						intent1.putExtra("q_uid", q_uid);
						intent1.putExtra("type", "message");
						intent1.setClass(messageview.this, showimageview.class);
						startActivityForResult(intent1, UPLOAD_IMAGE_CODE);
					}
					break;
				// 相机回调的信息是设定的存储的地址
				case CAMERA_CODE:
					if (resultCode != RESULT_OK) break; // a cancelled camera took no photo
					if (bitMap != null && !bitMap.isRecycled()) {
						bitMap.recycle();
					}
					Intent intent2 = new Intent();
					// chooseintent 标志，上一个也必须加
					intent2.putExtra("FileName", FileName);
					intent2.putExtra("chooseintent", 0x02);
					intent2.putExtra("uploadurl",OaUrl+uploadurl);
					intent2.putExtra("Psession", Psession);
					intent2.putExtra("q_uid", q_uid);
					intent2.putExtra("type", "message");
					intent2.setClass(messageview.this, showimageview.class);
					startActivityForResult(intent2, UPLOAD_IMAGE_CODE);
					break;
				case UPLOAD_IMAGE_CODE:
					// A refresh runs only when the preview screen reports upload_code "OK"; a
					// cancel or failure changes nothing here.
					if (data != null) {
						String upload_code = data.getStringExtra("upload_code");
						if (upload_code != null && upload_code.equals("OK")) {
							new getSingleNew().execute();
						}
					}
					break;
				case LOCATION_CODE:
					if (data != null) {
						String nowlatitude = data.getStringExtra("latitude");
						String nowlontitude = data.getStringExtra("lontitude");
						String nowaddress = data.getStringExtra("address");
						if (nowlatitude != null && nowlontitude != null) {
							// A location is sent as ordinary text "latitude|longitude|address"
							// through OnSend. A missing address is joined in as the text "null".
							editcontent.setText(nowlatitude + "|" + nowlontitude + "|" + nowaddress);
							OnSend(btntext);
						}
					}
					// Runs even when the map returned nothing, so the keyboard and function grid
					// are always closed afterwards.
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editcontent.getWindowToken(), 0);
					funtionGrid.setVisibility(View.GONE);
					break;
				default:
					break;
			}
		}
		private String getGalleryPicPath(Intent data) {
			  // Looks up the file path for a gallery URI through the media store's DATA column,
			  // reading the first row of the query.
			  Uri selectedImage = data.getData();
			  String[] filePathColumn = { MediaStore.Images.Media.DATA };
			  Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null,null);
			  cursor.moveToFirst();
			  int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			  String picturePath = cursor.getString(columnIndex);
			  cursor.close();
			  return picturePath;
		}


	private class getlist extends AsyncTask<Void, Void, String> {
   	         @Override
			 protected String doInBackground(Void... voids) {
	        // Fills list in the background, and onPostExecute then decides on the UI thread
	        // whether to show rows or the empty view.
	        getMessageList();
	        return "OK";
	      }
   	      @Override
		  protected void onPostExecute(String result) {
		    super.onPostExecute(result);
		    loadingAnim.stop();
			layout.setVisibility(View.GONE);
			// An empty list, whether from no history or a failed request, shows the empty view and
			// builds no adapter.
			if(list.size()==0){
				nodata_ll.setVisibility(View.VISIBLE);
			}else{
				adapter = new ChatAdapter(messageview.this,list,chatlist,Psession,OaUrl,density,screenwidth);
              	chatlist.setAdapter(adapter);
			}
	    }
   	}	
		class MyClickListener implements View.OnTouchListener{		
			@Override
			public boolean onTouch(View v, MotionEvent event){
		    	// ACTION_DOWN is ignored because recording starts from the long click; only
		    	// lifting the finger sets "listen" and stops the recording.
		    	switch(event.getAction()){
		    	case MotionEvent.ACTION_DOWN:
		    		break;
		    	case MotionEvent.ACTION_UP:
		    		btnsendvoice.setText(getResources().getString(R.string.presstalk));
		    		flag = "listen";
		    		setImageButtonBackground();
		    		break;
		    	}
		    	// Returning false leaves the event to the button's own handling, which the
		    	// long-click detection needs.
		    	return false;
			}
			
		}
	
	  DataReceiver dataReceiver;
		private class DataReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				System.out.println("messageview----DataReceiver---onReceiver");
				// Only push payloads starting with "n^message" trigger a fetch; other pushes on
				// the same action are ignored.
				String msgdata = intent.getStringExtra("msgdata");
				if (msgdata.startsWith("n^message")) {
        			new getSingleNew().execute();
				}
			}
		}
		/////刷新数据
		private class getSingleNew extends AsyncTask<Void, Void, String> {
	        @Override
			protected String doInBackground(Void... voids) {
	         	 String result ="";
	             // getSingleNewMsg already sets the adapter on the UI thread; onPostExecute sets it
	             // again with the same list.
	             getSingleNewMsg();
	            return result;
	       }
   	        @Override
		  protected void onPostExecute(String result) {
	            // Runs on the UI thread after the worker finishes, and builds the adapter over the
	            // same shared list.
	            adapter = new ChatAdapter(messageview.this,list,chatlist,Psession,OaUrl,density,screenwidth);
  				chatlist.setAdapter(adapter);
		    super.onPostExecute(result);
	 }
}		
}
