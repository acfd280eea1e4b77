/*
 * Shows a list of example images taken from built-in mipmap resources and lets the user narrow it
 * by typing into a search box. onSearch tests the typed text against fixed keyword groups and
 * points the shared drawables field at one of the group arrays, then notifies the adapter. The
 * adapter reads that same field for both its count and each row. A tap sends the resource id at
 * the tapped position to imageview. Because the list and the click handler read the same field,
 * the id sent always matches the image on screen.
 */
package com.zalrofen.accidentreatment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.view.imageview;

public class PhotoExample extends BaseActivity {

	private TextView textTitle;
	private ListView listview;
	private String strSearchKey;
	private EditText searchkey;
	private MyAdapter adapter;
	
	
	/**
	 * The array on display. It starts with the same 43 ids as allDrawables, and onSearch replaces
	 * the reference with one of the group arrays rather than copying elements into it.
	 */
	private int[] drawables = {
			R.mipmap.photo1,
			R.mipmap.photo21,R.mipmap.photo22,
			R.mipmap.photo3,
			R.mipmap.photo4,
			R.mipmap.photo5,
			R.mipmap.photo61,R.mipmap.photo62,R.mipmap.photo63,R.mipmap.photo64,R.mipmap.photo65,
			R.mipmap.photo71,R.mipmap.photo72,R.mipmap.photo73,R.mipmap.photo74,R.mipmap.photo75,R.mipmap.photo76,R.mipmap.photo77,R.mipmap.photo78,R.mipmap.photo79,R.mipmap.photo710,
			R.mipmap.photo711,R.mipmap.photo712,R.mipmap.photo713,R.mipmap.photo714,R.mipmap.photo715,R.mipmap.photo716,R.mipmap.photo717,R.mipmap.photo718,R.mipmap.photo719,R.mipmap.photo720,
			R.mipmap.photo721,R.mipmap.photo722,R.mipmap.photo723,R.mipmap.photo724,R.mipmap.photo725,R.mipmap.photo726,R.mipmap.photo727,
			R.mipmap.photo81,R.mipmap.photo82,R.mipmap.photo83,R.mipmap.photo84,R.mipmap.photo85
	};
	
	/**
	 * Fallback when no keyword matches. It holds drawables1 through drawables8 joined in order
	 * (1+2+1+1+1+5+27+5 = 43 ids).
	 */
	private int[] allDrawables = {
			R.mipmap.photo1,
			R.mipmap.photo21,R.mipmap.photo22,
			R.mipmap.photo3,
			R.mipmap.photo4,
			R.mipmap.photo5,
			R.mipmap.photo61,R.mipmap.photo62,R.mipmap.photo63,R.mipmap.photo64,R.mipmap.photo65,
			R.mipmap.photo71,R.mipmap.photo72,R.mipmap.photo73,R.mipmap.photo74,R.mipmap.photo75,R.mipmap.photo76,R.mipmap.photo77,R.mipmap.photo78,R.mipmap.photo79,R.mipmap.photo710,
			R.mipmap.photo711,R.mipmap.photo712,R.mipmap.photo713,R.mipmap.photo714,R.mipmap.photo715,R.mipmap.photo716,R.mipmap.photo717,R.mipmap.photo718,R.mipmap.photo719,R.mipmap.photo720,
			R.mipmap.photo721,R.mipmap.photo722,R.mipmap.photo723,R.mipmap.photo724,R.mipmap.photo725,R.mipmap.photo726,R.mipmap.photo727,
			R.mipmap.photo81,R.mipmap.photo82,R.mipmap.photo83,R.mipmap.photo84,R.mipmap.photo85
	};
	
	/**
	 * drawables1 to drawables8 are the keyword groups; each search selects exactly one of them or
	 * allDrawables.
	 */
	private int[] drawables1 = {
			R.mipmap.photo1
	};
	
	private int[] drawables2 = {
			R.mipmap.photo21,R.mipmap.photo22
	};
	
	private int[] drawables3 = {
			R.mipmap.photo3
	};
	
	private int[] drawables4 = {
			R.mipmap.photo4
	};
	
	private int[] drawables5 = {
			R.mipmap.photo5
	};
	
	private int[] drawables6 = {
			R.mipmap.photo61,R.mipmap.photo62,R.mipmap.photo63,R.mipmap.photo64,R.mipmap.photo65
	};
	
