/*
 * Shows a six-row menu of document categories with pending counts, and opens the matching list
 * screen when a row is tapped. GetNum runs getNum in the background on create and on restart, then
 * rebuilds data with getData and sets a new MyAdapter. The row order fixed in getData is the
 * position order OnItemClickListenerImpl switches on. An operations panel with a mask overlay
 * toggles through Operation and hasClickOptation, and offers the statistics and search screens.
 */
package com.td.list;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.view.documentStatistView;
import com.td.view.documentlist_unread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 公文表，根据不同的公文类型展示表格，点击进入每个项目的表格页面
 *
 */
public class documentTable extends BaseActivity {
	
	private TextView titleText;
	
	private String OaUrl;//OA地址
	private String Psession;//当前用户的session
	private SharedPreferences Shared;
	private LinearLayout operation_btn;
	private View mask;
	/**
	 * True while the operations panel and mask are visible; the mask tap, Operation and both panel
	 * actions reset it together with the views.
	 */
	boolean hasClickOptation=false;
	private HttpRequest httprequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.documenttable);
		//读取第一次的登录信息
        Shared = getSharedPreferences("login",Context.MODE_PRIVATE);
        OaUrl=Shared.getString("OaUrl","");
        Psession=Shared.getString("Psession","");
		String title = getIntent().getStringExtra("title");
	
        httprequest = new HttpRequest() ;
        titleText=(TextView) findViewById(R.id.titleText);
		titleText.setText(title);
		operation_btn = (LinearLayout) findViewById(R.id.operation_btn);

		mask = findViewById(R.id.mask);
		mask.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				operation_btn.setVisibility(View.GONE);
				mask.setVisibility(View.GONE);
				hasClickOptation=false;
			}
		});

        // Counts load in the background; the list built just below uses the initial empty counts
        // until onPostExecute rebuilds it.
        new GetNum().execute();
        
        myListView = (ListView) findViewById(R.id.myListView) ;
		myListView.setFooterDividersEnabled(true);
		// The count fields are set by their initializers before onCreate runs, so this first build
		// uses empty strings and every count is hidden.
		data = getData();
		MyAdapter adapter = new MyAdapter(this);
		myListView.setAdapter(adapter);
		myListView.setOnItemClickListener(new OnItemClickListenerImpl());
		
		
	}
	
	@Override
	protected void onRestart(){
		
		// Refreshes the counts each time the user comes back from a category screen.
		new GetNum().execute();
		super.onRestart();
	}
		
		
	//获取公文列表中的条数
	private void getNum(){
		
		List<String> numList = new ArrayList<String>() ;
		numList.add("todo") ;
		numList.add("agent") ;
		numList.add("unread") ;
		numList = httprequest.getMessageNumList(OaUrl+"/mobile/document/getNum", Psession, numList) ;
		System.out.println("numList====="+numList);
		// An empty result keeps the earlier counts; a non-empty result must hold at least three
		// entries.
		if(numList.size()!=0){
			
			// Written on the background thread and read by getData in onPostExecute.
			todoNum = numList.get(0).toString() ;
			agentNum = numList.get(1).toString() ;
			unReadNum = numList.get(2).toString() ;
		}
		
	}
	  //获取数据
    private List<Map<String, Object>> getData() {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
 
            putMap(R.mipmap.document_todo, "待办公文",todoNum, list);
            putMap(R.mipmap.document_toread, "待阅公文",unReadNum, list);
            putMap(R.mipmap.document_tosign, "待签收公文",agentNum, list);
            putMap(R.mipmap.document_alredo, "已办公文",overNum, list);
            putMap(R.mipmap.document_alreread, "已阅公文",alreadyReadNum, list);
            putMap(R.mipmap.document_alresign, "已签收公文",alreadySignNum, list);
            
            return list;
    }
 
    private void putMap(int imgid, String title,String num, List<Map<String, Object>> list) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("img", imgid);
            map.put("title", title);
            // Counts are shown in parentheses, so "5" becomes "(5)" and an empty count becomes
            // "()", which getView hides.
            map.put("num", "(" + num + ")");
            list.add(map);
    }
	
	 private String todoNum="";
	 private String overNum="";
	 private String agentNum="";
	 private String unReadNum="";
	 private String alreadyReadNum="";
	 private String alreadySignNum="";
	 
    private ListView myListView;
    private List<Map<String, Object>> data;
   //返回主菜单
    public void OnBackToMain(View view){
    	finish();
    }
   //列表项的视图缓存
    static class ViewHolder {
            public ImageView img;
            public TextView title;
            public TextView num;
    }
    public class MyAdapter extends BaseAdapter{
            private LayoutInflater mInflater = null;
            private MyAdapter(Context context) {
                    mInflater = LayoutInflater.from(context);
            }
            @Override
            public int getCount() {
                    return data.size();
            }
 
            @Override
            public Object getItem(int position) {
                    return position;
            }
 
            @Override
            public long getItemId(int position) {
                    return position;
            }
 
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                    ViewHolder holder = null ;
                    // Recycled rows reuse the holder kept in the tag instead of looking the views
                    // up again.
                    if(convertView == null){
                            holder = new ViewHolder();
                            convertView = mInflater.inflate(R.layout.email_list_adapter, null);
                            holder.img = (ImageView)convertView.findViewById(R.id.img) ;
                            holder.title = (TextView)convertView.findViewById(R.id.tv) ;
                            holder.num = (TextView)convertView.findViewById(R.id.num) ;
                            convertView.setTag(holder);
                    } else {
                            holder = (ViewHolder)convertView.getTag();
                    }
                    holder.img.setBackgroundResource((Integer) data.get(position).get("img"));
                    holder.title.setText((String) data.get(position).get("title"));
                    holder.num.setText((String) data.get(position).get("num"));
                    // "()" means no count; the VISIBLE branch is needed because a recycled row may
                    // have hidden it before.
                    if(data.get(position).get("num").equals("()")){
                            holder.num.setVisibility(View.GONE);
                    } else {
                            holder.num.setVisibility(View.VISIBLE);
                    }
                    return convertView;
            }
    }
    //公文表格中点击事件
    private class OnItemClickListenerImpl implements AdapterView.OnItemClickListener{
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                    // Positions follow the getData order; rows 2 and 4 share documentlist and tell
                    // it their category through the ftype extra.
                    switch(position){
                    case 0: 
                    	 Intent intent0 = new Intent(documentTable.this, documentlist_todo.class) ;
                         startActivity(intent0) ;
                            break;
                    case 1:
                    	Intent intent1 = new Intent(documentTable.this, documentlist_unread.class) ;
                        startActivity(intent1) ;
                            break;
                    case 2: 
                    	Intent intent2 = new Intent(documentTable.this, documentlist.class) ;
                        intent2.putExtra("ftype", "agent") ;
                        startActivity(intent2) ;
                            break;
                    case 3:
                    	Intent intent3 = new Intent(documentTable.this, documentlist_over.class) ;
                        startActivity(intent3) ;
                            break;
                    case 4:
                    	Intent  alreadyReadIntent = new Intent(documentTable.this, documentlist.class) ;
                    	alreadyReadIntent.putExtra("ftype", "alreadyread") ;
                    	startActivity(alreadyReadIntent) ;
                        break;
                    case 5:
                    	Intent  alreadySignIntent = new Intent(documentTable.this, DocumentAlreadySign.class) ;
                    	startActivity(alreadySignIntent);
                        break;
                    }
            }
    }
    private class GetNum extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			
			getNum() ;
			return "OK" ;
		}
		
		@Override
		protected void onPostExecute(String result) {

			// data is replaced by a new list, so a new adapter is set instead of notifying the old
			// one.
			data = getData();
			
			MyAdapter adapter = new MyAdapter(documentTable.this);
			myListView.setAdapter(adapter);
			
			super.onPostExecute(result);
		}
	}
    

	/**
	 * The first tap shows the panel and mask and attaches listeners to both actions; the next tap
	 * hides them.
	 */
	public void Operation(View view) {
		if(hasClickOptation){
			operation_btn.setVisibility(View.GONE);
			mask.setVisibility(View.GONE);
			hasClickOptation=false;
		}else{
			hasClickOptation=true;
			mask.setVisibility(View.VISIBLE);
			operation_btn.setVisibility(View.VISIBLE);
			RelativeLayout group_chat = (RelativeLayout) findViewById(R.id.group_chat);
			group_chat.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					OnStatist();
					operation_btn.setVisibility(View.GONE);
					mask.setVisibility(View.GONE);
					hasClickOptation=false;
				}
			});
			RelativeLayout single_chat = (RelativeLayout) findViewById(R.id.single_chat);
			single_chat.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					OnSearch();
					operation_btn.setVisibility(View.GONE);
					mask.setVisibility(View.GONE);
					hasClickOptation=false;
				}
			});
		}
	}

	//跳转至统计页面
	public void OnStatist() {
		Intent intent_statist=new Intent(documentTable.this,documentStatistView.class);
		// The statistics screen gets a server path as its detail_url extra.
		intent_statist.putExtra("detail_url", "/mobile/document/total");
		startActivity(intent_statist);
				
	}
	
	//跳转至搜索页面
	public void OnSearch() {
		System.out.println("点击了搜索按钮。");
		// The search screen takes no extras from here.
		Intent intent_search=new Intent(documentTable.this,document_search.class);
		startActivity(intent_search);
	}
}
