/*
 * Shows sent mail as a pull-to-refresh list, using the server address and session saved in the
 * "login" preferences. A first page is fetched on a worker thread at start. Pulling down prepends
 * mails newer than the top row, and the footer button or scrolling to the end appends the next
 * page. Every path reads or writes the one static list of mail maps, which MyListAdapter renders
 * row by row. Rows can be swiped to reveal a delete button, long-pressed for a menu, or tapped to
 * open the mail screen with request code 10. That screen's result marks rows read or removes them,
 * loading more pages first when a returned position is not loaded yet.
 */
package com.td.list;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AbsListView.OnScrollListener;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.login;
import com.android.spiritxinxian.newemail;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.PullToRefreshListView;
import com.td.lib.PullToRefreshBase.OnRefreshListener;

import com.td.view.emailOutboxview;

public class emailOutbox extends BaseActivity implements OnScrollListener{
    
	/**
	 * The pull-to-refresh wrapper; actualListView is the ListView inside it, which gets the item,
	 * long-click and scroll listeners.
	 */
	private PullToRefreshListView mlistview;
	private LinearLayout layout;
    private MyListAdapter adapter;
    
	private Handler handler;
	private String Psession;
	/**
	 * Footer row inflated from morebar. morebutton starts a page load, loadingLayout replaces it
	 * while MoreTask runs, and moretext switches to the all-loaded text when the server reports no
	 * more data.
	 */
	private View moreview;
	private RelativeLayout morebutton ;
	private RelativeLayout loadingLayout;
	private TextView moretext;
	/**
	 * Delete button most recently revealed by a swipe. The next touch-down on any row hides it, so
	 * only one revealed button is tracked at a time.
	 */
	private Button btnDel;
	private ListView actualListView;
	
	private String Uid;
	private ImageView loadinggif;
	private ImageView mTopImageView;
	private AnimationDrawable anim;
	private LinearLayout nodata_layout;
	/**
	 * Pixels per dp, used to place the toast 50 dp below the top of the screen.
	 */
	private float density;
	private HttpRequest httprequest;
	private SharedPreferences Shared;
	private String OaUrl;
	private String weburl;
	
	/**
	 * Set by a row's touch listener on ACTION_UP and read by that row's click listener right
	 * after, so that a swipe does not also open the mail.
	 */
	private boolean isClick =false;
	/**
	 * Static, so the list belongs to the class rather than to one activity instance and outlives
	 * it. Each map holds the eleven string fields parsed from one mail object.
	 */
	private static LinkedList<Map<String, Object>> mListItems;
	/**
	 * Last list position on screen, updated by onScroll and compared in onScrollStateChanged.
	 */
	private int lastVisibleIndex;
	/**
	 * Guards against starting a second page load while one is pending. It is set before MoreTask
	 * runs and cleared in MoreTask.onPostExecute.
	 */
	private boolean isLoadingMore=false;
	/** Set while a result is handled again after a page that brought no rows. */
	private boolean noMorePages = false;
	
	/**
	 * Count of mails brought by the last refresh. showtoast reports it and then resets it to 0.
	 */
	private static int newsnum;
	