	private int[] drawables7 = {
			R.mipmap.photo71,R.mipmap.photo72,R.mipmap.photo73,R.mipmap.photo74,R.mipmap.photo75,R.mipmap.photo76,R.mipmap.photo77,R.mipmap.photo78,R.mipmap.photo79,R.mipmap.photo710,
			R.mipmap.photo711,R.mipmap.photo712,R.mipmap.photo713,R.mipmap.photo714,R.mipmap.photo715,R.mipmap.photo716,R.mipmap.photo717,R.mipmap.photo718,R.mipmap.photo719,R.mipmap.photo720,
			R.mipmap.photo721,R.mipmap.photo722,R.mipmap.photo723,R.mipmap.photo724,R.mipmap.photo725,R.mipmap.photo726,R.mipmap.photo727
	};
	
	private int[] drawables8 = {
			R.mipmap.photo81,R.mipmap.photo82,R.mipmap.photo83,R.mipmap.photo84,R.mipmap.photo85
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_example_layout);
		
		
		textTitle = (TextView)findViewById(R.id.textTitle);
		textTitle.setFocusable(true);
		textTitle.findFocus();
		textTitle.setFocusableInTouchMode(true);
		
		listview = (ListView)findViewById(R.id.listview);
		// The adapter is created before any search, so the list first shows all 43 images.
		adapter = new MyAdapter();
		
		listview.setAdapter(adapter);
		
		searchkey = (EditText)findViewById(R.id.search_key);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {                
                // The id comes from whichever array is current. For example, after a search that
                // chose drawables4, position 0 sends the id of photo4.
                Intent intent = new Intent(PhotoExample.this, imageview.class);
                intent.putExtra("photo_id", drawables[position]);
                intent.putExtra("isFromPhotoExample", true);
                startActivity(intent);
            }
        });
	}
	
	public void onBack(View v) {
		this.finish();
	}
	
	/**
	 * A view must hold focus when this runs, because the window token is read from
	 * getCurrentFocus().
	 */
	public void hideInputMethod(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * Keyword checks run top to bottom and the first match wins. For example, text with a keyword
	 * from the drawables6 group and one from the drawables8 group selects drawables6. Empty text
	 * matches nothing and restores allDrawables.
	 */
	public void onSearch(View v) { 	
		hideInputMethod();
		strSearchKey = searchkey.getText().toString();
		if(strSearchKey!= null){
			if(strSearchKey.contains("追尾")){
				drawables = drawables1;
				
			}else if(strSearchKey.contains("逆行")){
				drawables = drawables2;
				
			}else if(strSearchKey.contains("倒车")){
				drawables = drawables3;
				
			}else if(strSearchKey.contains("溜车")){
				drawables = drawables4;
				
			}else if(strSearchKey.contains("开关")||strSearchKey.contains("车门")){
				drawables = drawables5;
				
			}else if(strSearchKey.contains("违反")||strSearchKey.contains("交通")||strSearchKey.contains("信号")){
				drawables = drawables6;
				
			}else if(strSearchKey.contains("未按")||strSearchKey.contains("规定")||strSearchKey.contains("让行")){
				drawables = drawables7;
				
			}else if(strSearchKey.contains("一方")||strSearchKey.contains("全责")||strSearchKey.contains("其他")||strSearchKey.contains("情节")){
				drawables = drawables8;
				
			}else {
				drawables = allDrawables;
				
			}
			// Needed because the adapter reads the field lazily. Without it the ListView keeps the
			// old count and could ask for positions past the end of a shorter array, e.g. position
			// 5 after switching to the one-image drawables1.
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Holds no copy of the data. Every call reads the outer drawables field, so reassigning that
	 * field is enough to change what it shows.
	 */
	public class MyAdapter extends BaseAdapter{
		
		private LayoutInflater layoutInflater = LayoutInflater.from(PhotoExample.this);
		@Override
		public int getCount() {			
			return drawables.length;
		}
		@Override
		public Object getItem(int position) {
			return drawables[position];
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A row is inflated only when none is recycled. The image is set on every call, so a
			// reused row never keeps the previous row's picture.
			if(convertView == null){
				convertView = layoutInflater.inflate(R.layout.photo_example_item, null);
			}
			ImageView imageview = (ImageView)convertView.findViewById(R.id.imageitem);
			imageview.setImageResource(drawables[position]);
			
			return convertView;
		}
	}
}
