/*
 * Builds seven prepared cells in its constructor, from the Monday of the given date's week onward;
 * getView only hands them back.
 */
package com.practice;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.spiritxinxian.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 考勤周历：给定日期所在那一周，周一到周日七格。今天的格子一开始就是选中的样子。
 */
public class WeekCalendarGridViewAdapter extends BaseAdapter {
	private static final int CELLS = 7;

	/** 最后一格（周日） */
	public int lastPosition = CELLS - 1;

	/** 每格的视图，下标是位置 */
	public List<View> viewList = new ArrayList<View>();

	public WeekCalendarGridViewAdapter(Activity activity, Calendar cal) {
		Calendar day = Calendar.getInstance();
		day.setTime(cal.getTime());
		// Same Monday-first offset as the month adapter: a Sunday (1) steps back 6 days, and a
		// Monday (2) stays put.
		day.add(Calendar.DATE, -((day.get(Calendar.DAY_OF_WEEK) + 5) % 7));

		Calendar today = Calendar.getInstance();
		LayoutInflater inflater = LayoutInflater.from(activity);
		for (int position = 0; position < CELLS; position++) {
			View view = inflater.inflate(R.layout.record_calendar_item, null);
			TextView dayTxt = (TextView) view.findViewById(R.id.calendar_day);
			// The state line is always hidden; the week view shows days only.
			view.findViewById(R.id.calendar_state).setVisibility(View.INVISIBLE);
			dayTxt.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
			// No month test is needed here, since all seven cells are real days of the week shown.
			if (day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
					&& day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
				view.setEnabled(false);
				dayTxt.setTextColor(activity.getResources().getColor(R.color.white));
			} else {
				dayTxt.setTextColor(activity.getResources().getColor(R.color.Text));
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
		// Returns the view, whereas the month adapter returns the cell's date.
		return viewList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return viewList.get(position);
	}
}
