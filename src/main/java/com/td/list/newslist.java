/*
 * Shows a pageable list of news items fetched from a server as JSON arrays. Each item is parsed
 * into a map of string fields and kept in the shared static list mListItems, which MyListAdapter
 * renders. On creation Getlist loads the first page in the background and then shows the list, a
 * no-data panel, or the list with a "more" footer. Pulling down runs GetDataTask, which fetches
 * items newer than the first row's q_id and puts them on top. Tapping the footer or scrolling onto
 * it runs MoreTask, which fetches items after the current count and appends them; tapping a row
 * marks it read and opens its detail page in newsview.
 */
package com.td.list;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.login;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.view.newsview;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class newslist extends BaseActivity implements AbsListView.OnScrollListener{

	private PullToRefreshListView mlistview;
	private ListView actualListView;
	/**
	 * Static, so every instance of this screen shares one list. onCreate replaces it with an empty
	 * list, Getlist then replaces it with the first page, and all later changes go through the
	 * object the adapter reads.
	 */
	private static LinkedList<Map<String, Object>> mListItems;
	private ImageView mTopImageView;
	private MyListAdapter adapter;
	private HttpRequest httprequest;
	private SharedPreferences Shared;
	private String weburl;
	private String OaUrl;
	private View moreview;
    private String Psession;
    private String Uid;
	private ImageView loadinggif;
	private AnimationDrawable anim;
	private LinearLayout layout,nodata_layout;
	private TextView title;
	private TextView moretext;
	/**
	 * Size of the last pull-to-refresh page, set by getRefresh and read, then reset to 0, by
	 * showtoast.
	 */
	private static int newsnum;
	private RelativeLayout morebutton,loadingLayout;	
	private float density;
	private Handler handler;
	/**
	 * Last visible list position, counting the footer; onScroll updates it and
	 * onScrollStateChanged compares it with the adapter count.
	 */
	private int lastVisibleIndex;
	private boolean isLoadingMore = false;//是否正在加载
	
	 @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newslist);
		
		// Every request goes to OaUrl followed by weburl: OaUrl comes from the login preferences
		// and weburl from a string resource.
		weburl = getString(R.string.url_news);	
		
		// Values saved under the "login" preferences; a missing key gives an empty string.
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
        Psession = Shared.getString("Psession", "");
        Uid = Shared.getString("UID", "");
		
		mListItems = new LinkedList<Map<String, Object>>();
		
		title = (TextView)findViewById(R.id.textView1);
		Intent intent = getIntent();
		String titleText = intent.getStringExtra("title");
		title.setText(titleText);
		
		layout = (LinearLayout) findViewById(R.id.linearLayout1);      //载入图片
		loadinggif = (ImageView) findViewById(R.id.imageView2);        //载入图片
		nodata_layout= (LinearLayout) findViewById(R.id.nodata_layout);
		
        // The footer holds a button and a loading panel that MoreTask swaps. It is built here but
        // only attached by Getlist when the first page has seven or more rows.
        moreview = getLayoutInflater().inflate(R.layout.morebar, null);
		morebutton= (RelativeLayout) moreview.findViewById(R.id.relativeLayout2);
		loadingLayout=(RelativeLayout) moreview.findViewById(R.id.relativeLayout1);
		moretext = (TextView) moreview.findViewById(R.id.textView1);
		mlistview = (PullToRefreshListView) findViewById(R.id.newslist);
		mTopImageView = (ImageView)findViewById(R.id.btn_backtotop);	
		httprequest = new HttpRequest();
		handler = new Handler();    
		mlistview.setBackToTopView(mTopImageView);
		actualListView = mlistview.getRefreshableView();
	   
		mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener(){

			@Override
			public void onRefresh() {
					    		
				new GetDataTask().execute();			
			}		
		});
   
		morebutton.setOnClickListener(new View.OnClickListener(){
			
			// isLoadingMore is set here too, so the scroll trigger does not start a second request
			// while the tapped one runs.
			public void onClick(View v){						
				isLoadingMore=true;
				new MoreTask().execute();										
			}		
		});
	
		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);														
		// The loading image's background must be an AnimationDrawable. Stopping it first lets
		// start take effect even if it was already running.
		anim = (AnimationDrawable) loadinggif.getBackground();		           
		anim.stop();
		anim.start();		    
 
		// Getlist fills mListItems and creates the adapter; until it finishes, adapter is null.
		new Getlist().execute();

	// The density scales the toast's vertical offset in showtoast.
	DisplayMetrics dm = new DisplayMetrics();
	dm = getResources().getDisplayMetrics();
	density = dm.density;

	actualListView.setOnItemClickListener(new ClickEvent());
	actualListView.setOnScrollListener(this);
	actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
}
                                                                                                                        