	private View.OnTouchListener listViewTouchListener=new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
		
	};
	
	/**
	 * Opens the item menu dialog for the long-pressed mail and acts on the choices once it closes.
	 * If both read and delete were chosen, both branches run.
	 */
	private OnItemLongClickListener listViewLongClickListener=new OnItemLongClickListener(){
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view,
				final int position, long id) {
			System.out.println("邮件被长按，应弹出操作菜单。----");
			final emailItemMenuDialog dialog= new emailItemMenuDialog(emailOutbox.this,mListItems.get(position));
			dialog.show();
			dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface arg0) {
					  System.out.println("``````````````邮件是否已读????????"+dialog.isRead());
					  System.out.println("``````````````邮件是否删除????????"+dialog.isDelete());
					  // The refresh runs asynchronously. deleteEmailDialog and markReadOnServer
					  // below read the row at position right away, before any new rows are
					  // prepended.
					  listViewRefresh();
					  if(dialog.isDelete()){
						deleteEmailDialog(position);  
					  }
					  if(dialog.isRead()){
						markReadOnServer(position);  
					  }
					
				}
			});
			
			// Returning true consumes the long press.
			return true;
		}
	};
	
    @Override 
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.emailoutbox);
        
        
         // The server address, session and user id stored at login. Every request in this class is
         // built from them.
         Shared = getSharedPreferences("login",MODE_PRIVATE);
         OaUrl=Shared.getString("OaUrl", "");
         Psession=Shared.getString("Psession", "");
         Uid=Shared.getString("UID", "");
         weburl=getString(R.string.url_email_outbox);
        
        layout = (LinearLayout) findViewById(R.id.linearLayout1);
        loadinggif=(ImageView)findViewById(R.id.imageView2);
        nodata_layout=(LinearLayout)findViewById(R.id.nodata_layout);
		// The footer is inflated here but only added to the list in Getlist, when the first page
		// has 7 or more rows.
		moreview=getLayoutInflater().inflate(R.layout.morebar, null);
		morebutton=(RelativeLayout)moreview.findViewById(R.id.relativeLayout2);
		loadingLayout=(RelativeLayout)moreview.findViewById(R.id.relativeLayout1);
		moretext=(TextView)moreview.findViewById(R.id.textView1);
        mlistview=(PullToRefreshListView)findViewById(R.id.emaillist);
        mTopImageView=(ImageView)findViewById(R.id.btn_backtotop);
        
        httprequest=new HttpRequest();
        
        anim=new AnimationDrawable();
        
        loadinggif.setVisibility(View.VISIBLE);
        
        handler = new Handler();
        

        mlistview.setBackToTopView(mTopImageView);
        
    	actualListView= mlistview.getRefreshableView();
    	
        
        // Pull-down runs a GetDataTask whose subclass also shows the new-mail toast after the
        // normal completion.
        mlistview.setOnRefreshListener(new OnRefreshListener() {
            public void onRefresh() {
            	
                new GetDataTask(){
                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);
                        showtoast();
                    }
                }.execute();
            }
            
        });
    
         // Marks a load as pending before MoreTask starts, so the scroll trigger does not start a
         // second one.
         morebutton.setOnClickListener(new View.OnClickListener()
 		    {
 		     public void onClick(View arg0)
 		      {
 		    	  isLoadingMore=true;
 		    	  new MoreTask().execute();
 		      }   
 		    });
        
        // Replaces the empty drawable created above with the ImageView's background. Calling stop
        // before start restarts the animation from its first frame.
        anim=(AnimationDrawable) loadinggif.getBackground();
        anim.stop();
        anim.start();
        // Loads the first page. The adapter is only created in its onPostExecute, so the list
        // stays without an adapter until then.
        new Getlist().execute();
        DisplayMetrics dm = new DisplayMetrics();
        
        // Used by showtoast to turn 50 dp into pixels.
        density = getResources().getDisplayMetrics().density;
        
        actualListView.setOnItemClickListener(new  ClickEvent());
        actualListView.setOnItemLongClickListener(listViewLongClickListener);
        actualListView.setOnScrollListener(this);
        actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    } 
    
	//解析JSON文件
    private void toJson(String result) throws JSONException {
    	 // Called from MoreTask.onPostExecute on the main thread with one page from getDataMore.
    	 // The back-to-top button appears once more than 14 rows were loaded before this page,
    	 // e.g. at 15.
    	 if(mListItems.size()>14){
				mTopImageView.setVisibility(View.VISIBLE);   
		    }
    	
    	 // After the footer is switched to its all-loaded state, new JSONArray below throws
    	 // JSONException for this quoted string because it does not start with '['. No rows are
    	 // added, and MoreTask's catch takes over.
    	 if (result.equals("\"NOMOREDATA\"")) {
				actualListView.setOnScrollListener(null);
				morebutton.setOnClickListener(null);
				moretext.setText(R.string.all_been_loaded);
				moreview.setFadingEdgeLength(0);
		 }
		
		JSONArray emailArray = new JSONArray(result);
		int ArrayLength=emailArray.length();
		System.out.println("获取更多邮件的数量为：：：：：：：：：：：：：：："+ArrayLength);
		// getString throws JSONException if a required key is missing. This abandons the rest of
		// the page, but rows already added stay in the list.
		for (int index = 0, size = ArrayLength; index < size; index++) {
			JSONObject jsonObject = emailArray.getJSONObject(index);

			
			String q_id = jsonObject.getString("q_id");
			String read_flag = jsonObject.getString("read_flag");
			String subject = jsonObject.getString("subject");
			String send_time = jsonObject.getString("send_time");
			String to_name = jsonObject.getString("to_name");
			String has_attachment = jsonObject.getString("has_attachment");
			String important_desc = jsonObject.getString("important_desc");
			String to_user_id = jsonObject.getString("to_user_id");
			String detail_url = jsonObject.getString("detail_url");
			String content = jsonObject.getString("content");
			// optString is used so that a mail without attachment_id does not throw, unlike the
			// required keys.
			String attachment_id = jsonObject.optString("attachment_id");
			
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("q_id", q_id);
			map.put("read_flag", read_flag);
			map.put("subject", subject);
			map.put("send_time", send_time);
			map.put("to_name", to_name);
			map.put("has_attachment", has_attachment);
			map.put("important_desc", important_desc);
			map.put("to_user_id", to_user_id);
			map.put("detail_url", detail_url);
			map.put("content", content);
			map.put("attachment_id", attachment_id);
			mListItems.add(map);
			}
		adapter.notifyDataSetChanged();
		
	}
    
    /**
     * Runs a refresh without the toast. newsnum is still set, and it is shown by the next
     * pull-down toast unless that refresh overwrites it.
     */
    public void listViewRefresh(){
    	new GetDataTask().execute();
    }
    
    /**
     * Marks the mail read on the server, not in the local list. q_id is read on the calling thread
     * before the worker starts, so later list changes cannot change which mail is sent. The reply
     * is only compared to "OK" for a log line.
     */
    public void markReadOnServer(int position){
    	System.out.println("------------正在执行标记已读邮件   isRead() ------------");
		final String q_id=(String) mListItems.get(position).get("q_id");
		new Thread(new Runnable(){
			public void run(){
				String reply=httprequest.putRequest(OaUrl+"/mobile/email/changeflag/id/"+q_id, Psession);
				if(reply.equals("OK")){
					System.out.println("标记成功！！！！！！！！！！！！！");
				}
			}
		}).start();
    }
    
    /**
     * Captures the row's map now. The confirm handler finds the row again by identity rather than
     * by the old position.
     */
    public void deleteEmailDialog(final int position){
    	final Map<String, Object> item = mListItems.get(position);
    	Dialog dialog = new AlertDialog.Builder(emailOutbox.this) 
        .setTitle("删除提示!") 
        .setIcon(android.R.drawable.ic_menu_delete) 
        .setMessage("确认删除此邮件吗？") 
        .setPositiveButton("确认",new DialogInterface.OnClickListener() { 
        public void onClick(DialogInterface dialog, int which) {
           System.out.println("点击删除！！！");
           // The position is looked up again from the item, since a refresh may have added mails
           // above it. deleteEmail looks up q_id by position, so it has to be called before the
           // local remove. Removing first would shift the list and send the neighbouring mail's
           // id.
           int current=mListItems.indexOf(item);
           deleteEmail(current);
           mListItems.remove(current);
           // Refreshes after the local removal, so that rows added on the server since the last
           // load are prepended.
           listViewRefresh();
        } 
        }) 
        .setNegativeButton("取消",new DialogInterface.OnClickListener() { 
		 
        public void onClick(DialogInterface dialog, int which) { 
        } 
        }).create();

			dialog.show();
    }
    
    /**
     * Sends the delete for the mail at position on a worker thread. q_id is read before the thread
     * starts. The local list is not changed here; deleteEmailDialog removes the row itself.
     */
    public void deleteEmail(int position){
    	System.out.println("------------正在执行标记已读邮件   isRead() ------------");
		final String q_id=(String) mListItems.get(position).get("q_id");
		new Thread(new Runnable(){
			public void run(){
				String result_delete=httprequest.putRequest(OaUrl+"/mobile/email/deleteoutbox/id/"+q_id, Psession);
				if(result_delete.equals("OK")){
					System.out.println("删除成功！！！！！！！！！！！！！");
				}
			}
		}).start();
    }
    
    
    /**
     * Opens the mail screen for a tapped row. Most values come from the row view's TextViews,
     * which getView filled from the list. Only attachment_id is read from mListItems at position.
     */
    public void itemClickEvent(View view,int position){
    	

    	
    	//获取子视图控件
		TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
		TextView to_nameText = (TextView) view.findViewById(R.id.from_nameText);
		TextView send_timeText = (TextView) view.findViewById(R.id.send_timeText);
		TextView subjectText = (TextView) view.findViewById(R.id.subjectText);
		TextView importantText = (TextView) view.findViewById(R.id.importantText);
		TextView to_user_idText = (TextView) view.findViewById(R.id.from_user_idText);
		TextView detail_urlText = (TextView) view.findViewById(R.id.detail_urlText);
		
		adapter.notifyDataSetChanged();
		//获取控件内容
		String q_id=(String) q_idText.getText();
		String to_name=(String) to_nameText.getText();
		String send_time = (String)send_timeText.getText();
		String subject = (String)subjectText.getText();
		String important_desc = (String)importantText.getText();
		String to_user_id=(String) to_user_idText.getText();
		String detail_url=(String) detail_urlText.getText();
		// getDetailAddress derives a host from OaUrl, and the row's relative detail_url is
		// appended to it to form the full address.
		String host_url=httprequest.getDetailAddress(OaUrl);
		detail_url=host_url+detail_url;   //完整的邮件内容获取地址
		Intent intent = new Intent(emailOutbox.this,emailOutboxview.class);
		intent.putExtra("q_id",q_id);
		// The position is sent along so the mail screen can return positions (readPositionList,
		// deletedPosition) that index mListItems.
		intent.putExtra("position",position);
		intent.putExtra("to_name",to_name);
		intent.putExtra("send_time",send_time);
		intent.putExtra("subject",subject);
		intent.putExtra("important_desc",important_desc);
		intent.putExtra("to_user_id", to_user_id);
		intent.putExtra("detail_url",detail_url);
		intent.putExtra("attachment_id",mListItems.get(position).get("attachment_id").toString());
		// Request code 10 is the only one onActivityResult handles.
		startActivityForResult(intent,10);
		
	}
    /**
     * Updates the local list only, with no server call. A row with read_flag "0" is replaced by a
     * copy of its map with read_flag "1". A row with any other flag is left as is, so marking
     * twice does nothing.
     */
    private void markRead(int position){
    	// A position past the end has no loaded row, so nothing is marked.
    	if(position>=mListItems.size()) return;
    	if(mListItems.get(position).get("read_flag").equals("0")){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("q_id", mListItems.get(position).get("q_id"));
			map.put("subject", mListItems.get(position).get("subject"));
			map.put("send_time", mListItems.get(position).get("send_time"));
			map.put("to_name", mListItems.get(position).get("to_name"));
			map.put("has_attachment", mListItems.get(position).get("has_attachment"));
			map.put("important_desc", mListItems.get(position).get("important_desc"));
			map.put("read_flag", "1");
			map.put("to_user_id", mListItems.get(position).get("to_user_id"));
			map.put("detail_url",  mListItems.get(position).get("detail_url"));
			map.put("content",  mListItems.get(position).get("content"));
			map.put("attachment_id",  mListItems.get(position).get("attachment_id"));
			mListItems.set(position, map);
    	}
    }
	 //获取邮件信息的JSON
	public  LinkedList<Map<String, Object>>  getJSONArray(String  path) throws Exception{
		  // Fetches and parses the first page on Getlist's worker thread. Every JSON object
		  // becomes one map with the same eleven keys used everywhere else.
		  LinkedList<Map<String, Object>> list = new 	LinkedList<Map<String, Object>>();
	       String result=httprequest.getDataList(path, Psession,"email",Uid);
	       // A "NODATA" reply yields an empty list, which makes Getlist show the no-data layout.
	       if(!result.equals("\"NODATA\"")){
		       // An "IsLost" reply sends the user to the login screen with RELOGIN set, closes
		       // this activity, and returns the empty list.
		       if(result.equals("IsLost")){
		    		 Intent intent =new Intent();
		    		    intent.putExtra("RELOGIN", "isLost");
		    			intent.setClass(emailOutbox.this, login.class);
		    			startActivity(intent);
		    			finish();
		    			return list;
		    	   }
		       JSONArray mediaArray = new JSONArray(result);
		       int ArrayLength=mediaArray.length();
		       System.out.println("获取所有邮件的数量为：：：：：：：：：：：：：：："+ArrayLength);
		       
		       for(int i=0;i<ArrayLength;i++){
		    	   JSONObject item=mediaArray.getJSONObject(i);
		    	   
			   			
						String q_id = item.getString("q_id");
						String read_flag = item.getString("read_flag");
						String subject = item.getString("subject");
						String send_time = item.getString("send_time");
						String to_name = item.getString("to_name");
						String has_attachment = item.getString("has_attachment");
						String important_desc = item.getString("important_desc");
						String to_user_id = item.getString("to_user_id");
						String detail_url = item.getString("detail_url");
						String content = item.getString("content");
						String attachment_id = item.optString("attachment_id");
						System.out.println("content=\n"+content);
						System.out.println("has_attachment==="+has_attachment);
						
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("q_id", q_id);
						map.put("read_flag", read_flag);
						map.put("subject", subject);
						map.put("send_time", send_time);
						map.put("to_name", to_name);
						map.put("has_attachment", has_attachment);
						map.put("important_desc", important_desc);
						map.put("to_user_id", to_user_id);
						map.put("detail_url", detail_url);
						map.put("content", content);
						map.put("attachment_id", attachment_id);
						list.add(map);
		    	   
		    	   
		    	   
		    	   }
	          }
	       return list;
		}
	
	//执行下拉刷新（ITEM )	
    public void  getRefresh(String  path) throws Exception{
    	// Asks the server for mails newer than the current top row. On an empty list get(0) throws
    	// before any request is made, and GetDataTask's catch ends the refresh.
    	String LATEST_ID=(String) mListItems.get(0).get("q_id");
    	System.out.println("LAST_ID================================="+LATEST_ID);
        String result=httprequest.getDataRefresh(path, Psession,"email",LATEST_ID);
    	JSONArray emailArray = new JSONArray(result);
        // Stored for showtoast. It is set before parsing, so a parse failure still leaves the
        // count of the reply.
        newsnum=emailArray.length();
        System.out.println("刷新邮件个数为：：：：：：：：："+newsnum);
        final LinkedList<Map<String, Object>> fresh = new LinkedList<Map<String, Object>>();
        // The loop walks the array backwards (index+1>0 means index>=0), and the posted code below
        // prepends each map in turn. For a reply [A,B,C], fresh is [C,B,A], and prepending gives
        // A,B,C above the old rows, in the server's order.
        for (int index = newsnum-1; index+1 >0; index--) {
  			JSONObject jsonObject = emailArray.getJSONObject(index);

  			
  			String q_id = jsonObject.getString("q_id");
  			String read_flag = jsonObject.getString("read_flag");
  			String subject = jsonObject.getString("subject");
  			String send_time = jsonObject.getString("send_time");
  			String to_name = jsonObject.getString("to_name");
  			String has_attachment = jsonObject.getString("has_attachment");
  			String important_desc = jsonObject.getString("important_desc");
  			String to_user_id = jsonObject.getString("to_user_id");
  			String detail_url = jsonObject.getString("detail_url");
  			String content = jsonObject.getString("content");
  			String attachment_id = jsonObject.optString("attachment_id");
  			
  			Map<String, Object> map = new HashMap<String, Object>();
  			map.put("q_id", q_id);
  			map.put("read_flag", read_flag);
  			map.put("subject", subject);
  			map.put("send_time", send_time);
  			map.put("to_name", to_name);
  			map.put("has_attachment", has_attachment);
  			map.put("important_desc", important_desc);
  			map.put("to_user_id", to_user_id);
  			map.put("detail_url", detail_url);
  			map.put("content", content);
  			map.put("attachment_id", attachment_id);
  			fresh.add(map);
  			}
        // The list is changed on the main thread through the Handler made in onCreate, because the
        // adapter reads it there.
        handler.post(new Runnable(){
        	public void run(){
        		for(Map<String, Object> item : fresh){
        			mListItems.addFirst(item);
        		}
        		if(adapter!=null){
        			adapter.notifyDataSetChanged();
        		}
        	}
        });
    }
    
    
    //获取更多ITEM
    public void  getMore(String  path) throws Exception{
    	
        // The offset is the number of rows already loaded, so the server returns the page after
        // them.
        String result=httprequest.getDataMore(path, Psession,"email",String.valueOf(mListItems.size()));
        System.out.println("`~~~~~~~~~~~~~~~~`"+String.valueOf(mListItems.size()));
        if(mListItems.size()>14){
			mTopImageView.setVisibility(View.VISIBLE);
		  }
        
    	 // As in toJson, after the footer is switched, new JSONArray throws for this string and
    	 // the exception goes to the caller.
    	 if (result.equals("\"NOMOREDATA\"")) {
				actualListView.setOnScrollListener(null);
				morebutton.setOnClickListener(null);
				moretext.setText(R.string.all_been_loaded);
				moreview.setFadingEdgeLength(0);
		 }
    	
    	
       
		JSONArray emailArray = new JSONArray(result);
		int ArrayLength=emailArray.length();
		System.out.println("获取更多邮件的数量为：：：：：：：：：：：：：：："+ArrayLength);
		 for (int index = 0, size = ArrayLength;  index < size; index++) {
				JSONObject jsonObject = emailArray.getJSONObject(index);

				
				String q_id = jsonObject.getString("q_id");
				String read_flag = jsonObject.getString("read_flag");
				String subject = jsonObject.getString("subject");
				String send_time = jsonObject.getString("send_time");
				String to_name = jsonObject.getString("to_name");
				String has_attachment = jsonObject.getString("has_attachment");
				String important_desc = jsonObject.getString("important_desc");
				String to_user_id = jsonObject.getString("to_user_id");
				String detail_url = jsonObject.getString("detail_url");
				String content = jsonObject.getString("content");
				String attachment_id = jsonObject.optString("attachment_id");
				
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("q_id", q_id);
				map.put("read_flag", read_flag);
				map.put("subject", subject);
				map.put("send_time", send_time);
				map.put("to_name", to_name);
				map.put("has_attachment", has_attachment);
				map.put("important_desc", important_desc);
				map.put("to_user_id", to_user_id);
				map.put("detail_url", detail_url);
				map.put("content", content);
				map.put("attachment_id", attachment_id);
				mListItems.add(map);
				}
		 adapter.notifyDataSetChanged();
    }
    
    
	//读取数据流
	public  static byte[] readStream(InputStream inputStream) throws Exception  
	{  
			  // Copies the stream in 1024-byte chunks until read returns -1, then closes both
			  // streams. The caller's stream is closed too.
			  ByteArrayOutputStream bout = new ByteArrayOutputStream();  
			  byte[] buffer = new byte[1024];  
			  int len = 0;  
			  while((len=inputStream.read(buffer)) != -1){  
				  bout.write(buffer, 0, len);  
			  }  
			  bout.close();  
			  inputStream.close();  

			  return bout.toByteArray();  
	} 
	
	
	/**
	 * Shows a custom toast pinned to the top with the result of the last pull-down refresh.
	 */
	public void showtoast(){
		
		View toastRoot = getLayoutInflater().inflate(R.layout.toast, null);
		Toast toast = new Toast(getApplicationContext());
		toast.setView(toastRoot);       
		TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
		// 0 means the refresh brought nothing, or it failed before newsnum was set.
		if(newsnum==0){  
		String no_newemail=getString(R.string.no_newemail);
		tv.setText(no_newemail);
		tv.setTextColor(Color.WHITE);
		// The y offset is 50 dp in pixels. With density 2.0 this is 100 px.
		toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0, (int)(density*50));
		toast.show();
		}else{
			String item_newemail=getString(R.string.item_newemail);
			String strpop=String.valueOf(newsnum)+item_newemail;
			tv.setText(strpop);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0, (int)(density*50));
			toast.show();
			
		}
		 // Reset so that the next toast reports only the next refresh.
		 newsnum=0;
	}
	public void OnBackToMain(View v){
		finish();
	}
	
	private class ClickEvent implements OnItemClickListener{
		/**
		 * The position is passed straight to itemClickEvent, which uses it to index mListItems.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			itemClickEvent(view,position);
		}	
	}
	
	
	//绑定数据
	private  class Getlist extends AsyncTask <Void, Void, LinkedList<Map<String, Object>>>{
		/**
		 * Started once from onCreate. The returned list is the same object as mListItems, and
		 * onPostExecute reads the field directly.
		 */
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... arg0) {	
	    	try {
	    		// The first page replaces the list; if the request throws, the previous list is
	    		// kept, or an empty one when there is none.
	    		mListItems=getJSONArray(OaUrl+weburl);
			} catch (Exception e) {
				e.printStackTrace();
				if(mListItems==null){
					mListItems=new LinkedList<Map<String, Object>>();
				}
			}
			return mListItems;
		}
		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			// Stops the loading animation and hides its layout whatever the outcome.
			anim.stop();
			layout.setVisibility(View.GONE);
  		try {
	    		 // With no rows, the list and back-to-top button are hidden and the no-data layout
	    		 // is shown instead.
	    		 if(mListItems.size()==0){
		    		actualListView.setVisibility(View.GONE);
		    		nodata_layout.setVisibility(View.VISIBLE);
		    		mTopImageView.setVisibility(View.GONE);
		    		
		    	 }else{
	    			// Fewer than 7 rows gets no footer, so there is no load-more button.
	    			if(mListItems.size()<7){
	    				adapter = new MyListAdapter(
		     		     		getApplicationContext());
	        	    	actualListView.setAdapter(adapter);
	    		}else{
	    			System.out.println("actualListView的大小====="+ actualListView.getCount());
	    	
	    			// The footer is added before setAdapter, the order that ListView on older
	    			// platform releases requires for footers.
	    			actualListView.addFooterView(moreview);
	    			actualListView.setFooterDividersEnabled(false);   //屏蔽listView的FootView分割线
	                adapter = new MyListAdapter(
	     		     		getApplicationContext());
	        	    	actualListView.setAdapter(adapter);
	    		}
    		
	   	     }
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
		
	
	}
	
	//下拉刷新方式执行
	private class GetDataTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// Failures are only printed, and "OK" is returned either way.
			try {
				
				getRefresh(OaUrl+weburl);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			
		    if(adapter!=null){
		    	adapter.notifyDataSetChanged();
		    }
			// Called even when getRefresh failed, so the pull header always resets.
			mlistview.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	
	  //统一设置ListViewItem
	  public final class ViewHolder{
			public TextView q_idText;
			public TextView to_nameText;
			public TextView send_timeText;
			public TextView subjectText;
			public TextView subject_colorText;
			public TextView click_count;
			public TextView importantText;
			public ImageView attachView;
		}
	
	 /**
	  * Renders rows straight from the static mListItems. It adds swipe-to-reveal delete and
	  * tap-to-open handling on each row.
	  */
	 public class MyListAdapter extends BaseAdapter{

	        /**
	         * x is the touch-down position and ux the latest move or up position, both in the
	         * row's pixels. They are shared by all rows, since only one touch is tracked at a
	         * time.
	         */
	        private float x;
	        private float ux;
			private LayoutInflater inflater;//视图容器

		  
	        public MyListAdapter(Context context) { 
	        this.inflater = LayoutInflater.from(context); 

	        } 
	        
		    public int getCount() { 
		        // Read live from the list, so every change must be followed by
		        // notifyDataSetChanged before the ListView asks again.
		        return mListItems.size(); 
		        } 
		    
		    public Object getItem(int position) { 
		        return mListItems.get(position); 
		        } 
		    
		    public long getItemId(int position) { 
		        return position; 
		        } 

		    /**
		     * Inflates a new row on every call and ignores convertView. This way each row's
		     * listeners keep the position they were created with, and no view carries state over
		     * from another row.
		     */
		    public View getView( final int position, View convertView, ViewGroup parent) { 
		    
		    	 View view = inflater.inflate(R.layout.emailitem,null);
		    	 // Hidden until a left swipe reveals it. Its tap asks for confirmation before
		    	 // deleting the mail at this row's position.
		    	 final Button btnDelete= (Button)view.findViewById(R.id.btnDelete);
		    	 btnDelete.setOnClickListener( new OnClickListener() {
		 			
		 			@Override
		 			public void onClick(View v) {
		 				System.out.println("点击了弹出来的删除按钮-----------position===="+position);
		 			    deleteEmailDialog(position);
		 			}
		 		});
		    	 
		    
		    	 // Tells a swipe from a tap by horizontal travel. Every branch returns false, so
		    	 // the row's normal click handling still runs after ACTION_UP.
		    	 view.setOnTouchListener(new OnTouchListener() {
			
		 			@Override
		 			public boolean onTouch(View v, MotionEvent event) {
		 				
		 				if(event.ACTION_DOWN==event.getAction()){
		 		 	   		
		 					System.out.println("MotionEvent.ACTION_DOWN");
		 					// Hides the button revealed on any row before a new gesture starts.
		 					x=event.getX();
		 					if(btnDel!=null){
		 						btnDel.setVisibility(View.GONE);
		 					}
		 				}else if (event.ACTION_UP==event.getAction()){
		 					System.out.println("ACTION_UP");
		 					// A move of more than 10 px decides the swipe on release. Example:
		 					// down at 200 and up at 180 gives x-ux=20, so delete is shown and
		 					// isClick is false. Down at 200 and up at 195 gives 5, so isClick is
		 					// true and the click opens the mail.
		 					ux=event.getX();
		     				if(x-ux>10){
		     					System.out.println("滑动了列表```X>U");
		     					isClick=false;
		     					btnDelete.setVisibility(View.VISIBLE);  
		    				    overridePendingTransition(R.anim.slide_bottom_in, 0);
		     					btnDel=btnDelete;
		     					return false;
		 					}else if(ux-x>10){
		     					System.out.println("删除了列表```U>X");
		     					isClick=false;
		     					btnDelete.setVisibility(View.GONE);
		     					return false;
		 					}else{
		 						System.out.println("点击!!!position====="+position);
		 						isClick=true;
		 						return false;
		 					}
		 				}else if(event.ACTION_MOVE==event.getAction()){
		 					System.out.println("ACTION_MOVE");
		 					// During a move the threshold is 15 px. A travel between 11 and 15 px
		 					// is therefore decided only on ACTION_UP.
		 					ux=event.getX();
		 					if(x-ux>15){
		         				System.out.println("滑动了列表```X>U");
		         				isClick=false;
		         				btnDelete.setVisibility(View.VISIBLE);
		     					btnDel=btnDelete;
		     					return false;
		     				}else if(ux-x>15){
		     					System.out.println("删除了列表```U>X");
		         				isClick=false;
		     					btnDelete.setVisibility(View.GONE);
		     					return false;
		     				}
		 				}else
		 				{
		 					System.out.println("其他状态");
		 					return false;
		 				}
		 				// Reached for a touch-down, and for a move within 15 px.
		 				System.out.println("达到最后");
		 				System.out.println("距离最上端-----"+actualListView.getScrollY());
		 				return false;
		 			}
		 		});
		    	 
		    	 
		    	 // The click fires after the touch listener has handled ACTION_UP, so isClick
		    	 // reflects the gesture that just ended.
		    	 view.setOnClickListener(new OnClickListener() {
		    		 
		 			@Override
		 			public void onClick(View v) {
		 
		 				System.out.println("MyAdapter中OnClickListener点击了--------"+position);
		 				if(isClick){
		 					System.out.println("真正成功点击邮件----------"+position);
		 					itemClickEvent(v,position);
		 					
		 				}
		 					
		 			}
		 		});
		    	 
		    	 view.setOnLongClickListener(  new OnLongClickListener() { 
		  			@Override
		  			public boolean onLongClick(View arg0) {
		  				
		  				System.out.println("view被长按```````");
		  				// Returns false, leaving the long press unconsumed.
		  				return false;
		  			}

		  	  });   
		    	 

		         
		        ImageView unreadImg = (ImageView)view.findViewById(R.id.unread_flag);
				TextView to_nameText = (TextView) view.findViewById(R.id.from_nameText);
				TextView subjectText = (TextView) view.findViewById(R.id.subjectText);
				TextView send_timeText = (TextView) view.findViewById(R.id.send_timeText);
				TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
				TextView importantText = (TextView) view.findViewById(R.id.importantText);
				TextView to_user_idText = (TextView) view.findViewById(R.id.from_user_idText);
				TextView detail_urlText = (TextView) view.findViewById(R.id.detail_urlText);
				ImageView attachView = (ImageView)view.findViewById(R.id.attachView);
				TextView contentText = (TextView) view.findViewById(R.id.contentText);
				
				
				to_nameText.setText((String) mListItems.get(position).get("to_name"));
				subjectText.setText((String) mListItems.get(position).get("subject"));
				send_timeText.setText((String) mListItems.get(position).get("send_time"));
				q_idText.setText((String) mListItems.get(position).get("q_id"));
				to_user_idText.setText((String) mListItems.get(position).get("to_user_id"));
				detail_urlText.setText((String) mListItems.get(position).get("detail_url"));
				contentText.setText((String) mListItems.get(position).get("content"));
				String read_flag=(String) mListItems.get(position).get("read_flag");
				String has_attachment=(String) mListItems.get(position).get("has_attachment");
				String important_desc=(String) mListItems.get(position).get("important_desc");
				// Rows are never recycled, so only the visible cases need setting. Other values
				// leave each view as the layout inflates it.
				if(important_desc.equals("1")){
					importantText.setVisibility(View.VISIBLE);
					String important=getString(R.string.important);
					importantText.setText(important);
					importantText.setTextColor(Color.RED);
				}
				if(important_desc.equals("2")){
					importantText.setVisibility(View.VISIBLE);
					String verymuchimportant= getString(R.string.verymuchimportant);
					importantText.setText(verymuchimportant);
					importantText.setTextColor(Color.RED);
				}
				// Read flag "0" shows the unread marker.
				if(read_flag.equals("0")){
					unreadImg.setVisibility(View.VISIBLE);
				}
				if(has_attachment.equals("1")){
					attachView.setVisibility(View.VISIBLE);
				}
		
		        return view; 
		    } 
	        
	 }

	 /**
	  * Loads the page after the loaded rows on a worker thread and appends it on the main thread
	  * through toJson.
	  */
	 class MoreTask extends AsyncTask<Void, Void, String> { 
		 
		 @Override
		 protected void onPreExecute(){
			 super.onPreExecute();
			 loadingLayout.setVisibility(View.VISIBLE);
			 morebutton.setVisibility(View.GONE);
		 }
	 
		 @Override
		 protected String doInBackground(Void... params) {
			 
			 // The offset is read on the worker thread, so rows added before this call are
			 // counted.
			 return httprequest.getDataMore(OaUrl+weburl, Psession,"email",String.valueOf(mListItems.size())); 
		 }
		 

		 @Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		
		  // Cleared before parsing, so an exception in toJson cannot leave loading blocked.
		  isLoadingMore=false;
		 try {
			// Also catches the exception thrown for the no-more-data reply. The footer is then
			// restored with its all-loaded text.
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
	
	 public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {  
	  // Example: with 10 as the first visible position and 8 positions on screen, the last visible
	  // one is 17.
	  lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	  System.out.println("距离最上端---onScroll--"+mlistview.getScrollY());
	 } 
	 
	 
	 @Override
	
	 public void onScrollStateChanged(AbsListView view, int scrollState) {
	
	  // lastVisibleIndex counts list positions, footer included, while getCount counts only mail
	  // rows. With 20 rows, loading starts when position 20 is the last one visible and scrolling
	  // has stopped.
	  if (lastVisibleIndex == adapter.getCount() && !isLoadingMore && scrollState==OnScrollListener.SCROLL_STATE_IDLE) {
	
	   isLoadingMore=true;
	 
	   // The page load starts 500 ms later. isLoadingMore is already set, so further scroll stops
	   // cannot queue another.
	   handler.postDelayed(new Runnable(){
	
	    @Override
	
	    public void run(){
	
	     try {
			new MoreTask().execute();
		} catch (Exception e) {
		
			e.printStackTrace();
		}
	   
	    }
	   }, 500); 
	  } 
	}
	 
	 public void OnNewEmail(View v){
			Intent intent = new Intent();
			intent.setClass(emailOutbox.this, newemail.class);
			startActivity(intent);
		}
	 @Override
		protected void onResume() {
			System.out.println("    emailOutbox---- onResume方法被调用——————————————");
	        super.onResume();
	    }
		
		@Override
		protected void onRestart() {
			System.out.println("    emailOutbox---- onRestart方法被调用——————————————");
			super.onRestart();
		}  

		
	/**
	 * Loads one more page on a worker thread, then handles the mail screen's result again with it.
	 * When the page brings no rows, that second pass fetches no page, and markRead skips the
	 * positions still past the end.
	 */
	private void moreThenResult(final int requestCode, final int resultCode, final Intent data) {
		// Row count before the page loads, compared afterwards to tell whether the page brought
		// anything.
		final int loaded = mListItems.size();
		// Blocks the scroll trigger while this load is pending.
		isLoadingMore = true;
		new MoreTask() {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Example: if 20 rows were loaded and still 20 after the page, noMorePages is true
				// for the replay, and positions past the end are skipped instead of loading again.
				noMorePages = mListItems.size() == loaded;
				// Handles the same result again with the longer list. If a position is still not
				// loaded and the page did bring rows, another page is fetched, and so on until the
				// positions fit or a page is empty.
				onActivityResult(requestCode, resultCode, data);
				// Reset after the replay, so that a later result starts with page loading allowed.
				noMorePages = false;
			}
		}.execute();
	}

		@Override
		protected void onActivityResult(final int requestCode, int resultCode,
				Intent data) {
			System.out.println("emailOutbox  onActivityResult ");
		    // Results from the mail screen opened by itemClickEvent.
		    if(requestCode==10){
		    	 if(resultCode==emailOutboxview.ISREAD_RESULT_CODE){
					ArrayList<Integer> positionList=data.getIntegerArrayListExtra("readPositionList");
					System.out.println("resultCode==emailview.ISREAD_RESULT_CODE---"+positionList);
			    	for(int i=0;i<positionList.size();i++){
			    		int position=positionList.get(i);
			    		// For a position beyond the loaded items, one more page is fetched through
			    		// moreThenResult first. markRead skips any position that is still past the end.
			    		if(position>mListItems.size()-1){
			    			// The return abandons this pass, and the replay handles the whole list
			    			// again. Rows marked before the return are marked a second time, which
			    			// markRead ignores because their flag is already "1".
			    			if(!noMorePages){
			    				moreThenResult(requestCode, resultCode, data);
			    				return;
			    			}
			    		}				
			    		markRead(position);
				    }
				    }else if(resultCode==emailOutboxview.DELETE_RESULT_CODE){
					System.out.println("resultCode==emailview.DELETE_RESULT_CODE");
					ArrayList<Integer> positionList=data.getIntegerArrayListExtra("readPositionList");
					System.out.println("resultCode==emailview.ISREAD_RESULT_CODE---"+positionList);
			    	for(int i=0;i<positionList.size();i++){
			    		int position=positionList.get(i);
			    		if(position>mListItems.size()-1){
			    			if(!noMorePages){
			    				moreThenResult(requestCode, resultCode, data);
			    				return;
			    			}
			    		}				
			    		// Read rows are marked before the removal below, while the returned
			    		// positions still point at the same rows.
			    		markRead(position);
				    }
	        		int position=data.getIntExtra("deletedPosition",0 );
	    			// Removes the deleted mail locally by the position the mail screen returned.
	    			mListItems.remove(position);
				    }
		    	 // Runs for any result code with request 10. In a pass that returned early to load
		    	 // a page, it runs in the replay instead.
		    	 listViewRefresh();//刷新列表
			}

			}
		
}
