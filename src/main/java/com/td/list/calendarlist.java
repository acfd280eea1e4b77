/*
 * Shows calendar entries grouped under date headers, with today's header scrolled into view.
 * Getlist posts A=loadList, along with a session cookie, to OaUrl plus the calendar path.
 * getJSONArray flattens the reply into one list: a one-key map per date followed by one map per
 * entry of that date. MyListAdapter renders from the static mListItems and tells header rows from
 * entry rows by map size. Tapping an entry reads its values back from the row's TextViews and
 * opens calendarview. OnNewCalendar opens newcalendar, and the list is reloaded on return and on
 * every resume.
 */
package com.td.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.newcalendar;
import com.td.lib.BaseActivity;
import com.td.view.calendarview;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class calendarlist extends BaseActivity{
    
	/**
	 * curr_date is today as yyyy-MM-dd, set once in onCreate. It is used to highlight and select
	 * today's header and as the date for a new entry.
	 */
	private String weburl,OaUrl,Psession,curr_date;
	/**
	 * Cookie name read from resources and combined with Psession in each request header.
	 */
	private static String phpsessidName;
	private SharedPreferences Shared;
	private ImageView loadinggif,mTopImageView;
	private TextView title;
	private ListView mlistview;
	private AnimationDrawable anim;
	private LinearLayout layout,nodata_layout;	
	/**
	 * Static list shared by the adapter and the task; header maps have one key, entry maps have
	 * eight.
	 */
	private static LinkedList<Map<String, Object>> mListItems;
	private MyListAdapter adapter;
	/**
	 * Request code for the newcalendar screen, matched in onActivityResult.
	 */
	private static final int NEW_CALENDAR = 1;
	
	@SuppressLint("SimpleDateFormat")
	public void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
			setContentView(R.layout.calendarlist);
			phpsessidName = getString(R.string.sessid_name);
			Shared = getSharedPreferences("login", MODE_PRIVATE);
			weburl = getString(R.string.url_calendar);
			OaUrl = Shared.getString("OaUrl","");
            Psession = Shared.getString("Psession", "");
            
            title = (TextView)findViewById(R.id.textView1);
            title.setText(getIntent().getStringExtra("title"));
            
    		layout = (LinearLayout)findViewById(R.id.linearLayout1);
            loadinggif = (ImageView)findViewById(R.id.imageView2);
            anim = new AnimationDrawable();
            
            loadinggif.setVisibility(View.VISIBLE);
            anim=(AnimationDrawable)loadinggif.getBackground();
            anim.stop();anim.start();
            
            // The fixed layout puts the year at 0-4, month at 5-7 and day at 8-10, and getView
            // slices these positions.
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            curr_date = sDateFormat.format(new java.util.Date());
            
            // onPostExecute is posted to the main thread, so it runs only after onCreate returns
            // and the views looked up below are set.
            new  Getlist().execute();
        	
            nodata_layout = (LinearLayout)findViewById(R.id.nodata_layout);
            mlistview = (ListView)findViewById(R.id.calendarlist);
            mTopImageView =(ImageView)findViewById(R.id.btn_backtotop);
            
            mlistview.setOnItemClickListener(new ClickEvent());
            mlistview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            
	}
	
	/**
	 * Sends a form POST with A=loadList in UTF-8 and the session cookie, and parses the reply only
	 * on status 200; any other status returns an empty list. Network and JSON errors inside the
	 * try are printed, not thrown, so the list comes back holding whatever rows were added before
	 * the failure.
	 */
	public LinkedList<Map<String, Object>> getJSONArray(String path) throws  Exception {  
		
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		HttpPost ContentRequest = new HttpPost(path);
		ContentRequest.setHeader("Cookie", phpsessidName + "=" + Psession);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("A", "loadList"));

		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
			ContentRequest.setEntity(entity);
			
			HttpResponse httpResponse = httpClient.execute(ContentRequest);
			StringBuilder builder = new StringBuilder();
			
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				// readLine drops line breaks, so the joined text is the body without newlines,
				// which JSON parsing does not need.
				for (String s = buffer.readLine(); s != null; s = buffer.readLine()) {
					builder.append(s);
				}
				buffer.close();
				String result = builder.toString();
				JSONArray jsoncontent=new JSONArray(result);
				for(int j=0;j< jsoncontent.length();j++){
					 String q_id,cal_time,content,cal_date,end_time,cal_level_desc,cal_level_color,cal_type;
					 JSONObject date_json = jsoncontent.getJSONObject(j);
					 
					 // The header map holds only cal_date; getView relies on that single key to
					 // draw it as a date header.
					 cal_date = (String)date_json.get("cal_date");
					 Map<String, Object> map = new HashMap<String, Object>();
				     map.put("cal_date", cal_date);
				     list.add(map);
				     
					 // cal_content must be a JSON array; anything else fails the cast and ends
					 // parsing through the catch below.
					 JSONArray cal_Array=(JSONArray)date_json.get("cal_content");
					
					 for(int k=0;k<cal_Array.length();k++){
						   JSONObject item2 = cal_Array.getJSONObject(k);
						   q_id = item2.getString("q_id");
						   cal_time = item2.getString("cal_time");
						   end_time = item2.getString("end_time");
						   cal_level_desc = item2.getString("cal_level_desc");
						   cal_level_color = item2.getString("cal_level_color");
						   content = item2.getString("content");
						   cal_type = item2.getString("cal_type");

						   Map<String, Object> map2 = new HashMap<String, Object>();
						   map2.put("q_id", q_id);
						   map2.put("cal_time", cal_time);
						   map2.put("end_time", end_time);
						   // The entry stores its date under cal_date2 so it never has the
						   // cal_date key that marks headers in onPostExecute.
						   map2.put("cal_date2", cal_date);
						   map2.put("cal_level_desc", cal_level_desc);
						   map2.put("content", content);
						   map2.put("cal_level_color", cal_level_color);
						   map2.put("cal_type", cal_type);

						   list.add(map2);  
						  } 
					 }
				  } 
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Each call makes its own DefaultHttpClient, and its connections are shut down
				// here on success and on failure.
				httpClient.getConnectionManager().shutdown();
			}
		return list;
        }
	/**
	 * 从流中读取数据
	 * */
	public static byte[] readStream(InputStream inputStream) throws Exception {
		// Copies in 1024-byte chunks, writing only the count each read returned, until read gives
		// -1. It then closes the input stream.
		byte[] buffer = new byte[1024];
		int len = -1;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		while ((len = inputStream.read(buffer)) != -1) {
			bout.write(buffer, 0, len);
		}
		bout.close();
		inputStream.close();
		return bout.toByteArray();
	}
	

	/**
	 * Reads the static mListItems on every call, so the count and rows follow whichever list was
	 * last assigned; item ids are positions.
	 */
	public class MyListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public MyListAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);

		}
		public int getCount() {
			return mListItems.size();
		}		
		public Object getItem(int position) {
			return mListItems.get(position);
		}
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row layout holds both a date header part and an entry part, and one of them is
			// hidden below.
			View view = inflater.inflate(R.layout.calendaritem, null);
			RelativeLayout date_layout= (RelativeLayout) view.findViewById(R.id.date_layout);
			RelativeLayout cal_layout= (RelativeLayout) view.findViewById(R.id.cal_layout);
			TextView cal_timeText = (TextView) view.findViewById(R.id.cal_timeText);
			TextView end_timeText = (TextView) view.findViewById(R.id.end_timeText);
			ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
			TextView contentText = (TextView) view.findViewById(R.id.contentText);
			TextView level_descText = (TextView) view.findViewById(R.id.level_descText);
			TextView date_Text = (TextView) view.findViewById(R.id.date_Text);
			TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
			TextView typeText = (TextView) view.findViewById(R.id.typeText);
			TextView colorText = (TextView) view.findViewById(R.id.colorText);
			TextView gangText = (TextView) view.findViewById(R.id.gangText);
			TextView cal_dateText = (TextView) view.findViewById(R.id.cal_dateText);
			
			Map<String, Object> map = mListItems.get(position);
		    int len = map.size();
		    // A one-key map is a date header; entry maps have eight keys.
		    if (len == 1){
		    	String cal_date = (String) mListItems.get(position).get("cal_date");
		    	// substring(5) drops the year and its dash, leaving month-day for the header.
		    	String show_cal_date = cal_date.substring(5);
		    	cal_dateText.setText(show_cal_date);
		    	date_layout.setVisibility(View.VISIBLE);
		    	cal_layout.setVisibility(View.GONE);
		    	if (cal_date.equals(curr_date)){
		    		cal_dateText.setTextColor(Color.WHITE);
		    	}
		    	
		    	// The year, month and day digits are joined into an eight-digit number, so numeric
		    	// order equals date order.
		    	int dateint = Integer.parseInt(cal_date.substring(0, 4) + cal_date.substring(5, 7) + cal_date.substring(8, 10));
		    	int curr_dateint = Integer.parseInt(curr_date.substring(0, 4) + curr_date.substring(5, 7) + curr_date.substring(8, 10));
		    	
		    	// Past dates get the grey background; today and later dates get blue.
		    	if (dateint < curr_dateint){
		    		view.setBackgroundResource(R.drawable.gradient_grey);
		    	}else{
		    		view.setBackgroundResource(R.drawable.gradient_blue);
		    	}
		    	
		    }else{
		    	String jinghao = "#";
		    	String cal_level_color = (String) mListItems.get(position).get("cal_level_color");
		    	// org.json's getString turns a JSON null into the text "null", which is treated
		    	// here as no colour.
		    	if (cal_level_color.equals("null")){
		    		cal_level_color = "";
		    	}
		    	String q_id = (String) mListItems.get(position).get("q_id");	
		    	String cal_time = (String) mListItems.get(position).get("cal_time");
		    	String end_time = (String) mListItems.get(position).get("end_time");
		    	
		    	colorText.setText(cal_level_color);
		        if(cal_level_color.length() > 0){
		        	// The "#" delimiter strips a leading hash, and each pair is read as base 16:
		        	// "#1A2B3C" gives 26, 43 and 60. A colour with fewer than six characters after
		        	// the hash throws in substring.
		        	StringTokenizer st = new StringTokenizer(cal_level_color, jinghao);
		        	String color = st.nextToken();		        	
		        	int R = Integer.valueOf(color.substring(0,2),16); 
		        	int G = Integer.valueOf(color.substring(2,4),16);
		        	int B = Integer.valueOf(color.substring(4,6),16);
		        	level_descText.setTextColor(Color.rgb(R,G,B));	        	
		        } 
			    
			    // With no end time, the end text and the separator between the two times are
			    // hidden.
			    if (end_time.equals("")){
			    	cal_timeText.setText(cal_time);
			    	end_timeText.setVisibility(View.GONE);
			    	gangText.setVisibility(View.GONE);
			    }else{
			    	cal_timeText.setText(cal_time);
			    	end_timeText.setText(end_time);
			    }			
			   
				// Rows with an empty q_id lose the arrow, and ClickEvent opens nothing for them.
				if(q_id.length() == 0){
					arrow.setVisibility(View.GONE);
				}			
				
				contentText.setText((String) mListItems.get(position).get("content"));
				typeText.setText((String) mListItems.get(position).get("cal_type"));
				// These hidden values are written into the row so ClickEvent can read them back
				// from the view.
				q_idText.setText(q_id);
				date_Text.setText((String) mListItems.get(position).get("cal_date2"));
				
			    String cal_level_desc = (String) mListItems.get(position).get("cal_level_desc");
			    // The level label is shown only when the description is non-empty.
			    if (cal_level_desc.length() > 0){
			    	level_descText.setVisibility(View.VISIBLE);
			    	level_descText.setText(cal_level_desc);
			    }
		    }
        return view;

		}

	}

	/**
	 * Holds references to the eight TextViews of an entry row.
	 */
	public final class ViewHolder {
		public TextView cal_timeText;
		public TextView end_timeText;
		public TextView contentText;
		public TextView level_descText;
		public TextView q_idText;
		public TextView typeText;
		public TextView colorText;
		public TextView gangText;
	}
		

