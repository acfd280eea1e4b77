/*
 * Shows the signed-in user's inbox as a scrolling list and keeps one shared list of mail rows,
 * each a map of string fields built from a server JSON object. A background task loads the first
 * page. Pull-to-refresh puts newer mail at the head of the list, and the footer button or
 * scrolling to the end appends older pages. A long press opens an item menu whose result can
 * delete the mail or mark it read on the server from a background thread. A tap opens the detail
 * screen with request code 10; its result marks rows read, removes a deleted row, and loads
 * another page first when a reported position lies past the loaded rows. Server address, session
 * and user id come from the "login" preferences.
 */
package com.td.list;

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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.login;
import com.android.spiritxinxian.newemail;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.view.emailview;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the scroll listener so that stopping at the end of the list can trigger loading the
 * next page.
 */
public class emaillist extends BaseActivity implements AbsListView.OnScrollListener{
		
	private ListView actualListView;
	private PullToRefreshListView mlistview;
	private View moreview;
	private RelativeLayout morebutton;
	private ImageView mTopImageView;
	private RelativeLayout loadingLayout;	
	private ImageView loadinggif;
	private Handler handler;

	private TextView moretext; 	
	private AnimationDrawable anim;

	private MyListAdapter adapter;
	/**
	 * Static, so it outlives one activity instance until Getlist replaces it. The adapter reads it
	 * directly. getRefresh inserts at the head, toJson and getMore append, markRead replaces rows
	 * and the delete paths remove them, so the adapter must be notified after each change.
	 */
	private static LinkedList<Map<String, Object>> mListItems;
	
	private float density; // 屏幕像素密度
	private SharedPreferences Shared;
	private String OaUrl;
	private String Psession;
	private String Uid;
	
	private HttpRequest httprequest;
	private String weburl;
	
	private LinearLayout layout;
	private LinearLayout nodata_layout;
	
	private Button btnDel;
	
	/**
	 * Written on the worker thread by getRefresh with the number of mails that refresh returned,
	 * then read and reset to 0 by showtoast.
	 */
	private static int newsnum;
	
