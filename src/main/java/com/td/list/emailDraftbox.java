/*
 * Shows the draft mail list from an OA server, using the server address, session and user id kept
 * in the "login" shared preferences. Getlist loads the first page into the static mListItems and
 * then shows one of three states: the no-data view, a plain list for under 7 rows, or a list with
 * a "more" footer. Pulling down fetches rows newer than the first row and puts them at the top,
 * while the footer or scrolling to the end loads the next page after 2 s. Rows can be deleted or
 * marked read on the server from a swipe button or a long-press menu. Opening a row starts
 * emailDraftboxview, and its result marks rows read or removes one, loading more pages first when
 * a position lies past the loaded rows.
 */
package com.td.list;

import android.app.Activity;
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
import com.td.lib.HttpRequest;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.view.emailDraftboxview;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class emailDraftbox extends Activity implements AbsListView.OnScrollListener {

	/**
	 * Pull-to-refresh wrapper; the adapter, listeners and footer all go on its inner ListView,
	 * actualListView.
	 */
	private PullToRefreshListView mlistview;
	/**
	 * Base server address read in onCreate; every request URL starts with it.
	 */
	private String OaUrl;
	private ImageView mTopImageView;
	/**
	 * Session value sent with every server request.
	 */
	private String Psession;
	/**
	 * User id, passed only to the first-page request in getJSONArray.
	 */
	private String Uid;
	private int lastVisibleIndex;// ListView中最后一个可见项的索引位置
	/**
	 * Footer view inflated from morebar. Getlist attaches it only when the first page has 7 or
	 * more rows. morebutton and loadingLayout inside it swap visibility while a page loads.
	 */
	private View moreview;
	private MyListAdapter adapter;			
	/**
	 * Static, so it is shared by every instance of this activity. It stays null until Getlist's
	 * background step assigns it. Each map holds ten string values: q_id, read_flag, subject,
	 * send_time, to_name, has_attachment, important_desc, to_user_id, detail_url and content.
	 */
	private static LinkedList<Map<String, Object>> mListItems;
	private RelativeLayout loadingLayout;
	private RelativeLayout morebutton;
	private TextView moretext;
	private SharedPreferences Shared;
	private HttpRequest httprequest;
	private ImageView loadinggif;
	/**
	 * Path appended to OaUrl for the list, refresh and more requests.
	 */
	private String weburl;
	private AnimationDrawable anim;
    /**
     * Number of rows brought by the last refresh. getRefresh sets it, and showtoast reads it and
     * then sets it back to 0.
     */
    private static int newsnum;
    private ListView actualListView;
    private LinearLayout nodata_layout;
    /**
     * Delete button of the row last swiped left. It is hidden on the next ACTION_DOWN on any row,
     * so only one button revealed by a swipe stays visible.
     */
    private Button btnDel;
    /**
     * Created on the main thread, so posted Runnables (delayed page loads, refreshed rows) run on
     * that thread.
     */
    private Handler handler;
    /**
     * Set when a page load is scheduled and cleared in MoreTask.onPostExecute;
     * onScrollStateChanged checks it so it never schedules a second load while one is pending.
     */
    private boolean isLoadingMore = false;
    /** Set while a result is handled again after a page that brought no rows. */
    private boolean noMorePages = false;
    /**
     * Screen density, used to place the toast 50 dp from the top; at density 2.0 that is a 100 px
     * offset.
     */
    private float density;
    /**
     * Loading area holding the animated image; Getlist hides it once the first load finishes.
     */
    private LinearLayout layout;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emaildraftbox);
		// Preferences are read before Getlist runs, because each request URL and session comes
		// from them.
		Shared = emailDraftbox.this.getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Uid = Shared.getString("UID", "");
		weburl= getString(R.string.url_email_draftbox);	
		layout=(LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif=(ImageView) findViewById(R.id.imageView2);
		nodata_layout=(LinearLayout) findViewById(R.id.nodata_layout);
		moreview = getLayoutInflater().inflate(R.layout.morebar, null);
		morebutton = (RelativeLayout) moreview.findViewById(R.id.relativeLayout2);
		loadingLayout = (RelativeLayout) moreview.findViewById(R.id.relativeLayout1);
		moretext = (TextView) moreview.findViewById(R.id.textView1);
		mlistview = (PullToRefreshListView) this.findViewById(R.id.emaillist);
		mTopImageView = (ImageView)this.findViewById(R.id.btn_backtotop);	
		httprequest = new HttpRequest();
		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);		
		handler = new Handler();
		mlistview.setBackToTopView(mTopImageView);
		actualListView=mlistview.getRefreshableView();
		mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			public void onRefresh() {
				// The toast waits until the task has set the new-draft count.
				new GetDataTask() {
					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						showtoast();
					}
				}.execute();
			}			
		});
		 morebutton.setOnClickListener(new View.OnClickListener(){
		    	public void onClick(View v){
		    		loadingLayout.setVisibility(View.VISIBLE);
		    		morebutton.setVisibility(View.GONE);
		    		isLoadingMore = true;
		    		// The Runnable runs on the handler's thread, the main thread that created it
		    		// in onCreate, after 2000 ms; MoreTask then fetches the page in the background.
		    		handler.postDelayed(new Runnable() {
		    			public void run() {
		    				new MoreTask().execute();
		    			}
		    		}, 2000);
		    	}
			});
		// The animation is the image's background drawable; stopping it before start makes it play
		// again from the first frame.
		anim = (AnimationDrawable) loadinggif.getBackground();
		anim.stop();
		anim.start();
		// onPostExecute of this task runs on the main thread only after onCreate returns, so the
		// listeners set below are already in place when the adapter appears.
		new Getlist().execute();
		DisplayMetrics dm = new DisplayMetrics();
        density = getResources().getDisplayMetrics().density;
		
		actualListView.setOnItemClickListener(new ClickEvent());
		actualListView.setOnItemLongClickListener(listViewLongClickListener);
		actualListView.setOnScrollListener(this);
		
		// Several rows can be checked at once in multiple-choice mode.
		actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}

	/**
	 * 解析加载更多返回的数据并追加到列表,数据加载完毕时停止加载更多
	 */
	 private void toJson(String result)throws JSONException{
		  // With more than 14 rows loaded (for example 15), the back-to-top button is shown.
		  if(mListItems.size()>14){
    	    	mTopImageView.setVisibility(View.VISIBLE);
    	    }
        	//当数据加载完毕时触发的操作
    		if (result.equals("\"NOMOREDATA\"")) {
    			actualListView.setOnScrollListener(null);
    			morebutton.setOnClickListener(null);
    			moretext.setText(R.string.all_been_loaded);
    			moreview.setFadingEdgeLength(0);
    		}		
	        // For the quoted end marker, new JSONArray throws JSONException, so nothing is
	        // appended and MoreTask's catch handles it.
	        JSONArray emailArray = new JSONArray(result);
        	int length = emailArray.length();
        	System.out.println("获取更多邮件的数量为：：：：：：：：：：：：：：："+length);
			 for (int i = 0; i < length; i++) {
				JSONObject item = emailArray.getJSONObject(i);
				String q_id = item.getString("q_id");
				String read_flag=item.getString("read_flag");
				String subject=item.getString("subject");
				String send_time=item.getString("send_time");
				String to_name=item.getString("to_name");
				String has_attachment=item.getString("has_attachment");
				String important_desc=item.getString("important_desc");
				String to_user_id=item.getString("to_user_id");
				String detail_url=item.getString("detail_url");
				String content=item.getString("content");
				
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
				// Rows are appended at the end in server order; the server's offset for the next
				// page is the new list size.
				mListItems.add(map);
			}
			 adapter.notifyDataSetChanged();
	 }
	 /**
	  * 更新邮件列表
	  */
	 public void listViewRefresh(){
		 // Same refresh as pulling down, but without the new-draft toast.
		 new GetDataTask().execute();
	 }
	/**
	 * 标记邮件已读
	 */
	public void markReadOnServer(int position){
		System.out.println("------------正在执行标记已读邮件   isRead() ------------");
				// q_id is read on the calling thread before the worker starts, so it comes from
				// the list as it is at call time.
				final String q_id=(String) mListItems.get(position).get("q_id");
			new Thread(new Runnable(){
				public void run(){
			   // PUT to the changeflag path; the reply is only logged and the local row is left
			   // unchanged here.
			   String reply=httprequest.putRequest(OaUrl+"/mobile/email/changeflag/id/"+q_id, Psession);
			    if(reply.equals("OK")){
			    	System.out.println("标记成功！！！！！！！！！！！！！");
			    }		
				}
			}).start();
	}
	/**
	 * 删除邮件对话框
	 */
	public void deleteEmailDialog(final int position){
		// The map itself is kept, not the index, so the row can be found again when the user
		// confirms.
		final Map<String, Object> item = mListItems.get(position);
		Dialog dialog = new AlertDialog.Builder(emailDraftbox.this).
	    setTitle("删除提示!").
		setIcon(android.R.drawable.ic_menu_delete).
		setMessage("确认删除此邮件吗？").
		setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   System.out.println("点击删除！！！");
		        	   // The row is found again, since a refresh may have added drafts above it.
		        	   // The server delete is sent first, then that row is removed locally before
		        	   // the list refreshes.
		        	   int current=mListItems.indexOf(item);
		        	   deleteEmail(current);
		        	   mListItems.remove(current);
		        	   listViewRefresh();
		           }
		}).
	   setNegativeButton("取消", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		}
	}).create();
		dialog.show();
	}
	
	/**
	 * 删除邮件
	 */
	public void deleteEmail(int position){
		System.out.println("------------正在执行标记已读邮件   isRead() ------------");
			    // q_id is read synchronously, so the caller can remove the row from mListItems
			    // right after this returns, as deleteEmailDialog does.
			    final String q_id=(String) mListItems.get(position).get("q_id");
			new Thread(new Runnable(){
				public void run(){
			   // PUT to the deleteoutbox path; a reply of "OK" is only logged.
			   String reply=httprequest.putRequest(OaUrl+"/mobile/email/deleteoutbox/id/"+q_id, Psession);
			    if(reply.equals("OK")){
			    	System.out.println("删除成功！！！！！！！！！！！！！");
			    }
				}
			}).start();
	}
	/**
	 * 邮件列表每一项的点击事件
	 */
	public void itemClickEvent(View view,int position){
		   
		    TextView	q_idText=((TextView) view.findViewById(R.id.q_idText));
		    TextView	to_nameText=((TextView) view.findViewById(R.id.from_nameText));
			TextView	send_timeText=((TextView) view.findViewById(R.id.send_timeText));
			TextView	subjectText=((TextView) view.findViewById(R.id.subjectText));
			TextView	importantText=((TextView) view.findViewById(R.id.importantText));
			TextView	to_user_idText=((TextView) view.findViewById(R.id.from_user_idText));
			TextView	detail_urlText=((TextView) view.findViewById(R.id.detail_urlText));
		    adapter.notifyDataSetChanged();		    
			String q_id=(String) q_idText.getText();
			String to_name=(String) to_nameText.getText();
			String send_time=(String) send_timeText.getText();
			String subject=(String) subjectText.getText();
			String important_desc=(String) importantText.getText();
			String to_user_id=(String) to_user_idText.getText();
			String detail_url=(String) detail_urlText.getText();
				// getDetailAddress derives a host from OaUrl, and the row's relative detail_url is
				// joined to it.
				String host_url=	    	httprequest.getDetailAddress(OaUrl);
			    
				detail_url= host_url+detail_url;
			    
				Intent intent = new Intent(emailDraftbox.this,
						emailDraftboxview.class);
				intent.putExtra("q_id",q_id);
				// The list position goes to the detail screen so its result can name rows by
				// position.
				intent.putExtra("position",position);
				intent.putExtra("to_name", to_name);
				intent.putExtra("send_time", send_time);
				intent.putExtra("subject", subject);
				intent.putExtra("important_desc", important_desc);
				intent.putExtra("to_user_id", to_user_id);
				intent.putExtra("detail_url", detail_url);
				// Request code 10 is the one onActivityResult handles.
				startActivityForResult(intent, 10);
	}
	
	private void markRead(int position){
		// A position past the end has no loaded row, so nothing is marked.
		if(position>=mListItems.size()) return;
		if ((mListItems.get(position).get("read_flag"))
				.equals("0")) {
			// The row map is replaced with a copy whose read_flag is "1" instead of being changed
			// in place. The adapter is not notified here; the listViewRefresh at the end of
			// onActivityResult does that.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("q_id",
					mListItems.get(position).get("q_id"));
			map.put("subject",
					mListItems.get(position).get("subject"));
			map.put("send_time",
					mListItems.get(position).get("send_time"));
			map.put("to_name",
					mListItems.get(position).get("to_name"));
			map.put("has_attachment",
					mListItems.get(position).get("has_attachment"));
			map.put("important_desc", mListItems.get(
					position).get("important_desc"));
			map.put("read_flag", "1");
			map.put("to_user_id",
					mListItems.get(position).get("to_user_id"));
			map.put("detail_url",
					mListItems.get(position).get("detail_url"));
			map.put("content",
					mListItems.get(position).get("content"));
			mListItems.set(position, map);

		}

		
	}
	/**
	 * ListView的长按事件
	 */
	private AdapterView.OnItemLongClickListener listViewLongClickListener = new AdapterView.OnItemLongClickListener() {
		    
			// Opens the item menu dialog with the pressed row's map; returning true stops the
			// press here.
			public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {
				System.out.println("邮件被长按，应弹出操作菜单。----");
				final emailItemMenuDialog dialog=new emailItemMenuDialog(emailDraftbox.this, mListItems.get(position));
				dialog.show();
				// The dismiss listener reads the dialog's choices after it closes.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
					public void onDismiss(DialogInterface dialogInterface) {
						System.out.println("``````````````邮件是否已读????????"+dialog.isRead());
						System.out.println("``````````````邮件是否删除????????"+dialog.isDelete());
						// The refresh starts before the delete and read choices are handled.
						listViewRefresh();
						if(dialog.isDelete()){
							deleteEmailDialog(position);	
						}
						if(dialog.isRead()){
							markReadOnServer(position);
						}
						
					}		
				});
				
				return true;
			}
		};
	/**
	 * 请求邮件列表并解析
	 * 
	 * @param url
	 *            请求的地址
	 * */
	public LinkedList<Map<String, Object>> getJSONArray(String url)
			throws Exception {
		LinkedList<Map<String, Object>> listItems = new LinkedList<Map<String, Object>>();
		// The first page is requested with the session, the "email" type and the user id.
		String result = httprequest.getDataList(url,Psession, "email",Uid );
		// The quoted "NODATA" reply leaves the list empty, so Getlist shows the no-data view.
		if(result.equals("\"NODATA\"")){
		}
		else{
		// On a lost session the login screen is started with RELOGIN set and this activity
		// finishes.
		if (result.equals("IsLost")) {
			Intent intent = new Intent();
			intent.putExtra("RELOGIN", "isLost");
			intent.setClass(this, login.class);
			startActivity(intent);
			finish();
			return listItems;
		}
		// Every other reply is parsed as a JSON array, and rows keep server order.
		JSONArray emailArray = new JSONArray(result);
		int length = emailArray.length();
		System.out.println("获取所有邮件的数量为：：：：：：：：：：：：：：："+length);
		for (int i = 0; i < length; i++) {
			JSONObject item = emailArray.getJSONObject(i);
			String q_id = item.getString("q_id");
			String read_flag=item.getString("read_flag");
			String subject=item.getString("subject");
			String send_time=item.getString("send_time");
			String to_name=item.getString("to_name");
			String has_attachment=item.getString("has_attachment");
			String important_desc=item.getString("important_desc");
			String to_user_id=item.getString("to_user_id");
			String detail_url=item.getString("detail_url");
			String content=item.getString("content");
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
			listItems.add(map);

		}
		}
		return listItems;

	}

	/**
	 * 下拉刷新
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			try {
				// Any exception is only printed and the task still returns "OK", so onPostExecute
				// always closes the refresh header.
				getRefresh(OaUrl+weburl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			// The adapter is told before the pull-to-refresh header is closed. The adapter is null
			// when the first load came back empty.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			mlistview.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * 数据加载
	 */
	private class Getlist extends
			AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... param) {

			try {
				// mListItems is static, so this assignment replaces the list for every instance of
				// this activity. If the request throws, the list is emptied, so the no-data view
				// shows.
				mListItems = getJSONArray(OaUrl + weburl);
			} catch (Exception e) {
				e.printStackTrace();
				mListItems = new LinkedList<Map<String, Object>>();
			}
			return mListItems;

		}

		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			anim.stop();
			layout.setVisibility(View.GONE);
			try {
				// Zero rows: no adapter is created, so adapter stays null.
				if(mListItems.size()==0){
					actualListView.setVisibility(View.GONE);
					nodata_layout.setVisibility(View.VISIBLE);
					mTopImageView.setVisibility(View.GONE);
				}
				else if(mListItems.size()<7){
					adapter = new MyListAdapter(getApplicationContext());
					actualListView.setAdapter(adapter);
				}
				else{
					System.out.println("actualListView的大小====="+actualListView.getCount());
					// With 7 or more rows the footer is added before setAdapter, an order that
					// older Android versions require for footers.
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
	 * Runs on GetDataTask's worker thread.
	 */
	public void getRefresh(String url)
			throws Exception {
		// The first row is the newest, and its q_id tells the server which rows are already held.
		String LATEST_ID = (String) mListItems.get(0).get("q_id");
		System.out.println("LAST_ID================================="+LATEST_ID);
		String result = httprequest.getDataRefresh(url,Psession, "email", LATEST_ID);
		JSONArray emailArray = new JSONArray(result);
		// Set on the worker; showtoast reads it after the task's onPostExecute.
		newsnum= emailArray.length();
		System.out.println("刷新邮件个数为：：：：：：：：："+ newsnum);
		// 倒序遍历,逐条插入列表头部
		// The rows are put at the top of mListItems on the UI thread.
		final LinkedList<Map<String, Object>> fresh = new LinkedList<Map<String, Object>>();
		// Walks the array from the last index down to 0 (i+1>0 is i>=0) and adds each row at the
		// head. For [A,B,C]: C gives [C], B gives [B,C], A gives [A,B,C], so server order is kept.
		for (int i = newsnum-1; i+1>0; i--) {
			JSONObject item = emailArray.getJSONObject(i);
			String q_id = item.getString("q_id");
			String read_flag=item.getString("read_flag");
			String subject=item.getString("subject");
			String send_time=item.getString("send_time");
			String to_name=item.getString("to_name");
			String has_attachment=item.getString("has_attachment");
			String important_desc=item.getString("important_desc");
			String to_user_id=item.getString("to_user_id");
			String detail_url=item.getString("detail_url");
			String content=item.getString("content");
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
			fresh.addFirst(map);
		}
		// The rows are put into the shared list on the main thread, where the adapter reads it;
		// this Runnable notifies the adapter again.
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
	public void getMore(String url)
			throws Exception {		
		// The offset sent is the current row count; with 20 rows loaded it asks from "20".
		String result = httprequest.getDataMore(url,Psession, "email", String.valueOf(mListItems.size()));
		System.out.println("`~~~~~~~~~~~~~~~~`"+String.valueOf(mListItems.size()));
		if(mListItems.size()>14){
			mTopImageView.setVisibility(View.VISIBLE);
		}
		//当数据加载完毕时触发的操作
			if (result.equals("\"NOMOREDATA\"")) {
				actualListView.setOnScrollListener(null);
				morebutton.setOnClickListener(null);
				moretext.setText(R.string.all_been_loaded);
				moreview.setFadingEdgeLength(0);
			}
		
		JSONArray emailArray = new JSONArray(result);
		int length = emailArray.length();
		System.out.println("获取更多邮件的数量为：：：：：：：：：：：：：：："+length);
		for (int i = 0; i < length; i++) {
			JSONObject item = emailArray.getJSONObject(i);
			String q_id = item.getString("q_id");
			String read_flag=item.getString("read_flag");
			String subject=item.getString("subject");
			String send_time=item.getString("send_time");
			String to_name=item.getString("to_name");
			String has_attachment=item.getString("has_attachment");
			String important_desc=item.getString("important_desc");
			String to_user_id=item.getString("to_user_id");
			String detail_url=item.getString("detail_url");
			String content=item.getString("content");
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
			mListItems.add(map);
		}
		adapter.notifyDataSetChanged();					
	}

	public final class ViewHolder {
		public TextView to_nameText;
		public TextView subjectText;
		public TextView send_timeText;
		public TextView q_idText;
		public TextView click_count;
		public TextView subject_colorText;
		public TextView importantText;
		public ImageView attachView;
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, closes both streams and returns
	 * the bytes.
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
	 * ListView的点击事件
	 */
	private class ClickEvent implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Passes the tapped row view and position on to itemClickEvent.
			itemClickEvent(view,position);
		}
	}

	class MoreTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The footer switches to its loading state again, even when the caller already did so.
			loadingLayout.setVisibility(View.VISIBLE);
			morebutton.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(Void... params) {
			// The loaded row count is the page offset; with 20 rows loaded the request carries
			// "20".
			return 		 httprequest.getDataMore(OaUrl+weburl, Psession, "email",String.valueOf(mListItems.size()));			
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The flag is cleared before parsing, so a failed parse does not block later loads.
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

	/**
	 * 提示有几封新邮件
	 */
	public void showtoast() {
		// Custom toast built from the toast layout and shown full-width near the top.
		View toastRoot = emailDraftbox.this.getLayoutInflater().inflate(R.layout.toast, null);
		Toast toast = new Toast(emailDraftbox.this.getApplicationContext());
		toast.setView(toastRoot);
		TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);		
		if (newsnum == 0) {
			String no_newemail=getString(R.string.no_newemail);
			tv.setText(no_newemail);
			tv.setTextColor(0xffffffff);		
			toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0, (int)(density*50));
			toast.show();
		}else{
		String item_newemail=getString(R.string.item_newemail);
		// For 3 new drafts the text is "3" followed by the item_newemail string.
		String strpop = String.valueOf(newsnum) +item_newemail;
		tv.setText(strpop);
		tv.setTextColor(0xffffffff);		
		toast.setGravity(Gravity.TOP|Gravity.FILL_HORIZONTAL, 0, (int)(density*50));
		toast.show();
		}		
		// Reset so the next toast does not show an old count.
		newsnum=0;
	}
  /**
   * Shared by all rows: set on ACTION_UP when the finger moved no more than 10 px sideways, and
   * checked by each row's click listener.
   */
  private boolean isClick=false;
  private View.OnTouchListener listViewTouchListener=new View.OnTouchListener(){
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false, so it consumes no event.
		return false;
	}  
  }; 
	/**
	 * 处理对ListView中每个View的操作
	 */
		public class MyListAdapter extends BaseAdapter {
		/**
		 * Down and latest x-coordinates of a touch, shared by all rows of this adapter.
		 */
		private LayoutInflater inflater;
		private float x;
		private float ux;

		public MyListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// Reads the live static list, so changes show once the adapter is notified.
			return mListItems.size();
		}

		public Object getItem(int position) {
			return mListItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
				public View getView(final int position, View convertView,
						ViewGroup parent) {
						// A new row view is inflated on every call, so its listeners and
						// visibilities are set from scratch.
						View view = inflater.inflate(R.layout.emailitem, null);
						final Button btnDelete=(Button) view.findViewById(R.id.btnDelete);																			
						btnDelete.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								System.out.println("点击了弹出来的删除按钮-----------position===="+position);
								// The position bound when the row was drawn is what the delete
								// dialog receives.
								deleteEmailDialog(position);															
							}});
						// 左滑显示删除按钮,右滑隐藏;未滑动的抬起视为点击
						view.setOnTouchListener(new View.OnTouchListener(){
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								 // Each branch returns false, so the view's own click handling
								 // still runs after this listener.
								 switch (event.getAction()) {
								 case MotionEvent.ACTION_DOWN:
								 System.out.println("MotionEvent.ACTION_DOWN");
								 x = event.getX();
								 if(btnDel!=null){
									 btnDel.setVisibility(View.GONE);
									 }
								 break;
								 case MotionEvent.ACTION_UP:
								 {
									 System.out.println("ACTION_UP");
									 ux = event.getX();
									 // Down at x=200 and up at x=185 gives 15 > 10, a left swipe,
									 // which shows this row's delete button.
									 if (x-ux > 10) {
										 System.out.println("滑动了列表```X>U");
										 isClick=false;
										 btnDelete.setVisibility(View.VISIBLE);
										 overridePendingTransition(R.anim.slide_bottom_in,0);
										 btnDel=btnDelete;									 
										 return false;
								 }
								 // A right swipe of more than 10 px hides the button.
								 if (ux-x > 10) {
									 System.out.println("删除了列表```U>X");
									 isClick=false;
									 btnDelete.setVisibility(View.GONE);
								 return false;
								 }
								 System.out.println("点击!!!position====="+position);
								 // A lift with no side movement over 10 px counts as a tap.
								 isClick=true;
								 return false;
								 }
								 case MotionEvent.ACTION_MOVE: {
								 System.out.println("ACTION_MOVE");
								 ux = event.getX();
								 // During a move the threshold is 15 px; down at 200 and a move at
								 // 190 gives 10, which changes nothing yet.
								 if (x-ux > 15) {
									 System.out.println("滑动了列表```X>U");
									 isClick=false;
									 btnDelete.setVisibility(View.VISIBLE);
									 btnDel=btnDelete;	
									 return false;
								 }
								 if (ux-x > 15) {
									 System.out.println("删除了列表```U>X");
									 isClick=false;
									 btnDelete.setVisibility(View.GONE);
									 return false;
								 }
								 // A small move breaks out to the logging at the end, which also
								 // returns false.
								 break;
								 }
								 default:
								 System.out.println("其他状态");
								 return false;
								 }
								System.out.println("达到最后");
								System.out.println("距离最上端-----"+actualListView.getScrollY());								
								
								return false;
							}			
						});
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								System.out.println("MyAdapter中OnClickListener点击了--------"+ position);
									// The mail opens only when the preceding ACTION_UP was a tap,
									// not a swipe.
									if(isClick){
									System.out.println("真正成功点击邮件----------"+ position);
								itemClickEvent(v,position);
									}
							}
						});
						view.setOnLongClickListener(new View.OnLongClickListener() {
							public boolean onLongClick(View v) {		
							System.out.println("view被长按```````");
								return false;
							}
						});
				ImageView unreadImg = (ImageView) view
						.findViewById(R.id.unread_flag);
				TextView to_nameText = ((TextView) view
						.findViewById(R.id.from_nameText));
				TextView subjectText = ((TextView) view
						.findViewById(R.id.subjectText));
				TextView send_timeText = ((TextView) view
						.findViewById(R.id.send_timeText));
				TextView q_idText = ((TextView) view
						.findViewById(R.id.q_idText));
				TextView importantText = ((TextView) view
						.findViewById(R.id.importantText));
				TextView to_user_idText = ((TextView) view
						.findViewById(R.id.from_user_idText));
				TextView detail_urlText = ((TextView) view
						.findViewById(R.id.detail_urlText));
				ImageView attachView = ((ImageView) view
						.findViewById(R.id.attachView));
				TextView contentText = ((TextView) view
						.findViewById(R.id.contentText));
				to_nameText.setText((String) mListItems.get(position)
						.get("to_name"));
				subjectText.setText((String) mListItems.get(position).get(
						"subject"));
				send_timeText.setText((String) mListItems.get(position).get(
						"send_time"));
				q_idText.setText((String) mListItems.get(position).get(
						"q_id"));
				to_user_idText.setText((String) mListItems.get(position).get(
						"to_user_id"));
				detail_urlText.setText((String) mListItems.get(position).get(
						"detail_url"));
				contentText.setText((String) mListItems.get(position).get(
						"content"));
				String read_flag =(String) mListItems.get(position).get(
						"read_flag");
				String has_attachment=(String) mListItems.get(position).get("has_attachment");
				String important_desc=(String)mListItems.get(position).get("important_desc");		
				// important_desc "1" and "2" show the two importance labels in red; other values
				// keep the layout's visibility.
				if(important_desc.equals("1")){
					importantText.setVisibility(View.VISIBLE);
					String important=getString(R.string.important);
					importantText.setText(important);
					importantText.setTextColor(Color.RED);
				}
				if(important_desc.equals("2")){
					importantText.setVisibility(View.VISIBLE);
					String verymuchimportant=getString(R.string.verymuchimportant);
					importantText.setText(verymuchimportant);
					importantText.setTextColor(Color.RED);
				}	
				// The unread mark appears only when read_flag is "0", and the attachment icon only
				// when has_attachment is "1".
				if (read_flag.equals("0")) {
					unreadImg.setVisibility(View.VISIBLE);
				}
				if(has_attachment.equals("1")){
					attachView.setVisibility(View.VISIBLE);	
				}			
			return view;
		}

	}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			 // Index of the last visible row; with first 10 and 8 visible it is 17.
			 lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
			 System.out.println("距离最上端---onScroll--"+mlistview.getScrollY());
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState){
		       // A page load is scheduled when the last visible index equals the adapter count,
		       // the list is idle and no load is pending; with 20 rows, a last index of 20
		       // triggers it.
		       if (lastVisibleIndex==adapter.getCount() && scrollState==SCROLL_STATE_IDLE && !isLoadingMore){
		       	loadingLayout.setVisibility(View.VISIBLE);
		    		morebutton.setVisibility(View.GONE);
		    		isLoadingMore = true;
		    		handler.postDelayed(new Runnable() {
		    			public void run() {
		    				new MoreTask().execute();
		    			}
		    		}, 2000);
		       }
			System.out.println("距离最上端---onScrollStateChanged--"+mlistview.getScrollY());					
		}
		 public void OnBackToMain(View v){
		    	// Finishes this activity and goes back to the previous screen.
		    	finish();
		    }
		/*跳入写信Activity的事件*/
		  public void OnNewEmail(View v){
		    	// Opens the compose screen; no result is expected back.
		    	Intent intent = new Intent();
		    	intent.setClass(emailDraftbox.this, newemail.class);
		    	emailDraftbox.this.startActivity(intent);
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
		// Row count before the page, compared afterwards to see whether the page added rows.
		final int loaded = mListItems.size();
		// Set so that onScrollStateChanged does not schedule another load while this one runs.
		isLoadingMore = true;
		new MoreTask() {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// For example, 20 rows before and 20 after means the page was empty, so the second
				// pass stops fetching.
				noMorePages = mListItems.size() == loaded;
				onActivityResult(requestCode, resultCode, data);
				// Cleared after the second pass, so a later result can fetch pages again.
				noMorePages = false;
			}
		}.execute();
	}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("emailOutbox  onActivityResult ");
		// Request code 10 matches startActivityForResult in itemClickEvent. ISREAD_RESULT_CODE reports
		// read rows, and DELETE_RESULT_CODE reports read rows plus one deleted row.
		if (requestCode == 10) {
		if (resultCode == emailDraftboxview.ISREAD_RESULT_CODE) {//邮件已读
		// Positions of rows read in the detail screen; they refer to the list as loaded when it
		// was opened.
		ArrayList<Integer> positionList =data.getIntegerArrayListExtra("readPositionList");
		System.out
		.println("resultCode==emailview.ISREAD_RESULT_CODE---"
		+ positionList);
		for (int i = 0; i < positionList.size(); i++) {
			int position=positionList.get(i);			
		// A position past the end, such as 22 with 20 rows loaded, needs another page first.
		if(position>mListItems.size()-1){
			if(!noMorePages){
				moreThenResult(requestCode, resultCode, data);
				// The whole result is handled again once the page arrives, so the deleted row and
				// the refresh below wait for that second pass.
				return;
			}
			
		}
		markRead(position);	
		}
		}else  if(resultCode == emailDraftboxview.DELETE_RESULT_CODE){//邮件删除
				System.out.println("resultCode==emailview.DELETE_RESULT_CODE");
		ArrayList<Integer> positionList =data.getIntegerArrayListExtra("readPositionList");
		System.out
		.println("resultCode==emailview.ISREAD_RESULT_CODE---"
		+ positionList);
		for (int i = 0; i < positionList.size(); i++) {
			int position=positionList.get(i);			
		if(position>mListItems.size()-1){
			if(!noMorePages){
				moreThenResult(requestCode, resultCode, data);
				return;
			}
			
		}
		markRead(position);	
		}
		// The deleted row's position defaults to 0 when the extra is missing.
		int deletedPosition=data.getIntExtra("deletedPosition",0);
		// The row is removed after the read marks, so those marks use positions from before the
		// removal.
		mListItems.remove(deletedPosition);
		/*邮件标记已读和删除后刷新列表*/
		}
		   // Runs for any result code under request 10, including a plain return from the detail
		   // screen.
		   listViewRefresh();	
		}
		  
	}			
	
}
