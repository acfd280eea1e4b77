/*
 * Shows a conversation list fetched as JSON from the server, sending the session saved in the
 * "login" preferences as a cookie, and keeps the list current. onCreate starts Getlist, which
 * fills the static mListItems through getJSONArray; MyListAdapter reads that list directly. After
 * that, pull-to-refresh, a "pushmsg_list" broadcast and each onResume run GetDataTask, which swaps
 * in a freshly parsed first page. Scrolling to the end or tapping the footer calls loadMore, which
 * appends the next page from getMore, paged by count, the running number of "user" rows. Tapping a
 * row opens the group or single chat screen and clears that row's unread flag.
 */
package com.td.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.exitdialog;
import com.android.spiritxinxian.login;
import com.android.spiritxinxian.sendmessage;
import com.zalrofen.tree_structure.Tree_Structure_Activity;
import com.td.lib.AsyncImageLoader;
import com.td.lib.BaseActivity;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.view.GroupMessageview;
import com.td.view.messageview;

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

public class messagelist extends BaseActivity implements AbsListView.OnScrollListener{
    private SharedPreferences Shared;
    private String Psession;
    private String OaUrl;
    private String weburl;
    /**
     * Static and shared by every instance, and read by the adapter directly rather than as a copy.
     * Getlist assigns it, GetDataTask replaces it, loadMore appends to it and ClickEvent rewrites
     * single rows; each change shows after notifyDataSetChanged.
     */
    private static LinkedList<Map<String, Object>> mListItems;
  private PullToRefreshListView mlistview;
  private ListView actualListView;
  private MyListAdapter adapter;
  private ImageView loadinggif;
  private AnimationDrawable anim;
  private LinearLayout layout;
  
  private String update_time;
  /**
   * Set to 1 when Getlist finishes, so onResume runs GetDataTask only once the adapter exists.
   */
  private int firstload = 0;
  /**
   * The number of rows with t equal to "user" loaded so far, sent to the server as CURRITERMS by
   * getMore. It is written on a worker thread by getJSONArray and on the UI thread by GetDataTask
   * and loadMore.
   */
  private int count = 0;
  private View mask;
  private LinearLayout nodata_layout;
  private String phpsessidName;
  private LinearLayout operation_btn;
  
