/*
 * Shows a two-row menu for the to-do and finished workflow lists, each row with a count from the
 * server. GetNum fetches the counts in the background, then rebuilds data and puts in a new
 * adapter. It runs on create and again on every restart, so the numbers are current after
 * returning from a list. The operation button shows or hides an overlay and a panel, which offer a
 * new workflow and a search. A tap on the mask hides them, and hasClickOptation tracks which state
 * is showing.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class workflowTable extends BaseActivity{
	//头部view
	private TextView title;
	/**
	 * Empty until the server answers. putMap turns an empty count into "()", which the adapter
	 * hides.
	 */
	private String todoNum = "";
	private String doneNum = "";
	
	
	private String OaUrl;
	private SharedPreferences Shared;
	private HttpRequest httprequest;
	private String Psession;
	
    private LinearLayout operation_btn;
    private View mask;
    boolean hasClickOptation=false;//点击了操作按钮
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.workflowtable);
		
		this.Shared = getSharedPreferences("login",MODE_PRIVATE);
		this.OaUrl=Shared.getString("OaUrl", "");
		this.Psession=Shared.getString("Psession","");
		this.httprequest=new HttpRequest();
		/*头部view*/
		 title=(TextView) findViewById(R.id.textView1);
		 String titleText = getIntent().getStringExtra("title");
		 title.setText(titleText);
		 
		 operation_btn=(LinearLayout) findViewById(R.id.operation_btn);
		 mask=findViewById(R.id.mask);
		 // Tapping the dimmed mask closes the operation panel and resets the flag, so the next
		 // Operation call opens it again.
		 mask.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						operation_btn.setVisibility(View.GONE);
						mask.setVisibility(View.GONE);
						hasClickOptation=false;

					}
				});
		 // Safe to start before myListView is assigned. onPostExecute runs on the UI thread and
		 // only after onCreate has returned.
		 new GetNum().execute();

		 myListView=(ListView) findViewById(R.id.myListView);
		 myListView.setFooterDividersEnabled(true);
		 
		 // First build uses the empty counts, so the rows appear at once without numbers.
		 data=getData();
	   MyAdapter adapter=new MyAdapter(this);
	   myListView.setAdapter(adapter);
	   myListView.setOnItemClickListener(new OnItemClickListenerImpl());
	}
	
	private List<Map<String,Object>> data;
	private ListView myListView;


	@Override
	protected void onRestart() {
		// Fetches the counts again when the user comes back from a list screen.
		new GetNum().execute();
		super.onRestart();
	}

	/*获取待办和已办数量*/
	private void getNum() {
		List<String> numList=new ArrayList<String>();
    	// The server returns counts in request order, so index 0 is the to-do count ("index") and
    	// index 1 is the finished count ("over").
    	numList.add("index");
		numList.add("over");		
		numList=httprequest.getMessageNumList(this.OaUrl+"/mobile/workflow/getNum", Psession,numList);
		System.out.println("documentTable--getNum()--numList====="+numList);
		// An empty reply keeps the counts already shown.
		if(numList.size()!=0){
			todoNum=numList.get(0);
			doneNum=numList.get(1);
		}
	}
	
	
	private List<Map<String,Object>> getData(){
		List<Map<String, Object>> list=new ArrayList<Map<String, Object>>();

	 	// Row order sets the click positions: 0 is to-do and 1 is finished.
	 	putMap(R.mipmap.document_todo, this.getString(R.string.workflow_todo), todoNum, list);
		putMap(R.mipmap.document_over, this.getString(R.string.workflow_already_handle), doneNum, list);
	 return list;

	}
	 /* 添加img、title、num进lists*/
	private void putMap(int imgid, String title, String num,List<Map<String, 
			Object>> lists) {
				Map<String, Object> map=new HashMap<String, Object>();
		map.put("img", imgid);
				map.put("title", title);
				// Wraps the count in parentheses. For example, "5" becomes "(5)" and an empty
				// count becomes "()".
				map.put("num","("+num+")" );
		lists.add(map);
	}
	 public void OnBackToMain(View v) {
		 this.finish();
	 }
	
	public void NewWork() {
    	Intent intent=new Intent(this,new_workflow_list.class);
    	startActivity(intent);
    }		 
	/*操作按钮*/
	 public void Operation(View v) {
		 // Toggles between showing the mask and panel and hiding them. The click handlers for the
		 // two panel entries are set each time the panel opens.
		 if(hasClickOptation){
			 operation_btn.setVisibility(View.GONE);
			 mask.setVisibility(View.GONE);
			 hasClickOptation=false;
		 }else{
			 hasClickOptation=true;
			 mask.setVisibility(View.VISIBLE);
			 operation_btn.setVisibility(View.VISIBLE);
			 RelativeLayout group_chat=(RelativeLayout) findViewById(R.id.group_chat);
			 group_chat.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						NewWork();
						operation_btn.setVisibility(View.GONE);
						mask.setVisibility(View.GONE);
						hasClickOptation=false;
					}
				});
			 RelativeLayout single_chat=(RelativeLayout) findViewById(R.id.single_chat);
			 single_chat.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						OnSearch();
						operation_btn.setVisibility(View.GONE);
						mask.setVisibility(View.GONE);
						hasClickOptation=false;
					}
				});
			 
		 }
	    }
	 
	  public void OnSearch() {
		    System.out.println("点击了搜索按钮。");
	    	Intent intent=new Intent(this,work_flow_search.class);
	    	startActivity(intent);
	    }

	/*为列表每项设置事件*/
	  private class OnItemClickListenerImpl implements AdapterView.OnItemClickListener {
		    
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			     // Position 0 opens the to-do list and position 1 opens the finished list,
			     // matching the row order set in getData.
			     switch (position) {
		            case 0:
		            	startActivity(new Intent(workflowTable.this,work_flowlist.class));
		                break;
		            case 1:
		            	startActivity(new Intent(workflowTable.this,work_flowlist_done.class));
		                break;
		            case 2:
		            	startActivity(new Intent(workflowTable.this,emailDraftbox.class));
		                break;
		            case 3:
		                System.out.println("Item 3 clicked!");
		                break;
		            }
				
			}
		  }

	
	public class MyAdapter extends BaseAdapter{
		private LayoutInflater mInflater=null;
		
		private MyAdapter(Context context) {
			this.mInflater=LayoutInflater.from(context);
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder=null;
			// Inflates a row only when there is no recycled view, and otherwise reuses the holder
			// stored in the view's tag.
			if(convertView==null){
				holder=new ViewHolder();
				convertView=mInflater.inflate(R.layout.email_list_adapter, null);
				holder.img=(ImageView) convertView.findViewById(R.id.img);
				holder.title=(TextView) convertView.findViewById(R.id.tv);
				holder.num=(TextView) convertView.findViewById(R.id.num);
				
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			holder.img.setBackgroundResource((Integer) data.get(position).get("img"));
			holder.title.setText((String) data.get(position).get("title"));
			holder.num.setText((String) data.get(position).get("num"));
			// Hides the count when it was empty. Visibility is set in both branches because a
			// recycled row may carry the state of another row.
			if(data.get(position).get("num").equals("()")){
				holder.num.setVisibility(View.GONE);
			}else{
				holder.num.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}
	static class ViewHolder{
		public ImageView img;
		public TextView title;
		public TextView num;
	}
	
	private class GetNum extends AsyncTask<Void,Void,String>{
		@Override
		protected String doInBackground(Void... params) {
			getNum();
		return "OK";
		
	}
		@Override
		protected void onPostExecute(String result) {
		    // Rebuilds the rows with the new counts and sets a new adapter instead of notifying
		    // the old one.
		    data=getData();
			MyAdapter adapter=new MyAdapter(workflowTable.this);
			myListView.setAdapter(adapter);
			super.onPostExecute(result);
		}
	}
	
}
