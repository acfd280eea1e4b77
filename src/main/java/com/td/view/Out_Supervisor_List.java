/*
 * Shows a list of people fetched from a server with the session saved at login, and opens a record
 * screen for a tapped row. onCreate reads the stored server URL and session, wires the
 * pull-to-refresh list and the "more" footer, then starts Getlist for the first load. Each
 * background task posts a form to the same URL through getData and passes the JSON text to toJson
 * on the UI thread. toJson either replaces the shared list ("loadList") or appends to it
 * ("getMore"), then notifies the adapter. Paging sends the current row count as the offset.
 */
package com.td.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.model.PersonInfo;
import com.td.ui.adapter.PersonAdapter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the scroll listener itself so that scrolling to the footer can start the next page.
 */
public class Out_Supervisor_List extends BaseActivity implements
		AbsListView.OnScrollListener {
	/**
	 * Server base address from the "login" preferences; weburl is appended to it for every
	 * request.
	 */
	private String OaUrl;
	private String Uid;
	/**
	 * Each instance has its own; onCreate creates it, and the adapter is bound to that list.
	 */
	private List<PersonInfo> list;
	private Button imageButton1;
	private TextView title;
	private RelativeLayout morebutton;
	private RelativeLayout loadingLayout;
	private TextView moretext;
	private View moreview;
	private CharSequence moreLabel;
	private View.OnClickListener moreClick;
	/**
	 * Static cookie name; getData sends it with Psession as a "name=value" Cookie header on every
	 * request.
	 */
	private  static String phpsessidName="GOASESSID";// 默认session值
	private PullToRefreshListView mlistview;
	private ImageView mTopImageView;
	private ListView actualListView;
	private PersonAdapter adapter;
	private HttpRequest httprequest;
	private LinearLayout layout;
    private ImageView loadinggif;
    private Handler handler;
    /**
     * Starts true, so an idle scroll at the bottom fetches nothing until one MoreTask has finished
     * and cleared it. The more button and the scroll trigger set it back to true before starting a
     * task, so a second idle event cannot start another.
     */
    private boolean isLoadingMore = true;
    private LinearLayout nodata_layout;
    private AnimationDrawable anim;
    private TextView textnull;
    private String weburl;
    private float density;
  
    private String Psession;
    /**
     * Position of the last visible row, recomputed on every scroll; onScrollStateChanged compares
     * it with the adapter size.
     */
    private int lastVisibleIndex;
    
	/**
	 * Static, so it is shared by all instances; showtoast reads it to pick its message and then
	 * resets it to zero.
	 */
	private static int newsnum=0;
	private SharedPreferences Shared;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emaillist);
		// Missing keys read as empty strings, so with no saved OaUrl the request path is weburl
		// alone.
		Shared=getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession=Shared.getString("Psession", "");
		Uid=Shared.getString("UID", "");
		weburl=getString(R.string.out_supervisor_list);
		
		imageButton1=(Button) findViewById(R.id.imageButton1);
		imageButton1.setVisibility(View.GONE);
		// The list must exist before the adapter, because the adapter is given this list
		// reference.
		list = new ArrayList<PersonInfo>();
		adapter = new PersonAdapter(list,this);
		
		title = (TextView) findViewById(R.id.textView1);
		title.setText(getResources().getString(R.string.out_supervise));
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		loadinggif = (ImageView) findViewById(R.id.imageView2);
		nodata_layout = (LinearLayout) findViewById(R.id.nodata_layout);
		// Inflated without a parent; it is attached to the list only after a load returns at least
		// 7 rows.
		moreview = getLayoutInflater().inflate(R.layout.morebar, null);
		textnull = (TextView) findViewById(R.id.textnull);
		textnull.setText("暂无数据");
		morebutton = (RelativeLayout) moreview
				.findViewById(R.id.relativeLayout2);
		loadingLayout = (RelativeLayout) moreview
				.findViewById(R.id.relativeLayout1);
		moretext = (TextView) moreview.findViewById(R.id.textView1);
		// Keeps the footer's original label so that toJson can restore it after "all loaded" has
		// replaced it.
		moreLabel = moretext.getText();
		
		mlistview = (PullToRefreshListView) findViewById(R.id.emaillist);
		mTopImageView = (ImageView) findViewById(R.id.btn_backtotop);
		httprequest = new HttpRequest();
		anim = new AnimationDrawable();
		loadinggif.setVisibility(View.VISIBLE);
		handler = new Handler();
		

		
		mlistview.setBackToTopView(mTopImageView);
		actualListView = mlistview.getRefreshableView();
		actualListView.setOnItemClickListener(new ClickEvent());
		actualListView.setAdapter(adapter);
		
		// Set a listener to be invoked when the list should be refreshed.
		mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new GetDataTask().execute();
				showtoast();

			}
		});

		moreClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isLoadingMore = true;
				new MoreTask().execute();

			}
		};
		morebutton.setOnClickListener(moreClick);
		// The running animation is the loading image's background drawable. Stopping it before
		// start makes it restart from its first frame.
		anim = (AnimationDrawable) loadinggif.getBackground();
		anim.stop();
		anim.start();
		new Getlist().execute();
		new DisplayMetrics();
	
		// Used by showtoast to turn a 50 dp top offset into pixels.
		density = getResources().getDisplayMetrics().density;
		actualListView.setOnItemClickListener(new ClickEvent());
		actualListView.setOnScrollListener(this);
		actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		 
	}
	
	/**
	 * For "loadList", clears the list and re-attaches the scroll listener, the more click and the
	 * label, which an earlier end marker may have removed. A result other than the two quoted
	 * markers is parsed as a JSON array of objects with id, name and priv_name, each appended as a
	 * PersonInfo. A missing key throws JSONException and keeps the rows added before it. Example:
	 * a loadList result of three objects leaves exactly those three rows.
	 */
	private void toJson(String result,String type)throws JSONException{
		JSONArray personArray;
		if(type.equals("loadList")){
			list.clear();
			actualListView.setOnScrollListener(this);
			morebutton.setOnClickListener(moreClick);
			moretext.setText(moreLabel);
		}
			// The markers are compared with their JSON quotes included. On loadList the end marker
			// is not acted on here, but the check below still skips parsing, so the list stays
			// empty.
			if (result.equals("\"NOMOREDATA\"")&&!type.equals("loadList")) {
				actualListView.setOnScrollListener(null);
				morebutton.setOnClickListener(null);
				moretext.setText(R.string.all_been_loaded);
				moreview.setFadingEdgeLength(0);
			}
	
			if (!result.equals("\"NOMOREDATA\"") && !result.equals("\"NODATA\"")) {
				personArray = new JSONArray(result);

				
				for (int i = 0; i < personArray.length(); i++) {
					PersonInfo info=new PersonInfo();
					JSONObject personObject = personArray.getJSONObject(i);
				    info.setId(personObject.getString("id"));
				    info.setName(personObject.getString("name"));
				    info.setPriv_name(personObject.getString("priv_name"));
				    list.add(info);
				}
			}else{
				adapter.notifyDataSetChanged();
			}
			adapter.notifyDataSetChanged();
       
	}
	/**
	 * Reloads the first page; onActivityResult calls it after processing a result.
	 */
	public void listViewRefresh() {
		new GetDataTask().execute();
	}
	
	public void itemClickEvent(View view, int position) {

	}

	private class GetDataTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String str=null;
			try {
				str=getData(OaUrl+weburl, "loadList","");
			} catch (Exception e) {
				e.printStackTrace();
				str = "OK";
			}
			return str;
		}

		@Override
		protected void onPostExecute(String result) {
			// getData returns "" on a non-200 status or an error, so toJson is skipped and the old
			// rows stay.
			try {
				if (!result.equals("")) {
					toJson(result,"loadList");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The footer-count check stops repeated refreshes from adding the footer twice.
			if (list.size() >= 7 && actualListView.getFooterViewsCount() == 0) {
				actualListView.addFooterView(moreview);
				actualListView.setFooterDividersEnabled(false);
				actualListView.setAdapter(adapter); // older ListViews show a footer added later only once the adapter is set again
			}
			adapter.notifyDataSetChanged();

			// Hides the pull header whether or not the load succeeded.
			mlistview.onRefreshComplete();
			super.onPostExecute(result);

		}
	}

	private class Getlist extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... param) {
			String str=null;
			try {
                    str=getData(OaUrl + weburl, "loadList","");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return str;
		}

		@Override
		protected void onPostExecute(String result) {
			// Ends the loading animation and hides its layout before any rows are shown.
			anim.stop();
			layout.setVisibility(View.GONE);
			try {
				toJson(result, "loadList");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				// The footer for loading more rows is added once a load (here or a refresh) returns
				// at least 7 rows. An empty result hides the list and shows the "no data" view
				// instead.
				if (list.size() == 0) {
					actualListView.setVisibility(View.GONE);
					nodata_layout.setVisibility(View.VISIBLE);
					mTopImageView.setVisibility(View.GONE);
				} else if (list.size() >= 7) {
					
					// No footer-count check is needed here, because Getlist runs only once, from
					// onCreate.
					actualListView.addFooterView(moreview);
					actualListView.setFooterDividersEnabled(false);
					actualListView.setAdapter(adapter); // older ListViews show a footer added later only once the adapter is set again
				}
			} catch (Exception e) {

				e.printStackTrace();
			}

			super.onPostExecute(result);
		}
	}

	// http post方法

	private String getData(String path, String type,String parameter) {
		
		// Posts form field A=type, and adds CURRITERMS=parameter only for "getMore". On status 200
		// the body lines are joined without newlines; any other status or exception gives "".
		// Example: with 20 rows, MoreTask sends A=getMore&CURRITERMS=20.
		HttpPost ContentRequest;
		String strResult = "";
		ContentRequest = new HttpPost(path);
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		ContentRequest.addHeader("Cookie", phpsessidName+"="+Psession);
		param.add(new BasicNameValuePair("A", type));
		if(type.equals("getMore")){
			param.add(new BasicNameValuePair("CURRITERMS", parameter));
		}
		
		// A new client is made per call, and the finally block shuts its connection manager down
		// even when the request fails.
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(param, "UTF-8");
			ContentRequest.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(ContentRequest);
			StringBuilder str = new StringBuilder();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				for (String s = buffer.readLine(); s != null; s = buffer
						.readLine()) {
					str.append(s);
				}
				strResult = str.toString();
				buffer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return strResult;

	}
	/**
	 * Asks HttpRequest.getDataMore for the rows after the current count, using the "email" type.
	 * On the quoted end marker it detaches paging the same way toJson does. A result that is not a
	 * JSON array throws to the caller.
	 */
	public void getMore(String path) throws Exception {
		String result = httprequest.getDataMore(path, Psession, "email", String.valueOf(list.size()));
		if (result.equals("\"NOMOREDATA\"")) {
			actualListView.setOnScrollListener(null);
			morebutton.setOnClickListener(null);
			moretext.setText(R.string.all_been_loaded);
			moreview.setFadingEdgeLength(0);
		}
		JSONArray personArray = new JSONArray(result);
		int length = personArray.length();
		for (int i = 0; i < length; i++) {
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams and
	 * returns the collected bytes.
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

	// Toast

	public void showtoast() {
		// Builds a custom-view toast pinned to the top and stretched horizontally, offset 50 dp
		// down; with density 2.0 that is 100 pixels. A zero newsnum shows the no_check string; any
		// other value is prefixed to a fixed text.
		View toastRoot = getLayoutInflater().inflate(R.layout.toast, null);
		Toast toast = new Toast(getApplicationContext());
		toast.setView(toastRoot);
		;
		TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
		if (newsnum == 0) {
			String no_newemail=getString(R.string.no_check);
			tv.setText(no_newemail);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0,
					(int) (50 * density)); // 对齐正顶端
			toast.show();

		} else {
			String item_newemail="没有新的数据";
			String strpop = String.valueOf(newsnum) + item_newemail;
			tv.setText(strpop);
            tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int)(50*density));
			toast.show();

		}
		newsnum = 0;
	}
	
	 //返回键
   public void OnBackToMain(View view){
	   finish();
   }
   

   private class ClickEvent implements AdapterView.OnItemClickListener {

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		   // Passes the tapped row's id and name to OutSupervisor_Record.
		   Intent intent = new Intent(Out_Supervisor_List.this,OutSupervisor_Record.class);
		   // The click position is used directly as an index into the list; the footer row is past it.
		   if (position >= list.size()) {
			   return;
		   }
		   intent.putExtra("id", list.get(position).getId());
		   intent.putExtra("name", list.get(position).getName());
		   startActivity(intent);
	}

	
}
  

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		/**
		 * 这里的totalItemCount实际上是包含表头跟HeaderView的
		 */
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1; // 最后一条记录
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Triggers when the last visible position equals the adapter's row count, which is the
		// position just past the last data row. Example: with 20 rows that is position 20. The
		// next page starts 500 ms after scrolling stops.
		if (lastVisibleIndex == adapter.getCount() && !isLoadingMore
				&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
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

	}
	/**
	 * onPreExecute swaps the more button for a spinner, and onPostExecute swaps them back. The
	 * request uses the current row count as the offset. An empty response fails JSON parsing in
	 * toJson, and the exception is caught, so the list stays as it was.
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
			return getData(OaUrl+weburl, "getMore",String.valueOf(list.size()));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Cleared before parsing, so a later idle scroll at the bottom can request the next
			// page.
			isLoadingMore = false;
			try {
			    toJson(result,"getMore");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			morebutton.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
		}

	}
	@Override
	protected void onResume() {
		super.onResume();
	}


	   
	/**
	 * Handles only request code 10. For result 5, each returned position beyond the last row
	 * starts a MoreTask. For result 4, the same positions call getMore, and the row at
	 * "deletedPosition" is then removed. Both result codes finish by reloading the first page.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	     System.out.println("emailOutbox  onActivityResult ");
	     if(requestCode==10){
	    	 if(resultCode==5){
	    	 ArrayList<Integer> positionList = data.getIntegerArrayListExtra("readPositionList");
	    	 System.out.println("resultCode==emailview.ISREAD_RESULT_CODE---"+positionList);
	    	 for (int i = 0; i < positionList.size(); i++) {
	    		 int position=positionList.get(i);
	    		 if(position>list.size()-1){
	    			 try {
	    				 new MoreTask().execute();
					} catch (Exception e) {
						e.printStackTrace();
					}
	    		 }
			}
	    	 }else if(resultCode==4){
	    		 System.out.println("resultCode==emailview.DELETE_RESULT_CODE");
	    		 ArrayList<Integer> positionList = data.getIntegerArrayListExtra("readPositionList");
		    	 System.out.println("resultCode==emailview.ISREAD_RESULT_CODE---"+positionList);
		    	 for (int i = 0; i < positionList.size(); i++) {
		    		 int position=positionList.get(i);
		    		 if(position>list.size()-1){
		    			 try {
		    				 getMore(OaUrl+weburl);
						} catch (Exception e) {
							e.printStackTrace();
						}
		    		 }
				}
		    	 // Defaults to 0 when the extra is absent, so the first row is removed. A position
		    	 // outside the list throws IndexOutOfBoundsException.
		    	 int position = data.getIntExtra("deletedPosition", 0);
		    	 list.remove(position);
	    	 }
	    	 // The reload clears the list when it returns, replacing the removal and any appended
	    	 // pages with the server's first page.
	    	 listViewRefresh();
	     } 
	}
}