/**
 * Parses a "load more" response and appends its items to mListItems in server order, then
 * refreshes the adapter. When the body is the quoted string NOMOREDATA, the scroll listener and
 * footer click listener are removed and the footer shows the all-loaded text. After that, neither
 * scrolling nor tapping starts another MoreTask.
 */
private void toJson(String result) throws JSONException{
	
	if (result.equals("\"NOMOREDATA\"")) {
	    String all_been_loaded= getString(R.string.all_been_loaded);
	    actualListView.setOnScrollListener(null);
		morebutton.setOnClickListener(null);
		moretext.setText(all_been_loaded);
		moreview.setFadingEdgeLength(0);
	}
		  // Each element must be an object with all nine getString fields, or JSONException is
		  // thrown. top is optional and becomes an empty string when absent.
		  JSONArray newsArray = new JSONArray(result);
			 int max = newsArray.length();	
					
			for (int i = 0; i < max; i++) {
				
					JSONObject item = newsArray.getJSONObject(i);
					
					String q_id = item.getString("q_id");
					String read_flag= item.getString("read_flag");
					String subject= item.getString("subject");
					String send_time= item.getString("send_time");
					String from_name= item.getString("from_name");
					String has_attachment= item.getString("has_attachment");
					String click_count= item.getString("click_count");
					String subject_color= item.getString("subject_color");
					String detail_url= item.getString("detail_url");
					String top= item.optString("top");
					
					Map<String, Object> mentities = new HashMap<String, Object>();
					mentities.put("q_id", q_id);
					mentities.put("read_flag", read_flag);
					mentities.put("subject", subject);
					mentities.put("send_time", send_time);
					mentities.put("from_name",from_name);
					mentities.put("has_attachment",has_attachment);
					mentities.put("click_count",click_count);
					mentities.put("subject_color",subject_color);
					mentities.put("detail_url",detail_url);
					mentities.put("top",top);
					
					mListItems.add(mentities);
			     }
			
			adapter.notifyDataSetChanged();	
			
}
  /**
   * Fetches the first page for path into a new list without touching mListItems; Getlist assigns
   * the result. A quoted NODATA body yields an empty list. The body IsLost opens the login screen
   * with RELOGIN set to isLost, finishes this activity and returns an empty list.
   */
  public LinkedList<Map<String, Object>>  getJSONArray(String path)throws Exception
 {        
	LinkedList<Map<String, Object>> mlist = new LinkedList<Map<String, Object>>();

	String result = httprequest.getDataList(path,Psession,"news",Uid);   
	if (!result.equals("\"NODATA\"")){
	
	if (result.equals("IsLost")) {
		Intent intent = new Intent();
		intent.putExtra("RELOGIN", "isLost");
		intent.setClass(this, login.class);
		startActivity(intent);
		finish();
		return mlist;
	}
		  JSONArray newsArray = new JSONArray(result);
			 int max = newsArray.length();	
					
			for (int i = 0; i < max; i++) {
				
					JSONObject item = newsArray.getJSONObject(i);
					
					String q_id = item.getString("q_id");
					String read_flag= item.getString("read_flag");
					String subject= item.getString("subject");
					String send_time= item.getString("send_time");
					String from_name= item.getString("from_name");
					String has_attachment= item.getString("has_attachment");
					String click_count= item.getString("click_count");
					String subject_color= item.getString("subject_color");
					String detail_url= item.getString("detail_url");
					String top= item.optString("top");
					
					Map<String, Object> mentities = new HashMap<String, Object>();
					mentities.put("q_id", q_id);
					mentities.put("read_flag", read_flag);
					mentities.put("subject", subject);
					mentities.put("send_time", send_time);
					mentities.put("from_name",from_name);
					mentities.put("has_attachment",has_attachment);
					mentities.put("click_count",click_count);
					mentities.put("subject_color",subject_color);
					mentities.put("detail_url",detail_url);
					mentities.put("top",top);
					
					mlist.add(mentities);
			     }
			}
             return mlist;
 }
  /**
   * Fetches items newer than the first row and queues them for the top of the list. The newest
   * q_id is taken from index 0, so the list must not be empty; on an empty list get(0) throws and
   * GetDataTask's catch prints it. newsnum records the page size for showtoast.
   */
  public void getRefresh(String path)throws Exception
  { 
      
      String LATEST_ID =  (String) mListItems.get(0).get("q_id");    
      String result = httprequest.getDataRefresh(path,Psession,"news",LATEST_ID);   
   
          JSONArray newsArray = new JSONArray(result);
  	     newsnum = newsArray.length();	
  	     
	// Walk the page from its last element to its first and push each one on the front, so the page
	// keeps its server order above the old rows. For a page [A, B, C] the list becomes A, B, C,
	// then the old rows. The test i+1>0 is the same as i>=0. The page is put on the front of
	// mListItems on the UI thread.
	final LinkedList<Map<String, Object>> fresh = new LinkedList<Map<String, Object>>();
	for (int i=newsnum-1; i+1>0; i--) {
    			JSONObject item = newsArray.getJSONObject(i);			
    			
					String q_id = item.getString("q_id");
					String read_flag= item.getString("read_flag");
					String subject= item.getString("subject");
					String send_time= item.getString("send_time");
					String from_name= item.getString("from_name");
					String has_attachment= item.getString("has_attachment");
					String click_count= item.getString("click_count");
					String subject_color= item.getString("subject_color");
					String detail_url= item.getString("detail_url");
					String top= item.optString("top");
					
					Map<String, Object> mentities = new HashMap<String, Object>();
					mentities.put("q_id", q_id);
					mentities.put("read_flag", read_flag);
					mentities.put("subject", subject);
					mentities.put("send_time", send_time);
					mentities.put("from_name",from_name);
					mentities.put("has_attachment",has_attachment);
					mentities.put("click_count",click_count);
					mentities.put("subject_color",subject_color);
					mentities.put("detail_url",detail_url);
					mentities.put("top",top);
     			
					fresh.addFirst(mentities);
	  }
	// The change to mListItems is posted to the handler, created on the UI thread in onCreate,
	// because this method runs inside GetDataTask.doInBackground.
	handler.post(new Runnable() {
		@Override
		public void run() {
			mListItems.addAll(0, fresh);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	});

 }
  
  /**
   * Blocking form of the MoreTask request. The offset is mListItems.size(), so with 20 rows shown
   * it asks from 20; it then appends each item and refreshes the adapter. It compares the body
   * with NOMOREDATA without quotes, whereas toJson compares with the quoted form.
   */
  public void getMore(String path) throws Exception {	 	  
	    
	    String result = httprequest.getDataMore(path,Psession,"news",String.valueOf(mListItems.size()));
	    if (result.equals("NOMOREDATA")) {
	    	 String all_been_loaded= getString(R.string.all_been_loaded);
	    	 actualListView.setOnScrollListener(null);
			 morebutton.setOnClickListener(null);
			 moretext.setText(all_been_loaded);
			 moreview.setFadingEdgeLength(0);
		}
		  JSONArray newsArray = new JSONArray(result);
			 int max = newsArray.length();	
						
				for (int i = 0; i < max; i++) {		    				    		
						JSONObject item = newsArray.getJSONObject(i);
						
						String q_id = item.getString("q_id");
						String read_flag= item.getString("read_flag");
						String subject= item.getString("subject");
						String send_time= item.getString("send_time");
						String from_name= item.getString("from_name");
						String has_attachment= item.getString("has_attachment");
						String click_count= item.getString("click_count");
						String subject_color= item.getString("subject_color");
						String detail_url= item.getString("detail_url");
						String top= item.optString("top");
						
						Map<String, Object> mentities = new HashMap<String, Object>();
						mentities.put("q_id", q_id);
						mentities.put("read_flag", read_flag);
						mentities.put("subject", subject);
						mentities.put("send_time", send_time);
						mentities.put("from_name",from_name);
						mentities.put("has_attachment",has_attachment);
						mentities.put("click_count",click_count);
						mentities.put("subject_color",subject_color);
						mentities.put("detail_url",detail_url);
						mentities.put("top",top);
						
						mListItems.add(mentities);
				    }
				
				adapter.notifyDataSetChanged();	
				
	}	 
  
  /**
   * Reads the stream to its end in 1024-byte chunks, writing only the len bytes actually read each
   * time. It then closes both streams and returns the collected bytes; an empty stream gives an
   * empty array.
   */
  public static byte[] readStream(InputStream inputStream) throws Exception
  {
	   byte[] buffer = new byte[1024];
	   int len = -1;
	   ByteArrayOutputStream bout = new ByteArrayOutputStream();
	   while( (len = inputStream.read(buffer)) != -1){
		bout.write(buffer, 0, len);
	   }
	   bout.close();
	   inputStream.close();
	   
	   return bout.toByteArray();
  }

	/**
	* 自定义Adapter
	*/
  public class MyListAdapter extends BaseAdapter
    {
    private LayoutInflater inflater;
    
    public MyListAdapter(Context context)
	    {        
	     // The adapter reads mListItems directly, so its rows follow every change to that shared
	     // list once notifyDataSetChanged is called.
	     this.inflater = LayoutInflater.from(context);
	    }

	// 返回绘制的数据数量，这里需要返回你的数据集合的条目数量
    public int getCount()
           {
	         return mListItems.size();
	    }
	
	   public Object getItem(int position)
	    {
	        return mListItems.get(position);
	    }
	
	   public long getItemId(int position)
	    {
	        // The row position serves as the id, so ids shift when refreshed items are inserted at
	        // the top.
	        return position;
	    }
	
	    public View getView(final int position, View convertView, ViewGroup parent)
	    {                	
	     // A new row view is inflated on every call and convertView is not reused. No state from a
	     // previous row carries over, so the visibility and background changes below only ever
	     // need to be turned on.
	     convertView = inflater.inflate(R.layout.newsitem, null);

	     TextView detail_urlText = (TextView) convertView.findViewById(R.id.detail_urlText);
	     TextView from_nameText = (TextView) convertView.findViewById(R.id.from_nameText);
	     TextView subjectText = (TextView) convertView.findViewById(R.id.subjectText);
	     TextView send_timeText = (TextView) convertView.findViewById(R.id.send_timeText);
	     // q_idText and detail_urlText hold values for ClickEvent, which reads the detail URL back
	     // from the row view.
	     TextView q_idText = (TextView) convertView.findViewById(R.id.q_idText);	     
	     TextView topView = (TextView) convertView.findViewById(R.id.imgtop);
	     TextView click_count = (TextView) convertView.findViewById(R.id.click_countText);	     
	     ImageView attachView = (ImageView) convertView.findViewById(R.id.attachView);
	     TextView subject_colorText = (TextView) convertView.findViewById(R.id.subject_colorText);
	     
	     from_nameText.setText((String) mListItems.get(position).get("from_name"));
	     subjectText.setText((String) mListItems.get(position).get("subject"));
		 send_timeText.setText((String) mListItems.get(position).get("send_time"));
		 q_idText.setText((String) mListItems.get(position).get("q_id"));
		 detail_urlText.setText((String) mListItems.get(position).get("detail_url"));
		 
		 String hit_count = getString(R.string.hit_count);
		 click_count.setText(hit_count+(String) mListItems.get(position).get("click_count"));	
		 
		 String read_flag  = (String) mListItems.get(position).get("read_flag");
		 String subject_color  = (String) mListItems.get(position).get("subject_color");
		 String has_attachment  = (String) mListItems.get(position).get("has_attachment");
		 String top  = (String) mListItems.get(position).get("top");
		 
		 subject_colorText.setText(subject_color);
		 
		 // Unread rows, with read_flag "0", get the readflag background.
		 if (read_flag.equals("0")){
			 convertView.setBackgroundResource(R.drawable.readflag);
		 }
		 
		 if (top!=null&&top.equals("1")) {
			 topView.setVisibility(View.VISIBLE); 
		 }
		
		 // subject_color is read as # followed by six hex digits. The tokenizer drops the #, and
		 // each pair is parsed in base 16: "#1A80FF" gives 26, 128 and 255 for red, green and
		 // blue. Text shorter than six digits makes substring throw.
		 if (!subject_color.equals("")) {
			 StringTokenizer strToken = new StringTokenizer(subject_color, "#");
		     String color = strToken.nextToken();
		     String red = color.substring(0, 2); 
		     String green = color.substring(2, 4); 
		     String blue = color.substring(4, 6); 
			 int int_red = Integer.valueOf(red, 16).intValue();
			 int int_green = Integer.valueOf(green, 16).intValue();
			 int int_blue = Integer.valueOf(blue, 16).intValue();			 			 
			 subjectText.setTextColor(Color.rgb(int_red, int_green, int_blue));
		}
		 
		 if (has_attachment.equals("1")) {
			 attachView.setVisibility(View.VISIBLE);  
		}		
		 
	        return convertView;
	    }
   }

/**
 * 用户填充继承listView的类ViewHolder
 */
public final class ViewHolder
   {
   public TextView from_nameText;
	public TextView subjectText;
	public TextView send_timeText;
	public TextView q_idText;
	public TextView click_count;
	public TextView subject_colorText;
	public ImageView attachView;
   }

/**
* 异步加载类
*/

private class Getlist extends AsyncTask<Void, Void, String>{
	protected String doInBackground(Void... param) {	
		try {				   
			
		    // Replaces the shared list with the fetched one. If the request or parsing throws, the
		    // empty list set in onCreate remains, so onPostExecute shows the no-data panel.
		    mListItems =getJSONArray(OaUrl+weburl);
		    
			} catch (Exception e) {
				e.printStackTrace();				
			}			
		 // The result is always "OK", and onPostExecute does not branch on it.
		 return "OK";
		}
	
	protected void onPostExecute(String result) {

		anim.stop();	 
		layout.setVisibility(View.GONE);          //去掉图片	 
		try {
			// Three layouts by row count. With 0 rows, the list and back-to-top button are hidden,
			// the no-data panel is shown and adapter stays null. With 1 to 6 rows there is no
			// footer, so no more can be loaded; with 7 or more the footer is added.
			if (mListItems.size()==0) {
				actualListView.setVisibility(View.GONE);
				nodata_layout.setVisibility(View.VISIBLE);
				mTopImageView.setVisibility(View.GONE);
			}else if(mListItems.size()<7){
				adapter = new MyListAdapter(getApplicationContext());
				actualListView.setAdapter(adapter);			
			}else{
				// The footer is added before setAdapter, which older platform versions require. It
				// then sits at index adapter.getCount().
				actualListView.addFooterView(moreview);
				actualListView.setFooterDividersEnabled(false);			       
				adapter = new MyListAdapter(getApplicationContext());
				actualListView.setAdapter(adapter);	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}			
		super.onPostExecute(result);
		}
}


   /**
 * 下拉刷新时获取最新数据的异步任务
 */
private class GetDataTask extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {

	// 后台处理部分
	@Override
	protected LinkedList<Map<String, Object>> doInBackground(Void... params) {
		// getRefresh posts the real list change to the UI thread, so the returned list is only
		// passed along. Exceptions are printed, and the refresh still completes in onPostExecute.
		try {				   
			
			getRefresh(OaUrl+weburl);
			} catch (Exception e) {
				e.printStackTrace();				
			}			
		 return mListItems;
	}

	// 这里是对刷新的真正实现
	@Override
	protected void onPostExecute(LinkedList<Map<String, Object>> result) {
		
		// The null check covers the case where Getlist found no rows.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// 数据加载完成恢复UI
		mlistview.onRefreshComplete();
		// showtoast reports the newsnum that getRefresh set, then resets it.
		showtoast();
		super.onPostExecute(result);
	}
}

/**
 * Marks the tapped row read and opens its detail page.
 */
private class ClickEvent implements AdapterView.OnItemClickListener{

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		TextView detail_urlText = (TextView)view.findViewById(R.id.detail_urlText);
		// position indexes mListItems directly.
		String read_flag  = (String) mListItems.get(position).get("read_flag");			
		if (read_flag.equals("0")){
			// A read row is replaced by a copy with read_flag "1", so getView stops using the
			// unread background. The top key is not copied, so top is null in the copy and that
			// row's top marker stays hidden.
			Map<String, Object> mentities1 = new HashMap<String, Object>();
			mentities1.put("q_id", mListItems.get(position).get("q_id"));
			mentities1.put("subject", mListItems.get(position).get("subject"));
			mentities1.put("send_time", mListItems.get(position).get("send_time"));
			mentities1.put("from_name", mListItems.get(position).get("from_name"));
			mentities1.put("has_attachment", mListItems.get(position).get("has_attachment"));
			mentities1.put("click_count", mListItems.get(position).get("click_count"));
			mentities1.put("subject_color", mListItems.get(position).get("subject_color"));
			mentities1.put("read_flag", "1");		
			mentities1.put("detail_url", mListItems.get(position).get("detail_url"));
			mListItems.set(position, mentities1);
		}			
		adapter.notifyDataSetChanged();
		
		// The relative detail URL is read back from the row's hidden text view and prefixed with
		// the host that getDetailAddress derives from OaUrl.
		String detail_url = detail_urlText.getText().toString();			
		String host_url = httprequest.getDetailAddress(OaUrl);
		detail_url= host_url + detail_url;		                                                 //生成完整地址;
		Intent intent = new Intent(newslist.this,newsview.class);
		intent.putExtra("detail_url", detail_url);
		startActivity(intent);
	}
	
}

   /** 
 * 返回按钮的实现   
 * @param view  
 */
public void OnBackToMain(View view){
	
	this.finish();

}
/**
 * Shows a custom toast across the top, 50 dp down, which is 100 px at density 2.0. It shows either
 * the no-new-items text or the count followed by the item_newnews text; 3 new rows show "3" and
 * then that text. Resetting newsnum afterwards makes a later toast without a refresh report zero.
 */
public void showtoast() {
	View toastRoot = getLayoutInflater().inflate(R.layout.toast, null);
	Toast toast = new Toast(getApplicationContext());
	toast.setView(toastRoot);
	TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
	
	if (newsnum == 0) {
    String no_newnews = getString(R.string.no_newnews);
	tv.setText(no_newnews);
	tv.setTextColor(Color.WHITE);
	toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, (int) (50 * density));
	toast.show();
	}
	else {
	String item_newnews = getString(R.string.item_newnews);
	String strpop = String.valueOf(newsnum) + item_newnews;
	tv.setText(strpop);
	tv.setTextColor(Color.WHITE);
	toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, (int) (50 * density));
	toast.show();
	}
	
	newsnum = 0;
	
	}
