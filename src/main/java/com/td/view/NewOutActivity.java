/*
 * Lets the user fill in and submit an outing or leave request, picked by the "type" intent extra,
 * with dates, reason, approver, copy recipients, photo attachments, and either a place or a leave
 * type. onCreate reads the server base URL and session from the "login" preferences, and initView
 * picks the endpoint pair for the type and starts GetUerTask, which loads the approver list and,
 * for leave, the leave-type list. Pick dialogs store the chosen indices, while the recipient
 * picker and photo flows fill choosedhuman and the shared Bimp.picked list. SubmitTask checks the
 * form with isVerify, posts a multipart form through uploadOut or uploadLeave, and acts on the
 * JSON reply.
 */
package com.td.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.zalrofen.tree_structure.Tree_Structure_Activity;
import com.td.dynamic.selectpictrue.Bimp;
import com.td.dynamic.selectpictrue.PhotoActivity;
import com.td.dynamic.selectpictrue.TestPicActivity;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.TakePhotoUtils;
import com.td.model.DataInfo;
import com.td.ui.widget.DateSheet;
import com.td.ui.widget.HomeGridView;
import com.td.ui.widget.PickDialog;
import com.td.ui.widget.PickDialogListener;
import com.td.ui.widget.PopWindow;
import com.td.ui.widget.adapter.GridAdapter;
import com.td.utils.InputMethodManagerUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewOutActivity extends BaseActivity implements View.OnClickListener {

	
	private TextView start_time,end_time,approvel_person,leave_type;
	private Button submit;
	private EditText addr_et,reason;
	/**
	 * Only the pick dialogs set aprovel_persons and leave_types, and isVerify uses them to tell
	 * whether a choice was made; isVerify and uploadLeave copy the other strings from the views.
	 */
	private	String start_times,end_times,addrs,aprovel_persons,leave_types;
	private String OaUrl,Psession,weburl,type,approve_url;
	private SharedPreferences Shared;
	/**
	 * Index into leavelist, set by the leave-type dialog; uploadLeave sends the key at this index
	 * as leave_type.
	 */
	private int leave_type_position;
	private RelativeLayout out_addr_rl;
	private LinearLayout receivelayout1,receivelayout2,receivelayout3;
	/**
	 * Both lists are filled by GetUerTask and only ever appended to; userList holds approvers and
	 * leavelist holds leave types, each entry with a key of id and a value of name.
	 */
	private ArrayList<DataInfo>  userList,leavelist;
	private int approverPosition = 0;
	private HttpRequest httprequest;
	/**
	 * Static cookie name, read from a resource in onCreate and paired with Psession in the Cookie
	 * header of both uploads.
	 */
	private static String phpsessidName;
	private GridAdapter adapter;
	private PopWindow menuWindow;
	private HomeGridView noScrollgridview;
	public String strFilename;
	/**
	 * Chosen copy recipients, each a map read by its "user_name" key for display and its
	 * "user_uid" key for the to_id field.
	 */
	ArrayList<Map<String,Object>> choosedhuman = new ArrayList<Map<String,Object>>();
	private TextView title;
	/**
	 * Target file of the pending camera shot, kept until the TAKE_PHOTO result arrives.
	 */
	private String path;
	
	/**
	 * Request codes; the gallery picker uses 0, which onActivityResult has no case for.
	 */
	public static final int TAKE_PHOTO = 1002;
	private static final int ADD_RECEIVER_CODE = 2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_out_layout);
		Shared = getSharedPreferences("login",MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		phpsessidName = getString(R.string.sessid_name);
		Psession = Shared.getString("Psession", "");
		// The adapter is built before initView because initView calls adapter.update and the grid
		// click listener uses it.
		adapter = new GridAdapter(NewOutActivity.this);
		type = getIntent().getStringExtra("type");
		httprequest = new HttpRequest();
		userList = new ArrayList<DataInfo>();
		leavelist = new ArrayList<DataInfo>();
		// InitProgress must run before initView, because initView starts GetUerTask and its
		// onPreExecute shows mpDialog.
		InitProgress();
		initView();
		noScrollgridview.setAdapter(adapter);
	}
	private void InitProgress(){
		String  loading_please_wait = getString(R.string.loading_please_wait);
		mpDialog = new ProgressDialog(this);
		mpDialog.setCanceledOnTouchOutside(false);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(loading_please_wait);
		mpDialog.setIndeterminate(false);
	}

	private void initView(){
		title = (TextView) findViewById(R.id.TextView04);
		title.setText(type);
		start_time = (TextView) findViewById(R.id.start_time);
		end_time = (TextView) findViewById(R.id.end_time);
		submit = (Button) findViewById(R.id.submit);
		addr_et = (EditText) findViewById(R.id.addr_et);
		reason = (EditText) findViewById(R.id.reason);
		leave_type = (TextView) findViewById(R.id.leave_type);
		approvel_person = (TextView) findViewById(R.id.approvel_person);
		out_addr_rl = (RelativeLayout) findViewById(R.id.out_addr_rl);
		receivelayout1  = (LinearLayout) findViewById(R.id.linearLayout1);
		receivelayout2  = (LinearLayout) findViewById(R.id.linearLayout4);
		receivelayout3  = (LinearLayout) findViewById(R.id.linearLayout5);
		noScrollgridview = (HomeGridView) findViewById(R.id.noScrollgridview);
		noScrollgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter.update();
		noScrollgridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
									long arg3) {
				// The cell whose index equals Bimp.bmp.size() lies one past the last loaded
				// bitmap, so clicking it opens the take-photo or gallery menu; any lower index
				// opens PhotoActivity with that index as "ID".
				adapter.setAdapter(adapter);
				InputMethodManagerUtils.hideSoftInputFromWindow(NewOutActivity.this);
				if(position == Bimp.bmp.size()){
					menuWindow = new PopWindow(NewOutActivity.this, itemsOnClick,getString(R.string.takephoto),
							getString(R.string.gallery));
					menuWindow.showAtLocation((View) NewOutActivity.this.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}else{
					Intent intent = new Intent(NewOutActivity.this,PhotoActivity.class);
					intent.putExtra("ID", position);
					startActivity(intent);
				}
			}
		});

		// The type string chooses the submit URL and the approver-list URL; any type other than
		// the outing one is handled as leave, which hides the place row and shows the leave-type
		// picker.
		if(type.equals("外出")){
			weburl = getResources().getString(R.string.new_out_url);
			approve_url = getResources().getString(R.string.get_approve_out_url);
		}else{
			out_addr_rl.setVisibility(View.GONE);
			weburl = getResources().getString(R.string.new_leave_url);
			leave_type.setVisibility(View.VISIBLE);
			approve_url = getResources().getString(R.string.get_approvel_leave_url);
		}
		// Runs once per screen; because the lists are never cleared, a second run would add each
		// entry again.
		new GetUerTask().execute();
		leave_type.setOnClickListener(this);
		start_time.setOnClickListener(this);
		end_time.setOnClickListener(this);
		approvel_person.setOnClickListener(this);
		submit.setOnClickListener(this);

	}
	/**
	 * Parses the outing reply, a JSON array of objects with "id" and "name". On a JSONException
	 * the loop stops, and entries added before the bad element stay in userList.
	 */
	private void toUserJson(String result){

		try {
			JSONArray userArray = new JSONArray(result);
			for(int i = 0;i<userArray.length();i++){
				JSONObject json = userArray.getJSONObject(i);
				DataInfo data = new DataInfo();
				data.setKey(json.getString("id"));
				data.setValue(json.getString("name"));
				userList.add(data);
				
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Parses the leave reply, an object with a "user" array for approvers and a "type" array for
	 * leave types. A parse error stops the method, so a bad "user" array also leaves leavelist
	 * empty.
	 */
	private void toUserAndTypeJson(String result){

		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONArray userArray = jsonObject.getJSONArray("user");
			for(int i = 0;i<userArray.length();i++){
				JSONObject  json = userArray.getJSONObject(i);
				DataInfo data = new DataInfo();
				data.setKey(json.getString("id"));
				data.setValue(json.getString("name"));
				userList.add(data);

			}
			JSONArray typeArray = jsonObject.getJSONArray("type");
			for(int i = 0;i<typeArray.length();i++){
				JSONObject json = typeArray.getJSONObject(i);
				DataInfo data = new DataInfo();
				data.setKey(json.getString("id"));
				data.setValue(json.getString("name"));
				leavelist.add(data);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case ADD_RECEIVER_CODE:
				ArrayList<Map<String,Object>> choosed = new ArrayList<Map<String,Object>>();
				// When data is null, for example after the picker is backed out of, the earlier
				// recipients stay unchanged; otherwise the returned list is cloned and replaces
				// them.
				if(data !=null){
					choosed = (ArrayList<Map<String,Object>>) data.getSerializableExtra("mChoosedItems");
					choosedhuman= (ArrayList<Map<String,Object>>) choosed.clone();
					initreceiver();
				}
				break;
			case TAKE_PHOTO:
				// A camera shot is added only on RESULT_OK, and only while Bimp.picked holds fewer
				// paths than the max_photo_choosed resource, parsed as an int.
				if (resultCode == RESULT_OK && Bimp.picked.size() < Integer.parseInt(getString(R.string.max_photo_choosed))) {
					Bimp.picked.add(path);
					adapter.notifyDataSetChanged();
				}
				break;
		}
	}
	/**
	 * Rebuilds the recipient rows from choosedhuman: indexes 0 to 5 go to the first row and 6 to
	 * 11 to the second. At index 12 a single dots label goes to the third row and the loop stops,
	 * so 14 recipients show as 6 buttons, 6 buttons and one label.
	 */
	public void initreceiver(){
		receivelayout1.removeAllViews();
		receivelayout2.removeAllViews();
		receivelayout3.removeAllViews();
		android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,android.widget.LinearLayout.LayoutParams.FILL_PARENT);
		lp.leftMargin = 5;
		lp.rightMargin = 5;
		lp.topMargin = 5;
		for(int i=0;i<choosedhuman.size();i++)
		{
			if(i<6)
			{
				String receivename = (String) choosedhuman.get(i).get("user_name");
				Button button = new Button(this);
				// The tag is the list index that removereceiver later deletes, so the rows must be
				// rebuilt after each removal to renumber the tags.
				button.setTag(i);
				button.setText(receivename);
				button.setTextColor(Color.WHITE);
				button.setBackgroundResource(R.drawable.btn_back);
				button.setPadding(4, 5, 4, 5);
				receivelayout1.addView(button,lp);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						removereceiver(view);
					}
				});
			}
			if(i>=6 && i<12)
			{
				String receivename = (String) choosedhuman.get(i).get("user_name");
				Button button = new Button(this);
				button.setTag(i);
				button.setText(receivename);
				button.setTextColor(Color.WHITE);
				button.setBackgroundResource(R.drawable.btn_back);
				button.setPadding(4, 5, 4, 5);
				receivelayout2.addView(button,lp);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						removereceiver(view);
					}
				});
			}
			if(i>11)
			{
				TextView text = new TextView(this);
				text.setTextSize(14);
				text.setTextColor(Color.rgb(38,38,38));
				text.setText("\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7");
				receivelayout3.addView(text,lp);
				break;
			}
		}

	}
	/**
	 * Asks for confirmation, then removes the clicked recipient from choosedhuman and rebuilds all
	 * rows.
	 */
	public void removereceiver(final View view){
		String delete_the_addresseer = getString(R.string.delete_the_CC);
		String prompt = getString(R.string.prompt);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(delete_the_addresseer);
		builder.setTitle(prompt);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {//删除
				int tag = (Integer)view.getTag();
				// The tag is unboxed to an int, so this calls remove by index, not remove by
				// object.
				choosedhuman.remove(tag);
				receivelayout1.removeView(view);
				initreceiver();
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {//取消
				dialog.dismiss();
			}
		});
		builder.create().show();


	}
	/**
	 * Opens the tree picker with the current recipients under "choosed" and "request" set to 1;
	 * the result comes back to the ADD_RECEIVER_CODE case of onActivityResult.
	 */
	public void AddReceiver(View view){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("choosed", choosedhuman);
		intent.putExtras(bundle);
		intent.putExtra("request",1);
		intent.setClass(this, Tree_Structure_Activity.class);
		startActivityForResult(intent, ADD_RECEIVER_CODE);
	}
	public void OnBackToList(View view)
	{
		finish();
	}
	@Override
	protected void onRestart() {
		// Calls adapter.update each time the screen comes back to the foreground, such as after
		// PhotoActivity or the gallery picker closes.
		adapter.update();
		super.onRestart();
	}
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.end_time:
				DateSheet.buttonClick(start_time, this,end_time);
				break;
			case R.id.start_time:
				DateSheet.buttonClick(start_time, this,start_time);
				break;
			case R.id.submit:
				// A new task is needed for each submit, since an AsyncTask can be executed only
				// once.
				new SubmitTask().execute();
				break;
			case R.id.leave_type:
				PickDialog  leaveTypeDialog =  new PickDialog(NewOutActivity.this, "请选择请假类型", new PickDialogListener() {

					@Override
					public void onRightBtnClick() {

					}

					@Override
					public void onListItemLongClick(int position, String string) {

					}

					@Override
					public void onListItemClick(int position, String string) {
						// The position goes to uploadLeave through leave_type_position, and the
						// name goes to isVerify through leave_types.
						leave_type_position = position;
						leave_types = leavelist.get(position).getValue();
						leave_type.setText(leavelist.get(position).getValue());

					}

					@Override
					public void onLeftBtnClick() {

					}

					@Override
					public void onCancel() {

					}
				});
				// The list is loaded after show(), from leavelist as GetUerTask left it; it is
				// empty if the server reply was not yet parsed or failed to parse.
				leaveTypeDialog.show();
				leaveTypeDialog.initListViewData(leavelist);
				break;
			case R.id.approvel_person:
				PickDialog  pickDialog =  new PickDialog(NewOutActivity.this, "请选择审核人员", new PickDialogListener() {

					@Override
					public void onRightBtnClick() {
						
					}
					
					@Override
					public void onListItemLongClick(int position, String string) {
						
					}
					
					@Override
					public void onListItemClick(int position, String string) {
						// approverPosition picks the leader_id key in the uploads, and
						// aprovel_persons marks for isVerify that an approver was chosen.
						approverPosition = position;
						aprovel_persons = userList.get(position).getValue();
						approvel_person.setText(userList.get(position).getValue());
						approvel_person.setBackgroundResource(R.drawable.btn_back);
						
					}
					
					@Override
					public void onLeftBtnClick() {
						
					}
					
					@Override
					public void onCancel() {
						
					}
				});
				pickDialog.show();
				pickDialog.initListViewData(userList);
				break;
		}
	}
	/**
	 * Loads the approver list, plus the leave types for leave requests, under the progress dialog;
	 * the reply format depends on type, as parsed by toUserJson or toUserAndTypeJson.
	 */
	private class GetUerTask extends AsyncTask<Void, Void, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mpDialog.onStart();
			mpDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			// Sends the saved session through HttpRequest.putRequest to the base URL joined with
			// the type's approver path.
			return httprequest.putRequest(OaUrl+approve_url,Psession);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mpDialog.dismiss();
			if(type.equals("外出")){
				toUserJson(result);
			}else{
				toUserAndTypeJson(result);
			}

		}
	}

	/**
	 * Posts the leave form as multipart/form-data and returns the reply body, or "" if any step
	 * throws. Every text part is URL-encoded, so a reason of "a b" goes as "a+b", and recipients
	 * are joined by commas, so uids 7 and 9 become "7,9" and no recipients give "".
	 */
	private  String uploadLeave(String uploadUrl) {
		String msgresult = "";
		String receiver = "";
		start_times = start_time.getText().toString();	
		end_times = end_time.getText().toString();
		String reasons = reason.getText().toString();
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		// Joins the chosen recipients' uids with a comma between entries but none after the last.
		for(int i =0;i<choosedhuman.size();i++){
			receiver +=choosedhuman.get(i).get("user_uid");
			if(i<choosedhuman.size()-1){
				receiver +=",";
			}
		}

		String boundary = "---------------------------11538186919912";
		DataOutputStream dos = null;
		InputStream is = null;

		try {
			HttpURLConnection conn=(HttpURLConnection)new URL(uploadUrl).openConnection();  
			conn.setRequestProperty("Cookie",  phpsessidName+"=" + Psession );
			conn.setDoInput(true);    
			conn.setDoOutput(true);    
			conn.setUseCaches(false);    
			// Both timeouts are 100000 ms, that is 100 seconds.
			conn.setReadTimeout(100000);    
			conn.setConnectTimeout(100000); 
			conn.setRequestMethod("POST");    
			conn.setRequestProperty("Connection", "Keep-Alive");    
			conn.setRequestProperty("Content-Type",  
					"multipart/form-data;boundary="+boundary);  

			dos=new DataOutputStream(conn.getOutputStream());  
			// 请求正文信息  
			dos.writeBytes( twoHyphens+boundary+lineEnd);  
			dos.writeBytes("Content-Disposition: form-data; name=\"leave_date1\""+lineEnd);  
			dos.writeBytes(lineEnd+URLEncoder.encode(""+start_times,"UTF-8")+lineEnd);  

			dos.writeBytes(twoHyphens+boundary+lineEnd);  
			dos.writeBytes("Content-Disposition: form-data; name=\"leave_date2\""+lineEnd);  
			dos.writeBytes(lineEnd+URLEncoder.encode(""+end_times,"UTF-8")+lineEnd);  	

			dos.writeBytes(twoHyphens+boundary+lineEnd);  
			dos.writeBytes("Content-Disposition: form-data; name=\"reason\""+lineEnd);  
			dos.writeBytes(lineEnd+URLEncoder.encode(""+reasons,"UTF-8")+lineEnd);  	


			dos.writeBytes(twoHyphens+boundary+lineEnd);  
			dos.writeBytes("Content-Disposition: form-data; name=\"leader_id\""+lineEnd);  
			// approverPosition starts at 0 and changes only when an approver is picked; isVerify requires
			// an approver before this runs.
			dos.writeBytes(lineEnd+URLEncoder.encode(""+userList.get(approverPosition).getKey(),"UTF-8")+lineEnd);  
			
			dos.writeBytes(twoHyphens+boundary+lineEnd);  
			dos.writeBytes("Content-Disposition: form-data; name=\"leave_type\""+lineEnd);  
			// leave_type_position is still 0 if no type was chosen, but isVerify stops a leave
			// submit that has no leave type.
			dos.writeBytes(lineEnd+URLEncoder.encode(""+leavelist.get(leave_type_position).getKey(),"UTF-8")+lineEnd);  

			dos.writeBytes(twoHyphens+boundary+lineEnd);  
			dos.writeBytes("Content-Disposition: form-data; name=\"to_id\""+lineEnd);  
			dos.writeBytes(lineEnd+URLEncoder.encode(""+receiver,"UTF-8")+lineEnd);

			// Each picked file becomes a part named by its list index. The filename is the text
			// after the last "/", so "/sd/a b.jpg" is sent as "a+b.jpg", and a path with no "/" is
			// sent whole because lastIndexOf gives -1.
			for(int i = 0;i<Bimp.picked.size();i++){
				String path = Bimp.picked.get(i);
				dos.writeBytes( twoHyphens+boundary+lineEnd);  
				dos.writeBytes("Content-Disposition: form-data; name=\"AttendLeave[attachment]["+i+"]\";filename=\""  
						+ URLEncoder.encode(""+path.substring(path.lastIndexOf("/")+1),"UTF-8") + "\""  
						+ lineEnd);  
				System.out.println("-===="+URLEncoder.encode(""+path.substring(path.lastIndexOf("/")+1),"UTF-8")+"\"");
				dos.writeBytes(lineEnd);  
				// The file is copied in 8 KB chunks, and the finally block closes it even if a
				// read or write fails midway.
				FileInputStream fis=new FileInputStream(path);    
				try {
					byte[] buffer = new byte[8192]; // 8k  
					int count = 0;  
					// 读取文件  
					while ((count = fis.read(buffer)) != -1) {  
						dos.write(buffer, 0, count);  
					}  
				} finally {
					fis.close();
				}
				dos.writeBytes(lineEnd); 
			}
			

			// 请求的结尾  
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);  
			dos.flush();  
			dos.close();

			is = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String s;
			StringBuilder str = new StringBuilder();
			for (s = br.readLine(); s != null; s = br.readLine()) {
				str.append(s);
			}
			// msgresult is set only after the whole reply is read, so any failure before this
			// point returns "".
			msgresult = str.toString();
			dos.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// closeQuietly allows null, which covers a failure before either stream was opened.
			closeQuietly(dos);
			closeQuietly(is);
		}
		return msgresult;
	}

	/**
	 * Closes a stream that may be null; an IOException while closing is printed, not thrown.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same form as uploadLeave but with outing field names, the place field and AttendOut
	 * attachment names; it has no leave type.
	 */
	private  String uploadOut(String uploadUrl) {
		String msgresult = "";
		String receiver = "";
		// These locals shadow the fields of the same name, so this method does not update the
		// fields.
		String start_times = start_time.getText().toString();
		String end_times = end_time.getText().toString();
		String addrs = addr_et.getText().toString();
		String reasons = reason.getText().toString();
		for(int i =0;i<choosedhuman.size();i++){
			receiver +=choosedhuman.get(i).get("user_uid");
			if(i<choosedhuman.size()-1){
				receiver +=",";
			}
		}
		String lineEnd = "\r\n";
		String twoHyphens = "--";

		String boundary = "---------------------------11538186919912";
		DataOutputStream dos = null;
		InputStream is = null;

		try {
			HttpURLConnection conn=(HttpURLConnection)new URL(uploadUrl).openConnection();  
			conn.setRequestProperty("Cookie",  phpsessidName+"=" + Psession );
			conn.setDoInput(true);    
			conn.setDoOutput(true);    
			conn.setUseCaches(false);    
			conn.setReadTimeout(100000);    
			conn.setConnectTimeout(100000); 
			conn.setRequestMethod("POST");    
			conn.setRequestProperty("Connection", "Keep-Alive");    
			conn.setRequestProperty("Content-Type",  
					"multipart/form-data;boundary="+boundary);  

			dos=new DataOutputStream(conn.getOutputStream());  
			// 请求正文信息  

			dos.writeBytes( twoHyphens+boundary+lineEnd);  
			dos.writeBytes("Content-Disposition: form-data; name=\"out_time1\""+lineEnd);  
			dos.writeBytes(lineEnd+URLEncoder.encode(""+start_times,"UTF-8")+lineEnd);  

			dos.writeBytes(twoHyphens+boundary+lineEnd);  
			dos.writeBytes("Content-Disposition: form-data; name=\"out_time2\""+lineEnd);  
			dos.writeBytes(lineEnd+URLEncoder.encode(""+end_times,"UTF-8")+lineEnd);  	

			dos.writeBytes(twoHyphens+boundary+lineEnd);  
			dos.writeBytes("Content-Disposition: form-data; name=\"reason\""+lineEnd);  
			dos.writeBytes(lineEnd+URLEncoder.encode(""+reasons,"UTF-8")+lineEnd);	    	

			dos.writeBytes(twoHyphens+boundary+lineEnd);  
			dos.writeBytes("Content-Disposition: form-data; name=\"leader_id\""+lineEnd);  
			// Sent as leader_id, the same as in uploadLeave; isVerify requires an approver first.
			dos.writeBytes(lineEnd+URLEncoder.encode(""+userList.get(approverPosition).getKey(),"UTF-8")+lineEnd);  

			dos.writeBytes(twoHyphens+boundary+lineEnd);  
			dos.writeBytes("Content-Disposition: form-data; name=\"place\""+lineEnd);  
			dos.writeBytes(lineEnd+URLEncoder.encode(""+addrs,"UTF-8")+lineEnd);

			dos.writeBytes(twoHyphens+boundary+lineEnd);  
			dos.writeBytes("Content-Disposition: form-data; name=\"to_id\""+lineEnd);  
			dos.writeBytes(lineEnd+URLEncoder.encode(""+receiver,"UTF-8")+lineEnd);
			
			for(int i = 0;i<Bimp.picked.size();i++){
				String path = Bimp.picked.get(i);
				dos.writeBytes( twoHyphens+boundary+lineEnd);  
				dos.writeBytes("Content-Disposition: form-data; name=\"AttendOut[attachment]["+i+"]\";filename=\""  
						+ URLEncoder.encode(""+path.substring(path.lastIndexOf("/")+1),"UTF-8") + "\""  
						+ lineEnd);  
				System.out.println("-===="+URLEncoder.encode(""+path.substring(path.lastIndexOf("/")+1),"UTF-8")+"\"");
				dos.writeBytes(lineEnd);  
				FileInputStream fis=new FileInputStream(path);    
				try {
					byte[] buffer = new byte[8192]; // 8k  
					int count = 0;  
					// 读取文件  
					while ((count = fis.read(buffer)) != -1) {  
						dos.write(buffer, 0, count);  
					}  
				} finally {
					fis.close();
				}
				dos.writeBytes(lineEnd); 
			}
			

			// 请求的结尾  
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);  
			dos.flush();  
			dos.close();

			is = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String s;
			StringBuilder str = new StringBuilder();
			for (s = br.readLine(); s != null; s = br.readLine()) {
				str.append(s);
			}
			msgresult = str.toString();
			dos.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(dos);
			closeQuietly(is);
		}
		return msgresult;
	}

	/**
	 * Returns true only if the form can be sent, and otherwise shows a toast for the first problem
	 * found. Each date is compared to its prompt text to see whether it was picked. Outing
	 * requests also need a non-empty place, leave requests need a leave type, checked first, and
	 * both need an approver.
	 */
	private boolean isVerify(){
		start_times = start_time.getText().toString();
		end_times = end_time.getText().toString();
		addrs = addr_et.getText().toString();
		reason.getText().toString();
		if(type.equals("外出")){
			if(start_times.equals("请选择开始日期")){
				Toast.makeText(this, "请选择开始日期", Toast.LENGTH_SHORT).show();
				return false;
			}else if(end_times.equals("请选择结束日期")){
				Toast.makeText(this, "请选择结束日期", Toast.LENGTH_SHORT).show();
				return false;
			}else if(addrs.equals("")){
				Toast.makeText(this, "外出地点不能为空", Toast.LENGTH_SHORT).show();
				return false;
			}else if(aprovel_persons==null||aprovel_persons.equals("点击选择审批人")){
				Toast.makeText(this, "请选择审批人员", Toast.LENGTH_SHORT).show();
				return false;
			}
		}else{
			if(leave_types != null && !leave_types.equals("")){
				if(start_times.equals("请选择开始日期")){
					Toast.makeText(this, "请选择开始日期", Toast.LENGTH_SHORT).show();
					return false;
				}else if(end_times.equals("请选择结束日期")){
					Toast.makeText(this, "请选择结束日期", Toast.LENGTH_SHORT).show();
					return false;
				}else if(aprovel_persons==null||aprovel_persons.equals("点击选择审批人")){
					Toast.makeText(this, "请选择审批人员", Toast.LENGTH_SHORT).show();
					return false;
				}
			}else{
				Toast.makeText(this, "请您选择请假类型", Toast.LENGTH_SHORT).show();
				return false;
			}
			
		}
		
		return true;
	}
	/**
	 * Checks the form, runs the matching upload off the main thread, and handles the server's JSON
	 * reply.
	 */
	class SubmitTask extends AsyncTask<Void, Void, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(isVerify()){
				mpDialog.onStart();
				mpDialog.show();
			}else{
				// Cancelling here makes AsyncTask call onCancelled instead of onPostExecute, so a
				// failed check never shows or dismisses the progress dialog.
				cancel(true);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String result ="";
			if(type.equals("外出")){
				result = uploadOut(OaUrl+weburl);
			}else{
				result= uploadLeave(OaUrl+weburl);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mpDialog.dismiss();
			try {
				// An upload failure returns "", which JSONObject rejects; the screen stays open
				// and a failure message is shown.
				JSONObject  json = new JSONObject(result);
				// Any "code" value other than "FALSE" counts as success; a reply with no "code"
				// key throws and falls to the failure toast.
				if(!json.get("code").equals("FALSE")){
					// Clears the shared Bimp picture state after success so the next form starts
					// with no attachments.
					Bimp.picked.clear();
					Bimp.loaded = 0;
					Bimp.bmp.clear();
					Bimp.loaded = 0;
					if(!type.equals("外出")){
						String flowid = json.getString("flow_id");
						String detail_url = json.getString("detail_url");
						// For leave, a flow_id other than "0" opens work_flowview2 with the id and
						// the full detail URL; with "0" the server's tips text is shown instead.
						// The screen closes either way.
						if(!flowid.equals("0")){
							Intent  intent  =  new Intent(NewOutActivity.this, work_flowview2.class);
							intent.putExtra("q_id", flowid);
							intent.putExtra("detail_url", OaUrl+detail_url);
							startActivity(intent);
						}else{
							Toast.makeText(NewOutActivity.this, json.getString("tips"), Toast.LENGTH_SHORT).show();
						}
					}
					finish();
				}else{
					Toast.makeText(NewOutActivity.this, json.getString("tips"), Toast.LENGTH_SHORT).show();	
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(NewOutActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Handles the photo-source menu, dismissing it before acting on the chosen button.
	 */
	View.OnClickListener itemsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			menuWindow.dismiss();

			switch (v.getId()) {
				case R.id.btn_take_photo:
					strFilename = TakePhotoUtils.doTakePhoto(NewOutActivity.this,TAKE_PHOTO);
					// The file path is stored now because onActivityResult gets only the request
					// code; the TAKE_PHOTO case adds this path to Bimp.picked.
					path = TakePhotoUtils.SDPATH+strFilename;
					break;
				case R.id.btn_pick_photo:
					Intent intent = new Intent(NewOutActivity.this, TestPicActivity.class);
					// The gallery result uses request code 0, which onActivityResult does not
					// handle.
					startActivityForResult(intent,0);
					break;
				default:
					break;
			}
		}
	};
}