  @Override  
  public void onCreate(Bundle savedInstanceState) {  
      super.onCreate(savedInstanceState);  
      setContentView(R.layout.messagelist);
      mask = this.findViewById(R.id.mask);
      phpsessidName=getString(R.string.sessid_name);
  	  Shared = getSharedPreferences("login", Context.MODE_PRIVATE); 
  	  // Every request goes to OaUrl+weburl. OaUrl and Psession default to "" when no login has
  	  // stored them.
  	  weburl  = getString(R.string.url_message);
  	  OaUrl = Shared.getString("OaUrl", "");
      Psession = Shared.getString("Psession", "");
      // The "more" footer is inflated here but only added to the list by Getlist, and only when
      // the first load brings 15 or more rows.
      moreview = getLayoutInflater().inflate(R.layout.morebar, null);
      morebutton = (RelativeLayout)moreview.findViewById(R.id.relativeLayout2);
      moreprogress = (ProgressBar)moreview.findViewById(R.id.pg);
      moretext = (TextView)moreview.findViewById(R.id.textView1);
      loadingText = (TextView)moreview.findViewById(R.id.loadingText); 
      layout = (LinearLayout)this.findViewById(R.id.linearLayout1);
      operation_btn = (LinearLayout)this.findViewById(R.id.operation_btn);
      
      loadinggif = (ImageView)this.findViewById(R.id.imageView2);
      anim = new AnimationDrawable();
      loadinggif.setVisibility(View.VISIBLE);
      nodata_layout = (LinearLayout)this.findViewById(R.id.nodata_layout);
      
      
      // The receiver is registered here and unregistered in onDestroy, so broadcasts can trigger
      // refreshes only while the activity exists.
      dataReceiver = new DataReceiver();
      IntentFilter filter=new IntentFilter();
      filter.addAction("pushmsg_list");
      handler = new Handler();
      registerReceiver(dataReceiver, filter);
      mlistview = (PullToRefreshListView)findViewById(R.id.messagelist);
      actualListView = mlistview.getRefreshableView();
	  
      // Pulling the list down reloads the first page through GetDataTask, which calls
      // onRefreshComplete to hide the refresh header whatever the outcome.
      mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				  new GetDataTask().execute();
			}
		});
      
      morebutton.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			moreprogress.setVisibility(View.VISIBLE);
	    	morebutton.setVisibility(View.GONE);
			loadingText.setVisibility(View.VISIBLE);
			// The Handler belongs to the UI thread, so after two seconds loadMore starts the request
			// on a worker thread. The spinner stays visible until the request returns.
			handler.postDelayed(new Runnable() {
				public void run() {
					loadMore();
				}
			}, 2000);	
		}
	});
      // The spinner is the ImageView's own background drawable, which replaces the empty one made
      // above. Stopping it first makes start begin the frames even if the drawable was already
      // running. Getlist.onPostExecute stops it again.
      anim = (AnimationDrawable) loadinggif.getBackground();
      anim.stop();
      anim.start();
      // The adapter is still null at this point. It is created only in Getlist.onPostExecute, so
      // the scroll check tests it for null.
      new Getlist().execute();
      actualListView.setOnItemClickListener(new ClickEvent());
      actualListView.setOnScrollListener(this);
      actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
      
	  // Tapping the dimmed mask closes the operation panel the same way a second call to Operation
	  // does.
	  mask.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				operation_btn.setVisibility(View.GONE);
				mask.setVisibility(View.GONE);
				hasClickOptation = false;
			}
		});
  }
  public final class ViewHolder {
	    public TextView q_nameText;
	    public TextView contentText;
	    public TextView send_timeText;
	    public TextView q_idText;
	    public ImageView unread_numText;
		public ImageView attachView;
		public TextView click_count;
		public TextView read_flagText;
	  }
  /**
   * Builds each row from the map at its position in the static mListItems, so the row count always
   * matches that list.
   */
  public class MyListAdapter extends BaseAdapter {

	    private LayoutInflater inflater;
	    private AsyncImageLoader asyncImageLoader;
	    public MyListAdapter(Context context) {
	      this.inflater = LayoutInflater.from(context);      
	      asyncImageLoader = new AsyncImageLoader();
	      // Each avatar request made by the loader is given the current session value.
	      asyncImageLoader.setPsession(Psession);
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


	    /**
	     * Inflates a new messageitem row on each call and fills it from the row map. The keys are
	     * the ones getJSONArray, GetDataTask and getMore put there.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	      View view;
	      
	          view = inflater.inflate(R.layout.messageitem, null);
	          TextView q_nameText = (TextView)view.findViewById(R.id.q_nameText);
		      TextView contentText = (TextView)view.findViewById(R.id.contentText);
		      TextView send_timeText = (TextView)view.findViewById(R.id.send_timeText);
		      TextView q_idText = (TextView)view.findViewById(R.id.q_idText);
		      ImageView unread_numText = (ImageView)view.findViewById(R.id.unread_numText);
		      ImageView avatar = (ImageView)view.findViewById(R.id.chatavatar);
			  q_nameText.setText((String)mListItems.get(position).get("q_name"));
		      String content = (String) mListItems.get(position).get("content"); 
			  // The message text is parsed as HTML, so markup sent by the server is shown styled
			  // rather than as raw tags.
			  contentText.setText(Html.fromHtml(content));
		      send_timeText.setText((String) mListItems.get(position).get("send_time"));
		      q_idText.setText((String) mListItems.get(position).get("q_id"));
		      String read_flag = (String) mListItems.get(position).get("read_flag");
		      String avatarurl = (String) mListItems.get(position).get("avatar");
		      String online = (String)mListItems.get(position).get("online");
              
		      contentText.setTextColor(Color.GRAY);
			  // Avatar paths from the server are relative and are prefixed with OaUrl. The full
			  // URL is also the view's tag, which the load callback uses to find the view.
			  avatarurl = OaUrl+avatarurl;
			  avatar.setTag(avatarurl);
			  System.out.println("MyListAdapter-----用户头像："+"avatarurl======"+avatarurl);
	            // loadDrawable returns a drawable at once when it has one. Otherwise it returns
	            // null and calls back later. In that case the placeholder avatar0 is shown until
	            // the callback replaces it.
	            Drawable cachedImage = asyncImageLoader.loadDrawable(avatarurl, new AsyncImageLoader.ImageCallback() {
	                public void imageLoaded(Drawable imageDrawable, String imageUrl) {                      
	                	// The drawable is applied only if a view in this row still carries the URL
	                	// as its tag. A row that now shows another avatar is left alone.
	                	ImageView imageViewByTag = (ImageView) view.findViewWithTag(imageUrl);
	                    if (imageViewByTag != null) {                       
	                    	imageViewByTag.setImageDrawable(imageDrawable);                       
	                    	}
	                    } 
	                });
	            if(cachedImage == null)
	            {
	            	avatar.setImageResource(R.mipmap.avatar0);
	            }
	            else
	            {
	            	avatar.setImageDrawable(cachedImage);
	            }
	            if(online.equals("0"))
	            {
	            }
		      // A read_flag of "1" shows the unread marker. Any other value hides it, so a
		      // recycled state never carries over.
		      if(read_flag.equals("1"))
		      {
		    	  unread_numText.setVisibility(View.VISIBLE);
		      }
		      else
		      {
		    	  unread_numText.setVisibility(View.GONE);
		      }
		      
	  return view;
	    }
	  }
  /**
   * Opens the chat for the tapped row, then marks that row as read in the shared list.
   */
  private class ClickEvent implements AdapterView.OnItemClickListener
  {
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		  // The id and name sent to the chat screen come from the row's TextViews, which getView
		  // filled from the same map.
		  TextView q_idText = (TextView)view.findViewById(R.id.q_idText);
	      TextView q_nameText = (TextView)view.findViewById(R.id.q_nameText);
	      // Rows with t equal to "group" open GroupMessageview. Every other value, including
	      // "user", opens messageview.
	      if(mListItems.get(position).get("t").equals("group"))
	      {
	    	  String q_id = (String) q_idText.getText();
		      String Q_name = (String) q_nameText.getText();
	    	  Intent intent = new Intent(messagelist.this,GroupMessageview.class);
	          intent.putExtra("q_id", q_id);
	          intent.putExtra("q_name", Q_name);
	          startActivity(intent);
	      }
	      else
	      {
	    	  String q_id = (String) q_idText.getText();
			  String Q_name = (String) q_nameText.getText();
	    	  Intent intent = new Intent(messagelist.this,messageview.class);
	          intent.putExtra("q_id", q_id);
	          intent.putExtra("q_name", Q_name);
	          startActivity(intent);
	          
	      }
	  // The row is replaced by a copy of all nine keys with read_flag set to "0", rather than
	  // edited in place. After the notify below, the unread marker disappears when the user
	  // returns.
	  if(mListItems.get(position).get("read_flag").equals("1"))
	  {
		  Map<String, Object> map = new HashMap<String, Object>();
          map.put("q_id", mListItems.get(position).get("q_id"));
          map.put("q_name", mListItems.get(position).get("q_name"));
          map.put("send_time", mListItems.get(position).get("send_time"));
          map.put("avatar", mListItems.get(position).get("avatar"));
          map.put("online", mListItems.get(position).get("online"));
          map.put("content", mListItems.get(position).get("content"));
          map.put("t", mListItems.get(position).get("t"));
          map.put("isfromme", mListItems.get(position).get("isfromme"));
          map.put("read_flag", "0");
          mListItems.set(position, map);
	  }
	  adapter.notifyDataSetChanged();
	}
	
  }
  /**
   * First load of the list. The network call runs in the background, and the result decides on the
   * UI thread whether to show the list, the no-data layout, or the list with a "more" footer.
   */
  @SuppressWarnings("unchecked")
  private class Getlist extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
    	@Override
	    protected LinkedList<Map<String, Object>> doInBackground(Void... param) {
	    	try {
	    		mListItems = getJSONArray(OaUrl+weburl);
	    		} 
	    	catch (Exception e) {
	    			e.printStackTrace();
	    	}
	       return mListItems;
	      }

    	  protected void onPostExecute(LinkedList<Map<String, Object>> result) {
    		  anim.stop();
    		  // The loading layout is hidden on every outcome, including when building the list
    		  // throws.
    		  layout.setVisibility(View.GONE);
    		  try
    		  {
    		  // The adapter is created even when there are no rows. GetDataTask can then notify it
    		  // and attach it on a later refresh.
    		  adapter = new MyListAdapter(getApplicationContext());
    		  if(mListItems.size()==0)
    		  {
    			  actualListView.setVisibility(View.GONE);
    			  nodata_layout.setVisibility(View.VISIBLE);
    		  }
    		  else if(mListItems.size()<15)
    		  {
             actualListView.setAdapter(adapter);
    		  }
    		  else
    		  {
             // The footer is added before setAdapter is called, which older Android versions
             // require for footers.
             actualListView.addFooterView(moreview);
             actualListView.setFooterDividersEnabled(false);
    		 adapter = new MyListAdapter(getApplicationContext());
    		 actualListView.setAdapter(adapter);
    		  } 
    		  }
    		  catch(Exception e)
    		  {
    			  e.printStackTrace();
    		  }
    		  // Set even when loading failed, so the next onResume retries through GetDataTask.
    		  firstload = 1;
    	    	super.onPostExecute(result); 
    	  }
    }
    
	/**
	 * Posts the refreshList/loadList form with the session cookie and turns each element of the
	 * reply's "data" array into a nine-key map. It also adds the "user" rows to count. Network or
	 * parse errors are caught inside, so it returns whatever rows were parsed before the failure,
	 * possibly none.
	 */
	@SuppressWarnings("unchecked")
    public LinkedList<Map<String, Object>> getJSONArray(String path) throws Exception{
		  LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		  HttpPost request = new HttpPost(path);
	      request.addHeader("Cookie", phpsessidName+"="+Psession); 
	      List<NameValuePair> params = new ArrayList<NameValuePair>();
	      params.add(new BasicNameValuePair("ATYPE", "refreshList"));
	      params.add(new BasicNameValuePair("A", "loadList"));   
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
					while (s != null) {
						str.append(s);
						s = buffer.readLine();
					}
					String result = str.toString();
				// A reply starting with "NODATA" adds no rows, so the caller gets an empty list
				// and shows the no-data layout.
				if(result.startsWith("NODATA")&&result.substring(6).length()>=0)
	    		{
	    		}
				else
				{
					// An HTML page instead of JSON is taken to mean the session was lost, so the
					// login screen opens with RELOGIN set to "isLost". Parsing that page as JSON
					// on the next line then throws, and the catch leaves the list empty.
					if (result.startsWith("<!DOCTYPE html")||result.startsWith("<html"))
					{
						Intent intent = new Intent();
					    intent.putExtra("RELOGIN", "isLost");
					    intent.setClass(messagelist.this, login.class);
					    startActivity(intent);
					    finish();
					}
					JSONObject reply = new JSONObject(result); 
					// optString is used, so a reply without update_time still parses. getMore uses
					// getString, which throws in that case.
					update_time = reply.optString("update_time")	;							
					String jsonstr = reply.getString("data");
					JSONArray json = new JSONArray(jsonstr);
	   				int length=json.length();
	   				for(int i=0;i<length;i++){
	   					JSONObject item = json.getJSONObject(i);
	   					String q_id = item.getString("user_uid");
	   					String read_flag = item.getString("read_flag");
	   					String q_name = item.getString("user_name");
	   					String send_time = item.getString("time");
	   					String avatar = item.getString("avatar");
	   					String content = item.getString("msg");
	   					String t=item.getString("t");
	   					// Only "user" rows add to the paging offset. A page with 10 user rows and
	   					// 5 group rows raises count by 10.
	   					if(t.equals("user"))
	   					{
	   						count++;
	   					}
	   					String online = item.getString("online");
	   					String last_timestamps = item.getString("last_timestamps");
	   					Map<String, Object> map = new HashMap<String, Object>();
	   					map.put("q_id", q_id);
	   					map.put("read_flag", read_flag);
	   					map.put("q_name", q_name);
	   					map.put("send_time", send_time);
	   					map.put("avatar", avatar);
	   					map.put("content", content);
	   					map.put("t", t);
	   					map.put("online", online);
	   					// The last_timestamps value is stored under the key "isfromme".
	   					map.put("isfromme", last_timestamps);
	   					list.add(map);
	   					System.out.println("getJSONArray--------read_flag======="+read_flag);
	   				}
				}
				}
			}
	       catch (Exception e) {
					e.printStackTrace();
		   } finally {
					// The connection manager is shut down on every path, including after an
					// exception.
					httpClient.getConnectionManager().shutdown();
		   }
	       return list;
	}

    
