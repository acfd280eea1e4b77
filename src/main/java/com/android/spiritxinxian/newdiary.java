/*
 * Lets a signed-in user write a diary entry with a date, subject, body, category, people to share
 * with and file or image attachments, then posts it to the server as a multipart form. onCreate
 * reads the server address, session and user name from the "login" preferences and fills in the
 * date, subject and category spinner. The add buttons start other activities, and their results
 * come back through onActivityResult into attachList and choosedsharehuman. OnSend checks the
 * subject and content, then runs SaveDiaryAsync; its background step calls uploadFile, and its
 * reply decides between closing the screen and showing an error. The attachment adapter and its
 * delete listeners share the holder field and attachList with the rest of the activity.
 */
package com.android.spiritxinxian;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrofen.tree_structure.Tree_Structure_Activity;
import com.td.lib.BaseActivity;
import com.td.lib.CornerListView;
import com.td.view.MyFileManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class newdiary extends BaseActivity
{
	private String weburl;
	private Spinner spinner; 
	private ArrayAdapter<String> adapter;
	private EditText editdate;
	private EditText editsubject;
	private EditText editcontent;
	private ProgressDialog mpDialog;
	private RelativeLayout attachLayout;
	private TextView attachTxt;
	private CornerListView attachListview;
	private Button btnattachhide;
	private Button btnattachshow;
	private MyAttachAdapter attachAdapter;

	private LinearLayout shareRow1;
	private LinearLayout shareRow2;
	private LinearLayout shareRow3;
	
	private String Psession ; //用于存储从SharedPreferences取出的sessionid值
	private static final int ADD_SHARE_CODE=3;
	private String OaUrl;           //服务器地址
	private String username;
	private SharedPreferences Shared;
	
	/**
	 * Read from resources in onCreate and used by uploadFile as the cookie name, so uploadFile
	 * depends on onCreate having run first.
	 */
	private static String phpsessidName;          //会话Cookie的名称
	
	private static final int DIALOG_CONFIRM_ID=0;    //弹出确认框ID
	
	/**
	 * Holds the row holder that MyAttachAdapter.getView bound last; DelButtonListener reads its
	 * delete button id to recognise the clicked view.
	 */
	private ViewHolder holder = null;

	/**
	 * Each entry holds "fileName" for display and "filePath" for upload; entries are added in
	 * onActivityResult and removed by the delete listener or the delete-all dialog.
	 */
	private ArrayList<Map<String, Object>> attachList = new ArrayList<Map<String, Object>>();  //附件信息
	/**
	 * Each map needs "user_name" for the buttons drawn by initshare and "user_uid" for the to_id
	 * field built in uploadFile.
	 */
	ArrayList<Map<String, Object>> choosedsharehuman=new ArrayList<Map<String,Object>>();         //保存从选人界面返回的人员信息
	/**
	 * Parallel lists from the starting intent: valuelist supplies the spinner labels and keylist
	 * the dia_type sent for the same index.
	 */
	private ArrayList<String> keylist=new ArrayList<String>();
	private ArrayList<String> valuelist=new ArrayList<String>();
	
    /**
     * Recycled before each album pick whenever it holds a bitmap that is not yet recycled.
     */
    private Bitmap bitMap;
	
    private final static int CAMERA_WITH_DATA = 1001; // 照相
    private final static int PHOTO_PICKED_WITH_DATA = 1002; // 相册
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newblog);
		
		// Must be set before any upload, because uploadFile builds the session cookie from it.
		phpsessidName=getString(R.string.sessid_name);
		
		Shared = getSharedPreferences("login", MODE_PRIVATE); //获取已经存在的SharedPreferences
		//获取新建日志的URL
		weburl = getString(R.string.url_newdiary);
		//从SharedPreferences中获取到SessionID
		OaUrl = Shared.getString("OaUrl","");
		Psession=Shared.getString("Psession", "");  
		username=Shared.getString("User_name", "");
		
		InitProgress();
		
		//显示当前时间
		SimpleDateFormat sDateFormat=new SimpleDateFormat("yyyy-MM-dd ");
		// The pattern ends with a space, so the date text and the subject built from it both carry
		// a trailing space.
		String currDate=sDateFormat.format(new Date()); 
		
		spinner= (Spinner) findViewById(R.id.spinner1);
		editdate = (EditText)findViewById(R.id.editDate);
		editsubject = (EditText)findViewById(R.id.editSubject);
		editcontent = (EditText)findViewById(R.id.editcontent);
		
		Intent intent=getIntent();
		// Both lists come from the caller; the spinner adapter below and dia_type in uploadFile
		// index into them by spinner position.
		keylist=intent.getStringArrayListExtra("keylist");
		valuelist=intent.getStringArrayListExtra("valuelist");
		String diary = getString(R.string.diary);
		editdate.setText(currDate);
		// The default subject is the user name, today's date and the diary label joined without
		// separators.
		editsubject.setText(username+currDate+diary);
		
	    //将可选内容与ArrayAdapter连接起来
        adapter = new ArrayAdapter<String>(this, R.layout.spinnerlayout,valuelist);
            //设置下拉列表的风格
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
         //将adapter 添加到spinner中
        spinner.setAdapter(adapter);
		
		attachLayout = (RelativeLayout)findViewById(R.id.attachLayout);
		attachTxt = (TextView)findViewById(R.id.attachTxt);
		attachListview = (CornerListView)findViewById(R.id.listView1);
		attachAdapter = new MyAttachAdapter(this);
		
		btnattachhide = (Button)findViewById(R.id.btnattachhide);
		btnattachshow = (Button)findViewById(R.id.btnattachshow);
		
		shareRow1 = (LinearLayout) findViewById(R.id.LinearLayout04);
		shareRow2 = (LinearLayout) findViewById(R.id.LinearLayout05);
		shareRow3 = (LinearLayout) findViewById(R.id.LinearLayout06);
		
		// Tapping the date field opens the date picker.
		editdate.setOnClickListener(new OnClickListener(){

			public void onClick(View arg0) {
				showDialog();
			}
			
		});
	}
	
	/**
	 * Opens a date picker set to today. On a pick it rewrites the date as year-month-day with no
	 * zero padding, e.g. month index 0 with day 7 gives "<year>-1-7", since Calendar months start
	 * at 0. It then resets the subject to that date plus the diary label, without the user name
	 * that onCreate put in. This no-argument method is separate from Activity.showDialog(int),
	 * which attachDelAll uses.
	 */
	private void showDialog(){
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int monthOfYear = calendar.get(Calendar.MONTH);
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dateDialog = new DatePickerDialog(this, 
				// 绑定监听器
				new OnDateSetListener()
				{
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth)
					{
						// 更改EditText框的内容
						editdate.setText(year + "-"
								+ (monthOfYear + 1) + "-" + dayOfMonth);
						editsubject.setText(editdate.getText().toString()+getString(R.string.diary));
					}
				}
				, year , monthOfYear , dayOfMonth);
		dateDialog.show();
	}

	/**
	 * Returns the diary and personal diary labels from resources, in that order.
	 */
	private List<String> getType(){
		String diary = getString(R.string.diary);
		String personaldiary = getString(R.string.personaldiary);
		List<String> data=new ArrayList<String>();
		data.add(diary);
		data.add(personaldiary);
		return data;	
	}
	
	/**
	 * Returns an integer shrink factor of at least 1. When the width exceeds the target it divides
	 * the widths; otherwise, when only the height exceeds it, it divides the heights; when neither
	 * exceeds the target it returns 1. For 1000x800 into 200x200 the width branch gives 1000/200 =
	 * 5; for 150x900 into 200x200 the height branch gives 900/200 = 4.5, truncated to 4.
	 */
	public static int reckonThumbnail(int oldWidth, int oldHeight, int newWidth,  
	        int newHeight)
	{  
	    if ((oldHeight > newHeight && oldWidth > newWidth)  
	            || (oldHeight <= newHeight && oldWidth > newWidth))
	    {  
	        int be = (int) (oldWidth / (float) newWidth);  
	        if (be <= 1)  
	            be = 1;  
	        return be;  
	    } else if (oldHeight > newHeight && oldWidth <= newWidth) 
	    {  
	        int be = (int) (oldHeight / (float) newHeight);  
	        if (be <= 1) 
	            be = 1;  
	        return be;  
	    }
	    return 1;  
	}
	
	/**
	 * Offers camera or album in a list dialog; item 0 starts the capture request under
	 * CAMERA_WITH_DATA and item 1 the album pick under PHOTO_PICKED_WITH_DATA.
	 */
	public void picchoose() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.str_imageupload));
		builder.setItems(new String[] {
				getString(R.string.str_takephoto),
				getString(R.string.str_choosephoto) },
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							doTakePhoto();// 用户点击了相机
							break;
						case 1:
							doSelectImageFromLoacal();// 用户点击了从相册中选择
							break;
						}
					}
				});
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.create().show();
	}
	
	// 拍照保存图片
    protected void doTakePhoto()
    {
        try
        {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            startActivityForResult(intent, CAMERA_WITH_DATA);
        }
        catch (ActivityNotFoundException e)
        {
            // If no app can handle the capture intent, the exception is printed and nothing else
            // happens.
            e.printStackTrace();
        }
    }
    
	// 请求相册
    private void doSelectImageFromLoacal()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        // Wrapping the pick intent in a chooser lets the user pick a gallery app; the result comes
        // back under PHOTO_PICKED_WITH_DATA.
        Intent wrapperIntent = Intent.createChooser(intent, "选择图片");
        startActivityForResult(wrapperIntent, PHOTO_PICKED_WITH_DATA);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Request 1 is the file manager started by addattach; this branch does not look at the
		// result code, only at whether the returned extras hold a "file" path. The shown name is
		// the text after the last slash, so /sdcard/doc/a.txt gives a.txt.
		if(1 == requestCode){
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					Map<String, Object> attachMap = new HashMap<String, Object>();
					String filePath = bundle.getString("file");
					String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
					attachMap.put("fileName", fileName);			//添加文件名
					attachMap.put("filePath", filePath);			//添加文件路径
					attachList.add(attachMap); 
					attachListview.setVisibility(View.VISIBLE);
					// Setting the adapter again and remeasuring makes the list height fit every
					// row, including the new one.
					attachListview.setAdapter(attachAdapter);		//添加适配器
					setListViewHeightBasedOnChildren(attachListview);
					if(attachList.size()>0)
					{
						attachLayout.setVisibility(View.VISIBLE);
					}
					String afile = getString(R.string.afile);
					// The counter shows the entry count followed by the afile label.
					attachTxt.setText(String.valueOf(attachList.size())+afile);
				}

			}
		}
		
		// Both the request code and the result code must equal ADD_SHARE_CODE, so the picker has
		// to return that code for its selection to be taken.
		if(requestCode==ADD_SHARE_CODE&&resultCode==ADD_SHARE_CODE){
			if (data != null) {
				ArrayList<Map<String, Object>> choosed=new ArrayList<Map<String,Object>>();          //保存从选人界面返回的内容
				choosed=(ArrayList<Map<String, Object>>) data.getSerializableExtra("mChoosedItems");
				// The returned list replaces the whole selection, because AddShare sent the
				// current one for the picker to start from; initshare then redraws the share rows.
				choosedsharehuman=(ArrayList<Map<String, Object>>) choosed.clone();
				initshare();
				
			}
		}
		// Album picks are handled only on RESULT_OK, so a cancelled pick leaves the attachments
		// unchanged.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case PHOTO_PICKED_WITH_DATA:
				{
					if ((bitMap != null) && !bitMap.isRecycled())
					{
						bitMap.recycle();
					}
					Uri selectedImageUri = data.getData();
					if (selectedImageUri != null)
					{
						String picturePath;
						String filePath = selectedImageUri.toString();

						if (filePath.startsWith("file"))
						{
							picturePath = filePath.substring(7);
							picturePath = Uri.decode(picturePath);
						}
						else
						{
							// Content URIs are resolved to a file path through the media DATA
							// column, because uploadFile opens attachments by path.
							String[] filePathColumn =
							{ MediaStore.Images.Media.DATA };
							Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
							// A provider may give no cursor, no row or no path: nothing is attached then.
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
						if (TextUtils.isEmpty(picturePath)) {
							// Leaves the switch without adding an entry.
							break;
						}
						System.out.println("picturePath=============="+picturePath);
						
						// Same entry shape and list refresh as for the file manager result above.
						Map<String, Object> attachMap = new HashMap<String, Object>();
						String fileName = picturePath.substring(picturePath.lastIndexOf("/") + 1);
						attachMap.put("fileName", fileName);			//添加文件名
						attachMap.put("filePath", picturePath);			//添加文件路径
						attachList.add(attachMap); 
						attachListview.setVisibility(View.VISIBLE);
						attachListview.setAdapter(attachAdapter);		//添加适配器
						setListViewHeightBasedOnChildren(attachListview);
						if(attachList.size()>0){
							attachLayout.setVisibility(View.VISIBLE);
						}
						String afile = getString(R.string.afile);
						attachTxt.setText(String.valueOf(attachList.size())+afile);

					}
				break;
			}
			}
		}
	}

	/**
	 * Shows one row per attachList entry, with its name and a delete button. Row views are reused
	 * through their tag. Each bind attaches a fresh listener holding the current position, so
	 * positions stay correct after a removal triggers a refresh.
	 */
	public class MyAttachAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyAttachAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		public int getCount() {
			return attachList.size();
		}

		public Object getItem(int arg0) {
			return attachList.get(arg0);
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				// holder is a field of the activity, not a local variable, so after each call it
				// refers to the row bound last.
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.attachitem, null);
				holder.attachName = (TextView) convertView.findViewById(R.id.attachName);
				holder.attachDelete = (Button) convertView.findViewById(R.id.attachDelete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String fileName = (String) attachList.get(position).get("fileName");
			holder.attachName.setText(fileName);

			holder.attachDelete.setOnClickListener(new DelButtonListener(position));

			return convertView;
		}

	}

	/**
	 * Deletes the entry at the position captured when the row was bound, then refreshes the
	 * adapter, the counter and the list height, and hides the attachment area once the list is
	 * empty.
	 */
	private class DelButtonListener implements OnClickListener {

		private int position;

		DelButtonListener(int pos) {
			position = pos;
		}

		public void onClick(View view) {
			String afile = getString(R.string.afile);
			int vid = view.getId();
			// Every row inflates the same layout, so the delete button id of whichever row was
			// bound last matches the clicked delete button.
			if (vid == holder.attachDelete.getId()) {
				attachList.remove(position);
				attachAdapter.notifyDataSetChanged();
				attachTxt.setText(String.valueOf(attachList.size())+afile);
				if(attachList.size()==0){
					attachLayout.setVisibility(View.GONE);
				}
				setListViewHeightBasedOnChildren(attachListview);
			}
		}
	}

	public final class ViewHolder {
		public TextView attachName;
		public Button attachDelete;
	}
	
	public void OnBackToList(View v) {
		// Closes the screen without saving.
		finish();
	}
	
	public void attachDelAll(View v) {
		// The int overload of showDialog builds the dialog through onCreateDialog with the confirm
		// id.
		showDialog(DIALOG_CONFIRM_ID);
	}
	
	public void attachHide(View v) {
		// Hides only the list and swaps the toggle buttons; the entries stay in attachList and are
		// still uploaded.
		attachListview.setVisibility(View.GONE);
		btnattachhide.setVisibility(View.GONE);
		btnattachshow.setVisibility(View.VISIBLE);
	}
	
	public void attachShow(View v) {
		attachListview.setVisibility(View.VISIBLE);
		btnattachhide.setVisibility(View.VISIBLE);
		btnattachshow.setVisibility(View.GONE);
	}
	
	public void addattach(View v) { //点击按钮添加附件
		// Request code 1 sends the chosen file to the first branch of onActivityResult.
		Intent intent=new Intent(newdiary.this,MyFileManager.class);
		startActivityForResult(intent, 1);
	}
	
	public void addimage(View v) { 
		// Goes straight to the album pick, without the camera choice that picchoose offers.
		doSelectImageFromLoacal();
	}
	
	/**
	 * Passes the current selection as "choosed", with request 2, so the picker can start from it;
	 * the result returns to onActivityResult under ADD_SHARE_CODE.
	 */
	public void AddShare(View v){
		
		Intent intent=new Intent();
		Bundle bundle = new Bundle();
        bundle.putSerializable("choosed", choosedsharehuman);
        intent.putExtras(bundle);
		intent.putExtra("request", 2);
		intent.setClass(newdiary.this, Tree_Structure_Activity.class);
		startActivityForResult(intent,ADD_SHARE_CODE);	
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CONFIRM_ID:
			String delete_all_attachments = getString(R.string.delete_all_attachments);
			String prompt = getString(R.string.prompt);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(delete_all_attachments);
			builder.setTitle(prompt);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					attachList.clear();
					attachLayout.setVisibility(View.GONE);
					attachListview.setVisibility(View.GONE);
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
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
	
	/**
	 * Sets the list height to the sum of every row's measured height, plus the dividers between
	 * rows, plus one pixel, so the list shows all rows at once. With three rows of 40 and a
	 * divider of 2, the height is 120 + 2 * 2 + 1 = 125.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目
			// Each row is built fresh by the adapter and measured with an unspecified size to get
			// its natural height.
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		params.height += 1;
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}
	
	/**
	 * Requires a non-empty subject, then non-empty content, and shows the matching alert when one
	 * is missing. Only when both checks pass does it start the upload and show the progress
	 * dialog, which onPostExecute cancels.
	 */
	public void OnSend(View v){
		if(editsubject.getText().length()==0){
			blankalert();//标题为空，弹出提序框
		}else{
			if(editcontent.getText().toString().length()==0){
				contentalert();//内容为空弹出提示框
			}else{
				new SaveDiaryAsync().execute();//异步方式上传
				mpDialog.show();
			}
		}
	}
	
	/**
	 * Runs uploadFile off the UI thread against the server address joined with the diary path,
	 * then handles the server reply on the UI thread.
	 */
	private class SaveDiaryAsync extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... arg0) {		
			return uploadFile(OaUrl+weburl);
		}

		@Override
		protected void onPostExecute(String result) {
			mpDialog.cancel();
			System.out.println("newdiary------result======"+result);
			//判断保存是否成功如果保存成功finish()否则弹出对话框提示保存失败
			if(result.equals("\"OK\"")){
				finish();
			}
			
			String status = "";
        	String tips = "";
        	try
        	{
        		// The reply is also read as JSON with "code" and "tips". If it is empty or not
        		// JSON, the exception is printed, status stays empty and the failure alert shows
        		// empty tips.
        		JSONObject json = new JSONObject(result);
                status  = json.getString("code");
                tips = json.getString("tips");
        	}
                catch (JSONException e) 
        	{
        		e.printStackTrace();
        	}

        	// Code "ok" shows a success toast and closes the screen; any other code shows the tips
        	// in the failure alert.
        	if(status.equals("ok")){
        		Toast.makeText(newdiary.this, "日志保存成功", Toast.LENGTH_SHORT).show();
					finish();
        	}else{
					erralert(tips);      //保存失败弹出提示框
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Builds the spinner-style progress dialog once; taps outside it do not close it, and each
	 * OnSend reuses it.
	 */
	private void InitProgress()
	{
		String saving_please_wait = getString(R.string.saving_please_wait);
		mpDialog = new ProgressDialog(this);
		mpDialog.setCanceledOnTouchOutside(false);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(saving_please_wait);    // 设置提示信息
		mpDialog.setIndeterminate(false);           // 设置是否采取确定的进度
	}

	/**
	 * Rebuilds the share rows from choosedsharehuman. Indices 0 to 2 go to the first row and 3 to
	 * 5 to the second; index 6 puts an ellipsis in the third row and stops the loop. With eight
	 * people, three buttons land in each of the first two rows and an ellipsis in the third, and
	 * the seventh and eighth get no button but are still sent by uploadFile. Each button's tag is
	 * its list index, which removeshare relies on.
	 */
	public void initshare() {
		shareRow1.removeAllViews();
		shareRow2.removeAllViews();
		shareRow3.removeAllViews();
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.FILL_PARENT);
		lp.leftMargin = 5;
		lp.rightMargin = 5;
		lp.topMargin = 5;

		for (int i = 0; i < choosedsharehuman.size(); i++) {
			if (i < 3) {
				String receivename=(String) choosedsharehuman.get(i).get("user_name");
				Button receivebtn = new Button(this);
				receivebtn.setTag(i);
				receivebtn.setText(receivename);
				receivebtn.setTextColor(Color.WHITE);
				receivebtn.setBackgroundResource(R.drawable.btn_back);
				receivebtn.setPadding(4,5,4,5);
				
				shareRow1.addView(receivebtn,lp);
				receivebtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						removeshare(v);
					}
				});
		     }		
			if (i > 2&&i<6) {
				String receivename=(String) choosedsharehuman.get(i).get("user_name");
				Button receivebtn = new Button(this);
				receivebtn.setTag(i);
				receivebtn.setText(receivename);
				receivebtn.setTextColor(Color.WHITE);
				receivebtn.setBackgroundResource(R.drawable.btn_back);
				receivebtn.setPadding(4,5,4,5);
				
				shareRow2.addView(receivebtn,lp);
				receivebtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						removeshare(v);
					}
				});
		     }
		 if (i > 5) {
			  TextView tv = new TextView(this);
			  tv.setTextSize(14f);
			  tv.setTextColor(Color.rgb(38, 38, 38));
			  tv.setText("······");
			  shareRow3.addView(tv,lp);
			  break;
		         }	
		   }		
	}
	
	/**
	 * Asks for confirmation, and on confirm removes the person whose index is the button's tag. It
	 * then redraws every row with initshare, so the remaining buttons get new indices.
	 */
	public void removeshare(final View v) {
		String delete_the_CC = getString(R.string.delete_the_CC);
		String prompt =getString(R.string.prompt);
		AlertDialog.Builder builder = new AlertDialog.Builder(newdiary.this);
		builder.setMessage(delete_the_CC);
		builder.setTitle(prompt);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Unboxing to an int makes the following remove take an index, not an object to
				// match.
				int sharedeleteid = (Integer) v.getTag();
				
				choosedsharehuman.remove(sharedeleteid);
				shareRow2.removeView(v);
				initshare();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
		
	}
	
	/**
	 * Builds the multipart body by hand from the current field values, the share list and the
	 * attachments, posts it with the session cookie and returns the reply text. On any failure it
	 * shows the error message as the window title and returns an empty string, unless a reply was
	 * already read.
	 */
	private String uploadFile(String uploadUrl) 
	{
		String msgresult="";
		String share="";
		String dia_date=editdate.getText().toString();    //获取日志日期
		String subject=editsubject.getText().toString();  //获取日志标题
		String content=editcontent.getText().toString();
		// Joins the user_uid values with commas and no trailing comma, so 12, 34 and 56 give
		// "12,34,56"; an empty selection gives an empty string.
		for(int i=0;i<choosedsharehuman.size();i++){
			share+=choosedsharehuman.get(i).get("user_uid") ;
			if(i<choosedsharehuman.size()-1){
				share+=",";
			}
		 }
		
		System.out.println("共享给：：：：：：：：：："+share);
		
		int categoryid = spinner.getSelectedItemPosition();
		
		// keylist holds the code sent to the server for the spinner label at the same index.
		String dia_type = keylist.get(categoryid);

		String lineEnd = "\r\n";
		String twoHyphens = "--";
		HttpURLConnection conn = null;
		try {
			
			// Each part starts with two hyphens and this boundary, and the body ends with the
			// boundary followed by two more hyphens.
			String boundary = "---------------------------11538186919912";  //可自定义字符串
			URL url = new URL(uploadUrl);
			conn = (HttpURLConnection) url.openConnection();
			// Sends the session saved at login as a cookie, under the name read from resources.
			conn.setRequestProperty("Cookie", phpsessidName + "=" + Psession); // 在消息头中添加sessionid
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false); // post请求不能使用缓存
			conn.setReadTimeout(100000);
			conn.setConnectTimeout(100000);
			// 设置传送的method=POST
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			// 设置Content-Type
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"dia_date\"" + lineEnd);
			dos.writeBytes(lineEnd);
			dos.writeBytes(dia_date + lineEnd);

			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"subject\"" + lineEnd);
			dos.writeBytes(lineEnd);
			// writeBytes keeps only the low byte of each char, so free text is URL-encoded as
			// UTF-8 first to keep non-ASCII text intact; the date and type fields are written as
			// they are.
			dos.writeBytes(URLEncoder.encode("" + subject, "UTF-8") + lineEnd);

			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"to_id\"" + lineEnd);
			dos.writeBytes(lineEnd);
			dos.writeBytes(URLEncoder.encode("" + share, "UTF-8") + lineEnd);

			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"content\"" + lineEnd);
			dos.writeBytes(lineEnd);
			dos.writeBytes(URLEncoder.encode("" + content, "UTF-8") + lineEnd);

			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"dia_type\"" + lineEnd);
			dos.writeBytes(lineEnd);
			dos.writeBytes(dia_type + lineEnd);

			int count;
			String path;
			byte[] buffer = new byte[8192];
			// 上传附件
			for (int i = 0; i < attachList.size(); i++) {
				path = (String) attachList.get(i).get("filePath");
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				// Each file goes in its own part, named by its index in attachList, with the
				// URL-encoded file name as filename and the raw bytes copied in 8 KB chunks.
				dos.writeBytes("Content-Disposition: form-data; name=\"Diary[attachment][" + i + "]\";filename=\""
						+ URLEncoder.encode("" + path.substring(path.lastIndexOf("/") + 1), "UTF-8") + "\"" + lineEnd);
				dos.writeBytes(lineEnd);
				// A missing file throws here, which aborts the whole upload through the catch
				// below.
				FileInputStream fis = new FileInputStream(path);
				try {
					while ((count = fis.read(buffer)) != -1) {
						dos.write(buffer, 0, count);
					}
				} finally {
					fis.close();
				}
				dos.writeBytes(lineEnd);
			}

			// The closing boundary must follow the last part for the server to see the end of the
			// form.
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			dos.flush();
			dos.close();
			InputStream is = conn.getInputStream();
			// The reply is decoded as GBK, and its lines are joined with no separators.
			InputStreamReader isr = new InputStreamReader(is, "GBK");
			BufferedReader br = new BufferedReader(isr);
			StringBuilder str = new StringBuilder();
			String line = br.readLine();
			while ((line != null)) {
				str.append(line);
				line = br.readLine();
			}
			msgresult=str.toString();		
			dos.close();
			is.close();
		} catch (final Exception e) {
			e.printStackTrace();
			// This runs in doInBackground; the title is a view of the UI thread
			runOnUiThread(new Runnable() {
				public void run() {
					setTitle(e.getMessage());
				}
			});
		} finally {
			// Disconnects on both success and failure.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return msgresult;
	}
	
	
	/**
	 * Shows the server's tips text under the save-failed title.
	 */
	public void erralert(String result){
		String savefailed=getString(R.string.savefailed);
		 AlertDialog.Builder builder = new AlertDialog.Builder(newdiary.this);
		 builder.setTitle(savefailed);
		 builder.setIcon(android.R.drawable.ic_dialog_info);
		 builder.setMessage(result);
		 
		 builder.setPositiveButton(R.string.confirm, null);
		 			
  	        builder.create().show();
	}
	/**
	 * Shown by OnSend when the subject is empty.
	 */
	public void blankalert(){
		 String savefailed=getString(R.string.savefailed);
		 String fill_in_the_diarytitle=getString(R.string.fill_in_the_diarytitle);
		 AlertDialog.Builder builder = new AlertDialog.Builder(newdiary.this);
		 builder.setTitle(savefailed);
		 builder.setIcon(android.R.drawable.ic_dialog_info);
		 builder.setMessage(fill_in_the_diarytitle);
		 
		 builder.setPositiveButton(R.string.confirm, null);

		 builder.create().show();
	}
	
	/**
	 * Shown by OnSend when the subject is present but the content is empty.
	 */
	public void contentalert(){
		String savefailed=getString(R.string.savefailed);
		String inputcontent=getString(R.string.inputcontent);
		AlertDialog.Builder builder = new AlertDialog.Builder(newdiary.this);
		 builder.setTitle(savefailed);
		 builder.setIcon(android.R.drawable.ic_dialog_info);
		 builder.setMessage(inputcontent);
		 
		 builder.setPositiveButton(R.string.confirm, null);

		 builder.create().show();
	}
	
}
