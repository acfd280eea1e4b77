/*
 * Runs one group's chat screen. onCreate reads the session, server address and group id, then
 * getlist loads the history in the background into the shared LinkedList `list`. Newer rows are
 * fetched by getSingleNew after a push broadcast, a refresh, a send or an upload, with the last
 * row's timestamp as the cursor. Text goes out through OnSend, and location text through the map
 * result. A press-and-hold records AMR voice while a sampling thread drives a level dialog;
 * release stops it and uploads the file as hand-built multipart. Photos go to showimageview and
 * come back through onActivityResult.
 */
package com.td.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.td.lib.ChatEntity;
import com.td.lib.CommonUtils;
import com.td.lib.GroupChatAdapter;
import com.td.lib.MyBaiduMap;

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
import org.json.JSONObject;

public class GroupMessageview extends BaseFragmentActivity implements
		EmojiconGridFragment.OnEmojiconClickedListener,
		EmojiconsFragment.OnEmojiconBackspaceClickedListener {

	/**
	 * Either "talk" or "listen". The long-click listener sets "talk" and touch-up sets "listen";
	 * setImageButtonBackground reads it to choose between starting and stopping a recording.
	 */
	private String flag = "talk";
	private ImageButton btnvoice, btntext, btnemotion, btnfuntion;
	private Button btnsendvoice, btn_send;
	private ImageView groupMessageBtn, image;
	private GridView funtionGrid;
	private EditText editcontent;
	private LinearLayout layout;
	private ImageView loadinggif;
	private LinearLayout nodata_ll;
	private TextView textview;
	// list
	ListView chatlist = null;
	/**
	 * Rows appended in the order each JSON array is walked, from its last index to its first. The
	 * last entry's timestamp is the MSG_TIME cursor sent when asking for newer rows, so new rows
	 * must be added at the end.
	 */
	LinkedList<ChatEntity> list;
	/**
	 * Paths from string resources, each appended to OaUrl: weburl for loading and fetching rows,
	 * websendurl for text, voice and image sends.
	 */
	private String weburl, websendurl;
	/**
	 * Psession is sent as the cookie value under phpsessidName; OaUrl is the server base that
	 * every request starts with.
	 */
	private String Psession, OaUrl;
	/**
	 * Read from the "Web_version" preference, defaulting to "", and compared as a String before
	 * gallery or camera use.
	 */
	private String webVersion;
	private GroupChatAdapter adapter;
	private String myUid;
	/**
	 * Group id from the "q_id" intent extra. Requests send it as USER_UID when reading rows and as
	 * GROUP_ID when sending.
	 */
	private String q_uid = "";
	private String q_name;
	private String phpsessidName;
	private Userinfo userinfo;
	private SharedPreferences Shared;
	private int ismessageview;
	/**
	 * screenwidth and density are passed to every GroupChatAdapter built here.
	 */
	private int screenwidth;
	private float density;
	private String no_photo;
	/**
	 * A new dialog is built for each recording by showVoiceDialog, and stopRecording dismisses it.
	 * dialog_img is the image inside it that setDialogImage swaps.
	 */
	private Dialog dialog;
	private ImageView dialog_img;
	// 表情
	View fragment;
	/**
	 * emotionIsShow and funtionFoused track the emoji panel and the function grid. Handlers flip
	 * them whenever they hide a shown panel, so each flag stays in step with what is on screen.
	 */
	private boolean emotionIsShow;
	private boolean funtionFoused;// 功能表打开标志，true为打开，false为关闭
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them.
	 */
	private static final int LOCATION_CODE = 101;
	private static final int PHOTO_PICKED_CODE = 1002;
	private static final int CAMERA_CODE = 1001;
	private static final int UPLOAD_IMAGE_CODE = 1005;
	private File mCurrentPhotoFile;
	/**
	 * Name of the camera output file, kept so the CAMERA_CODE result can pass it on to
	 * showimageview.
	 */
	private String FileName;
	private Bitmap bitMap;
	public static String FirstFolder = "TongDa/WeiXun";
	public static String SecondFolder = "MessageVoice";
	/**
	 * Computed once when the class loads, from FirstFolder as it is then, so later writes to the
	 * public FirstFolder or SecondFolder do not move these paths. FirstFolder is declared above,
	 * so it is already set at that point.
	 */
	private static final String ALBUM_PATH = Environment
			.getExternalStorageDirectory() + File.separator + FirstFolder
			+ File.separator;
	private static final String Second_PATH = ALBUM_PATH + SecondFolder
			+ File.separator;
	private static final File PHOTO_DIR = new File(ALBUM_PATH
			+ "ASoohue/CameraCache");
	/**
	 * Created by startRecording and released by stopRecording. The sampling thread reads it only
	 * while RECODE_STATE is RECORD_ING.
	 */
	private MediaRecorder mediaRecorder;
	private AnimationDrawable anim;
	/**
	 * Ends up as loadinggif's background drawable. onCreate starts it, and getlist and UploadVoice
	 * stop it.
	 */
	private AnimationDrawable loadingAnim;
	/**
	 * The two RECODE_STATE values: RECORD_ING means a recorder is running and RECODE_ED means it
	 * has stopped.
	 */
	private static int RECORD_ING = 1;
	private static int RECODE_ED = 2;
	/**
	 * Static, so the recording state is shared by every instance of this activity. startVolumeSampling sets
	 * it to RECORD_ING and stopRecording sets it to RECODE_ED.
	 */
	private static int RECODE_STATE = 0;
	/**
	 * Set by startRecording and read by stopRecording and uploadFile. UploadVoice clears it once
	 * the upload ends, so while it is non-null stopRecording will not start a second upload.
	 */
	private File audioRecFile;
	private Thread recordThread;
	/**
	 * Length in milliseconds from MediaPlayer.getDuration, sent as the DURATION field.
	 */
	private int recordduration;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it is live for the activity's whole
	 * life.
	 */
	DataReceiver dataReceiver;
	/**
	 * Fills the function grid with three image/text pairs through a SimpleAdapter. func_image and
	 * func_text are matched by index, and the clicked grid position is that same index.
	 */
	private void initfuntion() {
		funtionGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// The "image" and "text" keys map, in order, to R.id.funtion and R.id.func_text in
		// singlefuntion.
		int[] func_image = { R.mipmap.share_picture,R.mipmap.share_take_photo, R.mipmap.share_location}; String[] func_text = { "图片", "拍照", "定位" }; List<Map<String,Object>> listItems = new ArrayList<Map<String,Object>>();
		for (int i = 0; i < func_text.length; i++) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("image", func_image[i]);
			listItem.put("text", func_text[i]);
			listItems.add(listItem);
		}
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItems,R.layout.singlefuntion, new String[]{"image","text"},new int[]{R.id.funtion,R.id.func_text});
		funtionGrid.setAdapter(simpleAdapter);
		funtionGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
				switch (position) {  
				case 0:
					// 判断网络版本
					if (webVersion.compareTo("2.0.20160906") <= 0) {
						Toast.makeText(GroupMessageview.this,"当前服务器不支持此功能", Toast.LENGTH_SHORT).show();

					} else {
						doPickPhotoFromGallery();
					}
					break;
				case 1:
					// 判断网络版本
					if (webVersion.compareTo("2.0.20160906") <= 0) {
						Toast.makeText(GroupMessageview.this,"当前服务器不支持此功能", Toast.LENGTH_SHORT).show();
					} else {
						doTakePhoto();
					}
					break;
				// The location entry has no version check. Its result returns under LOCATION_CODE.
				case 2:
					Intent mapIntent = new Intent(
							GroupMessageview.this, MyBaiduMap.class);
					startActivityForResult(mapIntent, LOCATION_CODE);
					break;
				default:
					break;
				}  
			}
		});
	}
	// 拍摄图片 
	protected void doTakePhoto() { 
		try { 
			if (!PHOTO_DIR.exists()) { 
					// The mkdirs result is only logged; the camera is launched even if the folder
					// could not be made.
					boolean iscreat = PHOTO_DIR.mkdirs();
					Log.e("YAO",iscreat + "");
				} 
				FileName = System.currentTimeMillis() + ".png";
				mCurrentPhotoFile = new File(PHOTO_DIR, FileName);
				final Intent intent = getTakePickIntent(mCurrentPhotoFile);
				startActivityForResult(intent, CAMERA_CODE);
				} catch (ActivityNotFoundException e) { 
					Toast.makeText(GroupMessageview.this,"photoPickerNotFoundText", Toast.LENGTH_LONG).show(); 
				} 
			}
	public static Intent getTakePickIntent(File f) { 
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null); 
		// Uri.fromFile gives a file: URI for the output path.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f)); return intent; 
	}
	/**
	 * Opens a gallery picker; the picked image comes back under PHOTO_PICKED_CODE.
	 */
	protected void doPickPhotoFromGallery() { 
		try { 
			final Intent intent = getPhotoPickIntent(); 
			startActivityForResult(intent, PHOTO_PICKED_CODE); 
		} catch (ActivityNotFoundException e) { 
			Toast.makeText(GroupMessageview.this, no_photo, Toast.LENGTH_LONG).show();
		} 
	}
	public static Intent getPhotoPickIntent() { 
		Intent intent = new Intent(Intent.ACTION_PICK, null); 
		// The MIME type limits the picker to images.
		intent.setType("image/*");
		return intent; 
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messageview);
		phpsessidName = getString(R.string.sessid_name);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		weburl = getString(R.string.url_messagedetail);
		websendurl = getString(R.string.url_send_group_message);
		userinfo = (Userinfo) getApplicationContext();
		// Marks the message view as open in the "login" preferences; onDestroy writes 0 back.
		Shared.edit().putInt("MessageView", 1).commit();
		// Each of these reads falls back to "" when the preference is missing.
		webVersion = Shared.getString("Web_version", "");
		userinfo.SetMessageView(ismessageview);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		myUid = Shared.getString("UID", "");
		// 注册广播
		dataReceiver = new DataReceiver();
		IntentFilter filter = new IntentFilter();
		// Only broadcasts with this action reach DataReceiver.
		filter.addAction("pushmsg_view");
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		screenwidth = display.getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		density = getResources().getDisplayMetrics().density;
		//注册广播
		registerReceiver(dataReceiver, filter);

		chatlist = (ListView) findViewById(R.id.chatlist);
		textview = (TextView) findViewById(R.id.textView1);
		editcontent = (EditText) findViewById(R.id.editContent);
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		groupMessageBtn = (ImageView) findViewById(R.id.imageButton1);
		groupMessageBtn.setBackgroundResource(R.drawable.dept_choose_blue);
		nodata_ll = (LinearLayout) findViewById(R.id.nodata_ll);

		Intent chatIntent = getIntent();
		// Null if the extra is absent. uploadFile turns a null id into the text "null" through
		// q_uid + "".
		q_uid = chatIntent.getStringExtra("q_id");
		q_name = chatIntent.getStringExtra("q_name");
		textview.setText(q_name);

		btnvoice = (ImageButton) findViewById(R.id.btnvoice);
		btntext = (ImageButton) findViewById(R.id.btntext);
		btnsendvoice = (Button) findViewById(R.id.btnsendvoice);
		btn_send = (Button) findViewById(R.id.btn_send);
		btnemotion = (ImageButton) findViewById(R.id.btnemotion);
		btnfuntion = (ImageButton) findViewById(R.id.btnfuntion);
		image = (ImageView) findViewById(R.id.imageView1);
		// A long press sets flag to "talk" and starts a recording together with the level dialog.
		// Returning true marks the long click as consumed.
		btnsendvoice.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				btnsendvoice.setText(getResources().getString(R.string.unpresstalk));
				flag = "talk";
				setImageButtonBackground();
				return true;
			}
		});
		// Its onTouch returns false, so the button's own touch handling still runs, and that
		// handling is what fires the long click above.
		btnsendvoice.setOnTouchListener(new MyClickListener());
		groupMessageBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GroupMessageview.this,
						GroupMessage.class);
				intent.putExtra("q_uid", q_uid);
				// Request code 0 matches no case in onActivityResult, so that result is ignored.
				startActivityForResult(intent, 0);
			}
		});
		// 隐藏功能表
		funtionGrid = (GridView) findViewById(R.id.funtionGrid);
		initfuntion();
		// 初始化隐藏表情
		fragment = findViewById(R.id.emojicons);
		// The emoji panel starts hidden and the function button visible; onClickEmotion and
		// moreBtnFunction toggle them afterwards.
		fragment.setVisibility(View.GONE);
		View v = findViewById(R.id.btnfuntion);
		v.setVisibility(View.VISIBLE);
		// The send button stays hidden until the text field has content; the watcher below swaps
		// it with the function button.
		btn_send.setVisibility(View.GONE);
		// editcontent获得焦点时功能表和表情隐藏
		editcontent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				funtionGrid.setVisibility(View.GONE);
				fragment.setVisibility(View.GONE);
			}
		});
		// 输入框输入值时
		editcontent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Non-empty text shows send and makes the function button INVISIBLE, which keeps
				// its space. Empty text hides send with GONE and shows the function button again.
				if (!TextUtils.isEmpty(editcontent.getText())) {
					btn_send.setVisibility(View.VISIBLE);
					btnfuntion.setVisibility(View.INVISIBLE);
				} else {
					btn_send.setVisibility(View.GONE);
					btnfuntion.setVisibility(View.VISIBLE);
				}
			}
		});
		// Must exist before getlist runs, because its background thread appends into this list.
		list = new LinkedList<ChatEntity>();
		new getlist().execute();
		loadingAnim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);
		// The drawable created just above is replaced here. loadinggif's background must be an
		// AnimationDrawable or this cast throws.
		loadingAnim = (AnimationDrawable) loadinggif.getBackground();
		loadingAnim.start();
	}
	
	/**
	 * getVisibility gives VISIBLE 0, INVISIBLE 4 and GONE 8, so any value above 0 means hidden.
	 * The grid is then shown and the emoji panel closed; a visible grid is hidden. The soft
	 * keyboard is hidden either way.
	 */
	public void funtion(View view) {
		if (funtionGrid.getVisibility() > 0) {
			funtionGrid.setVisibility(View.VISIBLE);
			fragment.setVisibility(View.GONE);
		} else {
			funtionGrid.setVisibility(View.GONE);
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	/**
	 * Runs on getSingleNew's background thread. It posts "getnew" with the last row's timestamp,
	 * or "0" when the list is empty, so the server returns only later rows.
	 */
	public void getSingleNewMsg() {
		HttpPost request = new HttpPost(OaUrl + weburl);
		request.addHeader("Cookie", phpsessidName + "=" + Psession);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("A", "getnew"));
		params.add(new BasicNameValuePair("USER_UID", q_uid));
		params.add(new BasicNameValuePair("TYPE", "group"));
		String msg_time = "0";
		if (list.size() > 0) {
			msg_time = list.getLast().getTimestamp();
		}
		params.add(new BasicNameValuePair("MSG_TIME", msg_time));
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(request);
			StringBuilder str = new StringBuilder();
			System.out.println("messageview---if==HttpStatus.SC_OK--00000");
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				// readLine drops line breaks, so a multi-line body is joined into one string
				// before the sentinel check and the JSON parse.
				String s = buffer.readLine();
				while (s != null) {
					str.append(s);
					s = buffer.readLine();
				}
				String newresult = str.toString();
				// "NONEWDATA" means nothing newer; the list and the adapter are left as they are.
				if (!newresult.equals("NONEWDATA")) {
					JSONArray Array = new JSONArray(newresult);
					final LinkedList<ChatEntity> fresh = new LinkedList<ChatEntity>();
					// i + 1 > 0 is the same as i >= 0. For three items, i takes the values 2, 1,
					// 0, so the array's last item is appended first.
					for (int i = Array.length() - 1; i + 1 > 0; i--) {
						// getString throws if any key is missing. Because rows go into fresh and
						// are added only at the end, one bad item drops the whole batch.
						JSONObject item = Array.getJSONObject(i);
						String q_id = item.getString("user_uid");
						String q_name = item.getString("user_name");
						String content = item.getString("content");
						String send_time = item.getString("send_time");
						String avatar = item.getString("avatar");
						// 添加消息类型，点击消息弹出菜单，用到
						String msg_type_name = item.getString("msg_type_name");

						// 发出消息类型，点击信息弹出菜单
						String msg_from = item.getString("msg_from");
						String isvoicemsg = item.getString("isvoicemsg");
						String attachment_url = item.getString("attachment_url");
						String attachment_name = item
								.getString("attachment_name");
						String duration = item.getString("duration");
						String timestamp = item.getString("timestamp");

						// An avatar of length 0 or 1 is left as it is. Otherwise, for an http or
						// https OaUrl, the scheme is stripped and then put back, so the avatar
						// simply becomes OaUrl followed by the avatar path. Any other OaUrl leaves
						// the avatar unchanged.
						if (avatar.length() > 1) {
							if (OaUrl.startsWith("http://")) {
								String address1 = OaUrl.substring(7);
								address1 = "http://" + address1;
								avatar = address1 + avatar;
							} else if (OaUrl.startsWith("https://")) {
								String address1 = OaUrl.substring(8);
								address1 = "https://" + address1;
								avatar = address1 + avatar;
							}
						}
						// A msg_from of "1" selects the group_chatb row layout; every other value
						// selects group_chata.
						if (!msg_from.equals("1")) {
							ChatEntity chat = new ChatEntity(q_id, q_name,
									content, send_time, avatar, msg_type_name,
									isvoicemsg, attachment_url, attachment_name,
									R.layout.group_chata, duration, "",
									timestamp);
							fresh.add(chat);
						} else {
							ChatEntity chat = new ChatEntity(q_id, q_name,
									content, send_time, avatar, msg_type_name,
									isvoicemsg, attachment_url, attachment_name,
									R.layout.group_chatb, duration, "",
									timestamp);
							fresh.add(chat);
						}
					}
					// The list and the view change on the UI thread, which may be this one.
					FutureTask<Void> addRows = new FutureTask<Void>(new Runnable() {
						public void run() {
							list.addAll(fresh);
							adapter = new GroupChatAdapter(GroupMessageview.this, list, chatlist,
									Psession, OaUrl, density, screenwidth);
							chatlist.setAdapter(adapter);
						}
					}, null);
					runOnUiThread(addRows);
					// Waits, so the next fetch reads the last timestamp after these rows.
					addRows.get();
					System.out
							.println("messageview--getSingleNewMsg--newresult=="
									+ newresult);
				}
			}
		} catch (Exception e) {
			// Network, status and JSON failures are only printed, and list is left unchanged.
			e.printStackTrace();
		} finally {
			// Each call builds its own DefaultHttpClient, so shutting its connection manager in
			// finally frees that call's connections.
			httpClient.getConnectionManager().shutdown();
		}

	}

	public void OnBack(View view) {
		finish();
	}

	public void OnRefresh(View view) {
		System.out.println("messageview ---- Onrefresh.....");
		// Newer rows are fetched on a background task; the adapter is rebound when it finishes.
		new getSingleNew().execute();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/** 广播接收信息 */
	private class DataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("messageview----DataReceiver---onReceiver");
			// A fetch starts only when the "msgdata" extra begins with "n^message"; other payloads
			// are ignored.
			if (intent.getStringExtra("msgdata").startsWith("n^message")) {
				new getSingleNew().execute();
			}
		}
	}

	/**
	 * doInBackground fetches and appends the newer rows. onPostExecute then binds a fresh adapter
	 * over list, even when nothing new arrived.
	 */
	private class getSingleNew extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... arg0) {
			getSingleNewMsg();
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			adapter = new GroupChatAdapter(GroupMessageview.this, list,
					chatlist, Psession, OaUrl, density, screenwidth);
			chatlist.setAdapter(adapter);
			super.onPostExecute(result);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver in onCreate.
		unregisterReceiver(dataReceiver);// 注销广播
		userinfo = (Userinfo) getApplicationContext();
		// Undoes the "MessageView" flag that onCreate set to 1.
		Shared.edit().putInt("MessageView", 0).commit();
		userinfo.SetMessageView(ismessageview);
	}

	/**
	 * Handles only ACTION_UP on the voice button: releasing the finger sets flag to "listen" and
	 * stops the recording.
	 */
	class MyClickListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_UP: {

				// A short tap with no long press also ends up here. stopRecording then finds no
				// running recording, so it only closes a dialog if one is showing.
				btnsendvoice.setText(getResources().getString(R.string.presstalk));
				flag = "listen";
				setImageButtonBackground();
				break;
			}
			}
			// Returning false keeps the view's default handling, which the long-click listener
			// relies on.
			return false;
		}
	}

	/**
	 * For "talk" the recording starts first and the dialog is shown second. The sampler's first
	 * level message arrives only after a 200 ms sleep and is handled on the main thread after this
	 * click returns, so dialog_img is already set by then.
	 */
	public void setImageButtonBackground() {

		// 判断是否处于录音状态
		if ("talk".equals(flag)) { // 不是录音状态

			startRecording();
			showVoiceDialog();

		} else if ("listen".equals(flag)) { // 处于录音状态

			stopRecording();
		}
	}

	/**
	 * First requires external storage that is mounted and writable, or shows sdcardalert and
	 * returns. It then makes the folders, creates an .amr file named by the current millis, and
	 * configures MediaRecorder for mic input, 3GPP output and AMR-NB encoding.
	 */
	private void startRecording() {
		if (CommonUtils.isSdCardAvailable()
				&& !CommonUtils.isSdCardReadOnly()) {
		} else {
			sdcardalert();
			return;
		}
		// The chat folder is made with its parents before the voice subfolder, which mkdir makes
		// as one level inside it.
		File tongdaroot = new File(ALBUM_PATH);
		if (!tongdaroot.exists()) {
			tongdaroot.mkdirs();
		}
		File audioRecPath = new File(Second_PATH);
		if (!audioRecPath.exists()) {
			audioRecPath.mkdir();
		}
		try {
			if (audioRecPath != null) {
				// With too little free space it returns without a recorder; RECODE_STATE stays as
				// it was, so a later release does not try to stop anything.
				if (!CommonUtils.isSdCardStorageAvailable()) {
					return;
				}
				long time = System.currentTimeMillis();
				String recordtime = String.valueOf(time);
				// 创建音频文件,同时写入
				audioRecFile = new File(audioRecPath.getPath() + "/R_6_"
						+ recordtime + ".amr");
				audioRecFile.createNewFile();
				// 创建MediaRecorder对象
				mediaRecorder = new MediaRecorder();
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mediaRecorder
						.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mediaRecorder
						.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mediaRecorder.setOutputFile(audioRecFile.getAbsolutePath());
				// 准备、开始
				mediaRecorder.prepare();
				mediaRecorder.start();
				// Sampling starts only after start succeeds. If createNewFile or prepare throws
				// IOException, this line is skipped and the state never becomes RECORD_ING.
				startVolumeSampling();

			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void stopRecording() {
		// Only a running recording stops. A release while UploadVoice runs, or after a failed
		// start, is ignored. The state changes under the sampler's lock before the stop, so the
		// sampler reads no level from a stopped recorder.
		if (audioRecFile != null && RECODE_STATE == RECORD_ING) {
			synchronized (volumeSampler) {
				RECODE_STATE = RECODE_ED;
			}
			mediaRecorder.stop();
			mediaRecorder.release();
			image.setVisibility(View.GONE);
			// The file is fully written once stop returns, so its length can be read and the
			// upload can begin.
			MediaPlayer mp = MediaPlayer.create(this,
					Uri.parse(audioRecFile.getPath()));
			// getDuration is in milliseconds and goes into the DURATION form field.
			recordduration = mp.getDuration();
			new UploadVoice().execute();
		}
		// 移除录音图片标志: on each release, also after a start that failed.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	/**
	 * Sends the recorded file in the background, then clears audioRecFile and fetches newer rows
	 * so the sent voice message shows up.
	 */
	private class UploadVoice extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... arg0) {
			uploadFile(OaUrl + websendurl);
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			// 停止加载图片
			loadingAnim.stop();
			// 隐藏加载背景
			layout.setVisibility(View.GONE);
			audioRecFile = null;
			// Both branches start the same getSingleNew fetch and differ only in the line they
			// print.
			if (myUid.equals(q_uid)) {
				System.out
						.println("----------------getSingleNewMsg();-------------");
				new getSingleNew().execute();
			} else {
				System.out
						.println("----------------getVoiceSend();-------------");
				new getSingleNew().execute();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 上传音频到服务器
	 * 
	 * @param uploadUrl
	 *            上传的路经
	 */

	private void uploadFile(String uploadUrl) {
		System.out
				.println("messageview--uploadFile--uploadUrl==" + uploadUrl);
		String end = "\r\n";
		String twoHyphens = "--";
		// The header declares this boundary without a prefix; every delimiter written below adds
		// the two leading hyphens, as multipart requires.
		String boundary = "---------------------------11538186919912";
		HttpURLConnection con = null;
		try {
			URL url = new URL(uploadUrl);
			con = (HttpURLConnection) url.openConnection();
			// 允许Input、Output，不使用Cache
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			// 设置传送的method=POST
			con.setRequestMethod("POST");
			// 设置维持长连接
			con.setRequestProperty("Connection", "Keep-Alive");
			// 设置文件上传的Content-Type
			con.setRequestProperty("Content-Type",
					"multipart/form-data;" + "boundary=" + boundary);
			con.setRequestProperty("Cookie", phpsessidName + "=" + Psession);

			// 设置DataOutputStream并添加请求参数
			DataOutputStream ds = new DataOutputStream(con.getOutputStream());
			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes("Content-Disposition: form-data; name=\"A\"" + end);

			// writeBytes keeps only the low byte of each char. The values are URL-encoded to ASCII
			// first, and the file name is ASCII by construction, so nothing is lost.
			ds.writeBytes(end + URLEncoder.encode("send", "UTF-8") + end);

			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes("Content-Disposition: form-data; name=\"GROUP_ID\""
					+ end);

			// For a q_uid of 7 this part carries the value 7, while a null q_uid is sent as the
			// text "null".
			ds.writeBytes(end + URLEncoder.encode(q_uid + "", "UTF-8") + end);

			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes("Content-Disposition: form-data; name=\"DURATION\""
					+ end);

			ds.writeBytes(end
					+ URLEncoder.encode(recordduration + "", "UTF-8") + end);

			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes("Content-Disposition: form-data; name=\"P_VER\""
					+ end);

			ds.writeBytes(end + URLEncoder.encode("6", "UTF-8") + end);

			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes("Content-Disposition: form-data; name=\"MSG_CATE\""
					+ end);

			ds.writeBytes(end + URLEncoder.encode("voice", "UTF-8") + end);

			// 获取音频文件的路经
			String path = audioRecFile.getPath();
			System.out.println("上传音频文件的位置为：：：：：：：" + path);
			// 设置DataOutputStream并添加文件
			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes("Content-Disposition: form-data; "
					+ "name=\"uploadedfile_1\";filename=" + "\""
					+ path.substring(path.lastIndexOf("/") + 1) + "\"" + end);
			ds.writeBytes(end);

			// 取得文件的FileInputStream
			FileInputStream fStream = new FileInputStream(path);
			// 设置每次写入的大小为8K
			int bufferSize = 8192;
			byte[] buffer = new byte[bufferSize];
			int length = 0;
			try {
				while ((length = fStream.read(buffer)) != -1) {
					// 将文件写入DataOutputStream中
					ds.write(buffer, 0, length);
				}
			} finally {
				fStream.close();
			}
			ds.writeBytes(end); // 写入换行符
			// The closing delimiter is the boundary with "--" on both sides.
			ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
			ds.flush();
			// 读取从服务器返回的内容
			ds.close();
			// getInputStream sends the request and waits for the reply. The body is decoded as
			// GBK, collected and then discarded.
			InputStream is = con.getInputStream();
			InputStreamReader isr = new InputStreamReader(is, "GBK");
			BufferedReader br = new BufferedReader(isr);
			StringBuilder str = new StringBuilder();
			String s = br.readLine();
			while (s != null) {
				str.append(s);
				s = br.readLine();
			}
			ds.close();
			is.close();
			System.out
					.println("messageview-----uploadFile----over  ");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}

	}

	/**
	 * Polls the recorder every 200 ms while RECODE_STATE is RECORD_ING and posts each level to
	 * handler as VOICE_AMPLITUDE_SIGN. getMaxAmplitude returns the peak since the previous call,
	 * so each value covers about one interval. An interrupt is printed and the loop carries on.
	 */
	private Runnable volumeSampler = new Runnable() {
		@Override
		public void run() {
			while (RECODE_STATE == RECORD_ING) {
				try {
					Thread.sleep(200);
					// Checked again after the sleep, under the lock that stopRecording takes, so no
					// amplitude is read once the state has left RECORD_ING.
					synchronized (this) {
						if (RECODE_STATE == RECORD_ING) {
							int voiceValue = mediaRecorder.getMaxAmplitude();
							Message message = handler.obtainMessage();
							message.what = VOICE_AMPLITUDE_SIGN;
							message.arg1 = voiceValue;
							handler.sendMessage(message);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	private final int VOICE_AMPLITUDE_SIGN = 17;

	/**
	 * Created on the thread that builds the activity, so handleMessage runs on the main thread,
	 * where dialog_img may be changed.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case VOICE_AMPLITUDE_SIGN:
				int amplitude = msg.arg1;
				setDialogImage(amplitude);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Maps a peak amplitude to one of six images. Below 400 gives vol_1, up to 1600 gives vol_2,
	 * up to 7000 vol_3, up to 17000 vol_4, up to 28000 vol_5, and above that vol_6. Each band uses
	 * strict comparisons, so exact boundary values match no branch: 5000 leaves the image
	 * unchanged, while 4999 gives vol_3.
	 */
	private void setDialogImage(int x) {
		if (x < 200) {
			dialog_img.setImageResource(R.mipmap.toast_vol_1);
		} else if (x > 200.0 && x < 400) {
			dialog_img.setImageResource(R.mipmap.toast_vol_1);
		} else if (x > 400.0 && x < 800) {
			dialog_img.setImageResource(R.mipmap.toast_vol_2);
		} else if (x > 800.0 && x < 1600) {
			dialog_img.setImageResource(R.mipmap.toast_vol_2);
		} else if (x > 1600.0 && x < 3200) {
			dialog_img.setImageResource(R.mipmap.toast_vol_3);
		} else if (x > 3200.0 && x < 5000) {
			dialog_img.setImageResource(R.mipmap.toast_vol_3);
		} else if (x > 5000.0 && x < 7000) {
			dialog_img.setImageResource(R.mipmap.toast_vol_3);
		} else if (x > 7000.0 && x < 10000.0) {
			dialog_img.setImageResource(R.mipmap.toast_vol_4);
		} else if (x > 10000.0 && x < 14000.0) {
			dialog_img.setImageResource(R.mipmap.toast_vol_4);
		} else if (x > 14000.0 && x < 17000.0) {
			dialog_img.setImageResource(R.mipmap.toast_vol_4);
		} else if (x > 17000.0 && x < 20000.0) {
			dialog_img.setImageResource(R.mipmap.toast_vol_5);
		} else if (x > 20000.0 && x < 24000.0) {
			dialog_img.setImageResource(R.mipmap.toast_vol_5);
		} else if (x > 24000.0 && x < 28000.0) {
			dialog_img.setImageResource(R.mipmap.toast_vol_5);
		} else if (x > 28000.0) {
			dialog_img.setImageResource(R.mipmap.toast_vol_6);
		}
	}

	/**
	 * Builds a fresh dialog for each recording. requestWindowFeature must come before
	 * setContentView. Touching outside does not cancel it, so it stays up until stopRecording
	 * dismisses it.
	 */
	void showVoiceDialog() {
		dialog = new Dialog(this, R.style.DialogStyle);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.my_dialog);
		dialog_img = (ImageView) dialog.findViewById(R.id.dialog_img);
		dialog.show();
	}

	/**
	 * The state is set before the thread starts, so the sampler's loop condition is already true
	 * on its first check.
	 */
	void startVolumeSampling() {
		RECODE_STATE = RECORD_ING;
		recordThread = new Thread(volumeSampler);
		recordThread.start();
	}

	/**
	 * Runs on getlist's background thread. It posts "loadlist" and appends each parsed row
	 * straight into list; getlist binds the adapter afterwards on the UI thread.
	 */
	public void getMessageList() {
		HttpPost request = new HttpPost(OaUrl + weburl);
		request.addHeader("Cookie", phpsessidName + "=" + Psession);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("USER_UID", q_uid));
		params.add(new BasicNameValuePair("TYPE", "group"));
		params.add(new BasicNameValuePair("A", "loadlist"));
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(request);
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				String s = buffer.readLine();
				while (s != null) {
					str.append(s);
					s = buffer.readLine();
				}
				String result = str.toString();

				// 如果返回的不是"NODATA"。则为JSON格式数据。
				if (result != null && !result.equals("NODATA")) {
					System.out
							.println("messageview--getMessageList--result=="
									+ result);
					// 解析为JSONArray数据，解析他
					JSONArray Array = new JSONArray(result);
					// As in getSingleNewMsg, the array is walked from its last index to its first.
					// Rows are added one at a time, so items parsed before a failing one stay in
					// list.
					for (int i = Array.length() - 1; i + 1 > 0; i--) {
						JSONObject item = Array.getJSONObject(i);
						// These locals hide the q_name field; each row takes the sender's
						// user_name from its own item.
						String q_id = item.getString("user_uid");
						String q_name = item.getString("user_name");
						String content = item.getString("content");
						String send_time = item.getString("send_time");
						String avatar = item.getString("avatar");
						// 添加消息类型
						String msg_type_name = item.getString("msg_type_name");

						// 发出消息类型，点击信息弹出菜单
						String msg_from = item.getString("msg_from");
						// 判断是否为语音，语音加duration
						String isvoicemsg = item.getString("isvoicemsg");
						String attachment_url = item.getString("attachment_url");
						String attachment_name = item
								.getString("attachment_name");
						String duration = item.getString("duration");
						String timestamp = item.getString("timestamp");

						if (avatar.length() > 1) {
							if (OaUrl.startsWith("http://")) {
								String address1 = OaUrl.substring(7);
								address1 = "http://" + address1;
								// 修改头像地址
								avatar = address1 + avatar;
							} else if (OaUrl.startsWith("https://")) {// https处理
								String address1 = OaUrl.substring(8);
								address1 = "https://" + address1;
								// 修改头像地址
								avatar = address1 + avatar;
							}
						}
						// A msg_from of "1" selects group_chatb, anything else group_chata. Unlike
						// the new-row fetches, the sender name is also passed as the twelfth
						// argument.
						if (!msg_from.equals("1")) {
							ChatEntity chat = new ChatEntity(q_id, q_name,
									content, send_time, avatar, msg_type_name,
									isvoicemsg, attachment_url, attachment_name,
									R.layout.group_chata, duration, q_name,
									timestamp);
							list.add(chat);
						} else {
							ChatEntity chat = new ChatEntity(q_id, q_name,
									content, send_time, avatar, msg_type_name,
									isvoicemsg, attachment_url, attachment_name,
									R.layout.group_chatb, duration, q_name,
									timestamp);
							list.add(chat);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Sends the field's text as it is at click time. Only an empty string is refused, so text made
	 * only of spaces is sent.
	 */
	public void OnSend(View view) {
		final String contenttext = editcontent.getText().toString();
		if (contenttext.length() == 0) {
			Toast.makeText(GroupMessageview.this,
					R.string.enter_sendcontent, Toast.LENGTH_SHORT)
					.show();
		} else {
			// One send at a time: the button waits for the answer.
			final View button = view;
			button.setEnabled(false);
			new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... arg0) {
			// Returns the reply body on HTTP 200; a non-200 status or an exception returns null.
			HttpPost request = new HttpPost(OaUrl + websendurl);
			request
					.setHeader("Cookie", phpsessidName + "=" + Psession);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("A", "send"));
			params.add(new BasicNameValuePair("CONTENT", contenttext));
			params.add(new BasicNameValuePair("GROUP_ID", q_uid));
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
				request.setEntity(entity);
				HttpResponse httpResponse = httpClient
						.execute(request);
				StringBuilder str = new StringBuilder();
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					BufferedReader buffer = new BufferedReader(
							new InputStreamReader(httpResponse.getEntity()
									.getContent()));
					String s = buffer.readLine();
					while (s != null) {
						str.append(s);
						s = buffer.readLine();
					}
					return str.toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return null;
			}

			@Override
			protected void onPostExecute(String result) {
			// Re-enabled before parsing, so a failed or unparseable reply still frees the button.
			button.setEnabled(true);
			try {
					// 解析为JSON数据
					JSONObject dataJson = new JSONObject(result);
					String status = dataJson.getString("status");
					// "ok" fetches the new rows; "failed" shows the server's tips. Any other
					// status only clears the field.
					if (status != null && status.equals("ok")) {// 发送成功
						new getSingleNew().execute();
					} else if (status != null && status.equals("failed")) {
						String tips = dataJson.getString("tips");
						Toast.makeText(GroupMessageview.this, tips, Toast.LENGTH_SHORT).show();
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
			editcontent.setText("");
			// 隐藏软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editcontent.getWindowToken(), 0);
			}
			}.execute();
		}
	}

	// 从异步任务加载数据
	private class getlist extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {
			getMessageList();
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			loadingAnim.stop();
			layout.setVisibility(View.GONE);
			if (list.size() != 0) {
				// bind data to listview
				adapter = new GroupChatAdapter(GroupMessageview.this, list,
						chatlist, Psession, OaUrl, density, screenwidth);
				// 配置ListView
				chatlist.setAdapter(adapter);
			} else {
				nodata_ll.setVisibility(View.VISIBLE);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Alert shown when startRecording finds storage missing or read-only. The null listener means
	 * the confirm button just closes the dialog.
	 */
	public void sdcardalert() {
		String recordingfailed = getString(R.string.recordingfailed);
		String checkSD = getString(R.string.checkSD);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(recordingfailed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(checkSD);
		builder.setPositiveButton(R.string.confirm,null);
		builder.create().show();
	}

	/**
	 * Switches the bar to voice mode and closes any open panel. Each flag is flipped only when its
	 * panel was shown, so it comes back to "closed".
	 */
	public void voiceshow(View view) {
		btnsendvoice.setVisibility(View.VISIBLE);
		btntext.setVisibility(View.VISIBLE);
		btnvoice.setVisibility(View.GONE);
		editcontent.setVisibility(View.GONE);
		if (funtionGrid.isShown()) {
			funtionFoused = !funtionFoused;
			funtionGrid.setVisibility(View.GONE);
		}
		if (fragment.isShown()) {
			emotionIsShow = !emotionIsShow;
			fragment.setVisibility(View.GONE);
			btnemotion.setImageResource(R.mipmap.face_normal);
		}
	}

	/**
	 * Returns to text mode; open panels are not touched.
	 */
	public void textshow(View view) {
		btnsendvoice.setVisibility(View.GONE);
		btntext.setVisibility(View.GONE);
		btnvoice.setVisibility(View.VISIBLE);
		editcontent.setVisibility(View.VISIBLE);
	}
	/**
	 * Hides the keyboard, toggles the emoji panel and its icon from emotionIsShow, then closes the
	 * function grid if it is showing.
	 */
	public void onClickEmotion(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editcontent.getWindowToken(), 0);
		if (emotionIsShow) {
			fragment.setVisibility(View.GONE);
			btnemotion.setImageResource(R.mipmap.face_normal);
		} else {
			fragment.setVisibility(View.VISIBLE);
			btnemotion.setImageResource(R.mipmap.chatting_keyboard_btn_normal);
		}
		emotionIsShow = !emotionIsShow;
		if (funtionGrid.isShown()) {
			funtionFoused = !funtionFoused;
			funtionGrid.setVisibility(View.GONE);
		}
	}
	/**
	 * Toggles the function grid from funtionFoused and closes the emoji panel, resetting its icon,
	 * if it was showing.
	 */
	public void moreBtnFunction(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editcontent.getWindowToken(), 0);
		if (funtionFoused) {
			funtionGrid.setVisibility(View.GONE);
		} else {
			funtionGrid.setVisibility(View.VISIBLE);
		}
		funtionFoused = !funtionFoused;
		if (fragment.isShown()) {
			emotionIsShow = !emotionIsShow;
			fragment.setVisibility(View.GONE);
			btnemotion.setImageResource(R.mipmap.face_normal);
		}
	}
	/**
	 * Sends the same "getnew" request as getSingleNewMsg. It differs in appending each row to list
	 * at once and rebinding the adapter on the calling thread, so an error partway leaves the
	 * earlier rows in list.
	 */
	public void getVoiceSend() {
		HttpPost request = new HttpPost(OaUrl + weburl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		request
				.setHeader("Cookie", phpsessidName + "=" + Psession);
		params.add(new BasicNameValuePair("A", "getnew"));
		params.add(new BasicNameValuePair("USER_UID", q_uid));
		params.add(new BasicNameValuePair("TYPE", "group"));
		String msg_time = "0";
		if (list.size() > 0) {
			msg_time = list.getLast().getTimestamp();
		}
		params.add(new BasicNameValuePair("MSG_TIME", msg_time));
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(request);
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				String s = buffer.readLine();
				while (s != null) {
					str.append(s);
					s = buffer.readLine();
				}
				String result = str.toString();
				if (!result.equals("NONEWDATA")) {
					JSONArray Array = new JSONArray(result);
					for (int i = Array.length() - 1; i + 1 > 0; i--) {
						JSONObject item = Array.getJSONObject(i);
						String q_id = item.getString("user_uid");
						String q_name = item.getString("user_name");
						String content = item.getString("content");
						String send_time = item.getString("send_time");
						String avatar = item.getString("avatar");
						String msg_type_name = item.getString("msg_type_name");
						// 发出消息类型，点击信息弹出菜单
						String msg_from = item.getString("msg_from");
						String isvoicemsg = item.getString("isvoicemsg");
						String attachment_url = item.getString("attachment_url");
						String attachment_name = item
								.getString("attachment_name");
						String duration = item.getString("duration");
						String timestamp = item.getString("timestamp");
						if (avatar.length() > 1) {
							if (OaUrl.startsWith("http://")) {
								String address1 = OaUrl.substring(7);
								address1 = "http://" + address1;
								// 修改头像地址
								avatar = address1 + avatar;
							} else if (OaUrl.startsWith("https://")) {// https处理
								String address1 = OaUrl.substring(8);
								address1 = "https://" + address1;
								// 修改头像地址
								avatar = address1 + avatar;
							}
						}
						if (!msg_from.equals("1")) {
							ChatEntity chat = new ChatEntity(q_id, q_name,
									content, send_time, avatar, msg_type_name,
									isvoicemsg, attachment_url, attachment_name,
									R.layout.group_chata, duration, "",
									timestamp);
							list.add(chat);
						} else {
							ChatEntity chat = new ChatEntity(q_id, q_name,
									content, send_time, avatar, msg_type_name,
									isvoicemsg, attachment_url, attachment_name,
									R.layout.group_chatb, duration, "",
									timestamp);
							list.add(chat);
						}
					}
					adapter = new GroupChatAdapter(this, list, chatlist,
							Psession, OaUrl, density, screenwidth);
					chatlist.setAdapter(adapter);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		// Both emoji callbacks edit editcontent, which also fires the text watcher that swaps the
		// send and function buttons.
		EmojiconsFragment.backspace(editcontent);
	}
	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		EmojiconsFragment.input(editcontent, emojicon);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Intent uploadImageIntent;
		switch (requestCode) {
		case LOCATION_CODE:// //传回数据
			// When both coordinates are present, the text becomes latitude|longitude|address and
			// is sent straight away. A missing address shows as "null", so latitude 1 and
			// longitude 2 with no address give "1|2|null". OnSend gets btntext, which is disabled
			// until the reply arrives.
			if (data != null) {
				String nowlatitude = data.getStringExtra("latitude");
				String nowlontitude = data.getStringExtra("lontitude");
				String nowaddress = data.getStringExtra("address");
				if (nowlatitude != null && nowlontitude != null) {
					editcontent.setText(nowlatitude + "|" + nowlontitude
							+ "|" + nowaddress);
					OnSend(btntext);
				}
			}
			// 隐藏软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editcontent.getWindowToken(), 0);
			// 隐藏功能表
			funtionGrid.setVisibility(View.GONE);
			break;
		case CAMERA_CODE:// 拍照
			if (resultCode != RESULT_OK) break; // a cancelled camera took no photo
			// Recycled before moving on, when it is set and not yet recycled.
			if (bitMap != null && !bitMap.isRecycled()) {
				bitMap.recycle();
			}
			uploadImageIntent = new Intent();
			uploadImageIntent.putExtra("FileName", FileName);
			// chooseintent 2 marks a camera file passed by name; the gallery path below uses 1 and
			// passes a URI instead. showimageview reports back under UPLOAD_IMAGE_CODE.
			uploadImageIntent.putExtra("chooseintent", 2);
			uploadImageIntent.putExtra("uploadurl", OaUrl + websendurl);
			uploadImageIntent.putExtra("Psession", Psession);
			uploadImageIntent.putExtra("q_uid", q_uid);
			uploadImageIntent.putExtra("type", "groupmessage");
			uploadImageIntent.setClass(GroupMessageview.this, showimageview.class);
			startActivityForResult(uploadImageIntent, UPLOAD_IMAGE_CODE);
			break;
		case UPLOAD_IMAGE_CODE:// 图片上传
			if (data != null) {
				String upload_code = data.getStringExtra("upload_code");
				// Only an "OK" upload_code triggers a fetch for newer rows.
				if (upload_code != null && upload_code.equals("OK")) {
					new getSingleNew().execute();
				}
			}
			break;
		case PHOTO_PICKED_CODE:
			if (resultCode == RESULT_OK) {
				if (bitMap != null && !bitMap.isRecycled()) {
					bitMap.recycle();
				}
				// A RESULT_OK pick is expected to carry the chosen image's URI in data.
				Uri uri = data.getData();
				uploadImageIntent = new Intent();
				uploadImageIntent.setData(uri);
				uploadImageIntent.putExtra("chooseintent", 1);
				uploadImageIntent.putExtra("uploadurl", OaUrl + websendurl);
				uploadImageIntent.putExtra("Psession", Psession);
				uploadImageIntent.putExtra("q_uid", q_uid);
				uploadImageIntent.putExtra("type", "groupmessage");
				uploadImageIntent.setClass(GroupMessageview.this,
						showimageview.class);
				startActivityForResult(uploadImageIntent, UPLOAD_IMAGE_CODE);
			}
			break;
		}
	}
}
