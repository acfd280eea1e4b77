/*
 * Shows one calendar entry whose fields all arrive as string extras. The "color" extra, if
 * non-empty, sets the text color of the level description. OnEdit passes the same values, except
 * color, on to newcalendar and closes this screen.
 */
package com.td.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.newcalendar;
import com.td.lib.BaseActivity;

import java.util.StringTokenizer;

public class calendarview extends BaseActivity {
	private String q_id, content, level_desc, type, color,
			cal_time, end_time, cal_date;
	private TextView dateText, cal_timeText, end_timeText, contentText,
			level_descText, typeText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendarview);
		Intent intentCheck = getIntent();
		typeText = (TextView) findViewById(R.id.typeText);
		level_descText = (TextView) findViewById(R.id.level_descText);
		cal_timeText = (TextView) findViewById(R.id.cal_timeText);
		end_timeText = (TextView) findViewById(R.id.end_timeText);
		contentText = (TextView) findViewById(R.id.contentText);
		dateText = (TextView) findViewById(R.id.dateText);

		q_id = intentCheck.getStringExtra("q_id");
		cal_time = intentCheck.getStringExtra("cal_time");
		end_time = intentCheck.getStringExtra("end_time");
		content = intentCheck.getStringExtra("content");
		level_desc = intentCheck.getStringExtra("level_desc");
		type = intentCheck.getStringExtra("type");
		color = intentCheck.getStringExtra("color");
		cal_date = intentCheck.getStringExtra("cal_date");

		// The color extra must not be null, or length() throws; an empty value keeps the default
		// text color.
		if(color.length()>0){
			String jinghao = "#";
			// With "#" as the delimiter, the first token is the hex digits after it; "#ff8800"
			// gives "ff8800", whose pairs parse in base 16 to rgb(255, 136, 0). A token shorter
			// than six characters makes substring throw.
			StringTokenizer token = new StringTokenizer(color, jinghao);
			String cal_color= token.nextToken();
			level_descText.setTextColor(Color.rgb(Integer.valueOf(cal_color.substring(0, 2), 16),
					Integer.valueOf(cal_color.substring(2, 4), 16),
					Integer.valueOf(cal_color.substring(4, 6), 16)));
		}
		typeText.setText(type);
		level_descText.setText(level_desc);
		cal_timeText.setText(cal_time);
		end_timeText.setText(end_time);
		contentText.setText(content);
		dateText.setText(cal_date);
	}

	public void OnEdit(View view) {
		Intent intent = new Intent(this, newcalendar.class);
		intent.putExtra("q_id", q_id);
		intent.putExtra("cal_time", cal_time);
		intent.putExtra("end_time", end_time);
		intent.putExtra("content", content);
		intent.putExtra("level_desc", level_desc);
		intent.putExtra("type", type);
		intent.putExtra("cal_date", cal_date);
		startActivity(intent);
		// Finishing here means that leaving the editor goes back past this screen, not to it.
		finish();

	}

	public void OnBack(View view) {
		finish();
	}
}
