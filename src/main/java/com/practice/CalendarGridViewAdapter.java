/*
 * All cells are built in the constructor: it finds the Monday on or before the 1st, walks 42 days
 * from there recording each date and a prepared view, and marks today. getView only fills or hides
 * each cell's state line from states. todayPosition is static, so every instance shares it and
 * each constructor resets it.
 */
package com.practice;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.model.SignInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 考勤月历：六周 42 格，从当月 1 日所在那一周的周一排起。当月的日子下面显示那天的签到状态
 * （states 里 day 等于几号的那一项），前后月份的日子灰色。今天的格子一开始就是选中的样子
 * （不可用：深底白字）。每格的视图事先建好，id 是位置加 5000，tag 是 ViewHolder。
 */
public class CalendarGridViewAdapter extends BaseAdapter {
	/**
	 * Six rows of seven, which is enough for any month starting on any weekday.
	 */
	private static final int CELLS = 42;

	/** 今天所在格子的位置，今天不在这个月时为 -1 */
	public static int todayPosition = -1;

	/** 当月 1 日和最后一天所在格子的位置 */
	public int firstday;
	public int lastday;

	/** 网格最后一格：总在下个月里（一个月最多占 37 格），不会被点中 */
	public int lastPosition = CELLS - 1;

	/** 每格的日期，下标是位置 */
	public List<Date> titles = new ArrayList<Date>();

	/** 每格的视图，下标是位置 */
	public List<View> viewList = new ArrayList<View>();

	private Activity activity;
	private List<SignInfo> states;

	public CalendarGridViewAdapter(Activity activity, Calendar cal, List<SignInfo> states) {
		this.activity = activity;
		this.states = states;
		// Reset first because the field is static: a month that doesn't contain today must not
		// keep an earlier adapter's position.
		todayPosition = -1;

		Calendar day = Calendar.getInstance();
		day.setTime(cal.getTime());
		day.set(Calendar.DATE, 1);
		int daysInMonth = day.getActualMaximum(Calendar.DAY_OF_MONTH);
		// 周一排第一列：周日算 6
		int back = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		firstday = back;
		// For that month, if it has 31 days, firstday is 2 and lastday is 2+31-1 = 32.
		lastday = back + daysInMonth - 1;
		day.add(Calendar.DATE, -back);

		Calendar today = Calendar.getInstance();
		LayoutInflater inflater = LayoutInflater.from(activity);
		for (int position = 0; position < CELLS; position++) {
			titles.add(day.getTime());
			View view = inflater.inflate(R.layout.record_calendar_item, null);
			view.setId(position + 5000);
			ViewHolder holder = new ViewHolder();
			holder.dayTxt = (TextView) view.findViewById(R.id.calendar_day);
			holder.day_state = (TextView) view.findViewById(R.id.calendar_state);
			holder.dayTxt.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
			holder.dayTxt.setTag(day.get(Calendar.YEAR) + "年" + (day.get(Calendar.MONTH) + 1) + "月"
					+ day.get(Calendar.DAY_OF_MONTH) + "日");
			view.setTag(holder);

			// Today is checked only inside the month, so a neighboring-month cell carrying today's
			// date stays gray and unmarked.
			boolean inMonth = position >= firstday && position <= lastday;
			if (inMonth && day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
					&& day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
				todayPosition = position;
				view.setEnabled(false);
				holder.dayTxt.setTextColor(color(R.color.white));
			} else {
				holder.dayTxt.setTextColor(color(inMonth ? R.color.Text : R.color.gray_text));
			}
			viewList.add(view);
			day.add(Calendar.DATE, 1);
		}
	}

	@Override
	public int getCount() {
		return viewList.size();
	}

	@Override
	public Object getItem(int position) {
		return titles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = viewList.get(position);
		ViewHolder holder = (ViewHolder) view.getTag();
		String state = null;
		if (position >= firstday && position <= lastday) {
			// Turns the position back into the day of the month, compared as text with
			// SignInfo.getDay; for example, position 5 with firstday 2 gives "4". If several
			// entries match, the last one wins.
			String day = String.valueOf(position - firstday + 1);
			for (int i = 0; i < states.size(); i++) {
				if (day.equals(states.get(i).getDay())) {
					state = states.get(i).getName();
				}
			}
		}
		if (state == null) {
			holder.day_state.setVisibility(View.INVISIBLE);
		} else {
			holder.day_state.setText(state);
			holder.day_state.setVisibility(View.VISIBLE);
			// The disabled today cell draws its state in white to match its day text; other cells
			// use the state's own color.
			holder.day_state.setTextColor(view.isEnabled() ? stateColor(state) : color(R.color.white));
		}
		return view;
	}

	private int stateColor(String state) {
		if (state.equals("迟到")) {
			return color(R.color.late);
		} else if (state.equals("早退")) {
			return color(R.color.early);
		} else if (state.equals("假期")) {
			return color(R.color.blue);
		}
		return color(R.color.normal);
	}

	private int color(int id) {
		return activity.getResources().getColor(id);
	}

	public static class ViewHolder {
		public TextView dayTxt;
		public TextView day_state;
	}
}
