/*
 * Shows one accident record fetched from the server: its basic facts, the cars involved, its
 * photos grouped by category and its audit steps, in panels the user switches between. onCreate
 * reads the session from the "login" preferences and the photo categories from a local SQLite
 * cache, then starts GetDetails, which fills accidentInfo on a worker thread; setData binds the
 * result to views on the main thread. When the category cache is empty, getNeedCacheDataTask
 * downloads reference data into four cache tables and appends the categories to the list the photo
 * adapter already holds. groupPhotos keeps maplist and photo_categoryListString index-aligned, and
 * both lists are shared with ShowPhotoAdapter. A "send_ok" broadcast closes the screen.
 */
package com.zalrofen.accidentreatment;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.login;
import com.td.lib.BaseActivity;
import com.td.lib.DataBaseHelper;
import com.td.lib.HomeListview;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 功    能：事故详情
 */
public class AccidentShowView extends BaseActivity {
	/**
	 * Most recently inflated car row; each addCarsInfo call reassigns it, so it only refers to the
	 * last row added.
	 */
	private View car_info;
	private LinearLayout car_info_list;
	private String[] carNames;
	private String[] collision_parts;
	/**
	 * Number of car rows added so far; addCarsInfo refuses to add more once it reaches 10.
	 */
	private int car_no = 0; 
	private MyListView auditlist;
	private RelativeLayout content;
	/**
	 * The "login" preferences supply the session id, the server base URL and the user id, which
	 * selects the per-user cache database.
	 */
	private SharedPreferences Shared;
	private AnimationDrawable anim;
	private ImageView loadinggif;
	private AuditListAdapter auditAdapter;
	private LinearLayout photo;
	private  String Psession;
	/**
	 * Server base URL; request paths from string resources and each photo's file_name are appended
	 * to it by plain string concatenation.
	 */
	private  String OaUrl;
	/**
	 * Cookie name, sent as name=Psession in the Cookie header of every POST.
	 */
	private  String phpsessidName;
	/**
	 * Accident id from the "id" extra; GetDetails posts it as accident_id.
	 */
	private String q_id="";
	private Button btnRight;
    private TextView flow_idtext;
	private HomeListview photo_list ;
	HashMap<String, String> hmap = new HashMap<String, String>();
	private String accident_no="";
	/**
	 * Status extra from the intent, used only to decide whether the edit button appears.
	 */
	private String status="";
	/**
	 * GetDetails fills this single instance field by field on its worker thread; setData, the
	 * audit adapter and Operation read it after loading.
	 */
	private AccidentInfo  accidentInfo = new AccidentInfo();//定义一个事故信息实例
	private LinearLayout loadingLayout;
	private RelativeLayout basic_layout;
	private LinearLayout nodataLayout;
	String the_centre_info="";
	private TextView accident_form;
	private TextView claims_center;
	private TextView editdate;
	private TextView editloc;
	/**
	 * Set only by a successful GetDetails; OnEdit ignores taps until then.
	 */
	private boolean isLoaded=false;
	private String myUid;
	private ShowPhotoAdapter photoAdatper;
	/**
	 * Cached photo categories as maps with category_id and name; this same list object goes to
	 * ShowPhotoAdapter and is later appended to, never replaced.
	 */
	private List<Map<String, String>> photo_categoryListString;
	/**
	 * Guards photoCategoryCaches so at most one category download starts per activity instance.
	 */
	private boolean categoryTaskStarted = false;
	/**
	 * Set to null once unregistered, so onDestroy does not unregister it a second time.
	 */
	DataReceiver dataReceiver;
	//数据库相关
	private DataBaseHelper mDatabaseHelper;
	private SQLiteDatabase mDbRead;
	private SQLiteDatabase mDbWrite;
	private Cursor mCursor = null;//初始化游标

