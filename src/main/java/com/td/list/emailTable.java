/*
 * Shows the mail folders as list rows with message counts, and opens a folder's screen when its
 * row is tapped. onCreate reads the server address and session from the "login" preferences and
 * builds rows with empty counts. It then starts GetNum, which fetches the inbox and outbox counts
 * in the background. On the UI thread, GetNum rebuilds data and installs a new adapter. onRestart
 * repeats the fetch so counts refresh on return.
 */
package com.td.list;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.newemail;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class emailTable extends BaseActivity {

	private GridView myGridView = null;

	private ListView myListView;

	private LayoutInflater mInflater;

	private ArrayList<String> mListItems;

	private Bitmap mIcon1, mIcon2, mIcon3, mIcon4;

	private ArrayList<Bitmap> mImageList;

	private TextView title;

	/**
	 * Empty until the first fetch succeeds, so these rows show "()" and their count view is
	 * hidden.
	 */
	private String inboxNum = "";
	private String outboxNum = "";
	/**
	 * Nothing in this class assigns it, so the draft row always shows "(0)".
	 */
	private int draftboxNum = 0;
	private int markboxNum = 0;
	private List<Map<String, Object>> data;


	private String inboxUrl;
	private String outboxUrl;

	private String OaUrl;
	private HttpRequest httprequest;
	private String Psession;
	private SharedPreferences Shared;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emailtable);

		Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");

		inboxUrl = getString(R.string.url_email);
		outboxUrl = getString(R.string.url_email_outbox);
		httprequest = new HttpRequest();
		// onPostExecute is posted to the UI thread and runs only after onCreate returns, so
		// myListView is assigned by the time it is used.
		new GetNum().execute();

		title = (TextView) findViewById(R.id.textView1);

		String titleText = getIntent().getStringExtra("title");
		title.setText(titleText);
		myListView = (ListView) findViewById(R.id.myListView);
		myListView.setFooterDividersEnabled(true);
		// The first build uses the empty counts; GetNum replaces this list once its request
		// finishes.
		data=getData();
		MyAdapter adapter=new MyAdapter(this);
		myListView.setAdapter(adapter);
		myListView.setOnItemClickListener(new OnItemClickListenerImpl());
	}

	@Override
	protected void onRestart() {
		new GetNum().execute();
		super.onRestart();
	}

	private void getNum() {
		List<String> numList = new ArrayList<String>();
		numList.add("inbox");
		numList.add("outbox");
		// The request names inbox then outbox, and the reply is read back by position in that same
		// order.
		numList = httprequest.getMessageNumList(OaUrl+"/mobile/email/getNum", Psession, numList);
		System.out.println("emailTable--getNum()--numList====="+numList);
		// An empty reply keeps the counts already held instead of clearing them.
		if(numList.size()!=0){
			inboxNum = numList.get(0);
			outboxNum = numList.get(1);
		}

	}

	private void setupUI(){
		mInflater = (LayoutInflater) this.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		mListItems = new ArrayList<String>();
		mListItems.add("收件箱(" + inboxNum + ")");
		mListItems.add("发件箱(" + outboxNum + ")");
		mListItems.add("草稿箱(" + draftboxNum + ")");
		mListItems.add("垃圾箱(" + markboxNum + ")");

		mIcon1 = BitmapFactory.decodeResource(getResources(),
				R.mipmap.inbox);
		mIcon2 = BitmapFactory.decodeResource(getResources(),
				R.mipmap.outbox);
		mIcon3 = BitmapFactory.decodeResource(getResources(),
				R.mipmap.draftbox);
		mIcon4 = BitmapFactory.decodeResource(getResources(),
				R.mipmap.markbox);

		mImageList = new ArrayList<Bitmap>();
		mImageList.add(mIcon1);
		mImageList.add(mIcon2);
		mImageList.add(mIcon3);
		mImageList.add(mIcon4);
	}

	private class OnItemClickListenerImpl implements AdapterView.OnItemClickListener {
		public void onItemClick(
				AdapterView<?> parent,
				View v,
				int position,
				long id) {
			// Positions follow the row order built in getData: 0 inbox, 1 outbox, 2 drafts.
			switch (position) {
			case 0:
				startActivity(new Intent(emailTable.this, emaillist.class));
				break;
			case 1:
				startActivity(new Intent(emailTable.this, emailOutbox.class));
				break;
			case 2:
				startActivity(new Intent(emailTable.this, emailDraftbox.class));
				break;
			case 3:
				System.out.println("Item 3 clicked!");
				break;
			}
		}
	}



	public void OnBackToMain(View v) {
		finish();
	}

	public void OnNewEmail(View v){
		Intent intent=new Intent(this,newemail.class);
		startActivity(intent);
	}



	private class GetNum extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... unused) {
			getNum();

			return ("OK");
		}

		@Override
		protected void onPostExecute(String result) {
			// The list is rebuilt and a fresh adapter set, instead of notifying the old one, so
			// the new counts appear.
			data=getData();
			MyAdapter adapter = new MyAdapter(emailTable.this);
			myListView.setAdapter(adapter);
			super.onPostExecute(result);
		}
	}


	/**
	 * Builds three rows, and their order decides which activity each click position opens.
	 */
	private List<Map<String, Object>> getData(){
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		putMap(R.mipmap.inbox, "收件箱", inboxNum, list);
		putMap(R.mipmap.outbox, "发件箱", outboxNum, list);
		putMap(R.mipmap.draftbox, "草稿箱", String.valueOf(draftboxNum), list);
		return list;
	}

	private void putMap(int id,String title,String num,List<Map<String, Object>> list)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("img", id);
		map.put("title", title);
		// The count is wrapped in parentheses, for example "5" becomes "(5)"; an empty count gives
		// "()", which getView hides.
		map.put("num", "(" + num + ")");
		list.add(map);
	}


	/**
	 * Reads the outer data field on every call, so it reflects whatever list was most recently
	 * assigned.
	 */
	public class MyAdapter extends BaseAdapter
	{

		private LayoutInflater mInflater = null;

		private MyAdapter(Context context)
		{
			//根据context上下文获取布局加载器
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			//How many items are in the data set represented by this Adapter.
			//在此适配器中所代表的数据集中的条目数
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Get the data item associated with the specified position in the data set.
			//获取数据集中与指定索引对应的数据项
			return position;
		}

		@Override
		public long getItemId(int position) {
			//Get the row id associated with the specified position in the list.
			//取在列表中与指定索引对应的行id
			return position;
		}

		//Get a View that displays the data at the specified position in the data set.
		//获取一个在数据集中指定索引的视图来显示数据
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are reused through their tag, so the child lookups run only when a row is
			// first inflated.
			ViewHolder holder = null;
			//如果缓存convertView为空，则需要创建View
			if(convertView == null)
			{
				holder = new ViewHolder();
				//根据自定义的Item布局加载布局
				convertView = mInflater.inflate(R.layout.email_list_adapter, null);
				holder.img = (ImageView)convertView.findViewById(R.id.img);
				holder.title = (TextView)convertView.findViewById(R.id.tv);
				holder.num = (TextView)convertView.findViewById(R.id.num);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}

			holder.img.setBackgroundResource((Integer)data.get(position).get("img"));
			holder.title.setText((String)data.get(position).get("title"));
			holder.num.setText((String)data.get(position).get("num"));
			// Visibility is set in both branches because a reused row may carry the state of its
			// previous position.
			if (data.get(position).get("num").equals("()")){
				holder.num.setVisibility(View.GONE);
			}else {
				holder.num.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}

	/**
	 * Caches a row's child views so getView skips findViewById on reused rows.
	 */
	static class ViewHolder{
		public ImageView img;
		public TextView title;
		public TextView num;
	}
}
