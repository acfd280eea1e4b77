/*
 * Lets the user pick departments from a server-supplied list, then fetches the users of those
 * departments and hands them back to the calling activity. onCreate reads the base address and
 * session value from the "login" preferences and starts GetList, which posts A=get_Dept in the
 * background, fills mListItems and then either binds MyListAdapter or shows the no-data layout.
 * Row clicks, Chooseall and ChooseContrary keep the adapter's check flags and mChoosedItems in
 * step. OnOK joins the chosen dept_ids and runs GetDepartmentHumanTask, which posts A=get_USER
 * and, when users come back, returns them with result code 2; the back key and OnFinish return
 * with code 0.
 */
package com.td.list;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class deptchoose extends BaseActivity{
	/**
	 * Departments parsed from the get_Dept reply, one map per department with keys dept_name,
	 * dept_id and rate; a list row's position is its index here.
	 */
	private ArrayList<Map<String, Object>> mListItems;
	/**
	 * Departments currently checked, each a fresh map holding only dept_name and dept_id; OnOK
	 * reads dept_id from these.
	 */
	private ArrayList<Map<String, Object>> mChoosedItems;
	/**
	 * Users from the get_USER reply, with keys user_uid, user_name, user_id, priv_name and
	 * dept_name; this is the list passed back to the caller.
	 */
	private ArrayList<Map<String, Object>> userListItems;
	private SharedPreferences Shared;
	private String Address;
	private String OaUrl;
	private String Psession;
	private String weburl;
	private ListView humanchooselist;
	private MyListAdapter adapter;
	private MyListAdapter firstadapter;
	private String type;
	private LinearLayout nodata_layout;
	private ProgressDialog mpDialog;
	/**
	 * Shared by getView and ClickEvent, so it only holds whichever row was bound or clicked last.
	 */
	private ViewHolder holder=null;
	private static final int DEPT_CHOOSE_CODE = 0x00;
	/**
	 * Flipped on every Chooseall call; it starts false, so the first call checks every row.
	 */
	private Boolean isChooseAll=false;
	private String phpsessidName;
	/**
	 * InitProgress has to run before new GetList(), because the GetList constructor shows
	 * mpDialog.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deptchoose);
		Shared=getSharedPreferences("login", Context.MODE_PRIVATE);
		phpsessidName=getString(R.string.sessid_name);
		weburl=getString(R.string.url_dept_choose);
		humanchooselist = (ListView) findViewById(R.id.humanchooselist);
		nodata_layout=(LinearLayout)findViewById(R.id.nodata_layout);
		OaUrl=Shared.getString("OaUrl", "");
		Psession=Shared.getString("Psession", "");
		// Both requests post to this address: the stored base followed by the path from resources.
		Address=OaUrl+weburl;
		Intent intent=getIntent();
		// Decides whether get_USER carries type=message or type=email; any other value, null
		// included, sends neither.
		type=intent.getStringExtra("type");
		
		mListItems = new ArrayList<Map<String, Object>>();
		mChoosedItems = new ArrayList<Map<String, Object>>();
		userListItems = new ArrayList<Map<String, Object>>();
		InitProgress();
		new GetList().execute();
		humanchooselist.setOnItemClickListener(new ClickEvent());
		
	}
	
	
	/**
	 * Runs on GetList's background thread. It sends the session cookie and the form field
	 * A=get_Dept, joins the body's lines without line breaks, parses the result as a JSON array
	 * and appends one map per element to mListItems. A non-200 status leaves the list as it was;
	 * network or parse errors are printed and swallowed, so elements parsed before a failure stay
	 * in the list.
	 */
	public void getContactList(String path) throws Exception {
		HttpPost request = new HttpPost(path);
		System.out.println("按部门选取--deptchoose--getContactList--path=="+path);
		request.addHeader("Cookie", phpsessidName+"="+Psession);
		// 构造实体
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("A", "get_Dept"));

		
		DefaultHttpClient DefaultClient = new DefaultHttpClient();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(entity);
			HttpResponse response = DefaultClient.execute(request);
			StringBuilder str=new StringBuilder();
			if(response.getStatusLine().getStatusCode()==200){
				// InputStreamReader without a charset decodes with the platform default.
				BufferedReader buffer=new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				String s=buffer.readLine();
				while(s!=null){
					str.append(s);
					s=buffer.readLine();
				}
				buffer.close();
				String result=str.toString();
				System.out.println("按部门选取--deptchoose--getContactList--result=="+result);
				JSONArray deptArray = new JSONArray(result); 
				int count = deptArray.length();
				for (int i = 0; i < count; i++) {
					JSONObject jsonobject = deptArray.getJSONObject(i);
					// optString gives an empty string for a missing key; rating is stored under
					// "rate", which getView parses as an indent level.
					String rate= jsonobject.optString("rating");
					String dept_name= jsonobject.optString("dept_name");
					String dept_id= jsonobject.optString("dept_id");
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("dept_name", dept_name);
					map.put("dept_id", dept_id);
					map.put("rate", rate);
					mListItems.add(map);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including after an exception, so the client's connections are
			// always released.
			DefaultClient.getConnectionManager().shutdown();
		}
		
	}
	/**
	 * The constructor runs on the thread that creates the task (onCreate), so the dialog is up
	 * before the background work starts.
	 */
	private class GetList extends AsyncTask<Void, Void, String> {

		public GetList() {
			mpDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {

			try {
				getContactList(Address);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The return value is unused; onPostExecute reads mListItems directly.
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			mpDialog.dismiss();
			// An empty list, whether from no departments, a bad status or a failed request, shows
			// nodata_layout instead of the list.
			if (mListItems != null && mListItems.size() != 0) {
				nodata_layout.setVisibility(View.GONE);
				humanchooselist.setVisibility(View.VISIBLE);
				// The adapter wraps mListItems itself, so list positions and mListItems indexes
				// match; Chooseall and ChooseContrary do nothing until it exists.
				adapter=new MyListAdapter(mListItems, deptchoose.this);
				humanchooselist.setAdapter(adapter);
			} else {
				nodata_layout.setVisibility(View.VISIBLE);
				humanchooselist.setVisibility(View.GONE);
			}

		}
	}
	
	
	/**
	 * One dialog is built here and reused by both tasks.
	 */
	private void InitProgress() {
		String Finding = getString(R.string.finding_please_wait);
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(Finding);
		mpDialog.setIndeterminate(false);
	}
	
	public void InitListView() {
	}
	
	/**
	 * Joins the chosen dept_ids in selection order with commas; for example, ids "3" then "7" give
	 * Q_ID "3,7", and a single choice gets no comma. With nothing chosen it shows a toast and
	 * sends nothing.
	 */
	public void OnOK(View v)
	{
		String Q_ID="";
		if(mChoosedItems.size() <= 0)
		{
			Toast.makeText(this, "请选择要发送的人员", Toast.LENGTH_SHORT).show();
			return;
		}
		for(int i=0;i<mChoosedItems.size();i++)
		{
			
			Q_ID=Q_ID+mChoosedItems.get(i).get("dept_id");
			if(i<mChoosedItems.size()-1){
				Q_ID=Q_ID+",";
			}
		}
			new GetDepartmentHumanTask().execute(Q_ID);
	}
	
	/**
	 * Posts A=get_USER with the joined Q_ID. getString throws when a key is missing, so an element
	 * lacking any of the five fields ends the loop through the catch, keeping the users already
	 * added.
	 */
	private class GetDepartmentHumanTask extends AsyncTask<String, Void, Void> {

		public GetDepartmentHumanTask() {
			mpDialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			String Q_ID=params[0];
			HttpPost request = new HttpPost(Address);
			request.addHeader("Cookie", phpsessidName+"="+Psession);
			// 构造实体
			List<NameValuePair> paramslist = new ArrayList<NameValuePair>();
			paramslist.add(new BasicNameValuePair("A", "get_USER"));
			paramslist.add(new BasicNameValuePair("Q_ID", Q_ID));
			// The comparison is case-sensitive, so only the exact lowercase values add a type
			// field.
			if("message".equals(type)){
				paramslist.add(new BasicNameValuePair("type", "message"));
			}else if("email".equals(type)){
				paramslist.add(new BasicNameValuePair("type", "email"));
			}
			
			System.out.println("按部门选取,获取部门人员--deptchoose--OnOK--Q_ID=="+Q_ID);
			
			DefaultHttpClient DefaultClient = new DefaultHttpClient();
			try {
				HttpEntity entity = new UrlEncodedFormEntity(paramslist, "UTF-8");
				request.setEntity(entity);
				HttpResponse response = DefaultClient.execute(request);
				StringBuilder str=new StringBuilder();
				if(response.getStatusLine().getStatusCode()==200){
					BufferedReader buffer=new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					String s=buffer.readLine();
					while(s!=null){
						str.append(s);
						s=buffer.readLine();
					}
					buffer.close();
					String result=str.toString();
					System.out.println("按部门选取,获取部门人员--deptchoose--OnOk--result=="+result);
					JSONArray userArray = new JSONArray(result); 
					int count = userArray.length();
					for (int i = 0; i < count; i++) {
						JSONObject jsonobject = userArray.getJSONObject(i);
						String user_uid = jsonobject.getString("user_uid");
						String user_name = jsonobject.getString("user_name");
						String user_id = jsonobject.getString("user_id");
						String priv_name = jsonobject.getString("priv_name");
						String dept_name = jsonobject.getString("dept_name");
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("user_uid", user_uid);
						map.put("user_name", user_name);
						map.put("user_id", user_id);
						map.put("priv_name", priv_name);
						map.put("dept_name", dept_name);
						userListItems.add(map);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DefaultClient.getConnectionManager().shutdown();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			mpDialog.dismiss();
			// An empty result (bad status, error or empty array) keeps the activity open with a
			// toast so the user can choose again.
			if(userListItems.size()==0){
				Toast.makeText(context, "选择部门人员失败，请重新选择!", Toast.LENGTH_SHORT).show();
			}else{
				  Intent intent = new Intent();
			      Bundle bundle = new Bundle();
			      bundle.putSerializable("mChoosedItems", userListItems);
			      intent.putExtras(bundle);
			      // Code 2 marks success, while Finish reports 0.
			      setResult(2, intent);
			      finish();
			}

		}
	}
	
	
	public void OnFinish(View v)
	{
		Finish();
	}
	
	/**
	 * Returns whatever userListItems holds with code 0; because the success path has already
	 * finished the activity, this is normally an empty list.
	 */
	public void Finish()
	{
		Intent intent = new Intent();
	    Bundle bundle = new Bundle();
	    bundle.putSerializable("mChoosedItems", userListItems);
	    intent.putExtras(bundle);
	    setResult(0, intent);
	    finish();
	}
	/**
	 * Clears mChoosedItems, then either checks every row and adds each department, or unchecks
	 * every row and leaves the selection empty. The flag alternates per call no matter what single
	 * clicks did in between.
	 */
	public void Chooseall(View view) {
		if(adapter==null){
			return;
		}
		
		isChooseAll=!isChooseAll;
		System.out.println("isChooseAll===="+isChooseAll);
		if(mChoosedItems.size()>0){
			mChoosedItems.clear();
		}
		if(isChooseAll){
			for(int i=0;i<humanchooselist.getCount();i++){
				adapter.setCheckItem(i, true);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("dept_name", mListItems.get(i).get("dept_name"));
				map.put("dept_id", mListItems.get(i).get("dept_id"));
				mChoosedItems.add(map);		
				
			}
		}else{
			for(int i=0;i<humanchooselist.getCount();i++){
				adapter.setCheckItem(i, false);		
			}
		}
		adapter.notifyDataSetChanged();
		
	}
	/**
	 * Inverts every row and rebuilds mChoosedItems from scratch with only the rows that end up
	 * checked; for example, with rows 0 and 2 of four checked, rows 1 and 3 become checked and are
	 * the only entries. isChooseAll is left unchanged.
	 */
	public void ChooseContrary(View view) {
		if(adapter==null){
			return;
		}
		
		if(mChoosedItems.size()>0){
			mChoosedItems.clear();
		}
			for(int i=0;i<humanchooselist.getCount();i++){
				if(adapter.getCheckItem(i)){
					adapter.setCheckItem(i, false);	
				}else{
					adapter.setCheckItem(i, true);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("dept_name", mListItems.get(i).get("dept_name"));
					map.put("dept_id", mListItems.get(i).get("dept_id"));
					mChoosedItems.add(map);	
				}
					
			}
		adapter.notifyDataSetChanged();
	}
	/**
	 * Toggles the clicked row's checkbox through the holder in its tag, copies the new state into
	 * the adapter so rebinding keeps it, then adds the department or drops the entries whose
	 * dept_id matches.
	 */
	private class ClickEvent implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			holder = (ViewHolder) view.getTag();

	        holder.checkchoosed.toggle();//触发选项的变化
			
	        if(mListItems.size()==0){
	        	firstadapter.setCheckItem(position, holder.checkchoosed.isChecked());
	        	mChoosedItems.remove(position);
	        }else{
	        	adapter.setCheckItem(position, holder.checkchoosed.isChecked());

	            if(holder.checkchoosed.isChecked()){
	            	Map<String, Object> map = new HashMap<String, Object>();
	        		map.put("dept_name", mListItems.get(position).get("dept_name"));
	        		map.put("dept_id", mListItems.get(position).get("dept_id"));
	        		mChoosedItems.add(map);	
	        		System.out.println(mChoosedItems);
	        		
	            }else{
	            	
	            	for(int i=0;i<mChoosedItems.size();i++){
	            		String choosedid=(String) mChoosedItems.get(i).get("dept_id");
	    				// Ids are compared as strings, so matching depends on the exact text the
	    				// server sent.
	    				String listid=(String) mListItems.get(position).get("dept_id");
	                	if(choosedid.equals(listid)){
	                		mChoosedItems.remove(i);
	                	}
	    			}
	            }
	        }
		}
	}
	/**
	 * Keeps a check flag per position in map and the checked positions in state, in the order they
	 * were checked. The constructor sets every position to false when mChoosedItems is empty;
	 * otherwise a position is true if a chosen entry has the same user_uid.
	 */
	public class MyListAdapter extends BaseAdapter {
		private ArrayList<Map<String, Object>> list;
		private LayoutInflater inflater;
	 	private Map<Integer, Boolean> map;
	 	private List<Integer> state;
		
		public MyListAdapter(ArrayList<Map<String, Object>> list,Context context) {
			inflater = LayoutInflater.from(context);
			this.list = list;
			map=new HashMap<Integer, Boolean>();
			state=new ArrayList<Integer>();
			for(int i=0;i<list.size();i++){
				if(mChoosedItems.size()!=0){
					for(int j=0;j<mChoosedItems.size();j++){
						if(list.get(i).get("user_uid").equals(mChoosedItems.get(j).get("user_uid"))){
							map.put(i, true);
							break;
						}else{
							map.put(i, false);
						}
					}
				}else{
					map.put(i, false);
				}
				
				
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
		
		/**
		 * Removing the position first keeps state free of duplicates; the Integer cast makes this
		 * remove(Object) rather than remove by index.
		 */
		public void setCheckItem(int position,Boolean isChecked){
			map.put(position, isChecked);
			if(state.contains(position)){
				state.remove((Integer)position);
            }
            if(isChecked){
            	state.add(position);
            }
		}
		
		/**
		 * Returns null for a position never set; the constructor sets every position below the
		 * list size.
		 */
		public Boolean getCheckItem(int position){
			return map.get(position);
		}
		
    	/**
    	 * Checked positions as longs, in the order they were checked.
    	 */
    	public long[] getCheckItemIds(){
			int count=state.size();
			long [] ids=new long[count];
			for(int i=0;i<count;i++){
				ids[i]=state.get(i);
			}
			return ids;
		}
		

		/**
		 * Reuses the recycled row's holder and indents the name by two spaces for each rate level
		 * above 1, so rate "3" gives four leading spaces and "1" gives none; rate must be an
		 * integer string or parseInt throws.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.deptitem, null);
				holder.deptName = (TextView) convertView.findViewById(R.id.textView1);
				holder.deptid = (TextView) convertView.findViewById(R.id.textView4);
				holder.checkchoosed = (CheckBox) convertView.findViewById(R.id.checkBox1);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String rate=(String) list.get(position).get("rate");
			String dept_name=(String) list.get(position).get("dept_name");
			String dept_id=(String) list.get(position).get("dept_id");
			
			int kongge=Integer.parseInt(rate);
			for(int i=1;i<kongge;i++){
				dept_name="  "+dept_name;
			}
			holder.deptName.setText(dept_name);
			holder.deptid.setText(dept_id);
			// Set on every bind, because a recycled view still shows the previous row's check
			// state.
			holder.checkchoosed.setChecked(map.get(position));
			
			return convertView;

		}


	}
	/**
	 * Caches a row's three views and is stored as that row's tag.
	 */
	public final class ViewHolder {
		public TextView deptName;
		public CheckBox checkchoosed;
		public TextView deptid;
	}
	
	/**
	 * The first back press returns through Finish with code 0; repeated back events are consumed
	 * without calling Finish again.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Finish();
		} 
		// Only the back key is consumed here; other keys reach the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