	/**
	 * Order matters: initLoading must run before GetDetails.execute, because execute calls
	 * onPreExecute at once and showLoading needs the loading views and animation. Both tasks
	 * deliver onPostExecute later on the main thread, after onCreate has built maplist and
	 * photoAdatper, which both use. The intent must carry a "status" extra, which is read and
	 * compared directly.
	 */
	@Override  
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.accident_show_view);
		phpsessidName = getString(R.string.sessid_name);
		Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
		Psession =Shared.getString("Psession", "");
		OaUrl   = Shared.getString("OaUrl", "");
		myUid = Shared.getString("UID","");	
		
		//初始化缓存页面的值
        mDatabaseHelper = DataBaseHelper.getInstance(getApplicationContext(), myUid);
        mDatabaseHelper = new DataBaseHelper(getApplicationContext(), myUid);
        
        //读取照片栏目
        photo_categoryListString= photoCategoryCaches();	

		// carNames supplies each car row's heading by index in addCarsInfo; collision_parts fills
		// each row's spinner.
		Resources res=getResources(); //resource handle
		carNames = res.getStringArray(R.array.carnames);
		collision_parts = res.getStringArray(R.array.collision_parts);

        // accident_no is only displayed in the header; q_id identifies the accident to the server.
        accident_no = getIntent().getStringExtra("accident_no");	
        status= getIntent().getStringExtra("status");
        q_id = getIntent().getStringExtra("id");
        
        this.initLoading();
        //初始化数据
  		new GetDetails().execute();
        //初始化控件
        InitView();
        
        // Only "2" shows the edit button, labelled 编辑; every other status hides it.
        if(status.equals("2")){
        	btnRight.setVisibility(View.VISIBLE);
        	btnRight.setText("编辑");
        }else{
        	btnRight.setVisibility(View.GONE);
        }        
      //编辑完成之后退出该页面
        dataReceiver= new DataReceiver();
        // Registered at runtime for the plain "send_ok" action, so it must be unregistered exactly
        // once, by DataReceiver itself or in onDestroy.
        IntentFilter filter=new IntentFilter();
        filter.addAction("send_ok");
        registerReceiver(dataReceiver, filter);
        
        // One empty list per category known now; if the cache was empty this stays empty until
        // groupPhotos refills it after the download.
        maplist = new ArrayList<List<ImgInfo>>();
		 for(int i=0;i<photo_categoryListString.size();i++)
			{	
				 //因为循环添加，所以也要new ArrayList
				 maplist.add(new ArrayList<ImgInfo>());
			}
		 
		 // Both lists are passed as objects, and later code changes them only in place (addAll,
		 // clear, add) before notifyDataSetChanged, so these exact objects are the ones that
		 // change.
		 photoAdatper = new ShowPhotoAdapter(this,photo_categoryListString,maplist);
		 
		 photo_list.setAdapter(photoAdatper);
	}

	@Override
	protected void onDestroy() {
		// Null after DataReceiver has unregistered itself; unregistering a receiver twice throws
		// IllegalArgumentException.
		if(dataReceiver != null){
			unregisterReceiver(dataReceiver);
			dataReceiver = null;
		}
		super.onDestroy();
	}
		/**初始化控件**/
		public void InitView() {
			this.initLoading();
			// stopLoading hides basic_layout when the details fail to load.
			basic_layout = (RelativeLayout) findViewById(R.id.basic_layout);
			btnRight = (Button) findViewById(R.id.btnRight);
			flow_idtext  = (TextView) findViewById(R.id.flow_id);
			flow_idtext.setText("NO."+accident_no);
			photo = (LinearLayout) findViewById(R.id.photo);
			auditlist = (MyListView) findViewById(R.id.auditlist);
			content = (RelativeLayout) findViewById(R.id.content);
			accident_form = (TextView) findViewById(R.id.accident_form);
			claims_center = (TextView) findViewById(R.id.claims_center);
			editdate = (TextView) findViewById(R.id.editdate);
			editloc = (TextView) findViewById(R.id.editloc);
			car_info_list = (LinearLayout) findViewById(R.id.car_info_list);
			// photo_list receives the ShowPhotoAdapter later in onCreate, so this lookup must come
			// first.
			photo_list = (HomeListview) findViewById(R.id.photo_list);
		}	
	/**显示基本信息**/
	public void basicMsgClick(View view){
		// Each of the three panel handlers shows one of content, photo and auditlist and hides the
		// other two, along with the loading and no-data layouts.
		if(accidentInfo != null)
		{
		this.loadingLayout.setVisibility(View.GONE);
		this.nodataLayout.setVisibility(View.GONE);
		content.setVisibility(View.VISIBLE);
		photo.setVisibility(View.GONE);
		auditlist.setVisibility(View.GONE);	
		}
	}
	/**显示完整照片**/
	public void takePhoto(View view){
		if(accidentInfo != null)
		{
		this.loadingLayout.setVisibility(View.GONE);
		this.nodataLayout.setVisibility(View.GONE);
		content.setVisibility(View.GONE);
		photo.setVisibility(View.VISIBLE);
		auditlist.setVisibility(View.GONE);	
		}
	}
	
	/**审核流程**/
	public void AuditFeedback(View view){
		// This handler switches panels even before data loads, and builds the adapter only once
		// the audit list exists.
		this.loadingLayout.setVisibility(View.GONE);
		this.nodataLayout.setVisibility(View.GONE);			
		content.setVisibility(View.GONE);
		photo.setVisibility(View.GONE);
		auditlist.setVisibility(View.VISIBLE);
        if(accidentInfo != null && accidentInfo.getAuditLogslist() != null)
        {	
		//绑定审核流程列表
        auditAdapter = new AuditListAdapter(this);
		auditlist.setAdapter(auditAdapter);
		this.supportAuditLayout();        
        }
	}
	
	/**审核结果为空没数据时，进行显示，不为空，进行隐藏**/
	private void supportAuditLayout() {
		// An empty audit list (zero entries from the server) shows the no-data layout and a
		// non-empty one hides it; a null list leaves it unchanged.
		if(accidentInfo.getAuditLogslist() !=  null){
			if(accidentInfo.getAuditLogslist().size() == 0) {
				nodataLayout.setVisibility(View.VISIBLE);
			}else{
				nodataLayout.setVisibility(View.GONE);
			}	
		}
	}

	/**
	 * Holds a row's text views in the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		public TextView id;
		public TextView audit_status;
		public TextView audit_suggestion;
		public TextView audit_user;
		public TextView audit_time;
	}
	
	/**
	 * Adapter over accidentInfo's audit log list; it holds no data of its own, so it must only be
	 * attached once that list is non-null.
	 */
	public class AuditListAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		private AuditListAdapter(Context context) {
			//根据context上下文加载布局
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			//How many items are in the data set represented by this Adapter.
			//在此适配器中所代表的数据集中的条目数
			return accidentInfo.getAuditLogslist().size();
		}
		@Override
		public Object getItem(int position) {
			// Get the data item associated with the specified position in the data set.
			//获取数据集中与指定索引对应的数据项
			return accidentInfo.getAuditLogslist().get(position);
		}

		@Override
		public long getItemId(int position) {
			//Get the row id associated with the specified position in the list.
		    //获取在列表中与指定索引对应的行id
			return position;
		}

		//Get a View that displays the data at the specified
		//position in the data set.
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			AuditLogs auditlog;
			// Inflate and look up views only for a new row; a recycled convertView already carries
			// its ViewHolder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.audit_item, null);
				holder.id = (TextView) convertView.findViewById(R.id.id);
				holder.audit_status = (TextView) convertView.findViewById(R.id.audit_status);
				holder.audit_suggestion = (TextView) convertView.findViewById(R.id.audit_suggestion);
				holder.audit_user = (TextView) convertView.findViewById(R.id.audit_user);
				holder.audit_time = (TextView) convertView.findViewById(R.id.audit_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 往文本控件写值
	        auditlog = accidentInfo.getAuditLogslist().get(position);
			holder.id .setText(auditlog.getId());
			// Steps are numbered from 1 by list position, so position 0 shows 第1步 followed by the
			// status text.
			holder.audit_status.setText("第"+(position+1)+"步  "+auditlog.getAudit_status());
			holder.audit_suggestion.setText("审核意见："+"  "+auditlog.getAudit_suggestion());
			holder.audit_user.setText("审  核  人："+"  "+auditlog.getAudit_user());
			holder.audit_time.setText("审核时间："+"  "+auditlog.getAudit_time());
			return convertView;
		}
	}
	
	  /** 
	     * @Title: addCarsInfo 
	     * @Description: 添加事故中涉及的车辆信息 
	     * @param i 车辆信息的索引
	     */ 
	    public void addCarsInfo(int i) {
	    	// car_no is never reset between calls. With 12 cars, setData adds rows for indexes 0
	    	// to 9 and shows the max_cars toast for 10 and 11.
	    	if(car_no>=10 )  //最多可以输入10个车辆信息
	    	{
	    		Toast.makeText(AccidentShowView.this,getString(R.string.max_cars) ,500).show() ;
	    	}else{
	    		// Counted before inflating, so the count equals the number of rows added.
	    		car_no++;
			 	LayoutInflater mLayoutInflater = (LayoutInflater) this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );  
			    car_info = mLayoutInflater.inflate(R.layout.car_info_item_view, null); 
	            TextView carNO =  (TextView)car_info.findViewById(R.id.text1);
	            final ImageButton onbtn = (ImageButton)car_info.findViewById(R.id.onbtn);
	            final ImageButton offbtn = (ImageButton)car_info.findViewById(R.id.offbtn);
	            final LinearLayout carinfo_ll = (LinearLayout)car_info.findViewById(R.id.carinfo_ll);
				Spinner collision_parts_spinner = (Spinner) car_info.findViewById(R.id.collision_parts_spinner);
				final TextView name_textview = (TextView)car_info.findViewById(R.id.textview1);
			    final TextView car_no_textview = (TextView)car_info.findViewById(R.id.textview2);
			    final TextView insurance_company_textview = (TextView)car_info.findViewById(R.id.textview3);
			    final TextView insurance_no_textview = (TextView)car_info.findViewById(R.id.textview4);
			    final TextView hit_part_textview = (TextView)car_info.findViewById(R.id.textview5);
			    final TextView driver_licence_textview = (TextView)car_info.findViewById(R.id.textview6);
			    final EditText nametext = (EditText)car_info.findViewById(R.id.edit1);
			    final EditText licensetext = (EditText)car_info.findViewById(R.id.edit2);
			    final LinearLayout insurance_company_ll = (LinearLayout)car_info.findViewById(R.id.insurance_company_ll);
			    final EditText insurance_numtext = (EditText)car_info.findViewById(R.id.edit4);
			    final LinearLayout collision_parts_ll = (LinearLayout)car_info.findViewById(R.id.collision_parts_ll);
			    final EditText cardIdtext = (EditText)car_info.findViewById(R.id.edit6);
			    // The row is shown read-only: every label view is made visible and every input
			    // field or input group is hidden.
			    name_textview.setVisibility(View.VISIBLE);
			    car_no_textview.setVisibility(View.VISIBLE);
			    insurance_company_textview.setVisibility(View.VISIBLE);
			    insurance_no_textview.setVisibility(View.VISIBLE);
			    hit_part_textview.setVisibility(View.VISIBLE);
			    driver_licence_textview.setVisibility(View.VISIBLE);
			    nametext.setVisibility(View.GONE);
			    licensetext.setVisibility(View.GONE);
			    insurance_company_ll.setVisibility(View.GONE);
			    insurance_numtext.setVisibility(View.GONE);
			    collision_parts_ll.setVisibility(View.GONE);
			    cardIdtext.setVisibility(View.GONE);
			    //初始化碰撞部位的下拉框
					ArrayAdapter<String> collision_parts_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, collision_parts);
					collision_parts_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					collision_parts_spinner.setPrompt(getString(R.string.choose));//下拉框提示语
					collision_parts_spinner.setAdapter(collision_parts_adapter);
					collision_parts_adapter.notifyDataSetChanged();
					
					//给textview设置值
					CarInfo carinfo = accidentInfo.getCarInfolist().get(i);
					// Null fields are shown as empty text.
					name_textview.setText(carinfo.getName() != null ? carinfo.getName() :"");
					car_no_textview.setText(carinfo.getCar_no() != null ? carinfo.getCar_no() :"");
					insurance_company_textview.setText(carinfo.getInsurance_company() != null ? carinfo.getInsurance_company() :"");
					insurance_no_textview.setText(carinfo.getInsurance_no() != null ? carinfo.getInsurance_no():"");
					hit_part_textview.setText(carinfo.getHit_part() != null ? carinfo.getHit_part():"");
					driver_licence_textview.setText(carinfo.getDriver_licence() != null ? carinfo.getDriver_licence():"");
	            // onbtn and offbtn are exclusive toggles: expanding shows carinfo_ll and swaps to
	            // offbtn, collapsing does the reverse.
	            onbtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onbtn.setVisibility(View.GONE);
						offbtn.setVisibility(View.VISIBLE);
						carinfo_ll.setVisibility(View.VISIBLE);
					}
				});
	            offbtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onbtn.setVisibility(View.VISIBLE);
						offbtn.setVisibility(View.GONE);
						carinfo_ll.setVisibility(View.GONE);

					}
				});
	            // The heading uses the same index in the carnames resource, so the n-th car gets
	            // the n-th name.
	            carNO.setText(carNames[i]);
			    // Rows are appended in call order, which setData makes the order of the server's
			    // users array.
			    car_info_list.addView(car_info);		
	    	}

		} 	
    //返回
    public void OnBackToMain(View view) {
		finish();
	}
	
    //返回
	public void backToList() {		
	    finish();
	}
	
	//初始化数据加载页面
	private void initLoading() {
		// Binds the loading and no-data views and takes the animation from the image's background,
		// which must be an AnimationDrawable for the cast to hold; it stays stopped until
		// showLoading.
		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		loadinggif  = (ImageView) findViewById(R.id.imageView2);
		nodataLayout = (LinearLayout) findViewById(R.id.nodataLayout);
		 anim = (AnimationDrawable) loadinggif.getBackground();
		anim.stop();
	}
	//开始动画
	private void showLoading() {
		nodataLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		anim.start();
	}
	//停止动画   
	private Boolean stopLoading(Boolean isNODATA) {
		// Returns its argument so the caller can branch on it: stopLoading(true) after a failed
		// load shows no-data and hides basic_layout, while stopLoading(false) only hides the
		// indicators.
		loadingLayout.setVisibility(View.GONE);
		if (isNODATA) {
			nodataLayout.setVisibility(View.VISIBLE);
			basic_layout.setVisibility(View.GONE);
		}else{
			nodataLayout.setVisibility(View.GONE);
		}
		anim.stop();
		return isNODATA;
	}
	
	//点击编辑按钮判断是否加载完成
	public void OnEdit(View view) {
		// isLoaded is set only by a successful GetDetails, so taps before that or after a failed
		// load do nothing.
		if(isLoaded){
		 Operation(); 			
		}
	}	
  //点击编辑按钮跳转编辑界面
	public void Operation() {
		// Passes the loaded accidentInfo as a Parcelable inside a Bundle under "value", with
		// isEdit true; this screen stays open until the send_ok broadcast closes it.
		Intent intent = new Intent(this,NewAccidentTreatment.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("AccidentInfo", accidentInfo);
		intent.putExtra("value", bundle);
		intent.putExtra("isEdit", true);
		startActivity(intent);
	}
    //返回键
	public void onBack(View view){
		finish();
	}
	//读取照片栏目
	public  List<Map<String,String>> photoCategoryCaches() {
		// Called from onCreate and again after the download. It reads every cached category row
		// and closes the database and cursor before returning.
		mDbRead = mDatabaseHelper.getReadableDatabase();
		mCursor=mDbRead.rawQuery("select * from table_photo_category",null);
		List<Map<String,String>> lists = new ArrayList<Map<String,String>>();
        while(mCursor != null && mCursor.moveToNext()){
        	Map<String,String> map = new HashMap<String, String>(); 
        	map.put("category_id", mCursor.getString(mCursor.getColumnIndex("category_id")));
			map.put("name", mCursor.getString(mCursor.getColumnIndex("name")));
            lists.add(map);
        }
        mDbRead.close();
        mCursor.close();
        // An empty category cache starts one background download per page, and the list returned
        // now is empty until that task finishes.
        if(lists.size() == 0 && !categoryTaskStarted){
        	categoryTaskStarted = true;
        	LoadingShow("加载中，请稍后");
        	new getNeedCacheDataTask().execute();
        }
        return lists;
	}
	//获取事故中涉及到的基本信息
	class getNeedCacheDataTask extends AsyncTask<Void,Void,String> {
		@Override
		protected String doInBackground(Void... param) {
			HttpPost request;//请求对象	
				// POSTs an empty form with the session cookie; the response is one JSON object
				// whose four arrays are copied into four cache tables.
				request = new HttpPost(OaUrl+getString(R.string.url_accident_needcachedata));
			request.setHeader("Cookie", phpsessidName + "=" + Psession);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			/*http的请求客户端*/
			HttpClient client = new DefaultHttpClient();
			try {
				HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
				/*请求对象的setEntity()传入该对象完成请求信息封装*/
				request.setEntity(entity);	
				/*用客户端向服务器发送请求信息的请求对象并接收响应*/
				HttpResponse httpResponse = client.execute(request) ;		
				StringBuilder str = new StringBuilder();
				//针对接受结果进行解析
				if(httpResponse.getStatusLine().getStatusCode() == 200){
					// The body is read line by line and joined without separators, which does not
					// change the JSON structure.
					BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
					//获取json
					String line = buffer.readLine();
					while(line != null){
						str.append(line);
						line = buffer.readLine();
					}
					String result=str.toString() ;
					// An HTML page instead of JSON is taken as a lost session: the login screen
					// opens with RELOGIN=isLost and this screen finishes.
					if (result.startsWith("<!DOCTYPE html")||result.startsWith("<html")) {
						// 页面不存在
						Intent intent = new Intent();
						intent.putExtra("RELOGIN", "isLost");
						intent.setClass(AccidentShowView.this, login.class);
						startActivity(intent);	
						finish();
					}	
					
					JSONObject checknewjson = new JSONObject(result);
					//将路况信息和事故中心缓存起来，以便刷新页面的时候使用
					mDbWrite = mDatabaseHelper.getWritableDatabase();

					// Each street row stores the name plus the children value as its JSON text via
					// toString.
					JSONArray street_info_array = checknewjson.getJSONArray("street_info");
					for(int i=0;i<street_info_array.length();i++){
						JSONObject object = street_info_array.getJSONObject(i);
						String name = object.get("name").toString();
						String children = object.get("children").toString();
						ContentValues key_value = new ContentValues();
						key_value.put("street_name", name);
						key_value.put("street_children", children);
						// Rows are inserted without clearing the tables first; the download only
						// runs when the category table was empty.
						mDbWrite.insert("table_accident_street", null, key_value);
					}
					JSONArray the_centre_info_array = checknewjson.getJSONArray("the_centre_info");
					for(int i=0;i<the_centre_info_array.length();i++){
						JSONObject object = the_centre_info_array.getJSONObject(i);
						String id = object.get("id").toString();
						String name = object.get("name").toString();
						ContentValues key_value = new ContentValues();
						key_value.put("centre_id", id);
						key_value.put("centre_name", name);
						mDbWrite.insert("table_accident_centre", null, key_value);
					}	    					
					JSONArray insurance_company_info_array = checknewjson.getJSONArray("insurance_company_info");
					for(int i=0;i<insurance_company_info_array.length();i++){
						JSONObject object = insurance_company_info_array.getJSONObject(i);
						String id = object.get("id").toString();
						String name = object.get("name").toString();
						ContentValues key_value = new ContentValues();
						key_value.put("company_id", id);
						key_value.put("company_name", name);
						mDbWrite.insert("table_accident_company", null, key_value);
					}
					// onPostExecute re-reads this table through photoCategoryCaches to fill the
					// photo categories.
					JSONArray photo_category_array = checknewjson.getJSONArray("photo_category");
					for(int i=0;i<photo_category_array.length();i++){
						JSONObject object = photo_category_array.getJSONObject(i);
						String id = object.get("id").toString();
						String name = object.get("name").toString();
						ContentValues key_value = new ContentValues();
						key_value.put("category_id", id);
						key_value.put("name", name);
						mDbWrite.insert("table_photo_category", null, key_value);
					}
					
					mDbWrite.close();
					
					}
			}catch (Exception e) {
				e.printStackTrace();
				//如果登录信息失效，或者客户端异常导致无法连接到服务器，则提示重新登录
				if(e instanceof HttpHostConnectException){
					Intent intent = new Intent();
					intent.putExtra("RELOGIN", "isLost");
					intent.setClass(AccidentShowView.this, login.class);
					startActivity(intent);	
					finish();
				}
			} finally {
				// Closed here as well, so the database is not left open when parsing fails midway.
				if (mDbWrite != null && mDbWrite.isOpen()) {
					mDbWrite.close();
				}
				client.getConnectionManager().shutdown();
			}
			// The result is always "ok"; onPostExecute does not look at it.
			return "ok";
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The category cache is read again after the download into the list the photo adapter
			// shows. If it is still empty, no further download is started.
			photo_categoryListString.addAll(photoCategoryCaches());
			// Regroups the loaded photos against the new categories. If GetDetails has not
			// finished, photos is still empty and every category list stays empty until GetDetails
			// regroups.
			groupPhotos();
			photoAdatper.notifyDataSetChanged();
			LoadingHide();
 			super.onPostExecute(result);
 		}
	}
	//编辑完成后关闭本页面
	private class DataReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregisters and clears the field before finishing, so onDestroy skips its own
			// unregister.
			AccidentShowView.this.unregisterReceiver(dataReceiver);
			dataReceiver = null;
			finish();
			}
		}
	
	
	/**
	 * One photo list per category, index-aligned with photo_categoryListString; onCreate replaces
	 * it once, then groupPhotos only clears and refills it.
	 */
	private List<List<ImgInfo>> maplist=new ArrayList<List<ImgInfo>>();
	/**
	 * All photos of the loaded accident, set on the main thread from GetDetails' results.
	 */
	private List<ImgInfo> photos = new ArrayList<ImgInfo>();
	String imgurls[];
	ArrayList<ImgInfo> imglist;
	//获取事故详情
	private class GetDetails extends AsyncTask<Void,Void,String> {	
		/**
		 * Collected on the worker thread and handed to the activity only in onPostExecute, so the
		 * worker never touches the main-thread photo lists.
		 */
		private List<ImgInfo> loadedPhotos = new ArrayList<ImgInfo>();
		@Override
		protected void onPreExecute() {
			// Runs on the calling thread during execute, before onCreate continues.
			showLoading();//显示动画
		}

		@Override
		protected String doInBackground(Void... arg0) {
			//在这里对json对象进行操作（进行网络请求获取数据信息）
			int i;
			String str,result="";
			String details_url  =OaUrl+getString(R.string.url_accident_detail);
				/*请求对象*/
				HttpPost ContentRequest = new HttpPost(details_url);
				ContentRequest.setHeader("Cookie",phpsessidName + "=" + Psession);

				/**
				 * POST--需要提交参数
				 * List集合存放键值对
				 */
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The accident is identified by the id extra, not by accident_no.
				params.add(new BasicNameValuePair("accident_id",q_id));
				/*http的请求客户端*/
				HttpClient client = new DefaultHttpClient();
				try {
					HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
					/*请求对象的setEntity()传入该对象完成请求信息封装*/
					ContentRequest.setEntity(entity);
					/*用客户端向服务器发送请求信息的请求对象并接收响应*/
					HttpResponse httpResponse = client.execute(ContentRequest) ;
					//针对接受结果进行解析
					if(httpResponse.getStatusLine().getStatusCode() == 200)
					{
						//获取json
						result = EntityUtils.toString(httpResponse.getEntity());
					}
					// If the status is not 200, result stays empty, so building the JSONObject
					// throws and the catch reports a failed load (str null).
					JSONObject jsonobject = new JSONObject(result);
					// A missing key makes getString throw JSONException, which also ends in a
					// failed load.
					accidentInfo.setAccident_id(jsonobject.getString("accident_id"));
					accidentInfo.setAccident_no(jsonobject.getString("accident_no"));
					accidentInfo.setAccident_time(jsonobject.getString("accident_time"));
					accidentInfo.setLocation(jsonobject.getString("location"));
					accidentInfo.setForm(jsonobject.getString("form"));
					accidentInfo.setAccident_claims(jsonobject.getString("the_centre"));
					
					List<CarInfo> carInfolist =new ArrayList<CarInfo>();
					//获取车辆信息
					JSONArray user_array = jsonobject.getJSONArray("users");
					for(i=0;i<user_array.length();i++){
						JSONObject object = user_array.getJSONObject(i);
						CarInfo carInfo = new CarInfo();
						carInfo.setCar_no(object.getString("car_no"));
						// org.json returns the text "null" for a JSON null, so these three fields
						// map it to an empty string; the other fields keep "null" as text.
						carInfo.setDriver_licence(object.getString("driver_licence").equals("null") ? "" : object.getString("driver_licence"));
						carInfo.setHit_part(object.getString("hit_part"));
						carInfo.setInsurance_company(object.getString("insurance_company").equals("null") ? "":object.getString("insurance_company")) ;
						carInfo.setInsurance_no(object.getString("insurance_no").equals("null") ? "":object.getString("insurance_no"));
						carInfo.setName(object.getString("name"));
						carInfo.setUid(object.getString("id"));
						carInfolist.add(carInfo);
					}
					accidentInfo.setCarInfolist(carInfolist);
					List<AuditLogs> auditLogslist =new ArrayList<AuditLogs>();
					//获取审核流程信息
					JSONArray audit_logs_array = jsonobject.getJSONArray("audit_logs");
					for(i=0;i<audit_logs_array.length();i++){
						JSONObject object = audit_logs_array.getJSONObject(i);
						AuditLogs auditLogs = new AuditLogs();
						auditLogs.setAudit_status(object.getString("audit_status"));
						auditLogs.setAudit_suggestion(object.getString("audit_suggestion"));
						auditLogs.setAudit_time(object.getString("audit_time"));
						auditLogs.setAudit_user(object.getString("audit_user"));
						auditLogs.setId(object.getString("id"));
						auditLogslist.add(auditLogs);
					}
					accidentInfo.setAuditLogslist(auditLogslist);
					
					JSONArray photosArray = jsonobject.getJSONArray("photos");
					// The photos are only read here. groupPhotos sorts them into maplist on the main
					// thread, where the photo adapter reads it.
							 //添加照片信息环节
							 for(int j=0;j<photosArray.length();j++)
								{
									JSONObject img = photosArray.getJSONObject(j);
									String file_name=img.getString("file_name");
									String id = img.getString("id");
									String category = img.getString("category");
									// The stored file name is the full URL: the server base URL
									// followed by file_name.
									String imgurl = OaUrl+file_name;
									ImgInfo imgInfo = new ImgInfo();
									imgInfo.setFile_name(imgurl);
									imgInfo.setCategory(category);
									imgInfo.setId(id);
									loadedPhotos.add(imgInfo);
								}
					// This passes the activity's maplist, which groupPhotos fills for this
					// accident only in onPostExecute.
					accidentInfo.setImgInfolist(maplist); 
					str = "OK";	
			} catch (Exception e) {
				// String.valueOf turns a null message into text instead of passing null to Log.e.
				Log.e("accidentShowView", String.valueOf(e.getMessage()));
				str = null;
			} finally {
				client.getConnectionManager().shutdown();
			}
			return str;
		}
		@Override
		protected void onPostExecute(String result) {
					// On failure stopLoading(true) shows the no-data view and returns true,
					// skipping the rest; on success it returns false and the data is bound.
					if(!stopLoading(result==null)){
						isLoaded =true;
						// photos must be set before groupPhotos, which reads it.
						photos = loadedPhotos;
						groupPhotos();
						setData();
					    stopLoading(false) ;
						super.onPostExecute(result);
					}	
		}
		}
	
	//按照片栏目给照片分组
	private void groupPhotos() {
		// maplist is cleared and refilled in place rather than replaced, so the list handed to
		// ShowPhotoAdapter is the one that receives the photos. One list is added per cached
		// category, in cache order, so maplist index i always matches photo_categoryListString
		// index i. A photo whose category matches no cached category is left out. For categories
		// [A, B] and photos in B and C, maplist becomes [[], [B photo]].
		maplist.clear();
		for(int i=0;i<photo_categoryListString.size();i++){
			// Each cached category must have a category_id; photo categories are compared to it as
			// exact strings.
			String category_id = photo_categoryListString.get(i).get("category_id").toString();
			List<ImgInfo> imglist= new ArrayList<ImgInfo>();
			for(ImgInfo imgInfo : photos){
				if(imgInfo.getCategory().equals(category_id)){
					imglist.add(imgInfo);
				}
			}
			maplist.add(imglist);
		}
	}

	//将数据绑定到控件上
	public void setData(){
		// Binds the basic fields, adds one car row per car, then refreshes the photo list, which
		// groupPhotos has just filled.
		editloc.setText(accidentInfo.getLocation());
		editdate.setText(accidentInfo.getAccident_time());
		accident_form.setText(accidentInfo.getForm());
		claims_center.setText(accidentInfo.getAccident_claims());
		for(int i=0;i<accidentInfo.getCarInfolist().size();i++){
			addCarsInfo(i);
		}
		photoAdatper.notifyDataSetChanged();
	}
}