	/**
	 * 长按listView的item，弹出操作菜单；如果点击“删除”，弹出删除提示dialog，确定删除后删除邮件并刷新listview的列表
	 */
	private AdapterView.OnItemLongClickListener listViewLongClickListener =
			new AdapterView.OnItemLongClickListener() {  
		    // position is captured as final because the dismiss listener uses it after this method
		    // has returned.
		    public boolean onItemLongClick(AdapterView<?> parent,View view,final int position,long id) {  
		    	System.out.println("邮件被长按，应弹出操作菜单。----");
		    	final emailItemMenuDialog dialog = new emailItemMenuDialog(emaillist.this,mListItems.get(position));  // 获得当前邮件实体Map对象，通过Dialog来显示操作菜单
		    	dialog.show();		    	
		    	// dialog关闭时，根据删除标记和已读标记进行处理
		    	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {		
		    		public void onDismiss(DialogInterface arg0) {		    			
						//获得dialog中的删除标记和已读标记
		            	System.out.println("``````````````邮件是否已读????????"+dialog.isRead());
		            	System.out.println("``````````````邮件是否删除????????"+dialog.isDelete());

		            	// This refresh runs as an AsyncTask. It is skipped when deleting, because the
		            	// delete dialog uses the position captured at the long press and refreshes itself.
		            	if(dialog.isDelete() == false){
		            		listViewRefresh();
		            	}
					    
					    //如果删除标记为true，则弹出删除提示
					    if(dialog.isDelete() == true){
					    	// The row is still in the list while the confirm dialog is open, so a
					    	// read mark requested in the same menu below can still find its q_id.
					    	deleteEmailDialog(position);
					    }
					    //如果已读标记为true，则标为已读
					    if(dialog.isRead() == true){
					    	markReadOnServer(position);        //标为已读
					    }				    
					}
				});
		    	
		    	return true;  //返回true表示对长按事件处理结束，返回false则表示长按事件需传递给点击事件。
		    }		    
		}; 
	
	@Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.emaillist);
        
        // The login screen's stored values are read under the same keys.
        Shared = getSharedPreferences("login", MODE_PRIVATE);
		// Each value falls back to an empty string when the login screen has stored nothing under
		// that key.
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Uid=Shared.getString("UID", "");
		// Appended to OaUrl to form the endpoint that the list, refresh and more requests all use.
		weburl=getString(R.string.url_email);
        
        layout = (LinearLayout) findViewById(R.id.linearLayout1);
        loadinggif = (ImageView) findViewById(R.id.imageView2);
        
        nodata_layout = (LinearLayout) findViewById(R.id.nodata_layout);
        
        // The footer is inflated once, but Getlist attaches it only when the first page has seven
        // or more rows. MoreTask swaps morebutton and loadingLayout while a page loads.
        moreview = getLayoutInflater().inflate(R.layout.morebar, null);        
    	morebutton = (RelativeLayout) moreview.findViewById(R.id.relativeLayout2);
    	loadingLayout = (RelativeLayout) moreview.findViewById(R.id.relativeLayout1);
    	moretext = (TextView) moreview.findViewById(R.id.textView1);	
    	
    	mlistview = (PullToRefreshListView) this.findViewById(R.id.emaillist);
    	// Handed to the pull-to-refresh view as its back-to-top control. Getlist hides it when
    	// there is no mail.
    	mTopImageView = (ImageView) findViewById(R.id.btn_backtotop);
				
		httprequest = new HttpRequest();
		// Replaced a few lines below by the loading image's own background, so that background
		// must be a frame animation or the cast there fails.
		anim = new AnimationDrawable();
				
		loadinggif.setVisibility(View.VISIBLE);
		handler = new Handler();
		
		mlistview.setBackToTopView(mTopImageView);// 设置回到顶部View
		actualListView = mlistview.getRefreshableView();// 【获得listView】
		
		// PullToRefreshView内部监听下拉刷新
		mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Do work to refresh the list here.
				// The toast waits until the task has set the new-mail count.
				new GetDataTask() {
					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						showtoast();
					}
				}.execute();
			}
		});
		
		morebutton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Set before the task starts and cleared in MoreTask.onPostExecute, so an idle
				// scroll at the end does not start a second load while this one runs.
				isLoadingMore = true;// 正在加载
				new MoreTask().execute();
			}			
		});
		
		anim = (AnimationDrawable) loadinggif.getBackground();
		anim.stop();
		anim.start();
		
		// The adapter is created only in Getlist.onPostExecute, so until then adapter is null; the
		// refresh paths check for that.
		new Getlist().execute();
		
		//获得屏幕像素密度
		DisplayMetrics dm = new DisplayMetrics();
		// Used by showtoast to place the toast 50 dp below the top of the screen.
		density = this.getResources().getDisplayMetrics().density;

		actualListView.setOnItemClickListener(new ClickEvent());
		actualListView.setOnItemLongClickListener(listViewLongClickListener);
				
		// 监听listView滚动事件
		actualListView.setOnScrollListener(this);
		
		//listview实现可多选
		actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
    }  
	
	// ===========================================================

	private boolean isClick = false;
	/**
	 * Guards against overlapping page loads from the footer button, from scrolling and from
	 * moreThenResult.
	 */
	private boolean isLoadingMore = false;  // 正在加载更多即为true
	/** Set while a result is handled again after a page that brought no rows. */
	private boolean noMorePages = false;
	/**
	 * Updated on every scroll callback and compared with the adapter count in
	 * onScrollStateChanged.
	 */
	private int lastVisibleIndex;   // 最后可见项的索引
	
	// 解析返回的JSON数据并添加到列表
    private void toJson(String result) throws JSONException {
    	// The quoted marker means the server has no older mail. Loading is switched off by
    	// detaching the scroll listener and the button. The marker is not a JSON array, so the
    	// parse below throws and MoreTask catches it, leaving the list unchanged.
    	if( result.equals("\"NOMOREDATA\"") ){
    		actualListView.setOnScrollListener(null);
    		morebutton.setOnClickListener(null);
    		moretext.setText(R.string.all_been_loaded);
    		moreview.setFadingEdgeLength(0);
    	}			
    	//下面是解析JSON数据的
    	JSONArray jsonArray = new JSONArray(result);
    	int len = jsonArray.length();	
    	for (int i = 0; i < len; i++) {	    			
    		JSONObject jo = jsonArray.getJSONObject(i);			
    		String q_id = jo.getString("q_id");   // 获取邮件的id号
    		String read_flag = jo.getString("read_flag");
    		String subject = jo.getString("subject");
    		String send_time = jo.getString("send_time");
    		String from_name = jo.getString("from_name");
    		String has_attachment = jo.getString("has_attachment");
    		String important_desc = jo.getString("important_desc");
    		String from_user_id = jo.getString("from_user_id");
    		String detail_url = jo.getString("detail_url");    		
    		String content = jo.getString("content");
    		String attachment_id = jo.optString("attachment_id");
    		String isCanReply = jo.optString("whitelist");
    		Map<String, Object> map = new HashMap<String, Object>();
    		map.put("q_id", q_id);
    		map.put("read_flag", read_flag);
    		map.put("subject", subject);
    		map.put("send_time", send_time);
    		map.put("from_name", from_name);
    		map.put("has_attachment", has_attachment);
    		map.put("important_desc", important_desc);
    		map.put("from_user_id", from_user_id);
    		map.put("detail_url", detail_url);
    		map.put("content", content);
    		map.put("attachment_id", attachment_id);
    		map.put("isCanReply", isCanReply);
    		
    		//添加到链表尾部
    		mListItems.add(map);	
		}	    			    			
		adapter.notifyDataSetChanged();//通知适配器刷新
	
    }

    /**
     * 刷新列表，获取新邮件
     */
    public void listViewRefresh() {
    	// The refresh runs on a worker thread through GetDataTask, whose onPostExecute notifies
    	// the adapter. Callers that have just changed the list depend on that.
    	new GetDataTask().execute();			    	
	}
    
    /**
     * 调用接口将邮件标为已读
     * @param position
     */
    public void markReadOnServer(int position) {
    	System.out.println("------------正在执行标记已读邮件   isRead() ------------");
    	// q_id is read on the calling thread before the thread starts, so the request targets the
    	// row that was at this position when the call was made. The thread does not change
    	// mListItems.
    	final String q_id = (String) mListItems.get(position).get("q_id");
    	new Thread(new Runnable() {
    		public void run() {
    			// Only an "OK" reply is logged. Any other reply leaves the local row as it is.
    			if(httprequest.putRequest(OaUrl+"/mobile/email/changeflag/id/"+ q_id,Psession).equals("OK") ){
    				System.out.println("标记成功！！！！！！！！！！！！！");
    			}
    		}
    	}).start();
    }
	
    /**
	 * 显示删除提示对话框，确认后删除邮件并刷新列表
	 */
	public void deleteEmailDialog( final int position ) {
		Dialog deleteDialog ;
		deleteDialog = new AlertDialog.Builder(emaillist.this).setTitle("删除提示!")
		.setIcon(android.R.drawable.ic_menu_delete)
		.setMessage("确认删除此邮件吗？")
		.setPositiveButton("确认",new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog,int which) { 
			System.out.println("点击删除！！！");
			// The server delete is started before the row is removed because deleteEmail looks up
			// q_id by position. Removing first would send the id of the row that slides into this
			// index.
			deleteEmail(position);  //删除该邮件
    		// Removes by index. The listViewRefresh call below then redraws the list through
    		// GetDataTask's notify.
    		mListItems.remove(position);

		 	//刷新列表
		 	listViewRefresh();
					            	
			}
		
		}).setNegativeButton("取消", new DialogInterface.OnClickListener(){
					
		@Override
		public void onClick(DialogInterface dialog,int which){	// 直接关闭对话框了， 啥都不用干
			}
		}).create();

		deleteDialog.show();		
	}

    /**
     * 调用接口删除邮件，不改动链表
     * @param position
     */
	public void deleteEmail(int position){
		System.out.println("------------正在执行标记已读邮件   isRead() ------------");
		// Like markReadOnServer, the id is taken from the list before the thread starts, and the
		// list is left to the caller.
		final String q_id = (String) mListItems.get(position).get("q_id");
		new Thread(new Runnable() {
			public void run() {
				if(httprequest.putRequest(OaUrl+"/mobile/email/deleteinbox/id/"+ q_id,Psession).equals("OK") ){
					System.out.println("删除成功！！！！！！！！！！！！！");
				}
			}
		}).start();
	}
		
	/** 
	 * 点击listView中每一项的响应事件：打开邮件详情界面
	 * @param view：响应点击事件的那个view子视图
	 * @param position:子项在整个父视图（listView）中的位置
	 */
	public void itemClickEvent(View view, final int position) {

		// 获取相关的数据
		final TextView q_idText = (TextView) view.findViewById(R.id.q_idText); // 获得q_id
		// The values are read back from the row's views, which getView filled from the map at the
		// same position.
		final TextView from_nameText = (TextView) view.findViewById(R.id.from_nameText);		
		final TextView send_timeText = (TextView) view.findViewById(R.id.send_timeText);
		final TextView subjectText = (TextView) view.findViewById(R.id.subjectText);		
		final TextView importantText = (TextView) view.findViewById(R.id.importantText);	
		final TextView from_user_idText = (TextView) view.findViewById(R.id.from_user_idText);
		final TextView detail_urlText = (TextView) view.findViewById(R.id.detail_urlText);
		
		adapter.notifyDataSetChanged();
		
		final String q_id = (String) q_idText.getText();
		final String from_name = (String) from_nameText.getText();
		final String send_time = (String) send_timeText.getText();
		final String subject = (String) subjectText.getText();
		final String important_desc = (String) importantText.getText();
		final String from_user_id = (String) from_user_idText.getText();
		String detail_url = (String) detail_urlText.getText();
		
		// detail_url holds a path from the server. It is prefixed with the host that HttpRequest
		// derives from OaUrl.
		final String host_url = httprequest.getDetailAddress(OaUrl);
		detail_url = host_url + detail_url;
		
		// 服务器版本高于2.0.20170116时才使用邮件中的回复标记
		String webVersion=Shared.getString("Web_version", "");
        String isCanReplyState;
        // The comparison is a String compareTo, character by character. For a stored version
        // "2.1.0", index 2 compares '0' with '1', the result is negative, and the row's isCanReply
        // value is used. An equal version yields "1".
        if("2.0.20170116".compareTo(webVersion)<0){
        	isCanReplyState=mListItems.get(position).get("isCanReply").toString();
        }else{
        	isCanReplyState="1";
        }
		
        Intent intent = new Intent( emaillist.this, emailview.class );
        intent.putExtra( "q_id", q_id );
        intent.putExtra( "position",position);
        intent.putExtra( "from_name",from_name );
        intent.putExtra( "send_time", send_time);
        intent.putExtra( "subject", subject);
        intent.putExtra( "important_desc", important_desc);
        intent.putExtra( "from_user_id", from_user_id );
        intent.putExtra( "detail_url", detail_url );
        intent.putExtra( "isCanReply",isCanReplyState);
        intent.putExtra( "attachment_id", mListItems.get(position).get("attachment_id").toString());
        // Request code 10 is what onActivityResult matches. The position is sent so the detail
        // screen can report back which rows were read or deleted.
        startActivityForResult( intent, 10);
	} 	
	
	/**
	 * 将指定位置的邮件在链表中标为已读（更新read_flag的值）
	 * @param position
	 */
	private void markRead(int position)
	{	
		Log.i( "我的位置啊", String.valueOf( position ) );
		// Positions reported back from the detail screen can exceed the list. Such a position has
		// no loaded row, so nothing is marked.
		if(position >= mListItems.size()){
			return;
		}
		String read_flag = mListItems.get(position).get("read_flag").toString();
		// Only unread rows change. A fresh map copies all twelve fields with read_flag set to "1"
		// and replaces the row at the same index. No notify happens here; the caller's
		// listViewRefresh redraws.
		if( "0".equals(read_flag) )
		{
			Map<String, Object> map = new HashMap<String, Object>();
			//将原来链表中对应位置处的数据取出，并更新read_flag的值，然后再替换进去
			map.put("q_id", mListItems.get(position).get("q_id"));
			map.put("subject", mListItems.get(position).get("subject"));
			map.put("send_time", mListItems.get(position).get("send_time"));
			map.put("from_name", mListItems.get(position).get("from_name"));
			map.put("has_attachment", mListItems.get(position).get("has_attachment"));
			map.put("important_desc", mListItems.get(position).get("important_desc"));
			//在已读之后修改标记--
			map.put("read_flag", "1");
			map.put("from_user_id", mListItems.get(position).get("from_user_id"));
			map.put("detail_url", mListItems.get(position).get("detail_url"));
			map.put("content", mListItems.get(position).get("content"));
			map.put("attachment_id", mListItems.get(position).get("attachment_id"));
			map.put("isCanReply", mListItems.get(position).get("isCanReply"));
			
			mListItems.set(position, map);			

		}	    
	}
	
	/**
	 * 获取邮件列表
	 * @param path
	 * @return 邮件列表
	 * @throws Exception
	 */
	public LinkedList<Map<String, Object>> getJSONArray(String path) throws Exception {
		//以JSON格式取

		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		
		// A quoted NODATA reply leaves the returned list empty, which Getlist shows as the no-data
		// view.
		String result = httprequest.getDataList(path,Psession, "email", Uid);
		if( !result.equals("\"NODATA\"") ){
			//如果result的值等于IsLost,说明session失效，需要重新登录
			if( result.equals("IsLost") ){
				// IsLost means the session has expired. Login is started with the RELOGIN extra,
				// this screen finishes, and an empty list is returned.
				Intent intent = new Intent();
				intent.putExtra("RELOGIN","isLost");
				intent.setClass(this,login.class);
				//杀死该活动，重新登录
				startActivity(intent);
				emaillist.this.finish();
				return list;
			}
			//下面是解析JSON数据
			JSONArray jsonarray = new JSONArray(result);
			int len = jsonarray.length();
			for (int i = 0; i < len; i++) {
				JSONObject jo = jsonarray.getJSONObject(i);
				String q_id = jo.getString("q_id");   // 获取邮件的id号
				String read_flag = jo.getString("read_flag");
				String subject = jo.getString("subject");
				String send_time = jo.getString("send_time");
				String from_name = jo.getString("from_name");
				String has_attachment = jo.getString("has_attachment");
				String important_desc = jo.getString("important_desc");
				String from_user_id = jo.getString("from_user_id");
				String detail_url = jo.getString("detail_url"); 
				String content = jo.getString("content");
				String attachment_id = jo.optString("attachment_id");
				String isCanReply = jo.optString("whitelist");
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("q_id", q_id);
				map.put("read_flag", read_flag);
				map.put("subject", subject);
				map.put("send_time", send_time);
				map.put("from_name", from_name);
				map.put("has_attachment", has_attachment);
				map.put("important_desc", important_desc);
				map.put("from_user_id", from_user_id);
				map.put("detail_url", detail_url);
				map.put("attachment_id", attachment_id);
				map.put("content", content);
				map.put("isCanReply", isCanReply);
				list.add(map);
			}
		}
		return list;    //链表               
	}
	
	/**
	 * 获取比当前最新邮件更新的邮件，添加到链表头部
	 * @param path
	 * @throws Exception
	 */
	public void getRefresh(String path) throws Exception {			
		// The newest loaded mail's id is the anchor for the request. With an empty list, get(0)
		// throws, GetDataTask catches it, nothing is added, and newsnum keeps its last value.
		String LATEST_ID = (String) mListItems.get(0).get("q_id");  //最新邮件的id号
		String result = httprequest.getDataRefresh(path,Psession, "email",LATEST_ID);
		//下面是解析JSON数据的  Refresh
		JSONArray jsonArray = new JSONArray(result);  //解析的类型是JSON
		// Set before the rows are posted to the UI thread, so a toast shown after the task
		// finishes can read it.
		newsnum = jsonArray.length();//新消息的数量
		final LinkedList<Map<String, Object>> fresh = new LinkedList<Map<String, Object>>();
    	// Walks from the last index down to 0 (i+1 > 0 means i >= 0) and adds each row at the
    	// front, so fresh ends up in server order. For [a, b, c], c is added, then b in front of
    	// it, then a, giving [a, b, c].
    	for (int i = newsnum-1; i+1 > 0; i--) {	    			
    		JSONObject jo = jsonArray.getJSONObject(i);			
    		String q_id = jo.getString("q_id");   // 获取邮件的id号
    		String read_flag = jo.getString("read_flag");
    		String subject = jo.getString("subject");
    		String send_time = jo.getString("send_time");
    		String from_name = jo.getString("from_name");
    		String has_attachment = jo.getString("has_attachment");
    		String important_desc = jo.getString("important_desc");
    		String from_user_id = jo.getString("from_user_id");
    		String detail_url = jo.getString("detail_url");
    		String content = jo.getString("content");
    		String attachment_id = jo.optString("attachment_id"); 
    		String isCanReply = jo.optString("whitelist");
    		Map<String, Object> map = new HashMap<String, Object>();
    		map.put("q_id", q_id);
    		map.put("read_flag", read_flag);
    		map.put("subject", subject);
    		map.put("send_time", send_time);
    		map.put("from_name", from_name);
    		map.put("has_attachment", has_attachment);
    		map.put("important_desc", important_desc);
    		map.put("from_user_id", from_user_id);
    		map.put("detail_url", detail_url);
    		map.put("content", content);
    		map.put("attachment_id", attachment_id);
    		map.put("isCanReply", isCanReply);
    		//将最近一次的刷新添加到链表  至头部第一个位置  
    		fresh.addFirst(map);
    				 
		}					
		// The new mails are put at the head of the list on the UI thread in one step.
		handler.post(new Runnable() {
			public void run() {
				mListItems.addAll(0, fresh);
				// The adapter is null when the first load found no mail, so there is nothing to
				// notify.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});

	}
	
	/**
	 * 加载更多邮件，添加到链表尾部
	 * @param path
	 * @throws Exception
	 */
	public void getMore(String path) throws Exception {		
		
		// The current row count is the paging offset. This method also changes views and notifies
		// the adapter, so it has to run on the UI thread. Its end-of-data handling matches toJson.
		String result = httprequest.getDataMore(path,Psession, "email", String.valueOf(mListItems.size()));
		if( result.equals("\"NOMOREDATA\"") ){
			
			actualListView.setOnScrollListener(null);
			morebutton.setOnClickListener(null);
			moretext.setText(R.string.all_been_loaded);
			moreview.setFadingEdgeLength(0);
			
		}
		
		//下面是解析JSON数据的
		JSONArray jsonArray = new JSONArray(result);
		int len = jsonArray.length();	
		for (int i = 0; i < len; i++) {	    			
			JSONObject jo = jsonArray.getJSONObject(i);			
			String q_id = jo.getString("q_id");   // 获取邮件的id号
			String read_flag = jo.getString("read_flag");
			String subject = jo.getString("subject");
			String send_time = jo.getString("send_time");
			String from_name = jo.getString("from_name");
			String has_attachment = jo.getString("has_attachment");
			String important_desc = jo.getString("important_desc");
			String from_user_id = jo.getString("from_user_id");
			String detail_url = jo.getString("detail_url");    		
			String content = jo.getString("content");
			String attachment_id = jo.optString("attachment_id");
			String isCanReply = jo.optString("whitelist");
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("q_id", q_id);
			map.put("read_flag", read_flag);
			map.put("subject", subject);
			map.put("send_time", send_time);
			map.put("from_name", from_name);
			map.put("has_attachment", has_attachment);
			map.put("important_desc", important_desc);
			map.put("from_user_id", from_user_id);
			map.put("detail_url", detail_url);
			map.put("content", content);
			map.put("attachment_id", attachment_id);
			map.put("isCanReply", isCanReply);
			
			//添加到链表尾部
			mListItems.add(map);	
		}	    			    			
		adapter.notifyDataSetChanged();  //通知适配器刷新
		
	}
	
		
	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, closes both streams and returns
	 * the collected bytes.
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
	
	/**
	 * Holds references to the text and image views of one mail row.
	 */
	public final class ViewHolder {
		public TextView from_nameText;
		public TextView subjectText;
		public TextView send_timeText;
		public TextView q_idText;
		public TextView importantText;
		public ImageView attachView;
		public TextView subject_colorText;
		public TextView click_count;

	}

	/**
	 * 继承listView的自定义适配器——MyListAdapter   【继承BaseAdapter 】
	 * 
	 * 用构造方法进行初始化（inflater是个全局变量，就可以避免在getView中重复使用from方法来获得LayoutInflater对象）
	 * 
	 */
	public class MyListAdapter extends BaseAdapter{
		private float x;
		private float ux;
		private LayoutInflater inflater;
		
		public MyListAdapter(Context context){
	            inflater=LayoutInflater.from(context);
		}

		/**
		 * Reads the shared static list directly, so the count changes the moment the list does and
		 * the adapter must be notified to redraw.
		 */
		public int getCount() {
			return mListItems.size();
		}

		public Object getItem(int position) {
			return mListItems.get(position);
		}

		/**
		 * The row index doubles as the id, so ids change whenever rows are inserted at the head or
		 * removed.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// 使用自定义的布局emailitem.xml为listView的每行添加视图
			View view = inflater.inflate(R.layout.emailitem, null);							
			Button btnDelete = (Button) view.findViewById(R.id.btnDelete);
			btnDelete.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					System.out.println("点击了弹出来的删除按钮-----------position===="+position);
					// The row's delete button goes through the same confirm dialog as the
					// long-press menu, using the position bound when this view was built.
					deleteEmailDialog( position); 
				}
			});	
			
	         final ImageView unreadImg = (ImageView) view.findViewById(R.id.unread_flag);	
	         final TextView from_nameText = (TextView) view.findViewById(R.id.from_nameText);
	         final TextView subjectText = (TextView) view.findViewById(R.id.subjectText);
	         final TextView send_timeText = (TextView) view.findViewById(R.id.send_timeText);
	         final TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
	         final TextView importantText = (TextView) view.findViewById(R.id.importantText);	
	         final TextView from_user_idText = (TextView) view.findViewById(R.id.from_user_idText);
	         final TextView detail_urlText = (TextView) view.findViewById(R.id.detail_urlText);
	         final ImageView attachView = (ImageView) view.findViewById(R.id.attachView);
	         final TextView contentText = (TextView) view.findViewById(R.id.contentText);
	         
	       //set data.  
			 from_nameText.setText((String) mListItems.get(position).get("from_name")
			 		);  
			subjectText.setText((String) mListItems.get(position).get("subject")
					);
			 send_timeText.setText((String) mListItems.get(position).get("send_time")
					 );	
			 q_idText.setText((String) mListItems.get(position).get("q_id"));
			 from_user_idText.setText((String) mListItems.get(position).get("from_user_id"));
			 detail_urlText.setText((String) mListItems.get(position).get("detail_url"));
			 contentText.setText((String) mListItems.get(position).get("content")
					 );
			 
			 final String read_flag = (String) mListItems.get(position).get("read_flag");
			 final String has_attachment = (String) mListItems.get(position).get("has_attachment");
			 final String important_desc = (String) mListItems.get(position).get("important_desc");
			
			 // "1" and "2" pick the important and very-important labels in red. Any other value
			 // leaves importantText as the layout defines it.
			 if(important_desc.equals("1")) {
				 importantText.setVisibility(View.VISIBLE);
				 String important = getString(R.string.important);
				 importantText.setText( important);
				 importantText.setTextColor(Color.RED);   //将文本设置为红色
				 
			 }
			 
			 if(important_desc.equals("2")) {
				 importantText.setVisibility(View.VISIBLE);
				 String verymuchimportant = getString(R.string.verymuchimportant);
				 importantText.setText( verymuchimportant);
				 importantText.setTextColor(Color.RED);
			 }
			 
			 // A read_flag of "0" shows the unread marker. markRead turns it into "1", and the
			 // next redraw no longer shows it.
			 if (read_flag.equals("0")) {
				unreadImg.setVisibility(View.VISIBLE);    //设置visibility为VISIBLE代表未读
			}	    	
	    	 
			 if (has_attachment.equals("1")) {
					
				 attachView.setVisibility(View.VISIBLE);
			 }

			return view;
		}

	}

	/**
	 * 异步任务：获取刷新数据
	 *
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String> {

		/**
		 * Exceptions are only printed and "OK" is returned in every case, so onPostExecute always
		 * runs and the pull-to-refresh spinner always stops.
		 */
		@Override
		protected String doInBackground(Void... params) {
			try {
				getRefresh(OaUrl+weburl);
			}catch (Exception e) {
				e.printStackTrace();
			}
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			// Call onRefreshComplete when the list has been refreshed. 
			if (adapter != null) {
				adapter.notifyDataSetChanged();                 //设置每次刷新一次，listView更新一下数据！
			}
			// Must run on the UI thread to reset the pull-to-refresh header, which is why it sits
			// in onPostExecute.
			mlistview.onRefreshComplete();				    //设置刷新完毕
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 异步任务：第一次获取listView数据
	 */
	private class Getlist extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		
		
		/**
		 * Assigns the static list from the worker thread. On failure it keeps the existing list,
		 * which may survive from an earlier instance, or creates an empty one, so onPostExecute
		 * never sees null.
		 */
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... param) {

			try {
				mListItems = getJSONArray(OaUrl+weburl);
				
			} catch (Exception e1) {
				e1.printStackTrace();
				if (mListItems == null) {
					mListItems = new LinkedList<Map<String, Object>>();
				}
			}
			
			return mListItems;
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			anim.stop();
			layout.setVisibility(View.GONE);

			try {
				// Three cases. No rows shows the no-data view and leaves adapter null. One to six
				// rows get an adapter without the footer. Seven or more attach the load-more
				// footer first, because older Android releases require addFooterView before
				// setAdapter.
				if( mListItems.size() == 0 ) {
					// 隐藏列表
					actualListView.setVisibility(View.GONE);
					//显示暂无数据界面
					nodata_layout.setVisibility(View.VISIBLE);
					//隐藏回到顶部按钮
					mTopImageView.setVisibility(View.GONE);										
				}else if( mListItems.size() < 7 ){
										
					adapter = new MyListAdapter( getApplicationContext() );                           
					actualListView.setAdapter( adapter );
					
				}else {
					actualListView.addFooterView(moreview);   //---将moreview添加到底部
					actualListView.setFooterDividersEnabled(false);  //----不显示底部分割线
					adapter = new MyListAdapter( getApplicationContext() );
				    actualListView.setAdapter( adapter );      //初始化ListView，设置到mlistview中					    				
				 
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 点击事件
	 * 处理ListView的click事件
	 */
	private class ClickEvent implements AdapterView.OnItemClickListener{
		
		/**
		 * The position the list reports is passed on unchanged as the index into mListItems.
		 */
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			itemClickEvent(v,position);
		}
		
	} 

	class MoreTask extends AsyncTask<Void, Void, String>{
		
		@Override
		protected void onPreExecute() {     //最先执行
			super.onPreExecute();
			loadingLayout.setVisibility(View.VISIBLE);
			morebutton.setVisibility(View.GONE);
		}


		@Override
		protected String doInBackground(Void... params) {
			// The offset is the row count at the moment the worker thread runs. Parsing waits
			// until onPostExecute so the list is only changed on the UI thread.
			return httprequest.getDataMore(OaUrl+weburl,Psession, "email", String.valueOf(mListItems.size()));

		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Cleared before parsing, so even a failed parse lets the next scroll or button press
			// try again.
			isLoadingMore = false;  // 解除正在加载状态
		    try {
				toJson(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}   //转化为JSON格式，将其添加到LinkedList中
			morebutton.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();  //【通知适配器，prompts it to refresh the screen with the new data】
		}
		
	}

	public void showtoast(){
    	
    	LayoutInflater inflater = getLayoutInflater();
    	View toastRoot = inflater.inflate(R.layout.toast, null);
    	
    	Toast toast = new Toast(getApplicationContext());
		
		toast.setView(toastRoot);
		TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
		
		String strpop ;

		if ( newsnum == 0) {

			String no_newemail = getString(R.string.no_newemail);
			tv.setText( no_newemail );
			
			tv.setTextColor(0xffffffff);// 设置字体颜色

			// The y offset scales 50 by the screen density. At density 2.0 the toast sits 100 px
			// below the top.
			toast.setGravity( Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int)( 50 * density ));// 设置位置
			toast.show();// 显示
		} else {

			String item_newemail  = getString(R.string.item_newemail);
			strpop = newsnum + item_newemail ;
			tv.setText(strpop);	
			
			tv.setTextColor(0xffffffff);// 设置字体颜色

			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (50 * density));// 设置位置
			toast.show();// 显示
		}
		// Reset so that a later refresh that fails before setting the count reports no new mail
		// instead of repeating the old number.
		newsnum = 0;
    	
    }
    
    
    
    /**
     * Closes this screen without passing a result back.
     */
    public void OnBackToMain( View v ) {

		this.finish();// 结束该活动
	}
									
    
	
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		//获得最后可见项的位置  
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1; //visibleItemCount是当前能显示的列表项个数 
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
        //listView页面滑动到末端，执行此操作  
        if(lastVisibleIndex == adapter.getCount() && isLoadingMore == false && scrollState == SCROLL_STATE_IDLE){		                	                    
            // Set before the 500 ms delay, so idle events during the delay do not queue a second
            // task.
            isLoadingMore = true;  // 正在加载
            //延迟加载更多
            handler.postDelayed(new Runnable() {                       			                
                public void run() {
                     try {
 						new MoreTask().execute();
                     } catch (Exception e) {
                          e.printStackTrace();
                     }
                }
            }, 500);
        }
        
	}
	
	
	/**
	 * 跳转至添加邮件的界面
	 * @param view
	 */
	public void OnNewEmail(View view) {
		// Opens the compose screen without waiting for a result, so the list is not refreshed when
		// it returns.
		Intent intent = new Intent(this, newemail.class);
		startActivity(intent);
	}
	
	@Override  
    protected void onResume() {  
        super.onResume();  
    }

	/**
	 * Loads one more page on a worker thread, then handles the mail screen's result again with it.
	 * When the page brings no rows, that second pass fetches no page, and markRead skips the
	 * positions still past the end.
	 */
	private void moreThenResult(final int requestCode, final int resultCode, final Intent data) {
		// The row count is captured before loading. If the page adds nothing, noMorePages is true
		// only during the nested onActivityResult call and is cleared afterwards, so each pass
		// either grows the list or ends. Example: with 10 rows and a reported position 14, a page
		// of 3 rows (13 total) leads to another load, a page of 10 lets markRead mark row 14, and
		// an empty page makes markRead skip it.
		final int loaded = mListItems.size();
		isLoadingMore = true;
		new MoreTask() {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				noMorePages = mListItems.size() == loaded;
				onActivityResult(requestCode, resultCode, data);
				noMorePages = false;
			}
		}.execute();
	}

	/**
	 * @param requestCode 请求码参数，表明当前请求   onActivityResult()的请求码参数，用来识别具体的请求。
	 * @param resultCode 结果码，结果码用于标识返回数据来自哪个新的Activity   表示活动的返回结果  不同的返回结果就需要不同的处理。
	 * @param data 携带返回数据的Intent
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {        //--requestCode：请求码.--resultCode：返回码
		System.out.println("emailOutbox  onActivityResult ");
        // Only results from the detail screen, started with request code 10, are handled. Any
        // other request code gets no refresh.
        if (requestCode==10) {
            // Both result codes carry read positions. Only DELETE_RESULT_CODE also carries a
            // deleted position.
            if (resultCode == emailview.ISREAD_RESULT_CODE) {
             
            	// Each position is an index into mListItems as it stood when the detail screen was
            	// opened.
            	ArrayList<Integer> readPositionList =  data.getIntegerArrayListExtra("readPositionList");
            	System.out.println("resultCode==emailview.ISREAD_RESULT_CODE---"+readPositionList);
            	for( int i = 0; i < readPositionList.size(); i++ ){
            		int position = readPositionList.get(i);
            		// A position beyond the loaded list first loads one more page so the row may
            		// exist. markRead still skips it if the page was too short.
            		if(position > (mListItems.size()-1) )
					{
            			if(!noMorePages){
            				// Returning here skips the rest of this pass, including the refresh.
            				// The nested pass repeats every position, which is harmless because
            				// markRead changes only rows still marked "0".
            				moreThenResult(requestCode, resultCode, data);
            				return;
            			}
            			markRead(position);
					}
            		else{
            			markRead(position);
            		}
            	}
            } else if (resultCode == emailview.DELETE_RESULT_CODE) {
            	
               ArrayList<Integer> readPositionList =  data.getIntegerArrayListExtra("readPositionList");
            	System.out.println("resultCode==emailview.ISREAD_RESULT_CODE---"+readPositionList);
            	for( int i = 0; i < readPositionList.size(); i++ ){
            		int position = readPositionList.get(i);
            		if(position > (mListItems.size()-1))
					{
            			// Same page-then-retry path as for read results, so the delete below runs
            			// only once, after all read positions are handled.
            			if(!noMorePages){
            				moreThenResult(requestCode, resultCode, data);
            				return;
            			}
            			markRead(position);
					}
            		else{
            			markRead(position);
            		}
            	}
            	
            	//获得详情页删除邮件后传递过来的删除位置
            	int position= data.getIntExtra("deletedPosition", 0);           	
            	//删除List中的一项数据
            	mListItems.remove(position);
               
            }
            // Redraws the list through GetDataTask and also fetches mail newer than the current
            // first row.
            listViewRefresh();// 刷新数据
        }
    }
	

}
