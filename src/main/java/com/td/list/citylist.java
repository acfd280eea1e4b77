/*
 * Implements a city picker screen. Parallel name and pinyin string arrays are loaded into maps in
 * mlist, which is shown through a CityAdapter in a ListView. mlist is also narrowed as the user
 * types, and it is searched when a side-bar letter is touched. alllist keeps the full set so an
 * emptied search box can restore it. Picking a row or going back finishes the activity with a
 * CurrCity extra.
 */
package com.td.list;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.CityAdapter;
import com.td.lib.SideBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class citylist extends BaseActivity implements SideBar.OnTouchingLetterChangedListener
{
	private EditText edit;
	
	// 自定义的快速索引条
	private SideBar sideBar;
	// 显示字母的TextView
	private TextView letterTv;
	// 城市列表
	private ListView mainLv;
		
	private ArrayList<Map<String, Object>> mlist= new ArrayList<Map<String, Object>>();
	private ArrayList<Map<String, Object>> alllist= new ArrayList<Map<String, Object>>();
	private CityAdapter adapter;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.citylist);
		
		initWidget();
		
		// The message is only queued, so it is handled after onCreate returns, by which time the
		// loop below has filled mlist.
		listViewHandler.sendEmptyMessage(0);

		edit = (EditText) findViewById(R.id.editText1);

		Resources res = getResources();
		String cityArray[] = res.getStringArray(R.array.city);
		String cityPyArray[] = res.getStringArray(R.array.citypy);
		
		// Assumes the pinyin array is at least as long as the city array; a shorter one throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < cityArray.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", cityArray[i]);
			map.put("py", cityPyArray[i]);
			mlist.add(map);
		}
		
		// ArrayList.clone is shallow, so both lists hold the same map objects.
		alllist = (ArrayList<Map<String, Object>>) mlist.clone();
		
		edit.addTextChangedListener(new TextWatcher() {

					public void afterTextChanged(Editable s) {//这里输出过滤后的关键字
						
						String searchtext = s.toString();
						int len = searchtext.length();
						// The empty case assigns mlist a new list, so the handler builds a fresh
						// adapter; the filter branch refills the same list and only notifies.
						if (len == 0) {

							mlist.clear();
							mlist = (ArrayList<Map<String, Object>>) alllist.clone();
							listViewHandler.sendEmptyMessage(0);
						} else {
							
							mlist.clear();
							for (int i = 0; i < alllist.size(); i++) {
								Map<String, Object> map = alllist.get(i);
								
								String city = map.get("name").toString();
								String cityPy = map.get("py").toString();
								
								// The search text is never lowercased, so "bei" matches a pinyin
								// "Beijing" through the lowercase check, but "BEI" does not.
								if (city.contains(searchtext)||cityPy.contains(searchtext)||cityPy.toLowerCase().contains(searchtext)) {
									mlist.add(map);									
								}
							}
							
							adapter.notifyDataSetChanged();
						}					
											
					}		
					
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}		
					
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}
				});
		
	}
	

	private void initWidget() {
		// 生成城市列表
		mainLv = (ListView) findViewById(R.id.mainLv);
		mainLv.setTextFilterEnabled(true);
				
		letterTv = (TextView) findViewById(R.id.letterTv);
		sideBar = (SideBar) findViewById(R.id.mySideBar);
		sideBar.setOnTouchingLetterChangedListener(this);
		
		mainLv.setOnItemClickListener(new ClickEvent());
		
	}
	
	private Handler listViewHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			adapter = new CityAdapter(citylist.this, mlist);
			mainLv.setAdapter(adapter);
			super.handleMessage(msg);
		}
	};

	private class ClickEvent implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {		
			TextView cityName = (TextView) view.findViewById(R.id.cityname);
			String cityNameStr = (String) cityName.getText();
			Intent intent = new Intent();
			intent.putExtra("CurrCity", cityNameStr);

			// A picked name uses the same result code as the back paths, which put an empty name,
			// so the caller must tell them apart by the extra.
			setResult(RESULT_CANCELED, intent);

			finish();// 关闭当前activity
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("CurrCity", "");
	
			setResult(RESULT_CANCELED, intent);
			
			finish();
		}

		// Returning false for every key, BACK included, lets the default key handling still run.
		return false;
	}

	public void OnBack(View view) {
		Intent intent = new Intent();
		intent.putExtra("CurrCity", "");

		setResult(RESULT_CANCELED, intent);
		
		finish();
	}
	private Handler _handler = new Handler();

	private Runnable hideLetter = new Runnable()
	{
	    public void run()
	    {
	    	letterTv.setVisibility(View.GONE);
	    }
	    
	};
	/**
	 * 字母查询定位
	 */
	@Override
	public void onTouchingLetterChanged(String s) {
		letterTv.setText(s);
		letterTv.setVisibility(View.VISIBLE);        
		// Removing the pending hide before reposting keeps the letter visible until 1000 ms after
		// the last touch.
		_handler.removeCallbacks(hideLetter);       
		_handler.postDelayed(hideLetter, 1000);
		
		// 查询该字母在ListView中的位置
		if (alphaIndexer(s) >= 0) {
			int position = alphaIndexer(s);
			mainLv.setSelection(position);
		}
	}
	
	/**
	 * 获取所处位置
	 */
    public int alphaIndexer(String indexStr) {
        // This stays -1 when no pinyin starts with the letter.
        int index = -1;
               
        // Scans in order and stops at the first case-sensitive prefix match. For example, pinyin
        // ["Anshan","Beijing"] and "B" give 1.
        for (int i = 0; i < mlist.size(); i++) {
            Map<String, Object> map = mlist.get(i);
            String name = (String) map.get("py");
            if (name.startsWith(indexStr)) {
                index = i;
                break;
            }
         }
        return index;
    }
}
