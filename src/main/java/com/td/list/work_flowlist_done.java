/*
 * Shows the signed-in user's finished workflow items in a pull-to-refresh list and opens a detail
 * screen for a tapped row. Getlist fetches the first page in the background and sets up the
 * adapter, GetDataTask puts newer rows at the top, and MoreTask appends older rows from the footer
 * button or when scrolling stops at the footer. Every path writes into the static mListItems list
 * that MyListAdapter reads. The isLoadingMore flag keeps the button and scroll paths from starting
 * two page loads at once. Server address, session and user id are read once from the "login"
 * preferences in onCreate.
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
import com.td.view.work_flowview_done;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class work_flowlist_done extends BaseActivity implements AbsListView.OnScrollListener{
		private LinearLayout layout;
		private LinearLayout nodata_layout;
		private ImageView loadinggif;
		private AnimationDrawable anim;
		private float density;
		private String weburl;
		//操作服务器的类
		private HttpRequest httprequest;
		// 保持Handler 用来更新UI
		private Handler handler;
		
		
		private MyListAdapter adapter;
		
		private PullToRefreshListView mlistview;
		
		private ImageView mTopImageView;
		
		private ListView actualListView;
		
		private SharedPreferences Shared;
		private String OaUrl;
		private String Psession;
		private String Uid;
		//下拉刷新的数据
		private static LinkedList<Map<String, Object>> mListItems;
		
		private RelativeLayout morebutton;
		
		private TextView moretext;
		
		private View moreview;
		
		private RelativeLayout loadingLayout;
		
		 // 记录最后一条可见的listview的数据项的Index
	    private int lastVisibleIndex;
	    
		// 记录是否正在加载数据
	    private boolean isLoadingMore = false;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.work_flowlist);
			
			mListItems = new LinkedList<Map<String,Object>>();
			// These three values feed every request this screen makes. A missing key becomes an
			// empty string.
			Shared = getSharedPreferences("login", MODE_PRIVATE);
			OaUrl=Shared.getString("OaUrl", "");
			Psession=Shared.getString("Psession","");
			Uid=Shared.getString("UID", "");
			
			weburl=getString(R.string.url_work_flow);
			
			layout = (LinearLayout)findViewById(R.id.linearLayout1);
			loadinggif = (ImageView)findViewById(R.id.imageView2);
			//设置没有资料的界面
			nodata_layout=(LinearLayout)findViewById(R.id.nodata_layout);
			//为list底部加载更多
			moreview = getLayoutInflater().inflate(R.layout.morebar,null);
			morebutton = (RelativeLayout)moreview.findViewById(R.id.relativeLayout2);
			loadingLayout = (RelativeLayout)moreview.findViewById(R.id.relativeLayout1);
			moretext=(TextView)moreview.findViewById(R.id.textView1);
			
			
			mlistview= (PullToRefreshListView)findViewById(R.id.work_flowlist);
			mTopImageView=(ImageView)findViewById(R.id.btn_backtotop);
			httprequest=new HttpRequest();
			anim = new AnimationDrawable();
			loadinggif.setVisibility(View.VISIBLE);
			handler = new Handler();
			
			
			mlistview.setBackToTopView(mTopImageView);
			
			//设置下拉刷新
			actualListView = mlistview.getRefreshableView();
			// Set a listener to be invoked when the list should be refreshed.
			mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
				@Override
				public void onRefresh() {
					new GetDataTask().execute();
					
				}
			});
			morebutton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A second tap while a page is pending would ask for the same page again.
					if (isLoadingMore) {
						return;
					}
					isLoadingMore = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                            	new MoreTask().execute();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 500);
				}
			});
			
			 // 初始化FrameAnimation
			anim = (AnimationDrawable) loadinggif.getBackground();
			anim.stop();
			anim.start();
			// Started before the adapter exists. The adapter is only created in
			// Getlist.onPostExecute, after the rows have arrived.
			new Getlist().execute();
			
			DisplayMetrics metrics=new DisplayMetrics();
			metrics = this.getResources().getDisplayMetrics();
			// Scale factor used by showtoast to turn 50 dp into pixels.
			density=metrics.density;
			
			//为listview添加点击事件
			actualListView.setOnItemClickListener(new ClickEvent());
			//滑动到底自动刷新数据。
			actualListView.setOnScrollListener(this);
			actualListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
			}
		
		/*得到数据*/
		 public LinkedList<Map<String, Object>> getJSONArray(String path) throws Exception {   
					 LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
					// Asks for the "over" list. A reply of "\"NODATA\"" (a quoted JSON string)
					// skips parsing and returns an empty list. "IsLost" means the session has
					// expired.
					String result=httprequest.getDataList(path, Psession,"over",Uid);
					if(!result.equals("\"NODATA\"")){
						//跳回登录界面
						if(result.equals("IsLost")){	
							// Sends the user to the login screen with the RELOGIN extra and closes
							// this screen. The empty list then leads Getlist to show the no-data
							// layout.
							Intent intent =new Intent();
							intent.putExtra("RELOGIN", "isLost");
							intent.setClass(work_flowlist_done.this, login.class);
							startActivity(intent);
							finish();
							return list;
						}
						// Any other reply must be a JSON array of objects. A missing key makes
						// getString throw, and the exception goes to the caller.
						JSONArray work_flowArray = new JSONArray(result);  
					int length=work_flowArray.length();
				for (int i=0;i<length;i++) {
					JSONObject jsonobject = work_flowArray.getJSONObject(i);
					String  q_id= jsonobject.getString("q_id");
					String  process_name = jsonobject.getString("process_name");
					String  create_time = jsonobject.getString("create_time");
					String  create_user = jsonobject.getString("create_user");
					String  detail_url= jsonobject.getString("detail_url");
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("q_id", q_id);
					map.put("process_name", process_name);
					map.put("create_user", create_user);
					map.put("create_time", create_time);
					map.put("detail_url", detail_url);
					list.add(map);
				}  
			}
				return list;  
	}
		/*下拉刷新得到数据*/
		public void getRefresh(String path) throws Exception { 
				String result="";
				// Uses the q_id of the top row as the newest known item, so the server returns
				// only rows after it. On an empty list get(0) throws, GetDataTask's catch prints
				// the error, and nothing is added.
				String LATEST_ID=(String) mListItems.get(0).get("q_id");
				result = httprequest.getDataRefresh(path, Psession,"over",LATEST_ID);  
					JSONArray work_flowArray = new JSONArray(result);  
					// Walks the reply from last to first and uses addFirst, so the reply order is
					// kept at the top. For example, [A,B,C] adds C, then B, then A, and the list
					// starts A,B,C. The rows are put at the top of mListItems on the UI thread.
					final LinkedList<Map<String, Object>> fresh = new LinkedList<Map<String, Object>>();
					for (int i = work_flowArray.length() - 1; i + 1 > 0; i--) {
					JSONObject jsonobject = work_flowArray.getJSONObject(i);
					String  q_id= jsonobject.getString("q_id");
					String  process_name = jsonobject.getString("process_name");
					String  create_time = jsonobject.getString("create_time");
					String  create_user = jsonobject.getString("create_user");
					String  detail_url= jsonobject.getString("detail_url");
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("q_id", q_id);
					map.put("process_name", process_name);
					map.put("create_user", create_user);
					map.put("create_time", create_time);
					map.put("detail_url", detail_url);
					fresh.addFirst(map);
					}
					// The rows are built on the worker thread but only put into the list on the UI
					// thread, so the adapter never sees the list change while it is drawing.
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
	 * Copies the stream into memory in 1024-byte chunks until read returns -1, then closes both
	 * streams. An exception thrown by read leaves the input stream open.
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
	
	public void showtoast(){
		View toastRoot = getLayoutInflater().inflate(R.layout.toast, null);
		Toast toast = new Toast(getApplicationContext());
		toast.setView(toastRoot);   
		TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);  
        String complete = "刷新完毕"; 
        tv.setText(complete);
        tv.setTextColor(Color.WHITE);
        // Pins the toast to the top at full width, shifted down by 50 dp. For example, density 2.0
        // gives 100 pixels.
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (50 * density));
        toast.show();
	}
	
	 public void OnBackToMain(View v) {
		 this.finish();
	 }
	 
		/**
		 * listview 滚动监听事件
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
		        int visibleItemCount, int totalItemCount) {
		    // Adapter position of the bottom visible row. For example, first visible 3 with 5
		    // visible rows gives 7.
		    lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
		}
	    
		/**
		 * listview 滚动状态监听事件
		 */
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		    // 滚动到了最后一条数据
		    if (lastVisibleIndex == adapter.getCount() && scrollState == SCROLL_STATE_IDLE) {
		        if (isLoadingMore == false) {
		            isLoadingMore = true;
		            // Waits 500 ms before the request, the same delay the footer button uses.
		            handler.postDelayed(new Runnable() {
		                @Override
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
		}
		
		
		
		/*Json解析*/
		public void toJson(String result) throws Exception{
			// "\"NOMOREDATA\"" removes the scroll and button triggers and changes the footer text,
			// so no further page is asked for.
			if(result.equals("\"NOMOREDATA\""))
		    {
		    	actualListView.setOnScrollListener(null);
		    	morebutton.setOnClickListener(null);
		    	moretext.setText(R.string.all_been_loaded);
		    	moreview.setFadingEdgeLength(0);
		    }
			JSONArray work_flowArray = new JSONArray(result);
			int length=work_flowArray.length();
			for (int i=0;i<length;i++) {
				JSONObject jsonobject = work_flowArray.getJSONObject(i);
				String  q_id= jsonobject.getString("q_id");
				String  process_name = jsonobject.getString("process_name");
				String  create_time = jsonobject.getString("create_time");
				String  create_user = jsonobject.getString("create_user");
				String  detail_url= jsonobject.getString("detail_url");
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("q_id", q_id);
				map.put("process_name", process_name);
				map.put("create_user", create_user);
				map.put("create_time", create_time);
				map.put("detail_url", detail_url);
				// Adds the rows in reply order to the end of the list, after the rows already
				// loaded.
				mListItems.add(map);
			}
			adapter.notifyDataSetChanged();
		}
		
		//新建
		public void NewWork(View v) {
	    	Intent intent=new Intent(work_flowlist_done.this,new_workflow_list.class);
	    	startActivity(intent);
	    }
		
		
		@Override
		protected void onResume() {
			super.onResume();
		}
	
		/**
		 * Reads mListItems directly. A change to the list shows only after notifyDataSetChanged.
		 */
		public class MyListAdapter extends BaseAdapter{
			private LayoutInflater inflater;
			
			public MyListAdapter(Context context) {
				 inflater=LayoutInflater.from(context);
			}
			@Override
			public int getCount() {
				return mListItems.size();
			}

			@Override
			public Object getItem(int position) {
				return mListItems.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {	
				// Inflates a new row on every call and ignores convertView.
				View view=inflater.inflate(R.layout.work_flowitem2, null);
				TextView create_userText = (TextView)view.findViewById(R.id.create_userText);
				TextView process_nameText = (TextView)view.findViewById(R.id.process_nameText);
				TextView create_timeText= (TextView)view.findViewById(R.id.create_timeText);
				TextView q_idText= (TextView)view.findViewById(R.id.q_idText);
				TextView detail_urlText= (TextView)view.findViewById(R.id.detail_urlText);
				
				
				create_userText.setText((String)mListItems.get(position).get("create_user"));
				process_nameText.setText((String)mListItems.get(position).get("process_name"));
				create_timeText.setText((String)mListItems.get(position).get("create_time"));
				// q_id and detail_url are written into the row as text because ClickEvent reads
				// them back from the row view.
				q_idText.setText((String)mListItems.get(position).get("q_id"));
				detail_urlText.setText((String)mListItems.get(position).get("detail_url"));

				return view;
				
			}
		}
		
		//显示listview
		private class Getlist extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>>{
			@Override
			protected LinkedList<Map<String, Object>> doInBackground(Void... param) {
					try {
						// If the request throws, mListItems keeps the empty list set in onCreate,
						// and the no-data layout is shown.
						mListItems =getJSONArray(OaUrl+weburl);
					} catch (Exception e) {
						e.printStackTrace();
					}
				return mListItems;
			}
			@Override
			protected void onPostExecute(LinkedList<Map<String, Object>> result) {
				// Hides the loading layout whatever the result.
				anim.stop();
				layout.setVisibility(View.GONE);
				try {
					if(mListItems.size()==0){
						actualListView.setVisibility(View.GONE);
						nodata_layout.setVisibility(View.VISIBLE);
						mTopImageView.setVisibility(View.GONE);
					}
					else
						if (mListItems.size()<7) {
							adapter = new MyListAdapter(getApplicationContext());
							actualListView.setAdapter(adapter);
						}else {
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
		
		// 下拉刷新
		private class GetDataTask extends AsyncTask<Void, Void, String> {
			@Override
			protected String doInBackground(Void... params) {
				try {
					getRefresh(OaUrl+weburl);
				} catch (Exception e) {
					e.printStackTrace();
				}
					return "OK";
				}

				@Override
				protected void onPostExecute(String result) {
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					// Ends the pull animation and shows the toast even when the request failed.
					mlistview.onRefreshComplete();
					showtoast();
					super.onPostExecute(result);
				}
			}
		
		// 点击事件
		private class ClickEvent implements AdapterView.OnItemClickListener {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Ignores taps on the footer, which has no row fields to read.
				if (view == moreview) {
					return;
				}
				TextView detail_urlText = (TextView)view.findViewById(R.id.detail_urlText);
				TextView q_idText = (TextView)view.findViewById(R.id.q_idText);
				String q_id = q_idText.getText().toString();
				String detail_url = detail_urlText.getText().toString();
				// Row URLs are relative. getDetailAddress turns the server address into the host
				// part that is put in front of them.
				String host_url = httprequest.getDetailAddress(OaUrl);
				detail_url=host_url+detail_url;
				Intent intent = new Intent(work_flowlist_done.this,work_flowview_done.class);
				intent.putExtra("detail_url", detail_url);
				intent.putExtra("q_id", q_id);
				startActivity(intent);
			}

		}
 		
/**
 * Fetches the next page of older rows. Swapping the button for the loading layout shows progress
 * while the request runs.
 */
class MoreTask extends AsyncTask<Void,Void,String>{
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				loadingLayout.setVisibility(View.VISIBLE);
				morebutton.setVisibility(View.GONE);
			}
			@Override
			protected String doInBackground(Void... params) {
				// Sends the current row count as the offset. For example, with 10 rows loaded it
				// asks for rows starting at "10".
				return httprequest.getDataMore(OaUrl+weburl,Psession,"over",String.valueOf(mListItems.size()));
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Cleared before parsing and again in finally, so a parse error can't leave paging
				// blocked.
				isLoadingMore = false;
				try {
					morebutton.setVisibility(View.VISIBLE);
					loadingLayout.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
					toJson(result);
				} catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					isLoadingMore = false;
					}
				}
			}
}
