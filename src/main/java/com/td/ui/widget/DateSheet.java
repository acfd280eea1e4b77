/*
 * Both public entry points go through show() and differ only in the OnDatePicked callback: one
 * writes the chosen date back into the TextView, the other hands it to
 * OutSupervisor_Record.startAct. show() seeds a DatePicker from the TextView's current text and
 * wraps it in a focusable, full-width PopupWindow anchored to the bottom of view's window. The
 * confirmed date is formatted with the same "yyyy-MM-dd" format that was used to parse.
 */
package com.td.ui.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.view.OutSupervisor_Record;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 从窗口底部弹出的选日期面板（在 view 所在的窗口里）。打开时停在 text 显示的日期上（不是日期时停在今天），
 * 选好的日期写成 "yyyy-MM-dd"。
 */
public class DateSheet {

	/** 选好的日期写进 text */
	public static void buttonClick(View view, Activity activity, final TextView text) {
		show(view, activity, text, new OnDatePicked() {
			@Override
			public void onPicked(String date) {
				text.setText(date);
			}
		});
	}

	/** 选好的日期交给外出督查页的 startAct(String)（按日期查看记录） */
	public static void buttonClick2(View view, final OutSupervisor_Record activity, TextView text) {
		show(view, activity, text, new OnDatePicked() {
			@Override
			public void onPicked(String date) {
				activity.startAct(date);
			}
		});
	}

	private interface OnDatePicked {
		void onPicked(String date);
	}

	private static void show(View view, Activity activity, TextView text, final OnDatePicked onPicked) {
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		try {
			// SimpleDateFormat.parse reads a leading date and ignores the text after it, so a date
			// followed by a time still opens on that date; a ParseException leaves the calendar at
			// now.
			calendar.setTime(format.parse(text.getText().toString()));
		} catch (ParseException e) {
			// 不是日期：停在今天
		}
		View sheet = activity.getLayoutInflater().inflate(R.layout.date_sheet, null);
		final DatePicker picker = (DatePicker) sheet.findViewById(R.id.date_sheet_picker);
		// Calendar months are zero-based and DatePicker uses the same convention, so the month
		// passes through without adjustment.
		picker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);

		final PopupWindow window = new PopupWindow(sheet, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
		sheet.findViewById(R.id.date_sheet_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				window.dismiss();
			}
		});
		sheet.findViewById(R.id.date_sheet_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				window.dismiss();
				Calendar picked = Calendar.getInstance();
				// Only year, month and day are set; the time of day stays at now, and the
				// date-only format drops it.
				picked.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
				onPicked.onPicked(format.format(picked.getTime()));
			}
		});
		window.showAtLocation(view, Gravity.BOTTOM, 0, 0);
	}
}
