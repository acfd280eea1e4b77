/*
 * Shows the posts of one discussion area in a pull-to-refresh list, keeping them in one list that
 * the adapter also holds. It reads the base URL, session and user id from the login preferences,
 * loads the first page with GetList, and fetches further pages through loadMoreInBackground and
 * getMore when the more button is tapped or the list end is reached. Pulling down, or returning
 * from SendCardActivity with the send result, runs GetData, which puts newer cards at the front.
 * Each change ends with notifyDataSetChanged on the UI thread, and a session-lost reply opens the
 * login screen.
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
import com.android.spiritxinxian.login;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.model.BbsCardInfo;
import com.td.model.DiscussAreaInfo;
import com.td.view.CardDetailActivity;
import com.td.view.SendCardActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussCardList extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	private Button back_btn;
	private Button new_card_btn;
	/**
	 * Request code for SendCardActivity; onActivityResult refreshes only when this code comes back
	 * with SEND_CARD_RESULT_CODE.
	 */
	private final int REQUEST_CODE = 291;
	private final int SEND_CARD_RESULT_CODE = 292;
	private DiscussAreaInfo discussAreaInfo;
	private TextView title_card_tv;
	private PullToRefreshListView pullToRefreshListView;
	private ListView listView;
	private ImageView loading_pic_iv;
	private LinearLayout loading_ll;
	private ImageView mTopImageView;
	private LinearLayout nodata_layout;
	/**
	 * The one list of loaded cards; parseJsonData returns this same object, so the adapter built
	 * from its result shares it and sees later additions after notifyDataSetChanged.
	 */
	private List<BbsCardInfo> bbsCardInfos;
	private HttpRequest httprequest;
	private AnimationDrawable animation;
	private Context context;
	private SharedPreferences Shared;
	private String oaUrl;
	private String webUrl;
	private String Psession;
	private String Uid;
	// for the more
	private RelativeLayout morebutton;
	private RelativeLayout loadingLayout;
	private DiscussCardAdatper discussCardAdatper;
	/**
	 * Position of the last visible row, updated by onScroll and read by onScrollStateChanged to
	 * detect the list end.
	 */
	private int lastVisibleIndex;
	private Handler handler;
	private View moreview;
	private TextView moretext;
	/**
	 * Number of cards from the latest refresh; showtoast reads it and then resets it to 0.
	 */
	private int refreshCardNumber;
	/**
	 * Screen density, used to turn the toast's 50 dp offset into pixels.
	 */
	private float density;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disuss_area_detail);
		discussAreaInfo = (DiscussAreaInfo) getIntent().getSerializableExtra(
				"discussAreaInfos");
		bbsCardInfos = new ArrayList<BbsCardInfo>();
		httprequest = new HttpRequest();
		context = DiscussCardList.this;
		Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
		oaUrl = Shared.getString("OaUrl", "");
		// The request URL is always oaUrl followed by this area's comment URL.
		webUrl = discussAreaInfo.getComment_url();
		Psession = Shared.getString("Psession", "");
		Uid = Shared.getString("UID", "");
		handler = new Handler();
		// The footer must exist before initView, which attaches the more button's click listener.
		moreview = getLayoutInflater().inflate(R.layout.morebar, null);
		morebutton = (RelativeLayout) moreview
				.findViewById(R.id.relativeLayout2);
		loadingLayout = (RelativeLayout) moreview
				.findViewById(R.id.relativeLayout1);
		moretext = (TextView) moreview.findViewById(R.id.textView1);
		
		DisplayMetrics dm = new DisplayMetrics();
		density = getResources().getDisplayMetrics().density;
		
		// initView runs before the first load because GetList's onPostExecute stops the animation
		// and changes views that initView looks up.
		initView();
		new GetList().execute();
	}

	/** 获取帖列表 */
	private class GetList extends AsyncTask<Void, Void, List<BbsCardInfo>> {

		@Override
		protected List<BbsCardInfo> doInBackground(Void... params) {
			String result = httprequest.getDataList(oaUrl + webUrl, Psession,
					"", Uid);

			return parseJsonData(result);
		}

		@Override
		protected void onPostExecute(List<BbsCardInfo> result) {
			super.onPostExecute(result);
			animation.stop();
			loading_ll.setVisibility(View.GONE);
			// An empty result covers a NODATA reply, a parse failure and a lost session, since
			// each returns the list without adding cards.
			if (result.size() == 0) {
				nodata_layout.setVisibility(View.VISIBLE);
			} else {
				mTopImageView.setVisibility(View.VISIBLE);
				discussCardAdatper = new DiscussCardAdatper(context, result);
				listView.setAdapter(discussCardAdatper);

				// result is the same object as bbsCardInfos, so the footer is added only when the
				// first page has 7 or more cards; it is added before setAdapter, as older ListView
				// versions require.
				if (bbsCardInfos.size() < 7) {
					discussCardAdatper = new DiscussCardAdatper(context, result);
					listView.setAdapter(discussCardAdatper);
				} else {
					listView.addFooterView(moreview);
					listView.setFooterDividersEnabled(false);
					discussCardAdatper = new DiscussCardAdatper(context, result);
					listView.setAdapter(discussCardAdatper);
				}
			}

		}
	}

	private void initView() {
		nodata_layout = (LinearLayout) findViewById(R.id.nodata_layout);
		loading_ll = (LinearLayout) findViewById(R.id.loading_ll);
		loading_pic_iv = (ImageView) findViewById(R.id.loding_pic_iv);
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.discuss_detail_lv);
		listView = pullToRefreshListView.getRefreshableView();
		mTopImageView = (ImageView) findViewById(R.id.btn_backtotop);
		back_btn = (Button) findViewById(R.id.back_btn);
		title_card_tv = (TextView) findViewById(R.id.title_card_tv);
		title_card_tv.setText(discussAreaInfo.getName());
		new_card_btn = (Button) findViewById(R.id.new_card_btn);
		pullToRefreshListView.setBackToTopView(mTopImageView);
		// The loading animation is stopped before start so it begins from its first frame.
		listView = pullToRefreshListView.getRefreshableView();
		loading_ll.setVisibility(View.VISIBLE);
		animation = (AnimationDrawable) loading_pic_iv.getBackground();
		animation.stop();
		animation.stop();
		animation.start();

		new_card_btn.setOnClickListener(this);
		back_btn.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
					@Override
					public void onRefresh() {
						new GetData().execute();
					}
				});

		morebutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				loadingLayout.setVisibility(View.VISIBLE);
				morebutton.setVisibility(View.GONE);

				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadMoreInBackground();
					}
				}, 2000);
			}
		});
		
		listView.setOnScrollListener(this);
		
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}
	

	/**
	 * 获取刷新的数据
	 */
	private class GetData extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			try {
				// getRefresh reads the first card as the newest, so on an empty list get(0) throws
				// and this catch only prints it; onPostExecute still ends the refresh spinner.
				getRefresh(oaUrl + webUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (discussCardAdatper != null) {
				discussCardAdatper.notifyDataSetChanged();
			}
			pullToRefreshListView.onRefreshComplete();
		}
	}
	
	/**
	 * 获得刷新的数据
	 * @throws Exception
	 */
	public void getRefresh(String path) throws Exception {
		// The first card's id tells the server which cards are already held.
		String LATEST_ID = bbsCardInfos.get(0).getQ_id();
		String result = httprequest.getDataRefresh(oaUrl + webUrl, Psession,
				"", LATEST_ID);
		// On NONEWDATA refreshCardNumber is still 0, so showtoast shows the no-new-card message.
		if (result.equals("\"NONEWDATA\"")) {
			runOnUiThread(new Runnable() {
				public void run() {
					showtoast();
				}
			});
		} else {
			JSONArray jsonArray = new JSONArray(result);
			int jsonArrayLength =jsonArray.length();
			refreshCardNumber = jsonArrayLength;
			final List<BbsCardInfo> newCards = new ArrayList<BbsCardInfo>();
			// Walks the array backwards and inserts each card at index 0, so newCards keeps the
			// server order: for [A, B, C] it builds [C], then [B, C], then [A, B, C].
			for (int i =jsonArrayLength - 1; i + 1 > 0; i--) {
				BbsCardInfo cardInfo = new BbsCardInfo();
				JSONObject jObject = jsonArray.getJSONObject(i);
				String create_time = jObject.getString("create_time");
				String create_user = jObject.getString("create_user");
				String has_attachment = jObject.getString("has_attachment");
				String q_id = jObject.getString("q_id");
				String subject = jObject.getString("subject");
				String url = jObject.getString("url");
				cardInfo.setCreate_time(create_time);
				cardInfo.setCreate_user(create_user);
				cardInfo.setHas_attachment(has_attachment);
				cardInfo.setQ_id(q_id);
				cardInfo.setSubject(subject);
				cardInfo.setUrl(url);
				newCards.add(0, cardInfo);
			}
			// The shared list is changed only on the UI thread, where the adapter reads it.
			runOnUiThread(new Runnable() {
				public void run() {
					// New cards go in front of the existing ones, so the list stays newest first.
					bbsCardInfos.addAll(0, newCards);
					discussCardAdatper.notifyDataSetChanged();
					showtoast();
				}
			});
		}
	}
	
	/**
	 * Appends each card object of a JSON array reply to bbsCardInfos and returns that same list;
	 * on NODATA or a JSON error it returns the list unchanged.
	 */
	private List<BbsCardInfo> parseJsonData(String result) {
		if (result.equals("\"NODATA\"")) {
			return bbsCardInfos;
		}
		// A lost session opens the login screen; the list comes back unchanged.
		if (result.equals("IsLost")) {
			Intent intent = new Intent();
			intent.putExtra("RELOGIN", "isLost");
			intent.setClass(DiscussCardList.this, login.class);
			startActivity(intent);
			// finish closes this screen so returning from login does not show a list built on the
			// lost session.
			finish();
			return bbsCardInfos;
		}
		try {
			JSONArray jsonArray = new JSONArray(result);
			int jsonArrayLength =jsonArray.length(); //JsonArray数组长度
			// Each object must have all six keys; getString throws on a missing one, and cards
			// parsed before it stay in the list.
			for (int i = 0; i < jsonArrayLength; i++) {
				BbsCardInfo cardInfo = new BbsCardInfo();
				JSONObject jObject = jsonArray.getJSONObject(i);

				String create_time = jObject.getString("create_time");
				String create_user = jObject.getString("create_user");
				String has_attachment = jObject.getString("has_attachment");
				String q_id = jObject.getString("q_id");
				String subject = jObject.getString("subject");
				String url = jObject.getString("url");
				cardInfo.setCreate_time(create_time);
				cardInfo.setCreate_user(create_user);
				cardInfo.setHas_attachment(has_attachment);
				cardInfo.setQ_id(q_id);
				cardInfo.setSubject(subject);
				cardInfo.setUrl(url);
				bbsCardInfos.add(cardInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bbsCardInfos;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps on rows past the last card, such as the footer, are ignored.
		if (position >= bbsCardInfos.size()) {
			return;
		}
		Intent intent = new Intent(DiscussCardList.this, CardDetailActivity.class);
		intent.putExtra("url", bbsCardInfos.get(position).getUrl());
		intent.putExtra("q_id", bbsCardInfos.get(position).getQ_id());
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE && resultCode == SEND_CARD_RESULT_CODE) {
			pullToRefreshListView.setRefreshing(true);
			new GetData().execute();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.new_card_btn:
			Intent intent = new Intent(this, SendCardActivity.class);
			intent.putExtra("q_id", discussAreaInfo.getQ_id());
			startActivityForResult(intent, REQUEST_CODE);
			break;

		default:
			break;
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires on each scroll state change while the last visible position equals the card count,
		// and loads the next page after a 2 second delay.
		if (discussCardAdatper != null && lastVisibleIndex == discussCardAdatper.getCount()) {
			loadingLayout.setVisibility(View.VISIBLE);
			morebutton.setVisibility(View.GONE);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadMoreInBackground();
				}
			}, 2000);
		}
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, with row 3 first and 5 rows visible, the last visible position is 7.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
		
	}
	
	/** Fetches the next page on a worker thread, then restores the more button on the UI thread. */
	private void loadMoreInBackground() {
		// The network call runs on a new thread; getMore posts its list change to the UI thread,
		// and this thread then posts the footer reset after it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					getMore(oaUrl + webUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						morebutton.setVisibility(View.VISIBLE);
						loadingLayout.setVisibility(View.GONE);
						// Runs even when the request threw, so the more button comes back after a
						// failed load.
						discussCardAdatper.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	/**
	 * 获得更多的数据
	 * 
	 * @param path
	 *            请求的路径
	 */
	private void getMore(String path) {
		// The current card count is sent as the offset of the next page: with 20 cards loaded it
		// sends "20".
		final String result = httprequest.getDataMore(path, Psession, "",
				String.valueOf(bbsCardInfos.size()));
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// NOMOREDATA removes the scroll and click listeners, so neither can start another
				// load, and the footer text says everything is loaded.
				if (result.equals("\"NOMOREDATA\"")) {
					listView.setOnScrollListener(null);
					morebutton.setOnClickListener(null);
					moretext.setText(R.string.all_been_loaded);
					moreview.setFadingEdgeLength(0);
				}
				// For NOMOREDATA this still runs; the reply is not a JSON array, so the exception
				// is caught and the list stays as it was.
				parseJsonData(result);
				discussCardAdatper.notifyDataSetChanged();
			}
		});
	}
	
	public void showtoast() {
		View toastRoot = getLayoutInflater().inflate(R.layout.toast, null);
		Toast toast = new Toast(getApplicationContext());
		toast.setView(toastRoot);
		TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
		// With 0 the toast says there is no new card; otherwise it shows the count followed by
		// item_new_cards, e.g. 3 new cards gives "3" plus that text.
		if (refreshCardNumber == 0) {
			String no_newemail = getString(R.string.no_new_card);
			tv.setText(no_newemail);
			tv.setTextColor(Color.WHITE);
			// The toast spans the width at the top, 50 dp down; at density 2.0 that is 100 pixels.
			toast.setGravity(Gravity.FILL_HORIZONTAL|Gravity.TOP, 0, (int)(50 * density));
			toast.show();
		} else {
			String item_newemail = getString(R.string.item_new_cards); // 获得string.xml中定义的字符串  
			String strpop = String.valueOf(refreshCardNumber) + item_newemail;
			tv.setText(strpop);
			tv.setTextColor(Color.WHITE);
			toast.setGravity(Gravity.FILL_HORIZONTAL|Gravity.TOP, 0, (int)(50 * density));
			toast.show();
		}
		// The reset makes the next NONEWDATA reply show the no-new-card message.
		refreshCardNumber = 0;
	}
}