/**
 * Copies the stream into memory in 1024-byte chunks until read returns -1, then closes both
 * streams and returns the bytes.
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
	this.finish();
}

public void OnNewMessage()
{
	Intent intent = new Intent(this,sendmessage.class);
	startActivity(intent);
}
private static final int EXIT_DIALOG = 1;
private static final int ADD_HUMEN_CODE = 2;
/**
 * The tree activity is started for a result with request 3 and type "message". onActivityResult
 * has no case for ADD_HUMEN_CODE, so its result falls to the default branch.
 */
public void OnNewGroup()
{
	Intent intent=new Intent();
	intent.putExtra("request", 3);
	intent.putExtra("type", "message");
	intent.setClass(this, Tree_Structure_Activity.class);
	startActivityForResult(intent,ADD_HUMEN_CODE);
}
DataReceiver dataReceiver;
private Handler handler;

/**
 * Refreshes the list when a pushed message's msgdata starts with "n^message". Other pushed data is
 * ignored.
 */
private class DataReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String data = intent.getStringExtra("msgdata");
  	  System.out.println("messagelist----DataReceiver----data===="+data);
      if(data.startsWith("n^message")) {
    	  new GetDataTask().execute();
      }
    }
  }

	@Override
	protected void onDestroy() {
		// The field is nulled after unregistering, so a second onDestroy cannot unregister the
		// receiver twice.
		if(dataReceiver != null)
		{
			unregisterReceiver(dataReceiver);
			dataReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// onResume also runs right after onCreate. The flag skips that first call, so the first
		// load is not duplicated and GetDataTask never runs before an adapter exists.
		if(firstload==1)
		{
			new GetDataTask().execute();
		}
		super.onResume();
	}

@Override
public boolean onKeyDown (int keyCode, KeyEvent event) {
boolean b = true;
 // Only the first back event opens the exit dialog; repeats while the key is held go to the
 // default handling. Returning true consumes the key, so back never closes this screen directly.
 if (keyCode == KeyEvent.KEYCODE_BACK
         && event.getRepeatCount() == 0) {
	 Intent intent = new Intent(this,exitdialog.class);
		startActivityForResult(intent,EXIT_DIALOG);
  } else {
      b = super.onKeyDown(keyCode, event);
  }

 return b;
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	switch (requestCode) {
	case EXIT_DIALOG: {
       // The dialog returns exit=1 to quit. finish then System.exit ends the whole process rather
       // than only this screen. Any other value keeps the activity open.
       int  exit = data.getIntExtra("exit", 0);
		if(exit==1)
		{
			finish();
			System.exit(0);
		}
		break;
	}
		
	default: {
		break;
	}
	}
}

/**
 * Reloads the first page for a pull-to-refresh, a push or onResume. It returns 0 for "NODATA" or
 * any exception, and 1 otherwise, even after a non-200 reply, when fresh stays null.
 */
private class GetDataTask extends AsyncTask<Void, Void, Integer> {
	 private LinkedList<Map<String, Object>> fresh;

	 protected Integer doInBackground(Void... params) {
		 System.out.println("-----------GetDataTask----------");
   
		 		HttpPost request = new HttpPost(OaUrl+weburl);	 		  
				request.addHeader("Cookie", phpsessidName+"="+Psession); 
				List<NameValuePair> param = new ArrayList<NameValuePair>();
				param.add(new BasicNameValuePair("ATYPE", "refreshList"));
				param.add(new BasicNameValuePair("A", "loadList"));
				HttpClient httpClient = new DefaultHttpClient();
				try {
					HttpEntity entity = new UrlEncodedFormEntity(param, "UTF-8");						
					request.setEntity(entity);
					HttpResponse httpResponse = httpClient.execute(request);
		            StringBuilder str = new StringBuilder();
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						BufferedReader buffer = new BufferedReader(
								new InputStreamReader(httpResponse.getEntity()
										.getContent()));
						String s = buffer.readLine();
						while (s != null) {
							str.append(s);
							s = buffer.readLine();
						}
						String result = str.toString();
						// Returns before fresh is assigned, so onPostExecute shows the no-data
						// layout and keeps the old list.
						if(result.startsWith("NODATA")&&result.substring(6).length()>=0)
			    		{
							return 0;
			    		}
						else
						{
						
							// The rows are parsed into a new list, which onPostExecute puts in
							// place of the shared one on the UI thread. If parsing fails, the
							// catch returns 0 and the no-data layout is shown.
							fresh = new LinkedList<Map<String, Object>>();
							 JSONObject reply = new JSONObject(result); 
							String jsonstr = reply.getString("data");
							JSONArray json = new JSONArray(jsonstr);
			   				int length=json.length();
			   				for(int i=0;i<length;i++){
			   					JSONObject item = json.getJSONObject(i);
			   					String q_id = item.getString("user_uid");
			   					String read_flag = item.getString("read_flag");
			   					String q_name = item.getString("user_name");
			   					String send_time = item.getString("time");
			   					String avatar = item.getString("avatar");
			   					String content = item.getString("msg");
			   					String t=item.getString("t");
			   					String online = item.getString("online");
			   					String last_timestamps = item.getString("last_timestamps");
			   					Map<String, Object> map = new HashMap<String, Object>();
			   					map.put("q_id", q_id);
			   					map.put("read_flag", read_flag);
			   					map.put("q_name", q_name);
			   					map.put("send_time", send_time);
			   					map.put("avatar", avatar);
			   					map.put("content", content);
			   					map.put("t", t);
			   					map.put("online", online);
			   					map.put("isfromme", last_timestamps);
			   					fresh.add(map);
			   				}
						}
					}

				}
				catch (Exception e) { 
					e.printStackTrace();
					return 0;
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
				return 1;
  }

/**
 * Runs on the UI thread, so replacing mListItems here cannot race with getView reading it.
 */
protected void onPostExecute(Integer result) {
	super.onPostExecute(result);	
	mlistview.onRefreshComplete();	
	if(result==1)
	  {
		// After a non-200 reply fresh is null, so the previous rows stay and are shown again.
		if(fresh != null)
		{
			mListItems = fresh;
			// The list holds the first page again, so the next page starts after its "user" rows.
			count = userRows(fresh);
		}
		actualListView.setVisibility(View.VISIBLE);   
		 nodata_layout.setVisibility(View.GONE);    
		 adapter.notifyDataSetChanged();    
		 // Attaching the adapter again also covers a first load that had no rows and so attached
		 // none. The footer is still added only by Getlist.
		 actualListView.setAdapter(adapter);    
	  }
	  else if(result==0)
	  {
		  actualListView.setVisibility(View.GONE);    
		  nodata_layout.setVisibility(View.VISIBLE);  
	  }
  }	 
}
@Override
public void onScroll(AbsListView view, int firstVisibleItem,
		int visibleItemCount, int totalItemCount) {
	// Index of the last visible position: with firstVisibleItem 10 and visibleItemCount 6 it is
	// 15.
	lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
}
@Override
public void onScrollStateChanged(AbsListView view, int scrollState) {
	// Loads more once scrolling stops with the position just past the last data row in view. For
	// example, with 15 rows and positions 10 to 15 visible, 15 equals getCount() and the next page
	// is requested.
	if (adapter != null && lastVisibleIndex == adapter.getCount() && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
		moreprogress.setVisibility(View.VISIBLE);
		morebutton.setVisibility(View.GONE);
		loadingText.setVisibility(View.VISIBLE);
		handler.postDelayed(new Runnable() {
			public void run() {
				loadMore();
			}
		}, 1000);
	}
}

// The rows with t equal to "user", which count (the server's CURRITERMS) is made of.
private static int userRows(List<Map<String, Object>> rows) {
	int users = 0;
	for (Map<String, Object> row : rows) {
		if ("user".equals(row.get("t"))) {
			users++;
		}
	}
	return users;
}

// Runs getMore on a worker thread. Its rows are added and the more button comes back on the UI
// thread, whether or not the load threw.
private void loadMore() {
	new Thread(new Runnable() {
		public void run() {
			LinkedList<Map<String, Object>> more = new LinkedList<Map<String, Object>>();
			try {
				more = getMore(OaUrl+weburl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			final LinkedList<Map<String, Object>> rows = more;
			handler.post(new Runnable() {
				public void run() {
					mListItems.addAll(rows);
					// The next page starts after these "user" rows too.
					count += userRows(rows);
					morebutton.setVisibility(View.VISIBLE);
					moreprogress.setVisibility(View.GONE);
					loadingText.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
				}
			});
		}
	}).start();
}

/**
 * Posts getmore with CURRITERMS equal to count and parses the reply into the same nine-key maps as
 * the first page. Errors are caught inside, so loadMore receives the rows parsed before any
 * failure.
 */
@SuppressWarnings("unchecked")
public LinkedList<Map<String, Object>> getMore(String path) throws Exception{
	  LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
	  HttpPost request = new HttpPost(path);
      request.addHeader("Cookie", phpsessidName+"="+Psession); 
      List<NameValuePair> params = new ArrayList<NameValuePair>();
      params.add(new BasicNameValuePair("A", "getmore"));
      // count holds the number of rows with t equal to "user" from getJSONArray and the pages
      // loaded since. The server receives it as CURRITERMS.
      params.add(new BasicNameValuePair("CURRITERMS", String.valueOf(count)));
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
				while (s != null) {
					str.append(s);
					s = buffer.readLine();
				}
				String result = str.toString();
				JSONObject reply = new JSONObject(result); 
				// getString throws when update_time is missing. The catch then returns an empty
				// list, because this runs before any row is parsed.
				update_time = reply.getString("update_time")	;							
				String jsonstr = reply.getString("data");
				JSONArray json = new JSONArray(jsonstr);
   				int length=json.length();
   				for(int i=0;i<length;i++){
   					JSONObject item = json.getJSONObject(i);

   					String q_id = item.getString("user_uid");
   					String read_flag = item.getString("read_flag");
   					String q_name = item.getString("user_name");
   					String send_time = item.getString("time");
   					String avatar = item.getString("avatar");
   					String content = item.getString("msg");
   					String t=item.getString("t");
   					String online = item.getString("online");
   					String last_timestamps = item.getString("last_timestamps");
   					Map<String, Object> map = new HashMap<String, Object>();
   					map.put("q_id", q_id);
   					map.put("read_flag", read_flag);
   					map.put("q_name", q_name);
   					map.put("send_time", send_time);
   					map.put("avatar", avatar);
   					map.put("content", content);
   					map.put("t", t);
   					map.put("online", online);
   					map.put("isfromme", last_timestamps);
   					// The rows are returned; loadMore adds them to mListItems on the UI thread.
   					list.add(map);
   				}
			}
	
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
       return list;
}
private View moreview;
private RelativeLayout morebutton;
private TextView moretext;
private ProgressBar moreprogress;
private int lastVisibleIndex;
private TextView loadingText;
/**
 * True while the operation panel and mask are shown. Operation, the mask and both chat entries
 * reset it when they close the panel.
 */
boolean hasClickOptation = false ;
/**
 * Each call toggles the panel. Opening it also sets the group and single chat listeners again, and
 * each listener launches its screen and then closes the panel.
 */
public void Operation(View v)
{
	if( hasClickOptation)
	{
		operation_btn.setVisibility(View.GONE);
		mask.setVisibility(View.GONE);
		hasClickOptation = false;
		
	}
	else
	{
		hasClickOptation = true;
		mask.setVisibility(View.VISIBLE);
		operation_btn.setVisibility(View.VISIBLE);
		RelativeLayout group_chat = (RelativeLayout)this.findViewById(R.id.group_chat);
		group_chat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				OnNewGroup();
				operation_btn.setVisibility(View.GONE);
				mask.setVisibility(View.GONE);
				hasClickOptation = false;
			}
		});
		RelativeLayout single_chat = (RelativeLayout)this.findViewById(R.id.single_chat);
		single_chat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				OnNewMessage();
				operation_btn.setVisibility(View.GONE);
				mask.setVisibility(View.GONE);
				hasClickOptation = false;
			}
		});
	}
	
}
/**
 * Twenty values in four rows of five. The first three rows are identical, and the fourth row takes
 * only its fourth input, with weight 1.
 */
public static final float[] IMG_NOTONLINE =
	    new float[]{0.338F,0.339F,0.332F,0,0,0.338F,0.339F,0.332F,0,0,0.338F,0.339F,0.332F,0,0,0,0,0,1.0F,0};
}