/**
 * Loads the next page. onPreExecute swaps the footer button for the loading panel, and
 * doInBackground requests items starting at the current row count. onPostExecute appends them
 * through toJson and restores the button.
 */
class MoreTask extends AsyncTask<Void, Void, String> {
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		loadingLayout.setVisibility(View.VISIBLE);
		morebutton.setVisibility(View.GONE);
	}
	
	@Override
	protected String doInBackground(Void... params) {			
		return httprequest.getDataMore(OaUrl+weburl,Psession,"news",String.valueOf(mListItems.size()));
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Cleared before parsing, so a parse failure does not leave scroll-triggered loading
		// blocked.
		isLoadingMore = false;
		try {
			toJson(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		morebutton.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
	}
}

@Override
public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
		int totalItemCount) {
	// Counts the footer as a position: with 10 rows the footer is at 10, and first visible 5 with
	// 6 visible gives 5+6-1 = 10.
	lastVisibleIndex = firstVisibleItem+visibleItemCount-1;		
}
@Override
public void onScrollStateChanged(AbsListView view, int scrollState) {
	
	// Loads more only when the footer is the last visible position, no load is in flight and
	// scrolling has stopped. isLoadingMore is set at once, so idle events during the 500 ms delay
	// and the request start no second MoreTask; MoreTask.onPostExecute clears it. Once toJson
	// removes this listener, no more calls arrive.
	if(lastVisibleIndex==adapter.getCount() && !isLoadingMore && scrollState == SCROLL_STATE_IDLE)
	{		
		isLoadingMore = true;
	
		handler.postDelayed(new Runnable()   //使用handler的postDelayed延时加载更多
		{						
			public void run()
				{				
				try{
					new MoreTask().execute();
				} catch (Exception e) {
					e.printStackTrace();
				}			   			   
				}				
			} , 500);		
	}	

}

 @Override
 protected void onResume() {
	 super.onResume();		 
  }
}
