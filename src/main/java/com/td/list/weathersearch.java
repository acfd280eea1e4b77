/*
 * Lets the user pick a city from a fixed list or type one in, then opens weatherview with the
 * chosen name in the City extra. A tapped row, the Enter key and OnSearch all lead to the same
 * kind of intent.
 */
package com.td.list;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.view.weatherview;

import java.util.ArrayList;
import java.util.List;

public class weathersearch extends BaseActivity {
	private ListView listview;
	private EditText edittext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weathersearch);
		listview = (ListView) findViewById(R.id.listView1);
		edittext = (EditText) findViewById(R.id.editCity);
		edittext.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Enter starts a search, so one press opens one screen.
				// Returning true consumes the event so the field does not also handle it.
				if (KeyEvent.KEYCODE_ENTER == keyCode
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					OnSearch(v);
					return true;
				}
				return false;
			}

		});
		// 声明一个适配器对象
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.simple_list_item, R.id.textView1, getCity());
		listview.setAdapter(adapter);
		// 设置该ListView的子项监听事件
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// item子项被点击时激发这个事件
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				// The city name is read back from the tapped row's text view, so it matches what
				// is shown.
				TextView txtcity = (TextView) view.findViewById(R.id.textView1);
				String City = txtcity.getText().toString();
				Intent intent = new Intent(weathersearch.this,
						weatherview.class);
				intent.putExtra("City", City);
				startActivity(intent);
			}
		});
	}

	/**
	 * Builds seven fixed cities from string resources, in the order they are displayed.
	 */
	private List<String> getCity() {
		// 定义一个存放各种城市的集合
		String beijing = getString(R.string.beijing);
		String shanghai = getString(R.string.shanghai);
		String guangzhou = getString(R.string.guangzhou);
		String shenzhen = getString(R.string.shenzhen);
		String xianggang = getString(R.string.xianggang);
		String chongqing = getString(R.string.chongqing);
		String nanjing = getString(R.string.nanjing);
		List<String> data = new ArrayList<String>();
		data.add(beijing);
		data.add(shanghai);
		data.add(guangzhou);
		data.add(shenzhen);
		data.add(xianggang);
		data.add(chongqing);
		data.add(nanjing);
		return data;
	}

	/**
	 * Passes the typed text as it is, without trimming or an empty check.
	 */
	public void OnSearch(View view) {
		Intent intent = new Intent(this, weatherview.class);
		String City = edittext.getText().toString();
		intent.putExtra("City", City);
		startActivity(intent);
	}

	/**
	 * Has the public single-View signature that a layout onClick attribute calls.
	 */
	public void OnBackToMain(View view) {
		weathersearch.this.finish();
	}
}
