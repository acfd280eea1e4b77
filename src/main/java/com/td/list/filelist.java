/*
 * Shows a server-side file browser with three categories: personal, shared and public files. Each
 * list is fetched by an HTTP POST that carries the stored session cookie, and the JSON array reply
 * is turned into maps held in the static mListItems, which MyListAdapter reads. Getlist loads a
 * category's root (Q_ID "0") behind a loading animation. GetFolderArrayTask loads one folder
 * behind a progress dialog. Opening a folder pushes an id onto parentIDList, and OnBack pops it to
 * return; now_sort and parentID from the reply decide which of the two back buttons is shown.
 */
package com.td.list;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.view.fileview;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class filelist extends BaseActivity {
	/**
	 * The adapter reads this list directly on every call, so each load replaces the whole list
	 * before a new adapter is set.
	 */
	private static LinkedList<Map<String,Object>> mListItems;
	private MyListAdapter adapter;
	private LinearLayout textnull;
	private SharedPreferences Shared;
	/**
	 * now_sort keeps the last non-empty sort_id from a folder reply. It is compared with parentID
	 * to choose between btnback and btnbacktomain.
	 */
	private String phpsessidName,OaUrl,Psession,weburl,now_sort="0";
	private LinearLayout layout;
	private AnimationDrawable animation;
	private ImageView loadinggif;
	private Button btnbacktomain,btnback;
	/**
	 * Sent as the FTYPE parameter with every request. The three category handlers change it before
	 * reloading.
	 */
	private String FTYPE = "personal";
	private ListView mlistview;
	private float density;
	private ProgressDialog progressDialog;
	/**
	 * Stack of folder ids. ClickEvent pushes one when a folder is opened; OnBack pops it, and so
	 * does getFolderArray when a folder is empty.
	 */
	private LinkedList <String>parentIDList=new LinkedList<String>();
	private String parentID = "0";
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filelist);
        // mpDialog comes from BaseActivity; GetFolderArrayTask shows and dismisses it.
        progressDialog = mpDialog;
		phpsessidName = getString(R.string.sessid_name);
		// The "login" preferences supply the server base URL and the session value. Both default
		// to "" when absent.
		Shared = getSharedPreferences("login",MODE_PRIVATE);
		weburl = getString(R.string.url_file_folder);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		loadinggif.setVisibility(View.VISIBLE);
		btnbacktomain = (Button) findViewById(R.id.btnbacktomain);
		btnback = (Button) findViewById(R.id.btnback);
		textnull = (LinearLayout) findViewById(R.id.nodata_layout);
		mlistview = (ListView) findViewById(R.id.filelist);
		// The cast requires the image's background to be an AnimationDrawable; Getlist starts and
		// stops it.
		animation = (AnimationDrawable) loadinggif.getBackground();
		// First load shows the root of the default "personal" category.
		new Getlist().execute();
		DisplayMetrics dm = new DisplayMetrics();
		this.density=this.getResources().getDisplayMetrics().density;
		mlistview.setOnItemClickListener(new ClickEvent());
		mlistview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}

	/**
	 * FTYPE is set before execute because the background request reads it. Clearing the stack
	 * makes a later OnBack close the screen instead of going to a folder of the previous category.
	 */
	public void personalfile(View view){
		System.out.println("点击个人文件");
		FTYPE= "personal";
		new Getlist().execute();
		parentIDList.clear();
	}
	public void sharefile(View view){
		System.out.println("点击共享文件");
		FTYPE= "share";
		new Getlist().execute();
		parentIDList.clear();
	}
	public void publicfile(View view){
		System.out.println("点击公共文件");
		FTYPE= "public";
		new Getlist().execute();
		parentIDList.clear();
	}

	/**
	 * Posts A=loadList, FTYPE and Q_ID, and returns one map per array element with six string
	 * keys. A non-200 status gives an empty list. Errors inside the try are printed and swallowed,
	 * so the caller gets whatever items were parsed before the failure.
	 */
	public LinkedList<Map<String, Object>> getJSONArray(String path,String Q_ID) throws Exception {
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		HttpPost request = new HttpPost(path);
		
		// The session is sent as a cookie named by the sessid_name string resource.
		request.setHeader("Cookie",  phpsessidName + "=" + Psession);
		// 利用BasicNameValuePair来存储参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("A", "loadList"));
		params.add(new BasicNameValuePair("FTYPE", FTYPE));
		params.add(new BasicNameValuePair("Q_ID", Q_ID));
		
		// 发出并接收响应
		HttpClient httpClient = new DefaultHttpClient();
		try {
			//UrlEncodedFormEntity实例，这个类在API说明中说道：一个由URL编码并用于正文里的HTTP POST请求的实体。
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(entity);

			HttpResponse httpResponse = httpClient.execute(request);

			StringBuilder str = new StringBuilder();
			// 如果返回成功就是200
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 获得该实体的流对象
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity().getContent()));

				// Lines are joined without separators, which leaves a JSON document parseable.
				for (String s = buffer.readLine(); s != null; s = buffer
						.readLine()) {
					str.append(s);
				}

				String result = str.toString();
				System.out.println("result----------"+result);
       			// Any reply that is not a JSON array throws here and ends in the catch, so the
       			// result is an empty list.
       			JSONArray fileArray = new JSONArray(result);
				// 获获取JSON的长度
				int length = fileArray.length();
				// 遍历获取到的JSON的值
				for (int i = 0; i < length; i++) {
					// 获取arr数组中索引为i的JSONObject对象
					JSONObject item = fileArray.getJSONObject(i);	
					// getString throws when a key is missing, so one incomplete item stops the
					// loop and keeps only the items before it.
					String q_id = item.getString("q_id");
					String file_type = item.getString("file_type");
					String name = item.getString("name");
					String send_time = item.getString("send_time");
					String file_ext = item.getString("file_ext");
					String has_attachment = item.getString("has_attachment");
					// 将JSON的值放入到Map中
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("q_id", q_id);
					map.put("file_type", file_type);
					map.put("name", name);
					map.put("send_time", send_time);
					map.put("file_ext", file_ext);	
					map.put("has_attachment", has_attachment);
					// 将MAP放入到LIST中
					list.add(map);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// A new client is made per call, and it is shut down here whether the request
			// succeeded or not.
			httpClient.getConnectionManager().shutdown();
		}
		return list;
	}
	/**
	 * Same request as getJSONArray, with the folder id as Q_ID. It also handles an empty folder,
	 * reads sort_id and parent_id into shared fields, and switches the back buttons on the UI
	 * thread.
	 */
	public LinkedList<Map<String, Object>> getFolderArray(String path,String parentid) throws Exception {
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		HttpPost request = new HttpPost(path);
		
		request.setHeader("Cookie",  phpsessidName + "=" + Psession);
		// 利用BasicNameValuePair来存储参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("A", "loadList"));
		params.add(new BasicNameValuePair("FTYPE", FTYPE));
		params.add(new BasicNameValuePair("Q_ID", parentid));
		
		// 发出并接收响应
		HttpClient httpClient = new DefaultHttpClient();
		try {
			//UrlEncodedFormEntity实例，这个类在API说明中说道：一个由URL编码并用于正文里的HTTP POST请求的实体。
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(entity);

			HttpResponse httpResponse = httpClient.execute(request);

			StringBuilder str = new StringBuilder();
			// 如果返回成功就是200
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 获得该实体的流对象
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity().getContent()));

				for (String s = buffer.readLine(); s != null; s = buffer
						.readLine()) {
					str.append(s);
				}

				String result = str.toString();
				// The reply is the JSON string "NODATA", quotes included. The toast has to run on
				// the UI thread. The id ClickEvent just pushed is popped, and the current
				// mListItems is returned so the screen keeps the list it already shows.
				if(result.equals("\"NODATA\""))
				{					
					runOnUiThread(new Runnable() {
                        public void run() {
                        	showtoast();
                        }
                   });
					parentIDList.removeLast();
					return mListItems;
				}
       			JSONArray fileArray = new JSONArray(result);
				// 获获取JSON的长度
				int length = fileArray.length();
				// 遍历获取到的JSON的值
				for (int i = 0; i < length; i++) {
					// 获取arr数组中索引为i的JSONObject对象
					JSONObject item = fileArray.getJSONObject(i);	
					String q_id = item.getString("q_id");
					String file_type = item.getString("file_type");
					String name = item.getString("name");
					String send_time = item.getString("send_time");
					String file_ext = item.getString("file_ext");
					String has_attachment = item.getString("has_attachment");
					// optString yields "" for a missing key, so only non-empty values overwrite
					// now_sort and parentID. When several items carry values, the last one wins.
					String sort_id = item.optString("sort_id");
					String parent_id = item.optString("parent_id");
					if(sort_id.length()>0)
					{
						now_sort=sort_id;
					}
					if(parent_id.length()>0)
					{
						parentID=parent_id;
					}
					// 将JSON的值放入到Map中
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("q_id", q_id);
					map.put("file_type", file_type);
					map.put("name", name);
					map.put("send_time", send_time);
					map.put("file_ext", file_ext);	
					map.put("has_attachment", has_attachment);
					map.put("parent_id",parent_id);
					// 将MAP放入到LIST中
					list.add(map);
				}
				// Example: sort_id "7" and parent_id "7" shows only btnbacktomain; parent_id "3"
				// with sort_id "7" shows only btnback.
				runOnUiThread(new Runnable(){
					public void run() {
						if(now_sort.equals(parentID)){
							btnback.setVisibility(View.GONE);
							btnbacktomain.setVisibility(View.VISIBLE);
						}
						else 
						{
							btnback.setVisibility(View.VISIBLE);
							btnbacktomain.setVisibility(View.GONE);
						}
					}
				});		
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return list;

	}
	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams.
	 */
	public static byte[] readStream(InputStream inputStream) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			bout.write(buffer, 0, len);
		}
		bout.close();
		inputStream.close();

		return bout.toByteArray();
	}
	public void OnBackToMain(View view)
	{
		finish();
	}
	/**
	 * An empty stack closes the screen. Otherwise the popped id is reloaded. "0" goes through
	 * Getlist, which always asks for Q_ID "0". Example: at root, tap folder A and "0" is pushed;
	 * inside A, tap B and A's id is pushed. Back reloads A, then back again reloads the root.
	 */
	public void OnBack(View view)
	{
		if(parentIDList.isEmpty()){
			finish();
		}
		else {		 
			parentID=parentIDList.removeLast();
			System.out.println("OnBack--------parentID====="+parentID);
			if(parentID.equals("0")){
				try 
				{
					btnback.setVisibility(View.GONE);
					btnbacktomain.setVisibility(View.VISIBLE);
					new Getlist().execute();
				} catch (Exception e) {e.printStackTrace();}
			}
			else {
				try 
				{
					new GetFolderArrayTask().execute(OaUrl+weburl,parentID);
				} catch (Exception e) {e.printStackTrace();}	
			}
		}
	}
	/**
	 * A first press of the back key triggers whichever back button is visible. Repeated presses
	 * are consumed without action, and other keys go to the default handling.
	 */
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{  
	    boolean ret = true;  
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
	    {  
	        if(btnbacktomain.getVisibility()==View.VISIBLE)
	        {
	        	btnbacktomain.performClick();
	        }
	        else {
	        	btnback.performClick();
			}	    	
	    }  	    
	    else {  
	        ret = super.onKeyDown(keyCode, event); 
	    }  	 
	    return ret;  
	}
	/**
	 * Every method reads the static mListItems, so the adapter always shows that field's current
	 * contents.
	 */
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		public MyListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		public int getCount() {
			return mListItems.size();
		}
		public Object getItem(int position) {
			return mListItems.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		@SuppressWarnings("deprecation")
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call, so the attachment icon starts from the
			// layout's default state each time.
			convertView = inflater.inflate(R.layout.fileitem, null);
			
			TextView nameText = (TextView) convertView.findViewById(R.id.nameText);
			TextView file_typeText = (TextView) convertView.findViewById(R.id.filetypeText);
			TextView send_timeText = (TextView) convertView.findViewById(R.id.send_timeText);
			TextView q_idText = (TextView) convertView.findViewById(R.id.q_idText);
			TextView file_extText = (TextView) convertView.findViewById(R.id.fileextText);
			ImageView filetype = (ImageView) convertView.findViewById(R.id.imgfile);
			ImageView attach = (ImageView) convertView.findViewById(R.id.imgattach);
			TextView parent_idText = (TextView) convertView.findViewById(R.id.parent_idText);
			
			String file_ext = (String) mListItems.get(position).get("file_ext");
			nameText.setText((String) mListItems.get(position).get("name"));
			file_typeText.setText((String) mListItems.get(position).get("file_type"));
			send_timeText.setText((String) mListItems.get(position).get("send_time"));
			q_idText.setText((String) mListItems.get(position).get("q_id"));
			file_extText.setText(file_ext);
			parent_idText.setText((String)mListItems.get(position).get("parent_id"));
			
			
			// Folders need an empty extension and the type "folder". Extensions are compared
			// case-sensitively, and an unlisted extension keeps the layout's default image.
			String file_type = (String) file_typeText.getText();
			String isattach = (String) mListItems.get(position).get("has_attachment");
			if(file_ext.equals("") && file_type.equals("folder")){
				filetype.setBackgroundResource(R.mipmap.folder_64);
			}else if(file_ext.equals("doc")||file_ext.equals("docx")){
				filetype.setBackgroundResource(R.mipmap.file_word_64);
			}else if(file_ext.equals("xls")||file_ext.equals("xlsx")){
				filetype.setBackgroundResource(R.mipmap.file_excel_64);
			}else if(file_ext.equals("ppt")||file_ext.equals("pptx")){
				filetype.setBackgroundResource(R.mipmap.file_powerpoint_64);
			}else if(file_ext.equals("pdf")){
				filetype.setBackgroundResource(R.mipmap.file_pdf_64);
			}else if(file_ext.equals("jpg")|file_ext.equals("jpeg")|file_ext.equals("png")|file_ext.equals("gif")){
				filetype.setBackgroundResource(R.mipmap.file_image_64);
			}
			if(isattach.equals("1")){
				attach.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}
	/**
	 * The constructor shows the dialog, so the task must be created on the UI thread. items starts
	 * as the current list, so if getFolderArray throws, that list is shown again.
	 */
	private class GetFolderArrayTask extends AsyncTask<String,Void,Void>	//通过url地址获取数据，子线程作后台操作,显示mpdailog
	{
		private LinkedList<Map<String,Object>> items = mListItems;
		public GetFolderArrayTask(){
			progressDialog.setMessage("正在加载,请稍后...");
			progressDialog.show();
		}
		@Override
        protected Void doInBackground(String... params) {
			 // Parameters are expected in the order base URL, then folder id.
			 String path = params[0];
			 String id = params[1];
			try {
				items = getFolderArray(path,id);
			} catch (Exception e) {e.printStackTrace();}
			return null;
		}
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mListItems = items;
            progressDialog.dismiss();  //取消对话框           
            // An empty result hides the list and shows the no-data layout.
            if(mListItems.size()==0){

            	mlistview.setVisibility(View.GONE);
            	textnull.setVisibility(View.VISIBLE);
            }
            else {

				mlistview.setVisibility(View.VISIBLE);
				textnull.setVisibility(View.GONE);
				adapter = new MyListAdapter(filelist.this);
				mlistview.setAdapter(adapter);			
			}
		}
	}
	/**
	 * Always loads the root of the current FTYPE. The constructor shows the loading layout and
	 * restarts the animation from the start, so it also has to run on the UI thread.
	 */
	private class Getlist extends AsyncTask<Void,Void,LinkedList<Map<String,Object>>>	//通过url地址获取数据，子线程作后台操作
	{
		public Getlist(){
			layout.setVisibility(View.VISIBLE);
			if(animation.isRunning()){
				animation.stop();
			}
        	animation.start();
		}
		
		@Override
		protected LinkedList<Map<String,Object>> doInBackground(Void... param) {
            try {
            	return getJSONArray(OaUrl+weburl,"0");
			} catch (Exception e) {e.printStackTrace();}
			// Reached only when getJSONArray throws outside its own try; the list already shown is
			// returned again.
			return mListItems;
		}
		@Override
        protected void onPostExecute(LinkedList<Map<String, Object>> result) {
            super.onPostExecute(result);
            // The static list is replaced before the adapter is created, because the adapter reads
            // it directly.
            mListItems = result;
            animation.stop();
            layout.setVisibility(View.GONE);
            try {
            	if(mListItems.size()==0){
            		layout.setVisibility(View.GONE);
            		textnull.setVisibility(View.VISIBLE);
            		mlistview.setVisibility(View.GONE);
            	}
            	else {
            		layout.setVisibility(View.GONE);
					textnull.setVisibility(View.GONE);
					mlistview.setVisibility(View.VISIBLE);
            		adapter = new MyListAdapter(getApplicationContext());
            		mlistview.setAdapter(adapter);
				}
            	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Type, id and parent id are read from the row's text views rather than from mListItems.
	 */
	private class ClickEvent implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			TextView file_typeText = (TextView) view.findViewById(R.id.filetypeText);
			TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
			String file_type = (String) file_typeText.getText();
			String q_id = (String) q_idText.getText();
			if(file_type.equals("folder"))
			{
				try 
				{
					TextView parent_idText = (TextView) view.findViewById(R.id.parent_idText);
					parentID=parent_idText.getText().toString();
					// Rows from a root load have no parent_id key, because getJSONArray does not
					// store one. Their empty text becomes "0", which OnBack later maps to a
					// Getlist reload.
					if(parentID.length()==0) parentID="0";
					parentIDList.add(parentID);
					new GetFolderArrayTask().execute(OaUrl+weburl,q_id);
				} catch (Exception e) {e.printStackTrace();}
				
			}
			else{
				//文件在线预览
				Intent intent=new Intent(filelist.this,fileview.class);
				intent.putExtra("q_id", q_id);
				startActivity(intent);
			}					
		}
	}	
	/**
	 * Shows a custom-layout toast with white text, stretched across the top. The offset is 50
	 * density-independent pixels: at density 2.0 it sits 100 pixels down.
	 */
	public void showtoast()
	{
		 String folder_is_empty=getString(R.string.folder_is_empty);
		 LayoutInflater inflater = getLayoutInflater();  //调用Activity的getLayoutInflater()		 
	     View toastRoot = inflater.inflate(R.layout.toast, null);  
	     Toast toast = new Toast(getApplicationContext());  
         toast.setView(toastRoot);  
         TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
         tv.setTextColor(Color.WHITE);
         tv.setText(folder_is_empty);
         toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int)(50*density));
         toast.show();	 
	}
	/**
	 * Reloads the current category's root and shows only the back-to-main button.
	 */
	public void BackToRoot(View view)
	{
		new Getlist().execute();
		btnback.setVisibility(View.GONE);
		btnbacktomain.setVisibility(View.VISIBLE);
	}

}
