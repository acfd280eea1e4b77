/*
 * Shows the organization as a checkable tree and hands the chosen people back to the caller or to
 * the server. onCreate reads the login session and the request code, then getUpDateAsync sends the
 * MD5 of the cached org.xml to the server. The "type" in the reply decides whether getDateAsync
 * downloads a fresh copy before PullParser builds the list for SimpleTreeAdapter. OnOK turns the
 * checked nodes into maps and, depending on requestcode, either returns them, creates a group or
 * adds users to one. onActivityResult relays picks made in humanchooselist.
 */
package com.zalrofen.tree_structure;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.FileUtil;
import com.td.lib.HttpRequest;
import com.td.list.humanchooselist;
import com.td.utils.Md5Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Tree_Structure_Activity extends BaseActivity
{
	
	/**
	 * Built in getDateAsync.onPostExecute once the list is parsed; OnOK reads the checked nodes
	 * from it.
	 */
	private SimpleTreeAdapter mAdapter;
	/**
	 * Flat node list from PullParser, replaced by each parse and passed to the adapter.
	 */
	private List<FileBean> mDatas = new ArrayList<FileBean>();
	private ListView mTree;

	private LinearLayout nodata_layout;

	private ImageView loadinggif;

	private AnimationDrawable anim;
	
	/**
	 * Path appended to OaUrl to download the full org XML when the server answers "update".
	 */
	private String weburl;

	private String OaUrl;

	/**
	 * Session cookie name from resources, paired with Psession in every request this class sends.
	 */
	private static String phpsessidName;

	private String Psession;

	private SharedPreferences Shared;

	private HttpRequest httpRequest;
	
	private static final int ADD_RECEIVER_CODE = 1;
	
	private static final int ADD_COPY_CODE = 2;
	
	private Button buttonok;
	
	private EditText editname;
	
	/**
	 * People passed in by the caller under "choosed"; null when the intent carries none.
	 */
	private ArrayList<Map<String, Object>> choosed;
	
	/**
	 * Selects the behavior of OnOK and onActivityResult. Modes 1, 2 and 8 return the picked list,
	 * 3 creates a group and 4 adds people to group_id.
	 */
	private int requestcode = 0;
	
	/**
	 * Working pick list: a copy of choosed, extended with the checked tree nodes in OnOK, and the
	 * list that is returned or sent.
	 */
	private ArrayList<Map<String, Object>> mChoosedItems;
	
	private TextView title;
	
	private String actType;
	
	/**
	 * Comma-joined user_uid values with a trailing comma; uids 12 and 15 give "12,15,". Sent as
	 * group_uid in both POST bodies.
	 */
	private String group_uid = "";
	
	private String group_name = "未定义的群组名";
	
	/**
	 * Target group for mode 4, taken from the intent; when it is null, humanchooselist receives no
	 * group_id extra.
	 */
	private String group_id = "";
	
	private LinearLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tree_structure_activity);
		
		httpRequest = new HttpRequest();
		
		buttonok = (Button) findViewById(R.id.button_ok);
		
		editname = (EditText) findViewById(R.id.editname);
		
		title = (TextView) findViewById(R.id.textView1);
		
		phpsessidName = getString(R.string.sessid_name);

		Shared = getSharedPreferences("login", Context.MODE_PRIVATE);

		weburl = getString(R.string.org_url);
		
		// Server base address and session value saved at login, read once here and used by every
		// request below.
		OaUrl = Shared.getString("OaUrl", "");

		Psession = Shared.getString("Psession", "");
		
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		
		// 显示数据联网等待进度条
		loadinggif = (ImageView) findViewById(R.id.imageView2);

		nodata_layout = (LinearLayout) findViewById(R.id.nodata_layout);
		
		Intent intent = getIntent();
		
		requestcode = intent.getIntExtra("request", 0);
		
		choosed = new ArrayList<Map<String, Object>>();
		
		// Replaces the empty list above, so choosed ends up null if the intent has no such extra.
		choosed = (ArrayList<Map<String, Object>>) intent.getSerializableExtra("choosed");
		
		group_id = intent.getStringExtra("group_id");
		
		actType = intent.getStringExtra("type");
		
		mChoosedItems = new ArrayList<Map<String, Object>>();
		
		if(requestcode==3){
			title.setText(getString(R.string.create_group_message));
			
		} else if(requestcode==4){
			title.setText(getString(R.string.add_group_message));
		}
		
		if(choosed!=null){
			// ArrayList.clone is shallow: the list is new, but the maps inside are shared with
			// choosed.
			mChoosedItems = (ArrayList<Map<String, Object>>) choosed.clone();
		}

		anim = new AnimationDrawable();

		loadinggif.setVisibility(View.VISIBLE);
		// The running drawable is the ImageView background, so the instance created above is
		// discarded. Stopping first makes start take effect even if the animation was already
		// running.
		anim = (AnimationDrawable) loadinggif.getBackground();
		anim.stop();
		anim.start();

		// Starts the two-step async load; the tree appears only after both tasks have finished.
		initDatas();

		buttonok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				OnOK();
			}
		});
		
		editname.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				
				Bundle bundle = new Bundle();

				// Passes the caller's original list rather than mChoosedItems, so the sub-screen
				// starts from what this screen received.
				bundle.putSerializable("choosed", choosed);
				
				intent.putExtras(bundle);
				
				intent.putExtra("request", requestcode);
				
				intent.putExtra("type", actType);
				
				if(group_id!=null){
					intent.putExtra("group_id", group_id);
				}
				
				intent.setClass(Tree_Structure_Activity.this, humanchooselist.class);
				
				// The result comes back through onActivityResult, which acts on requestcode.
				startActivityForResult(intent, ADD_RECEIVER_CODE);
			}
		});
	}
	
	private void initDatas(){
		new getUpDateAsync().execute();
	}
	
	/**
	 * Asks the server whether the cached org.xml is current by sending its MD5, or an empty md5
	 * when no cached file exists.
	 */
	private class getUpDateAsync extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... arg0) {
			String md5 = "";
			File file = FileUtil.getFile("org.xml");
			if (file.exists())
			{
				md5 = Md5Utils.getFileMD5(file);
			}
			String result = ""; // 返回值
			String url = OaUrl + "/mobile/default/xml?md5=" + md5;
			HttpGet ContentRequest = new HttpGet(url);
			ContentRequest.setHeader("Cookie", phpsessidName + "=" + Psession);
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpResponse httpResponse = httpClient.execute(ContentRequest);
				// A status other than 200, or any exception, leaves the result empty.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {

					result = EntityUtils.toString(httpResponse.getEntity());
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Releases the connections of the client created for this single request.
				httpClient.getConnectionManager().shutdown();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			String type = "";
			try {
				// An empty or malformed reply throws here and leaves type as "", so the next task
				// only reads the cached file.
				JSONObject obj = new JSONObject(result);
				type = obj.getString("type");
				String fullUrl = OaUrl + obj.getString("url");

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs even after a failure, so the screen falls back to whatever org.xml is already
			// stored.
			new getDateAsync().execute(type);
		}

	}
	
	private class getDateAsync extends AsyncTask<String, Void, List<FileBean>>
	{
		@Override
		protected List<FileBean> doInBackground(String... args)
		{
			if( args!=null ){
				String type = args[0];
				// Only the exact string "update" triggers a download; any other type goes straight
				// to parsing the cached copy.
				if ( type.equals("update") ){
					/********************** 同步 *******************************/
					InputStream is = null;
					try {
						URL url = new URL(OaUrl + weburl);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestProperty("Cookie", phpsessidName + "=" + Psession);
						conn.setConnectTimeout(5 * 1000);
						conn.setRequestMethod("GET");
						Log.i("CONN", conn.toString());
						if (conn.getResponseCode() == 200) {
							is = conn.getInputStream();
						}
						// Overwrites the cached org.xml, which getUpDateAsync hashes on the next
						// start.
						FileUtil.write2SDFromInput("org.xml", is);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Parses on the background thread and stores the list in the field the adapter is
			// built from.
			mDatas = PullParser.parseXML(Tree_Structure_Activity.this, actType, FileUtil.readDataFromSD("org.xml"));
			return mDatas;
		}
		
		@Override
		protected void onPostExecute(List<FileBean> result)
		{
			mTree = (ListView) findViewById(R.id.id_tree);
			try
			{
				mAdapter = new SimpleTreeAdapter<FileBean>(mTree, Tree_Structure_Activity.this, mDatas,10);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Stops the loading animation and hides layout once the tree has its adapter.
			mTree.setAdapter(mAdapter);
			anim.stop();
			layout.setVisibility(View.GONE);
		}

	}

	public void OnBackToMain(View view)
	{
		finish();
	}
	
	public void OnOK(){
		// The nodes ticked in the tree. The parent of each one is read for its id and name.
		List<Node> list = mAdapter.getCheckNode();
		int i,j;
		// An OK after a refused group starts again from the people passed in.
		mChoosedItems = choosed == null ? new ArrayList<Map<String, Object>>() : (ArrayList<Map<String, Object>>) choosed.clone();
		group_uid = "";
		for( i=0;i<list.size();i++ ){
			Map<String, Object> map = new HashMap<String, Object>();
			Node node = list.get(i);
			map.put("user_name", node.getName());
			
			// user_id holds the parent node's id and user_uid the node's own id, both as strings;
			// dept_name is the parent's label.
			map.put("user_id", ""+node.getParent().getId());
			
			map.put("user_uid", ""+node.getId());
			
			map.put("dept_name", node.getParent().getName());
			
			mChoosedItems.add(map);

			// A collapsed checked node also contributes its children. Their ids are stored as
			// numbers rather than strings and they have no dept_name, so removeDuplicateWithOrder
			// treats them as distinct from any string-valued map for the same ids.
			if (!node.isExpand()){
				for (j=0;j<node.getChildren().size();j++){
					Node nodeChild = node.getChildren().get(j);
					Map<String, Object> mapChild = new HashMap<String, Object>();
					mapChild.put("user_name", nodeChild.getName());
					mapChild.put("user_id", nodeChild.getParent().getId());
					mapChild.put("user_uid", nodeChild.getId());
					mChoosedItems.add(mapChild);
				}
			}
		}
		
		// Returns the de-duplicated list with ADD_COPY_CODE (2); mode 2 answers with 3 and mode 8
		// with 8.
		if(requestcode==1){

			Intent intent = new Intent();
			
			Bundle bundle = new Bundle();
			// Removes duplicate maps in place, keeping the first occurrence, before the list is
			// bundled.
			removeDuplicateWithOrder(mChoosedItems);
			bundle.putSerializable("mChoosedItems", mChoosedItems);
			intent.putExtras(bundle);
			setResult(ADD_COPY_CODE, intent);
			finish();
		}
		
		if(requestcode==2){

			Intent intent = new Intent();
			
			Bundle bundle = new Bundle();
			removeDuplicateWithOrder(mChoosedItems);
			bundle.putSerializable("mChoosedItems", mChoosedItems);
			intent.putExtras(bundle);
			setResult(3, intent);
			finish();
		}
		
		if(requestcode==8){
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			removeDuplicateWithOrder(mChoosedItems);
			bundle.putSerializable("mChoosedItems", mChoosedItems);
			intent.putExtras(bundle);
			setResult(8, intent);
			finish();
		}
		// Asks for a group name first; only the confirm button starts onCreateGroupTask, and
		// cancel just closes the dialog.
		if(requestcode==3){
            final EditText editText = new EditText(this);
            editText.setText("新建群组");
            editText.selectAll();
            AlertDialog.Builder  dia = new  AlertDialog.Builder(this).setTitle("请输入群组名：")
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setView(editText);
            dia.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					group_name = editText.getText().toString();
					
					new onCreateGroupTask().execute();
					
				}
            });
            dia.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
            }).create().show();
		}

		// Builds group_uid from the picks without removing duplicates, then posts adduser. Only an
		// "ok" reply closes the screen with result 4; any other reply leaves it open with no
		// message.
		if( requestcode==4 ){
			for(i=0;i<mChoosedItems.size();i++){
				group_uid += mChoosedItems.get(i).get("user_uid")+",";
			}
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					// Runs off the main thread because addGroupJson makes a blocking HTTP call.
					return addGroupJson(OaUrl + getString(R.string.url_group_manage));
				}

				@Override
				protected void onPostExecute(String responseJson) {
			if("ok".equals(responseJson)){
				Intent intent = new Intent();
				setResult(4, intent);
				finish();
			}
				}
			}.execute();
		}
		
	}
	
    // 去掉重复元素并保持原有顺序,利用HashSet判重
            public static void removeDuplicateWithOrder(List list) {
                    // HashSet compares entries with Map.equals, so maps with the same keys and
                    // values count as one and the first occurrence wins. Example: [A, B, A2] with
                    // A equal to A2 becomes [A, B].
                    Set set = new HashSet();
                    List newList = new ArrayList();
                    for (Iterator iter = list.iterator(); iter.hasNext();) {
                            Object element = iter.next();
                            if (set.add(element))
                                    newList.add(element);
                    }
                    // Refills the caller's list in place, so the same reference now holds only the
                    // unique items.
                    list.clear();
                    list.addAll(newList);
            }
            
            /**
             * Sends the group creation request for mode 3 after the name dialog is confirmed.
             */
            private class onCreateGroupTask extends AsyncTask<Void, Void, String>{

    			@Override
    			protected String doInBackground(Void... params) {
    				// group_uid was reset in OnOK, so the uids are appended to a fresh string in
    				// pick order.
    				for(int i=0;i<mChoosedItems.size();i++){
    					group_uid += mChoosedItems.get(i).get("user_uid")+",";
    				}
    				System.out.println("====================="+group_uid);
    				return createGroupJson(OaUrl + getString(R.string.url_group_manage));
    			}
    			
    			@Override
    			protected void onPostExecute(String result) {
    				// Only "ok" closes the screen with result 4. Any other answer, such as the
    				// server's tips text, an empty string or null, is shown as a toast instead.
    				if(!TextUtils.isEmpty(result) && result.equals("ok")){
    					Intent intent = new Intent();
    					setResult(4, intent);
    					finish();
    				} else {
    					Toast.makeText(Tree_Structure_Activity.this, result, Toast.LENGTH_LONG).show();
    				}
    				super.onPostExecute(result);
    			}
            	
            }
            
    		/**
    		 * Posts A=create with group_uid and group_name as a UTF-8 form. It returns "ok" on
    		 * success and the server's tips text when the status is failed. It returns null when
    		 * the connection to the host is refused, and "" for a non-200 reply, any other status
    		 * or any other error.
    		 */
    		public String createGroupJson(String path) {
    			List<Map<String, Object>> myGroupList = new LinkedList<Map<String, Object>>();
    			HttpPost request = new HttpPost(path);
    			List<NameValuePair> params = new ArrayList<NameValuePair>();
    			
    			request.addHeader("Cookie", getString(R.string.sessid_name) + "=" + Psession);
    			
    			params.add(new BasicNameValuePair("A", "create"));
    			
    			params.add(new BasicNameValuePair("group_uid", group_uid));
    			
    			params.add(new BasicNameValuePair("group_name", group_name));
    			
    			HttpClient httpClient = new DefaultHttpClient();
    			try {
    				HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
    				request.setEntity(entity);
    				HttpResponse httpResponse = httpClient.execute(request);
    				StringBuilder builder = new StringBuilder();
    				if (httpResponse.getStatusLine().getStatusCode() == 200) {
    			
    					BufferedReader buffer = new BufferedReader(new InputStreamReader(
    							httpResponse.getEntity().getContent()));
    					String line = buffer.readLine();
    					while (line != null) {
    						builder.append(line);
    						line = buffer.readLine();
    					}
    					String result = builder.toString();
    					// The body lines are joined without newlines before JSON parsing; a
    					// missing status key throws, and the method then returns "".
    					JSONObject dataJson = new JSONObject(result);
    					String status = dataJson.getString("status");
    					if (status != null && status.equals("ok")) {
    						return status;
    					} else if (status != null && status.equals("failed")) {
    						return dataJson.getString("tips");
    					}
    				}
    
    			} catch (HttpHostConnectException e) {
    				return null;
    			} catch (Exception e) {
    				e.printStackTrace();
    			} finally {
    				httpClient.getConnectionManager().shutdown();
    			}
    			return "";
    		}
    		
    		/**
    		 * Same exchange as createGroupJson, but with A=adduser and group_id instead of
    		 * group_name, so it has the same return values.
    		 */
    		public String addGroupJson(String path) {
    			HttpPost request = new HttpPost(path);
    			List<NameValuePair> params = new ArrayList<NameValuePair>();
    			
    			request.addHeader("Cookie", getString(R.string.sessid_name) + "=" + Psession);
    			
    			params.add(new BasicNameValuePair("A", "adduser"));
    			
    			params.add(new BasicNameValuePair("group_uid", group_uid));
    			
    			params.add(new BasicNameValuePair("group_id", group_id));
    			
    			HttpClient httpClient = new DefaultHttpClient();
    			try {
    				HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
    				request.setEntity(entity);
    				HttpResponse httpResponse = httpClient.execute(request);
    				StringBuilder builder = new StringBuilder();
    				if (httpResponse.getStatusLine().getStatusCode() == 200) {
    			
    					BufferedReader buffer = new BufferedReader(new InputStreamReader(
    							httpResponse.getEntity().getContent()));
    					String line = buffer.readLine();
    					while (line != null) {
    						builder.append(line);
    						line = buffer.readLine();
    					}
    					String result = builder.toString();
    					JSONObject dataJson = new JSONObject(result);
    					String status = dataJson.getString("status");
    					if (status != null && status.equals("ok")) {
    						return status;
    					} else if (status != null && status.equals("failed")) {
    						return dataJson.getString("tips");
    					}
    				}
    
    			} catch (HttpHostConnectException e) {
    				return null;
    			} catch (Exception e) {
    				e.printStackTrace();
    			} finally {
    				httpClient.getConnectionManager().shutdown();
    			}
    			return "";
    		}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Branches on requestcode, the mode this screen was started with, not on the requestCode
    	// argument. Every return from humanchooselist is therefore handled by the caller's mode.
    	if(requestcode==1){
			ArrayList<Map<String, Object>> choosed;
			choosed = new ArrayList<Map<String, Object>>();
			// In mode 1 a null data leaves the screen open; otherwise the sub-screen's list
			// replaces the picks and is returned with code 2.
			if (data != null){

				choosed = (ArrayList<Map<String, Object>>) data.getSerializableExtra("mChoosedItems");
				mChoosedItems = (ArrayList<Map<String, Object>>) choosed.clone();
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("mChoosedItems", mChoosedItems);
				intent.putExtras(bundle);
				setResult(2, intent);
				finish();
			}
    	}
    	// Mode 2 forwards the sub-screen's list with code 3, but only when data came back.
    	if(requestcode==2 && data!=null){
			ArrayList<Map<String, Object>> choosed;
			choosed = new ArrayList<Map<String, Object>>();
			choosed = (ArrayList<Map<String, Object>>) data.getSerializableExtra("mChoosedItems");
			mChoosedItems = (ArrayList<Map<String, Object>>) choosed.clone();
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("mChoosedItems", mChoosedItems);
			intent.putExtras(bundle);
			setResult(3, intent);
			finish();
    	}
    	// Mode 8 returns the current picks with code 8 whether or not data came back.
    	if(requestcode==8){
    		Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("mChoosedItems", mChoosedItems);
			intent.putExtras(bundle);
			setResult(8, intent);
			finish();
    	}
    	// Mode 3 closes without setting a result.
    	if(requestcode==3){
    		finish();
    	}
    	// Mode 4 returns code 4 with an empty intent, with no group request sent from here.
    	if(requestcode==4){
			Intent intent = new Intent();
			
			setResult(4, intent);
			
			finish();
    	}
	}

}