/**
 * Loads the list off the main thread and swaps it in on the main thread. On an exception, the
 * background step returns the current static list instead.
 */
private class Getlist extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {

	@SuppressWarnings("unchecked")
	@Override
	protected LinkedList<Map<String, Object>> doInBackground(Void... params) {
		try {
			return getJSONArray(OaUrl + weburl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mListItems;
	}
	@Override
	protected void onPostExecute(LinkedList<Map<String, Object>> result) {
		// The static list is replaced before notifying, because the existing adapter's getCount
		// and getView read it.
		mListItems = result;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		anim.stop();
		layout.setVisibility(View.GONE);
		
		try {
			if (mListItems.size()==0) {
				mlistview.setVisibility(View.GONE);
				nodata_layout.setVisibility(View.VISIBLE);
				mTopImageView.setVisibility(View.GONE);
			}else {
				mlistview.setVisibility(View.VISIBLE);
				nodata_layout.setVisibility(View.GONE);
				// A new adapter is built for every successful load.
				adapter = new MyListAdapter(getApplicationContext());
			    mlistview.setAdapter(adapter);
			    
				// Scans every row for a header whose date equals today and scrolls to it; if
				// several match, the last one wins.
				for(int i=0;i<mListItems.size();i++){
					Map<String, Object> map = mListItems.get(i);
				    if (map.containsKey("cal_date")){
				        String cal_date = (String) mListItems.get(i).get("cal_date");
					    if (cal_date.equals(curr_date)){
					    	mlistview.setSelection(i);
					    }
				    }
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPostExecute(result);
	}
}

    @SuppressWarnings("static-access")
	public void OnBackToMain(View v){
    	this.finish();
    }
    
	/**
	 * Opens newcalendar with blank fields except cal_date, which is today, so the new entry starts
	 * on the current date.
	 */
	public void OnNewCalendar(View v){
    	Intent intent = new Intent(this, newcalendar.class);

    	intent.putExtra("q_id","");
    	intent.putExtra("cal_time","");
	    intent.putExtra("end_time","");
    	intent.putExtra("content","");
    	intent.putExtra("level_desc","");
    	intent.putExtra("cal_date",curr_date);
    	intent.putExtra("type","");
    	
    	startActivityForResult(intent,NEW_CALENDAR); 	
	}
	
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        // Only the request code is checked, so the list reloads whatever result newcalendar
        // returns.
        switch (requestCode) {
 
        	case NEW_CALENDAR: 
        	    System.out.println("新建完日程后返回---刷新列表。");
        	    new  Getlist().execute();
        	    break; 
        } 
	}
	
    @Override
    protected void onResume() {
       // Reloads every time the screen comes to the foreground, including right after onCreate.
       System.out.println("calendarlist---------onResume()");
       new  Getlist().execute();
       super.onResume();
    }
	
	/**
	 * Reads the tapped entry's values from its row TextViews, which getView filled, rather than
	 * from mListItems. Only rows whose q_id text is non-empty open calendarview.
	 */
	private class ClickEvent implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			TextView cal_timeText = (TextView) view.findViewById(R.id.cal_timeText);
			TextView end_timeText = (TextView) view.findViewById(R.id.end_timeText);
			TextView contentText = (TextView) view.findViewById(R.id.contentText);
			TextView level_descText = (TextView) view.findViewById(R.id.level_descText);
			TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
			TextView typeText = (TextView) view.findViewById(R.id.typeText);
			TextView colorText = (TextView) view.findViewById(R.id.colorText);
			TextView date_Text = (TextView) view.findViewById(R.id.date_Text);
				
			String q_id = (String) q_idText.getText();
			String cal_time = (String) cal_timeText.getText();
			String end_time = (String) end_timeText.getText();
			String content = (String) contentText.getText();
			String level_desc = (String) level_descText.getText();
			String type = (String) typeText.getText();
			String color = (String) colorText.getText();
			String cal_date = (String) date_Text.getText();
			
		    if(q_id.length() > 0){
		 
				Intent intent = new Intent(
						calendarlist.this,
						calendarview.class);
				intent.putExtra("q_id",q_id);
				intent.putExtra("cal_time",cal_time);
				intent.putExtra("end_time",end_time);
				intent.putExtra("content",content);
				intent.putExtra("level_desc",level_desc);
				intent.putExtra("type",type);
				intent.putExtra("color",color);
				intent.putExtra("cal_date",cal_date);
							
				startActivity(intent);
		    }
		}
	}

}
