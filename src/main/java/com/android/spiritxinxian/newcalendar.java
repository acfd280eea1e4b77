/*
 * Lets the user fill in a calendar entry (date, start and end time, type, priority and content),
 * prefilled from the launching intent, and posts it as a form to the server whose base URL is
 * stored at login. onCreate reads the stored server URL and session, fills the spinners with local
 * lists, and starts GetCalendarType. That task swaps the type list for server data and fills the
 * shared typeKey and typeName lists. The picker listeners keep the time fields and the
 * startTime/endTime longs in step. OnSave checks the inputs, then runs SaveCalendarAsync, which
 * copies the field values on the UI thread, posts them, and closes the screen on success.
 */
package com.android.spiritxinxian;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.JSONObject;
import com.td.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class newcalendar extends BaseActivity {
	/**
	 * Start and end times as passed in the intent; only these values seed the time pickers in
	 * onCreateDialog, even after the user picks new times.
	 */
	private String start;
	private String end;
	private String Psession;
	private String OaUrl;
	private Spinner typeSpinner;
	private Spinner prioritySpinner;
	private ArrayAdapter<String> typeAdapter;
	private ArrayAdapter<String> priorityAdapter;
	private TextView editstarttime;
	private TextView editendtime;
	private EditText editcontent;
	private EditText editdate;
	private String weburl;
	private ProgressDialog mpDialog;
	private SharedPreferences Shared;
	private static String phpsessidName;
	private static final int STARTTIME_DIALOG_ID = 1;
	private static final int ENDTIME_DIALOG_ID = 2;
	/**
	 * Comparable form of the shown start time; 0 means none was given or picked, and OnSave then
	 * skips the order check.
	 */
	private long startTime = 0;
	private long endTime = 0;
	private String q_id;
	private String type;
	private HttpRequest httpRequest;
	/**
	 * Server type ids and their display names, filled together by GetCalendarType so that index i
	 * of one matches index i of the other.
	 */
	private List<String> typeKey = new ArrayList<String>();
	private List<String> typeName = new ArrayList<String>();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newcalendar);
		phpsessidName = getString(R.string.sessid_name);
		httpRequest = new HttpRequest();
		// 初始化
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		weburl = getString(R.string.url_newcalendar);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Intent intent = this.getIntent();
		q_id = intent.getStringExtra("q_id");

		editdate = (EditText) findViewById(R.id.editDate);
		typeSpinner = (Spinner) findViewById(R.id.spinner1);
		prioritySpinner = (Spinner) findViewById(R.id.spinner2);
		editstarttime = (TextView) findViewById(R.id.editStart);
		editendtime = (TextView) findViewById(R.id.editEnd);
		editcontent = (EditText) findViewById(R.id.editContent);

		start = intent.getStringExtra("cal_time");
		end = intent.getStringExtra("end_time");

		editstarttime.setText(intent.getStringExtra("cal_time"));
		editdate.setText(intent.getStringExtra("cal_date"));
		editendtime.setText(intent.getStringExtra("end_time"));
		editcontent.setText(intent.getStringExtra("content"));

		type = intent.getStringExtra("type");
		String level = intent.getStringExtra("level_desc");

		// Empty intent values leave startTime and endTime at 0, so a new entry with no times is
		// not order-checked until the user picks both.
		if (!TextUtils.isEmpty(start)) {
			startTime = DateUtils.parseHourSecondToLong(start);
		}
		if (!TextUtils.isEmpty(end)) {
			endTime = DateUtils.parseHourSecondToLong(end);
		}

		typeAdapter = new ArrayAdapter<String>(this,
				R.layout.spinnerstyle, getType());
		typeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(typeAdapter);

		priorityAdapter = new ArrayAdapter<String>(this,
				R.layout.spinnerstyle, getPriority());
		priorityAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		prioritySpinner.setAdapter(priorityAdapter);

		// Indexes 1 and 2 match the local list from getType, where index 0 is the loading
		// placeholder; GetCalendarType later sets the selection again for the server list.
		if (getString(R.string.worktransaction).equals(type)) {
			typeSpinner.setSelection(1);
		} else if (getString(R.string.personalaffairs).equals(type)) {
			typeSpinner.setSelection(2);
		}

		if (level.length() > 0) {
			// The priority is matched by its exact label, so the spinner position becomes the
			// level number sent when saving.
			for (int i = 0; i < getPriority().size(); i++) {
				if (getPriority().get(i).equals(level)) {
					prioritySpinner.setSelection(i);
				}
			}
		}

		InitProgress();

		editstarttime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(STARTTIME_DIALOG_ID);
			}
		});

		editendtime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(ENDTIME_DIALOG_ID);
			}
		});
		editdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog();
			}
		});
		// 获取新建类型
		new GetCalendarType().execute();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog timeDialog = null;
		Date date = null;
		int hours = 0;
		int mimute = 0;
		switch (id) {

		case STARTTIME_DIALOG_ID:
			// With no start time passed, the picker opens at 00:00. Android's managed dialogs keep
			// the dialog made for an id, so this method runs once per id.
			if (!TextUtils.isEmpty(start)) {
				date = DateUtils.parseHourSecondToDate(start);
				hours = date.getHours();
				mimute = date.getMinutes();
			}
			timeDialog = new TimePickerDialog(this, startTimeSetListener, hours,
					mimute, true);
			break;

		case ENDTIME_DIALOG_ID:
			if (!TextUtils.isEmpty(end)) {
				date = DateUtils.parseHourSecondToDate(end);
				hours = date.getHours();
				mimute = date.getMinutes();
			}
			date = DateUtils.parseHourSecondToDate(end);
			timeDialog = new TimePickerDialog(this, endTimeSetListener, hours,
					mimute, true);
			break;
		}

		return timeDialog;
	}

	/**
	 * Compares the longs, not the shown text, so equal times count as wrong too.
	 */
	private Boolean isRightTime() {
		return startTime < endTime;
	}

	private TimePickerDialog.OnTimeSetListener startTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			String starthour;
			// Hours and minutes under 10 get a leading zero for display, so 9 and 5 show as
			// "09:05".
			if (hourOfDay >= 10) {
				starthour = String.valueOf(hourOfDay);
			} else {
				starthour = "0" + String.valueOf(hourOfDay);
			}
			String startminute;
			if (minute >= 10) {
				startminute = String.valueOf(minute);
			} else {
				startminute = "0" + String.valueOf(minute);
			}
			// The long is updated together with the text so that OnSave's order check uses the
			// picked time.
			startTime = DateUtils.parseHourSecondToLong(hourOfDay + ":"
					+ minute);
			editstarttime.setText(starthour + ":" + startminute);
		}
	};

	private TimePickerDialog.OnTimeSetListener endTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			String endhour;
			if (hourOfDay >= 10) {
				endhour = String.valueOf(hourOfDay);
			} else {
				endhour = "0" + String.valueOf(hourOfDay);
			}
			String endminute;
			if (minute >= 10) {
				endminute = String.valueOf(minute);
			} else {
				endminute = "0" + String.valueOf(minute);
			}
			endTime = DateUtils.parseHourSecondToLong(hourOfDay + ":" + minute);
			editendtime.setText(endhour + ":" + endminute);
		}
	};
	private int intstarthour;
	private int intstartminute;
	private int intendhour;
	private int intendminute;

	// 新建类型
	private List<String> getType() {
		String worktransaction = getString(R.string.worktransaction);
		String personalaffairs = getString(R.string.personalaffairs);

		List<String> data = new ArrayList<String>();
		// Placeholder at position 0; the type spinner shows it until GetCalendarType replaces the
		// adapter.
		data.add("获取中...");
		data.add(worktransaction);
		data.add(personalaffairs);
		return data;
	}

	// 紧急程度和重要程度
	private List<String> getPriority() {
		String not_specified = getString(R.string.not_specified);
		String important_urgent = getString(R.string.important_urgent);
		String important_noturgent = getString(R.string.important_noturgent);
		String notimportant_turgent = getString(R.string.notimportant_turgent);
		String notimportant_notturgent = getString(R.string.notimportant_notturgent);
		// Order matters: a position here is sent as cal_level_desc, and position 0 (not specified)
		// is sent as empty.
		List<String> data = new ArrayList<String>();
		data.add(not_specified);
		data.add(important_urgent);
		data.add(important_noturgent);
		data.add(notimportant_turgent);
		data.add(notimportant_notturgent);
		return data;
	}

	public void OnBackToList(View v) {
		finish();
	}

	private void InitProgress() {
		String sending_please_wait = getString(R.string.sending_please_wait);
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(sending_please_wait);
		mpDialog.setIndeterminate(false);
	}

	/**
	 * Checks run in order, and only the first failure shows its alert. Example: start 09:00 and
	 * end 08:30, both picked, pass the empty-field checks and end at timeError. The progress
	 * dialog is shown after the task starts and is cancelled in onPostExecute.
	 */
	public void OnSave(View v) {

		if (editstarttime.getText().toString().length() == 0) {
			startalert();
		} else if (editendtime.getText().toString().length() == 0) {
			endalert();
		} else if (editcontent.getText().toString().length() == 0) {
			contentalert();
		} else if (!isRightTime() && startTime != 0 && endTime != 0) {
			timeError();
		} else {
			new SaveCalendarAsync().execute();
			mpDialog.show();
		}
	}

	public void startalert() {
		String savefailed = getString(R.string.savefailed);
		String input_the_starttime = getString(R.string.input_the_starttime);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(savefailed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(input_the_starttime);
		builder.setPositiveButton(R.string.confirm, null);
		builder.create().show();
	}

	public void endalert() {
		String savefailed = getString(R.string.savefailed);
		String input_the_endtime = getString(R.string.input_the_endtime);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(savefailed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(input_the_endtime);
		builder.setPositiveButton(R.string.confirm, null);
		builder.create().show();
	}

	public void timeError() {
		String savefailed = getString(R.string.savefailed);
		String wrong_endtime = getString(R.string.wrong_endtime);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(savefailed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(wrong_endtime);
		builder.setPositiveButton(R.string.confirm, null);
		builder.create().show();
	}

	public void contentalert() {
		String savefailed = getString(R.string.savefailed);
		String inputcontent = getString(R.string.inputcontent);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(savefailed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(inputcontent);
		builder.setPositiveButton(R.string.confirm, null);
		builder.create().show();
	}

	/**
	 * Posts one calendar entry; reads all widgets in its constructor so that doInBackground never
	 * touches views off the UI thread.
	 */
	private class SaveCalendarAsync extends AsyncTask<Void, Void, Integer> {
		private String cal_type;
		private String cal_level_desc;
		private String cal_time;
		private String date;
		private String end_time;
		private String content;

		public SaveCalendarAsync() {
			// typeKey and typeName are filled in the same order, so the position chosen in
			// typeSpinner after the type list loads picks the key that belongs to the shown name.
			int typeSelected = typeSpinner.getSelectedItemPosition();
			// A position outside typeKey, for example while the type list is still loading, gives
			// an empty type rather than an exception.
			cal_type = typeSelected >= 0 && typeSelected < typeKey.size() ? typeKey
					.get(typeSelected) : "";
			int prioritySelected = prioritySpinner.getSelectedItemPosition();
			// The priority is sent as the spinner position, so the third entry becomes "2".
			cal_level_desc = String.valueOf(prioritySelected);
			date = editdate.getText().toString();
			cal_time = editstarttime.getText().toString();
			end_time = editendtime.getText().toString();
			content = editcontent.getText().toString();
			if (cal_level_desc.equals("0")) {
				cal_level_desc = "";
			}

		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			HttpPost ContentRequest;

			String httpurl = OaUrl + weburl;
			ContentRequest = new HttpPost(httpurl);
			// The session is sent as a cookie whose name comes from a string resource and whose
			// value was stored at login.
			ContentRequest.addHeader("Cookie", phpsessidName + "=" + Psession);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("q_id", q_id));
			params.add(new BasicNameValuePair("cal_type", cal_type));
			params.add(new BasicNameValuePair("cal_level_desc", cal_level_desc));
			params.add(new BasicNameValuePair("cal_time", cal_time));
			params.add(new BasicNameValuePair("end_time", end_time));
			params.add(new BasicNameValuePair("content", content));
			params.add(new BasicNameValuePair("cal_date", date));
			HttpEntity httpentity;
			HttpClient httpClient = new DefaultHttpClient();
			try {
				// All fields go in one UTF-8 form body; q_id is passed through unchanged from the
				// launching intent.
				httpentity = new UrlEncodedFormEntity(params, "UTF-8");
				ContentRequest.setEntity(httpentity);
				HttpResponse httpResponse = httpClient.execute(ContentRequest);
				if ((httpResponse.getStatusLine().getStatusCode()) == 200) {
					// The response body is read and dropped; only the status code decides success.
					EntityUtils.toString(httpResponse.getEntity());
					return 1;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// Runs on every path, including exceptions, so each save's client releases its
				// connections.
				httpClient.getConnectionManager().shutdown();
			}
			// The task returns 1 only on status 200. onPostExecute closes the screen only then.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			mpDialog.cancel();
			// On success the screen closes; on any other result the user stays with the inputs
			// kept and sees a failure alert.
			if (result == 1) {
				finish();
			} else {
				new AlertDialog.Builder(newcalendar.this)
						.setTitle(R.string.savefailed)
						.setPositiveButton(R.string.confirm, null).create()
						.show();
			}
			super.onPostExecute(result);
		}
	}

	// 获取日程类型
	private class GetCalendarType extends AsyncTask<Void, Void, String> {
		/**
		 * Filled on the background thread and copied into the activity lists only in
		 * onPostExecute, so the spinner's backing list is changed on the UI thread alone.
		 */
		private List<String> loadedKey = new ArrayList<String>();
		private List<String> loadedName = new ArrayList<String>();

		@Override
		protected String doInBackground(Void... arg0) {
			String typeUrl = OaUrl + "/mobile/calendar/gettype";
			String result = httpRequest.putRequest(typeUrl, Psession);
			try {
				// Key and name pairs are appended in the object's iteration order; if parsing
				// fails, both lists stay empty and the spinner ends up empty.
				JSONObject jsonObject = new JSONObject(result);
				Iterator iterator = jsonObject.keys();
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					String value = jsonObject.getString(key);
					loadedKey.add(key);
					loadedName.add(value);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			typeKey.addAll(loadedKey);
			typeName.addAll(loadedName);
			// The new adapter shows typeName itself, so spinner positions now line up with typeKey
			// for saving.
			typeAdapter = new ArrayAdapter<String>(newcalendar.this,
					R.layout.spinnerstyle, typeName);
			typeAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			typeSpinner.setAdapter(typeAdapter);

			System.out.println("type==========="+type);
			// Only the first two server names are compared with the intent's type; any other match
			// leaves the default selection at position 0.
			if (typeName.size() > 0 && typeName.get(0).equals(type)) {
				typeSpinner.setSelection(0);
			} else if (typeName.size() > 1 && typeName.get(1).equals(type)) {
				typeSpinner.setSelection(1);
			}
		}
	}

	/**
	 * Opens a date picker at today's date and writes the choice into the date field.
	 */
	private void showDialog() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int monthOfYear = c.get(Calendar.MONTH);
		int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dateDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker dp, int year,
							int monthOfYear, int dayOfMonth) {
						// The month from the picker counts from 0, hence the +1; nothing is zero
						// padded, so month index 2, day 5 gives "-3-5".
						editdate.setText(year + "-" + (monthOfYear + 1) + "-"
								+ dayOfMonth);
					}
				}, year, monthOfYear, dayOfMonth);

		dateDialog.show();
	}
}
