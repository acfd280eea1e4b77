/*
 * Shows a user's attendance as a calendar grid, either a month grid or a week grid, with a status
 * label per day, plus a list of clock-in records. On create it reads session values from the
 * "login" preferences, builds the grid and starts getList. getList fetches the month's day
 * statuses into state_day_list and today's records into content_list on a worker thread, then
 * refreshes the grid and the myAdapter list on the UI thread. The month buttons step calStartDate,
 * rebuild the grid, clear state_day_list and fetch again. Tapping a day in the month grid formats
 * DAY and runs getDay, which replaces the list with that day's records. The text of
 * extend_btn_arrow, "收起" or "展开", decides which kind of grid each rebuild creates.
 */
package com.practice;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.model.SignInfo;
import com.td.ui.widget.HomeListview;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyRecord extends BaseActivity {
	private static final int CAL_LAYOUT_ID = 55;

	/**
	 * Calendar year of the displayed month, set whenever calStartDate is repositioned; getList
	 * sends it as the YEAR query parameter and the day-click handler uses it to build DAY.
	 */
	private int YEAR;

	/**
	 * One-based month (Calendar.MONTH + 1), so it matches the unpadded "M" in getStateDate and the
	 * MONTH query parameter; for example, Calendar.MONTH 2 gives 3.
	 */
	private int MONTH;

	/**
	 * Selected day as YEAR-MONTH-dd, with the day padded to two digits but the month not, for
	 * example YEAR-3-07; getDay sends it as the DAY parameter.
	 */
	private String DAY;

	private SharedPreferences Shared;

	private SimpleDateFormat dateFormat;

	private Button btnBack;

	/**
	 * Grid position of the highlighted month cell, or -1 when there is none. It is static, so it
	 * outlives one activity instance; the month-step handlers reset it because a position from
	 * another month would point at a different day.
	 */
	private static int click_position = -1;

	public LayoutInflater inflater;

	private RelativeLayout mCalendarMainLayout;

	private GridView privilegeGridview;

	private GridView currentGridView;
	private GridView currentWeekGridView;
	private LinearLayout extend_btn;

	LinearLayout tequan_layout;

	private CalendarGridViewAdapter currentGridAdapter;

	private WeekCalendarGridViewAdapter currentWeekGridAdapter;

	private HomeListview lv_history;
	
	/**
	 * Holds one grid at a time. generateContetView creates a new one on each bind, so it is null
	 * until the first bind; each Create method removes the old child before adding its own.
	 */
	private LinearLayout gridview_layout;
	
	private myAdapter mAdapter;

	private List<Map<String, Object>> mList;

	/**
	 * Records shown by myAdapter, which reads this outer list directly; getList and getDay replace
	 * its contents on the UI thread and then set or notify the adapter.
	 */
	private List<Map<String, Object>> content_list;

	/**
	 * Per-day status entries for the displayed month; getFirstTime appends to it, and it is passed
	 * to each new CalendarGridViewAdapter.
	 */
	private List<SignInfo> state_day_list;

	/**
	 * Anchor date for the grid. getCalendarStartDate returns this same instance, and the month
	 * buttons move it with add().
	 */
	private Calendar calStartDate = Calendar.getInstance();

	/**
	 * Set to the creation time and not changed in this class, so the zero check in
	 * getCalendarStartDate fails and every rebuild through it starts from that moment.
	 */
	private Calendar calSelected = Calendar.getInstance();

	private Calendar calToday = Calendar.getInstance();
	
	private LinearLayout  task_content_layout;
	private JSONArray taskJsonArray;

	/**
	 * Week start applied by getCalendarStartDate; updateStartDateForMonth uses its own local
	 * MONDAY instead.
	 */
	private int iFirstDayOfWeek = Calendar.MONDAY;

	private LinearLayout morePrivilegeLayout;

	private View headingTopLine ;
	
	private View headingBottomLine ;

	private String OaUrl;
	
	private String Uid;
	
	private String Psession;
	
	private String signInMsg;

	private String attendance_url;
	
	private String attendance_url2;
	

	private Context mContext;

	TextView selectedMonthText;

	ImageView icon_01, icon_02, icon_03;

	private String current_vip_level_txt_name = "";

	class TagBean {
		public int Status;
		public int taskType;
	}

	TextView extend_btn_arrow;

	TextView current_vip_level_txt, current_authority_txt, current_time_text,sign_description_text;

	LinearLayout current_vip_level_layout;

	RelativeLayout get_qidian_money_authority_layout;

	private List<String> timeList = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, otherwise it
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		setContentView(R.layout.my_record);

		dateFormat = new SimpleDateFormat("yyyy-M-dd");

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Must run first, because it finds the views and creates the lists that the listener
		// setup, the bind and getList use below.
		initView();

		btnBack.setOnClickListener(clickListener);
		extend_btn.setOnClickListener(clickListener);

		System.out.println("ri======"+ getStateDate());
		
		// If initView already bound the grid, this builds it again from the same start date; it
		// also sets YEAR and MONTH before getList reads them.
		BindCurrentWeekView();
		initTimeList();
		new getList().execute();
	}

	/***
	 * 下一月
	 * 
	 * @param v
	 */
	public void onNextMonth(View v) {
		// Calendar.add carries over into the year, so stepping forward from December lands on
		// January of the next year.
		calStartDate.add(Calendar.MONTH, 1);
		if (extend_btn_arrow.getText().toString().equals("收起")) {
			// Rebuilds the grid for the new month, picking the kind from the arrow text. This path
			// does not call getCalendarStartDate, so the stepped date is kept.
			CreateGirdView();
		} else {
			CreateCurrentWeekGirdView();
		}
		click_position=-1;
		
		selectedMonthText.setText(calStartDate.get(Calendar.YEAR) + "年"
				+ (calStartDate.get(Calendar.MONTH) + 1) + "月");
		YEAR = calStartDate.get(Calendar.YEAR);
		MONTH = calStartDate.get(Calendar.MONTH) + 1;
		// getStateDate gives "yyyy年M月" with an unpadded month, so it equals this string built from
		// ints only for the current month; the heading lines and the day label show only then.
		if (getStateDate().equals(YEAR + "年" + MONTH + "月")) {
			headingTopLine.setVisibility(View.VISIBLE);
			headingBottomLine.setVisibility(View.VISIBLE);
			current_time_text.setVisibility(View.VISIBLE);
		} else {
			headingTopLine.setVisibility(View.GONE);
			headingBottomLine.setVisibility(View.GONE);
			current_time_text.setVisibility(View.GONE);
		}
		// getFirstTime appends to state_day_list without clearing it, so it must be emptied before
		// each refetch.
		state_day_list.clear();
		// The grid was rebuilt before any data came back; getList's onPostExecute notifies
		// currentGridAdapter so it redraws with the new statuses.
		new getList().execute();
	}

	/**
	 * 上一月
	 * 
	 * @param v
	 */
	public void onPreMonth(View v) {
		calStartDate.add(Calendar.MONTH, -1);
		if (extend_btn_arrow.getText().toString().equals("收起")) {
			CreateGirdView();
		} else {
			CreateCurrentWeekGirdView();
		}
		click_position=-1;
		
		
		selectedMonthText.setText(calStartDate.get(Calendar.YEAR) + "年"
				+ (calStartDate.get(Calendar.MONTH) + 1) + "月");
		YEAR = calStartDate.get(Calendar.YEAR);
		MONTH = calStartDate.get(Calendar.MONTH) + 1;
		if (getStateDate().equals(YEAR + "年" + MONTH + "月")) {
			headingTopLine.setVisibility(View.VISIBLE);
			headingBottomLine.setVisibility(View.VISIBLE);
			current_time_text.setVisibility(View.VISIBLE);
		} else {
			headingTopLine.setVisibility(View.GONE);
			headingBottomLine.setVisibility(View.GONE);
			current_time_text.setVisibility(View.GONE);
		}
		state_day_list.clear();
		new getList().execute();
	}

	private void initTimeList() {
		getNowDate();
	}

	

	/**
	 * Moves calStartDate with updateStartDateForWeek, but generateContetView then resets it
	 * through getCalendarStartDate, so the grid starts from calSelected's date.
	 */
	private void BindView() {

		updateStartDateForWeek();

		generateContetView(mCalendarMainLayout);

	}

	/**
	 * Same sequence as BindView but with updateStartDateForMonth; the reset in generateContetView
	 * also replaces this adjustment.
	 */
	private void BindCurrentWeekView() {
		updateStartDateForMonth();

		generateContetView(mCalendarMainLayout);
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.btnBack) {
				finish();
			} else if (v.getId() == R.id.extend_btn) {

				// The arrow text is changed before binding because generateContetView reads it to
				// choose the grid: "收起" becomes "展开" and the week grid is built, and the reverse
				// builds the month grid.
				if (extend_btn_arrow.getText().toString().equals("收起")) {
					extend_btn_arrow.setText("展开");
					BindView();
					
				} else if (extend_btn_arrow.getText().toString().equals("展开")) {
					extend_btn_arrow.setText("收起");
					BindCurrentWeekView();
				}
				// After either toggle the label shows today's date in yyyy年MM月dd日 form, not the
				// selected day.
				current_time_text.setText(getNowDate());
			}
		}
	};

	/**
	 * 初始化
	 */
	private void initView() {
		// Missing preference keys become empty strings, which then go into the request URLs as
		// they are.
		Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
		Psession = Shared.getString("Psession", "");
		OaUrl = Shared.getString("OaUrl", "");
		Uid = Shared.getString("UID", "");
		attendance_url = getString(R.string.myattendance_url);
		attendance_url2 = getString(R.string.myattendance_url2);

		mCalendarMainLayout = (RelativeLayout) findViewById(R.id.calendar_main);
		btnBack = (Button) findViewById(R.id.btnBack);

		headingTopLine = findViewById(R.id.V1);
		
		headingBottomLine = findViewById(R.id.V2);
		
		extend_btn = (LinearLayout) findViewById(R.id.extend_btn);
		extend_btn_arrow = (TextView) findViewById(R.id.extend_btn_arrow);

		current_time_text = (TextView) findViewById(R.id.current_time_text);

		 selectedMonthText = (TextView) findViewById(R.id.tv_select_month);
		 
		lv_history = (HomeListview) findViewById(R.id.lv_history);
		
		// The lists are created here, before any bind or fetch touches them.
		mList = new ArrayList<Map<String, Object>>();
		content_list = new ArrayList<Map<String, Object>>();
		state_day_list = new ArrayList<SignInfo>();

		// Only when the layout starts with "展开": it switches to "收起" (the month grid), hides the
		// toggle button and binds at once.
		if (extend_btn_arrow.getText().toString().equals("展开")) {
			extend_btn_arrow.setText("收起");
			extend_btn.setVisibility(View.GONE);
            BindCurrentWeekView();
  
            
            current_time_text.setText("今日打卡记录");
		}
	}

	/***
	 * 收起时的月历
	 */
	private void CreateGirdView() {
		// Gives the adapter its own Calendar copied from calStartDate, so later add() calls on
		// calStartDate do not move the instance the adapter was handed.
		Calendar currentCalendar = Calendar.getInstance();
		currentCalendar.setTime(calStartDate.getTime());

		currentGridView = new CalendarGridView(mContext);
		currentGridAdapter = new CalendarGridViewAdapter(this, currentCalendar,
				state_day_list);
		currentGridView.setAdapter(currentGridAdapter);
		currentGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		currentGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {

				// Taps outside firstday..lastday are ignored: no highlight and no fetch.
				if (position < currentGridAdapter.firstday
						|| position > currentGridAdapter.lastday) {

				} else {
					// Disabled so the selected cell cannot be tapped again; the loop below
					// re-enables every other cell.
					itemView.setEnabled(false);

					// 当点击第一个时改变颜色为白色所有状态
					View view = currentGridView.findViewById(position + 5000);
					// Cells are looked up by id position + 5000; a null result skips the
					// recolouring.
					if (view != null) {
						
						CalendarGridViewAdapter.ViewHolder viewHolder = (CalendarGridViewAdapter.ViewHolder) view.getTag();
						viewHolder.day_state.setTextColor(getResources().getColor(com.ntko.app.pdf.R.color.white));
						viewHolder.dayTxt.setTextColor(getResources().getColor(com.ntko.app.pdf.R.color.white));
					}

					
					// 判断在没有点击第一次的
					if (CalendarGridViewAdapter.todayPosition != -1) {
						if (click_position == -1) {
							click_position = CalendarGridViewAdapter.todayPosition;
						}
					}

					// Restores the previous cell: day text back to R.color.Text and the status
					// label to its status colour. Skipped when the same cell is tapped twice.
					if (click_position != -1 && click_position != position) {
						View previousCell = currentGridView
								.findViewById(click_position + 5000);
						if (previousCell != null) {
							CalendarGridViewAdapter.ViewHolder viewHolder = (CalendarGridViewAdapter.ViewHolder) previousCell.getTag();
							viewHolder.dayTxt.setTextColor(getResources().getColor(R.color.Text));
							changeColor(viewHolder.day_state);
						}

					}
					click_position = position;

					// Re-enables every other cell. The records request only fires while visiting
					// the adapter's lastPosition cell, and only when that cell is not the clicked one.
					for (int i = 0; i <currentGridAdapter.viewList.size(); i++) {
						if (position != i) {
							if (currentGridAdapter.lastPosition == i) {
								currentGridAdapter.viewList.get(i).setEnabled(true);
								currentGridAdapter.viewList.get(i).setBackgroundResource(R.drawable.sign_calendar_bg);
						
								headingTopLine.setVisibility(View.VISIBLE);
								headingBottomLine.setVisibility(View.VISIBLE);
								current_time_text.setVisibility(View.VISIBLE);
								
								// The date comes from the tapped position, not from i, so the
								// label and the request describe the tapped day.
								Date date = currentGridAdapter.titles.get(position);
								StringUtil.formatDate(date);
								
								Calendar mCalendar = Calendar.getInstance();
								
								mCalendar.setTime(date);
								
								int Day=date.getDate();
								
								// The label is the month text plus the day, for example a month
								// label ending in "3月" and day 7 gives that label followed by
								// "7日".
								current_time_text.setText(selectedMonthText.getText().toString()+String.valueOf(Day)+"日");
						
								// Pads one-digit days: with MONTH 3, day 7 gives "YEAR-3-07" and
								// day 12 gives "YEAR-3-12".
								if(Day > 9){
									DAY = YEAR +"-"+ MONTH+"-"+String.valueOf(Day);	
								}else{
									DAY = YEAR +"-"+ MONTH+"-0"+String.valueOf(Day);	
								}
								System.out.println("DAY==="+DAY);
								new getDay().execute();
							} else {
								currentGridAdapter.viewList.get(i).setEnabled(true);
								currentGridAdapter.viewList.get(i).setBackgroundResource(R.drawable.sign_calendar_bg);
								
							}
						}
					}
				}
			}
			// Maps the four status texts to their colours; an invisible label or any other text
			// keeps its current colour, which after a highlight is white.
			private void changeColor(TextView day_state) {
				if(day_state.getVisibility() == View.VISIBLE){
					String name = day_state.getText().toString();
					if(name.equals("正常")){
						day_state.setTextColor(getResources().getColor(R.color.normal));
					}else if(name.equals("迟到")){
						day_state.setTextColor(getResources().getColor(R.color.late));
					}else if(name.equals("早退")){
						day_state.setTextColor(getResources().getColor(R.color.early));
					}else if(name.equals("假期")){
						day_state.setTextColor(getResources().getColor(R.color.blue));
					}
				}
			}
		});
		if (gridview_layout.getChildCount() != 0) {
			gridview_layout.removeAllViews();
		}
		gridview_layout.addView(currentGridView);
	}

	/***
	 * 展开时的月历
	 */
	private void CreateCurrentWeekGirdView() {
		Calendar currentCalendar = Calendar.getInstance();
		currentCalendar.setTime(calStartDate.getTime());

		currentWeekGridView = new CalendarGridView(mContext);
		currentWeekGridAdapter = new WeekCalendarGridViewAdapter(this,
				currentCalendar);
		currentWeekGridView.setAdapter(currentWeekGridAdapter);
		currentWeekGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		
		currentWeekGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {

				// Same selection scheme as the month grid but with no range check and no fetch:
				// the tapped cell is disabled, every other is re-enabled, and the lastPosition
				// cell also gets its background back.
				itemView.setEnabled(false);
				for (int i = 0; i < currentWeekGridAdapter.viewList.size(); i++) {
					View view = currentWeekGridAdapter.viewList.get(i);
					if (position != i) {
						if (currentWeekGridAdapter.lastPosition == i) {
							view.setEnabled(true);
							view.setBackgroundResource(R.drawable.sign_calendar_bg);
						} else {
							view.setEnabled(true);
						}
					}
				}
				
				// The text is read from currentGridView, the month grid, at id position + 5000,
				// using the String tag on its dayTxt; if no such cell exists the label is left as
				// it was.
				View view = currentGridView.findViewById(position + 5000);
				if(view !=null){
					CalendarGridViewAdapter.ViewHolder viewHolder = (CalendarGridViewAdapter.ViewHolder) view.getTag();
					String dataString = (String) viewHolder.dayTxt.getTag();
					current_time_text.setText(dataString);
				}
			}
		});
		if (gridview_layout.getChildCount() != 0) {
			gridview_layout.removeAllViews();
		}
		gridview_layout.addView(currentWeekGridView);
	}

	/***
	 * 动态添加GridView
	 * 
	 * @param layout
	 */
	private void generateContetView(RelativeLayout layout) {
		// 移除动态添加的布局
		layout.removeAllViews();
		// A new container each time, since removeAllViews above has detached the previous one.
		gridview_layout=new LinearLayout(this);

		// Resets calStartDate from calSelected, replacing whatever position the caller had just
		// set.
		calStartDate = getCalendarStartDate();

		selectedMonthText.setText(calStartDate.get(Calendar.YEAR) + "年"
				+ (calStartDate.get(Calendar.MONTH) + 1) + "月");
		
		 YEAR=calStartDate.get(Calendar.YEAR);
		 MONTH= calStartDate.get(Calendar.MONTH) + 1;

		 // This month grid is built on every call, so currentGridView is set before the week
		 // grid's click handler reads it. The branch below then builds the grid for the current
		 // mode, and because each Create method empties gridview_layout first, only the last one
		 // stays attached.
		 CreateGirdView();
		
		if (extend_btn_arrow.getText().toString().equals("收起")) {
			CreateGirdView();

		} else {
			CreateCurrentWeekGirdView();
		}
		
		RelativeLayout.LayoutParams params_cal = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		layout.addView(gridview_layout, params_cal);
	}

	private Calendar getCalendarStartDate() {

		calToday.setTimeInMillis(System.currentTimeMillis());
		calToday.setFirstDayOfWeek(iFirstDayOfWeek);

		if (calSelected.getTimeInMillis() == 0) {
			calStartDate.setTimeInMillis(System.currentTimeMillis());
			calStartDate.setFirstDayOfWeek(iFirstDayOfWeek);

		} else {
			calStartDate.setTimeInMillis(calSelected.getTimeInMillis());
			calStartDate.setFirstDayOfWeek(iFirstDayOfWeek);

		}

		return calStartDate;
	}

	/***
	 * 更新日期 展开
	 */
	private void updateStartDateForWeek() {
		int day_of_week = calStartDate.get(Calendar.DAY_OF_WEEK);
		int day_of_month = calStartDate.get(Calendar.DAY_OF_MONTH);
		// Calendar is lenient by default, so a zero or negative result rolls back into the
		// previous month. For example, DAY_OF_MONTH 15 on a Wednesday (DAY_OF_WEEK 4) gives 15 - 4
		// - 1 = 10.
		calStartDate.set(Calendar.DATE, day_of_month - day_of_week - 1);

	}

	/***
	 * 更新日期 收起
	 */
	private void updateStartDateForMonth() {
		calStartDate.set(Calendar.DATE, 1);
		int iDay = 0;
		int iFirstDayOfWeek = Calendar.MONDAY;
		int iStartDay = iFirstDayOfWeek;
		if (iStartDay == Calendar.MONDAY) {
			// Steps back from the 1st to the Monday on or before it. For example, a 1st on
			// Thursday (5) gives iDay = 5 - 2 = 3, so three days back; a 1st on Sunday (1) gives
			// -1, which is replaced by 6.
			iDay = calStartDate.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
			if (iDay < 0) {
				iDay = 6;
			}
		}
		// With iStartDay fixed to MONDAY just above, this branch does not run.
		if (iStartDay == Calendar.SUNDAY) {
			iDay = calStartDate.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
			if (iDay < 0) {
				iDay = 6;
			}
		}

		calStartDate.add(Calendar.DAY_OF_WEEK, -iDay);
	}

	/**
	 * Plain holder of six string fields with getter and setter pairs and no logic.
	 */
	private class PrivilegeBean {
		private String rewardType;

		private String rewardLastAssignTime;

		private String rewardNowStatus;

		private String msg1;

		private String msg2;

		private String icon;

		public String getRewardType() {
			return rewardType;
		}

		public void setRewardType(String rewardType) {
			this.rewardType = rewardType;
		}

		public String getRewardLastAssignTime() {
			return rewardLastAssignTime;
		}

		public void setRewardLastAssignTime(String rewardLastAssignTime) {
			this.rewardLastAssignTime = rewardLastAssignTime;
		}

		public String getRewardNowStatus() {
			return rewardNowStatus;
		}

		public void setRewardNowStatus(String rewardNowStatus) {
			this.rewardNowStatus = rewardNowStatus;
		}

		public String getMsg1() {
			return msg1;
		}

		public void setMsg1(String msg1) {
			this.msg1 = msg1;
		}

		public String getMsg2() {
			return msg2;
		}

		public void setMsg2(String msg2) {
			this.msg2 = msg2;
		}

		public String getIcon() {
			return icon;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}

	}
	
	/**
	 * Month and day are zero-padded, for example month 3, day 7 gives "03月07日"; the toggle handler
	 * shows it in the day label.
	 */
	public String getNowDate() {

		Date currentTime = new Date();

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日");

		return formatter.format(currentTime);

	}

	/**
	 * The month is unpadded ("M") so the result matches YEAR + "年" + MONTH + "月" built from ints
	 * in the month handlers.
	 */
	public String getStateDate() {

		Date currentTime = new Date();

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年M月");

		return formatter.format(currentTime);

	}

	/***
	 * 对应的日期
	 */
	public List<Map<String, Object>> getDayTime(String path) {

	
			// Runs on the AsyncTask worker thread and builds a new list; getDay copies it into the
			// shared list that myAdapter reads on the UI thread.
			List<Map<String, Object>> day_list = new ArrayList<Map<String, Object>>();
			HttpGet httpGet = new HttpGet(path);
			HttpClient httpClient = new DefaultHttpClient();

			try {

				HttpResponse httpResponse = httpClient.execute(httpGet);
				// Any status other than 200 returns the empty list.
				if(httpResponse.getStatusLine().getStatusCode() == 200){
				
					String result = EntityUtils.toString(httpResponse.getEntity(),
							"utf-8");
					
					// 从第一个"{"开始截取json
					String final_result = result.substring(result.indexOf("{"),
							result.length());

					// If the body has no "{", indexOf gives -1 and substring throws; the catch
					// below turns that into an empty result.
					JSONObject jsonobject = new JSONObject(final_result);
					// A missing "status" key throws JSONException, so that response yields no
					// records at all.
					String status = jsonobject.getString("status");

					// A response carrying "tips" produces no records.
					if (jsonobject.has("tips")) {
						String message = jsonobject.getString("tips");
					} else {

						JSONArray jsonArray = jsonobject.getJSONArray("data");

						// Each element must have all six keys; if one is missing it throws, and
						// only the records parsed before it are returned.
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = jsonArray.getJSONObject(i);

							Map<String, Object> map = new HashMap<String, Object>();
							map.put("register_type", obj.getString("register_type"));
							map.put("register_time", obj.getString("register_time"));
							map.put("duty_type", obj.getString("duty_type"));
							map.put("attend_time", obj.getString("attend_time"));
							map.put("attend_location",
									obj.getString("attend_location"));
							map.put("attend_result", obj.getString("attend_result"));
							day_list.add(map);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on success and on failure, so the client's connections are released either
				// way.
				httpClient.getConnectionManager().shutdown();
			}

		return day_list;
	}

	/**
	 * Appends the "month" entries to state_day_list (callers clear it first) and returns the
	 * optional "today" entries, which getList puts in content_list on the UI thread.
	 */
	public List<Map<String, Object>> getFirstTime(String path) {

			List<Map<String, Object>> today_list = new ArrayList<Map<String, Object>>();
			HttpGet httpGet = new HttpGet(path);
			HttpClient httpClient = new DefaultHttpClient();

			try {

				HttpResponse httpResponse = httpClient.execute(httpGet);
				if(httpResponse.getStatusLine().getStatusCode()==200){
					String result = EntityUtils.toString(httpResponse.getEntity(),
							"utf-8");
					
					System.out.println("result==="+result);
					String final_result = result.substring(result.indexOf("{"),
							result.length());
					JSONObject jsonobject = new JSONObject(final_result);

					// "data" must be an object holding a "month" array; if either is missing,
					// nothing is added and an empty list is returned.
					JSONObject jsonObject = jsonobject.getJSONObject("data");
					JSONArray jsonArray_month = jsonObject.getJSONArray("month");
					for (int i = 0; i < jsonArray_month.length(); i++) {
						SignInfo signInfo = new SignInfo();
						JSONObject month_obj = jsonArray_month.getJSONObject(i);
						
						
						signInfo.setDay(month_obj.getString("day"));
						
						signInfo.setName(month_obj.getString("name"));
						// Entries go into the shared list as each one is parsed, so a later error
						// leaves the ones before it in place.
						state_day_list.add(signInfo);
						
					}

					// "today" is optional; without it an empty list is returned and getList clears
					// the record list.
					if (jsonObject.has("today")) {

						JSONArray jsonArray = jsonObject.getJSONArray("today");
						

						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = jsonArray.getJSONObject(i);

							Map<String, Object> map = new HashMap<String, Object>();
							map.put("register_type", obj.getString("register_type"));
							map.put("register_time", obj.getString("register_time"));
							map.put("duty_type", obj.getString("duty_type"));
							map.put("attend_time", obj.getString("attend_time"));
							map.put("attend_location",
									obj.getString("attend_location"));
							map.put("attend_result", obj.getString("attend_result"));
							today_list.add(map);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}

		return today_list;
	}

	public class getList extends AsyncTask<Void, Void, List<Map<String, Object>>> {

		@Override
		protected List<Map<String, Object>> doInBackground(Void... params) {

			// The URL is built from OaUrl, the attendance path, p=Uid;Psession and the YEAR and
			// MONTH fields as they are when the worker runs.
			return getFirstTime(OaUrl + attendance_url + "?p="+Uid+";"+Psession+"&YEAR="+YEAR+"&MONTH="+MONTH);

		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			content_list.clear();
			content_list.addAll(result);
			// A new myAdapter is set only when records arrived. With none, an existing adapter is
			// notified so the list shows the cleared content; if there is no adapter yet, the list
			// stays without one.
			if (result.size() != 0) {
				mAdapter = new myAdapter(getApplicationContext());			
						
						lv_history.setAdapter(mAdapter);
						mAdapter.notifyDataSetChanged();
			} 
			
			if (result.size() == 0 && mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}

			// Redraws the grid after state_day_list was filled in the background.
			if (currentGridAdapter != null) {
				currentGridAdapter.notifyDataSetChanged();
				
			}
				
				super.onPostExecute(result);
		}

	}


	public class getDay extends AsyncTask<Void, Void, List<Map<String, Object>>> {

		@Override
		protected List<Map<String, Object>> doInBackground(Void... params) {

			// Same URL scheme with attendance_url2 and the DAY string, for example DAY=YEAR-3-07.
			return getDayTime(OaUrl + attendance_url2 + "?p="+Uid+";"+Psession+"&DAY="+DAY);

		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> res) {
			System.out.println("res====="+res);
			content_list.clear();
			content_list.addAll(res);
			// setAdapter on its own makes the list reload, so this path needs no notify.
			if (res.size() != 0) {
				mAdapter = new myAdapter(getApplicationContext());			
						
						lv_history.setAdapter(mAdapter);
			}
			if (res.size() == 0 && mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(res);
		}
			

	}

	public class myAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public myAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The count comes from the outer content_list, so the list reflects whichever of
			// getList or getDay last replaced it.
			return content_list.size();
		}

		@Override
		public Object getItem(int position) {
			return content_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
							
			// Rows are recycled through their MyViewHolder tag and inflated only when no view is
			// passed in.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.record_item, null);
				viewHolder = new MyViewHolder();
				
				viewHolder.address = (TextView) convertView
						.findViewById(R.id.address);
				viewHolder.tv_now_time = (TextView) convertView
						.findViewById(R.id.tv_now_time);
				viewHolder.bt_state = (Button) convertView
						.findViewById(R.id.bt_state);
				viewHolder.sign_time_job = (TextView) convertView
						.findViewById(R.id.sign_time_job);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (MyViewHolder) convertView.getTag();
			}
			// register_type must parse as an integer, otherwise NumberFormatException; odd values
			// such as 1 show "上班" and even values such as 2 show "下班".
			if(Integer.valueOf(content_list.get(position).get("register_type").toString())%2 != 0){
				viewHolder.sign_time_job.setText("上班");
			}else{
				viewHolder.sign_time_job.setText("下班");
			}
			viewHolder.address.setText(content_list.get(position)
					.get("attend_location").toString());
			viewHolder.tv_now_time.setText(content_list.get(position)
					.get("attend_time").toString());

			viewHolder.bt_state.setText((String) content_list.get(position)
					.get("attend_result"));

			// "早退" and "迟到" get their own colours; any other result, including unknown text, uses
			// R.color.normal.
			if (content_list.get(position).get("attend_result")
					.equals("早退")) {
				viewHolder.bt_state.setBackgroundColor(getResources().getColor(
						R.color.early));
			} else if (content_list.get(position).get("attend_result")
					.equals("迟到")) {
				viewHolder.bt_state.setBackgroundColor(getResources().getColor(
						R.color.late));
			} else {
				viewHolder.bt_state.setBackgroundColor(getResources().getColor(
						R.color.normal));
			}

			return convertView;
		}

		/**
		 * A single holder reference shared by all getView calls and reassigned on each one.
		 */
		MyViewHolder viewHolder = null;

		public class MyViewHolder {
			private TextView sign_time_job;
			private TextView address;
			private TextView tv_now_time;
			private Button bt_state;
		}

	}
	
	

	/**
	 * No request is started on restart or resume, so the grid and list keep what the last fetch
	 * loaded.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

}
