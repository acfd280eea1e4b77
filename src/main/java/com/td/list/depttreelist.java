/*
 * Shows the server's department list as an indented tree that the user can expand and collapse,
 * and returns the chosen department to the calling screen. onCreate reads the server address and
 * session id from the "login" preferences, starts the loading animation, and runs Getlist. Getlist
 * fills allDepts and shownDepts through initialData off the main thread, then binds
 * TreeViewAdapter to shownDepts. ClickEvent inserts rows into shownDepts or removes them, then
 * notifies the adapter. Ticking a row's checkbox returns its name and id with result code 2, and
 * backing out returns empty strings with the same code.
 */
package com.td.list;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.DeptTreeElement;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

//部门树表
public class depttreelist extends BaseActivity {
	
	/**
	 * Cookie name, read from a string resource in onCreate and used to build the Cookie header in
	 * initialData.
	 */
	private static String phpsessidName;
    private String weburl ; 
    private SharedPreferences Shared;
	private ListView listview;
	private String OaUrl;//OA地址
	private String Psession;//当前用户的session
	private ImageView loadinggif;//加载时的动画
	private AnimationDrawable anim;
	private LinearLayout layout;
	private ArrayList<DeptTreeElement> shownDepts  = new ArrayList<DeptTreeElement>();//当前显示的部门
	/**
	 * Every department returned by the server. Rows in shownDepts are the same objects, so
	 * level and expanded changes apply to both lists.
	 */
	private ArrayList<DeptTreeElement> allDepts  = new ArrayList<DeptTreeElement>();//全部部门数据
	/**
	 * Stays null until Getlist.onPostExecute; the list has no rows before then, so ClickEvent
	 * cannot run while it is null.
	 */
	private TreeViewAdapter mylistAdapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.depttreelist);
		phpsessidName = getString(R.string.sessid_name);
		//读取第一次的登录信息
        Shared = getSharedPreferences("login",Context.MODE_PRIVATE);
        weburl = getString(R.string.url_depttree);
        OaUrl = Shared.getString("OaUrl", "");
        Psession = Shared.getString("Psession", "");
        layout = (LinearLayout)findViewById(R.id.linearLayout1);
        loadinggif = (ImageView) findViewById(R.id.imageView2);
        listview = (ListView) findViewById(R.id.treeviewlist);
        
		// Stopping before starting restarts the frame animation from its first frame;
		// onPostExecute stops it again.
		anim = (AnimationDrawable) loadinggif.getBackground();
		anim.stop();
		anim.start();
        // The network load runs in the background; the list is bound only when that task finishes.
        new Getlist().execute();
        registerForContextMenu(listview);
        listview.setOnItemClickListener(new ClickEvent());
	} 
	
	private void initialData() {
		
		// The request URL is the stored base address plus the path resource, and the session goes
		// out as a "name=value" cookie.
		HttpGet get = new HttpGet(OaUrl + weburl);
		get.setHeader("Cookie", phpsessidName + "=" +Psession);

		HttpClient client = new DefaultHttpClient();
		try {
	        HttpResponse response = client.execute(get);
	        // Any status other than 200 leaves both lists empty, so the adapter shows no rows.
	        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		    	//对返回结果进行解析
	        	HttpEntity r_entity = response.getEntity()  ;
	        	String text = EntityUtils.toString(r_entity);
	        	// The body must be a JSON array of objects with the keys read below; a missing key
	        	// throws, the catch below stops parsing, and elements already added stay in the
	        	// lists.
	        	JSONArray jsonlist = new JSONArray(text);
	        	for(int i = 0 ; i< jsonlist.length() ; i++){
	        		JSONObject deptElementjs = jsonlist.getJSONObject(i) ;
					String dept_id = deptElementjs.getString("dept_id");
					String dept_name = deptElementjs.getString("dept_name");
					String mhasParent = deptElementjs.getString("mhasParent");
					// Boolean.parseBoolean gives true only for "true" in any case; every other
					// string gives false.
					boolean hasParent = Boolean.parseBoolean(mhasParent);
					String mhasChild = deptElementjs.getString("mhasChild");
					boolean hasChild = Boolean.parseBoolean(mhasChild);
					String rate = deptElementjs.getString("rate");
					int level = deptElementjs.getInt("level");
					DeptTreeElement deptTree = new DeptTreeElement(dept_id, dept_name, hasParent, hasChild, rate, level, false); 
					// Elements whose rate is "0" are the rows shown at start; every element also
					// goes into allDepts for later expansion.
					if(rate.equals("0")){
						shownDepts.add(deptTree);
					}
					allDepts.add(deptTree);
	        	}
	        }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs whether parsing succeeded or threw, releasing the client's connections.
			client.getConnectionManager().shutdown();
		}
	} 
	
	private class Getlist extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			
			try { 
				// Always returns "OK", so onPostExecute binds the list whether or not loading
				// worked.
				initialData();
			} catch (Exception e) {
				e.printStackTrace();
			} 
			return "OK" ;
		}
		
		@Override
		protected void onPostExecute(String result) { 
			
			anim.stop();
			layout.setVisibility(View.GONE);
			// The adapter is built over shownDepts itself, so later inserts and removals in
			// ClickEvent reach it.
			mylistAdapter = new TreeViewAdapter(depttreelist.this, R.layout.depttreeitem,shownDepts);
			listview.setAdapter(mylistAdapter); 
			
			super.onPostExecute(result);
		}
	}
	
	//自定义点击事件
	private class ClickEvent implements AdapterView.OnItemClickListener { 
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
			
			// The adapter is bound to shownDepts, so the list position indexes it directly.
			int globalIndex = pos;
			// Three cases: a leaf only shows its name in a toast, an expanded node collapses, and
			// a collapsed node expands.
			if(!shownDepts.get(globalIndex).isMhasChild()){
				Toast.makeText(depttreelist.this, shownDepts.get(globalIndex).getDept_name(), 2000).show();
			}else if(shownDepts.get(globalIndex).isExpanded()){
				shownDepts.get(globalIndex).setExpanded(false);
				DeptTreeElement tappedNode = shownDepts.get(globalIndex);
				ArrayList<DeptTreeElement> descendants = new ArrayList<DeptTreeElement>();
				// Collapse takes the consecutive rows after the tapped one that have a deeper
				// level and stops at the first row at the same or a shallower level. Example:
				// tapped level 1 at position 2, rows 3 and 4 at levels 2 and 3, row 5 at level 1,
				// so rows 3 and 4 are removed.
				int i = globalIndex + 1;
				while (i < shownDepts.size() && tappedNode.getLevel() < shownDepts.get(i).getLevel()) {
					descendants.add(shownDepts.get(i));
					i++;
				}
				shownDepts.removeAll(descendants);
				mylistAdapter.notifyDataSetChanged();
			}else{
				shownDepts.get(globalIndex).setExpanded(true);
				// v counts the children inserted so far, so each child goes right after the
				// previous one and allDepts order is kept. Example: tapped at 2 gives children at
				// 3, 4, 5.
				int v = 1;
				// Children get the tapped level plus one, replacing the server's level; the
				// adapter indents by this value and collapse compares by it.
				int level = shownDepts.get(globalIndex).getLevel() + 1;
				
				for(DeptTreeElement dept:allDepts){
					String parentId = dept.getParent();
					// Inserts go after globalIndex, so the tapped row keeps its index while the
					// loop runs.
					String tappedId = shownDepts.get(globalIndex).getDept_id();
					if(parentId.equals(tappedId)){
						dept.setLevel(level); 
			    		// Children are inserted without their own subtrees, so they start
			    		// collapsed even if they were expanded before an earlier collapse.
			    		dept.setExpanded(false);
			    		shownDepts.add(globalIndex + v, dept);
			    		v ++;
					}
				}
				mylistAdapter.notifyDataSetChanged();
			}
		}
	}

	//自定义适配器
	private class TreeViewAdapter extends ArrayAdapter {
		/**
		 * The two arrow bitmaps are decoded once per adapter and shared by all rows.
		 */
		private Bitmap mIconCollapse;
		private Bitmap mIconExpand;
		private LayoutInflater mInflater;
		private List<DeptTreeElement> deptitems;

		public TreeViewAdapter(Context context, int textViewResourceId, List objects) {
			super(context, textViewResourceId, objects); 
			mInflater = LayoutInflater.from(context);
			// The adapter keeps the list it was given, so changes to shownDepts show after
			// notifyDataSetChanged.
			deptitems = objects;

			mIconCollapse = BitmapFactory.decodeResource(context.getResources(),R.drawable.outline_list_collapse);
			mIconExpand = BitmapFactory.decodeResource(context.getResources(), R.drawable.outline_list_expand);
		}

		@Override
		public int getCount() {
			return deptitems.size();
		}

		@Override
		public Object getItem(int position) { 
			// Returns the position, not the department; click handling reads shownDepts directly.
			return position;
		}

		@Override
		public long getItemId(int position) { 
			return position;
		}


		class ViewHolder {
			TextView dept_nameText;
			TextView dept_idText ; 
			ImageView icon;
			CheckBox check;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View hView  = convertView;
			ViewHolder holder;
 			// Each call inflates a new row, so the visibility and padding set below start from the
 			// layout defaults.
 			hView = mInflater.inflate(R.layout.depttreeitem, null);
			holder = new ViewHolder();
			holder.dept_nameText = (TextView) hView.findViewById(R.id.dept_nameText);
			holder.dept_idText = (TextView) hView.findViewById(R.id.dept_idText);
			holder.icon = (ImageView) hView.findViewById(com.ntko.app.pdf.R.id.icon);
			holder.check = (CheckBox) hView.findViewById(R.id.check);
			hView.setTag(holder); 
			
			int level = deptitems.get(position).getLevel();
			// Left padding grows 25 px per level: level 0 gives 25, level 2 gives 75.
			holder.icon.setPadding(25 * (level + 1), holder.icon.getPaddingTop(), 0,holder.icon.getPaddingBottom());
			holder.dept_nameText.setText(deptitems.get(position).getDept_name());
			// Captured per row so the checkbox listener returns this row's values.
			final String name = deptitems.get(position).getDept_name();
			final String id = deptitems.get(position).getDept_id();
			holder.dept_idText.setText(deptitems.get(position).getDept_id());
			
			holder.check.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) { 
					Intent intent = new Intent();
					intent.putExtra("dept_name", name);
					intent.putExtra("dept_id", id); 
					// Result code 2 with the chosen name and id, then the screen closes.
					setResult(2, intent); 
		            finish();
				}
			});

			// An unexpanded parent shows the collapse icon and an expanded parent shows the expand
			// icon.
			if (deptitems.get(position).isMhasChild() && !deptitems.get(position).isExpanded()) {
				holder.icon.setImageBitmap(mIconCollapse);
			} else if (deptitems.get(position).isMhasChild() && deptitems.get(position).isExpanded()) {
				holder.icon.setImageBitmap(mIconExpand);
			} else if(!deptitems.get(position).isMhasChild()){
				holder.icon.setImageBitmap(mIconCollapse);
				// Leaves hide their icon as INVISIBLE, not GONE, so the space is kept and
				// names stay aligned.
				holder.icon.setVisibility(View.INVISIBLE);
			} 
			return hView;
		}
	}
	
	
	/**
	 * 返回，不选择部门
	 * @param view
	 */
	public void OnBack(View view) {

		Finish();
	}
	

	/**
	 * Cancelling uses the same result code 2 as a selection, so the caller tells them apart only
	 * by the empty name and id.
	 */
	public void Finish(){
		Intent intent = new Intent();
		intent.putExtra("dept_name", "");
		intent.putExtra("dept_id", "");
		setResult(2, intent);
		this.finish() ;
	}
	/**
	 * 设置返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press (repeat count 0) closes the screen. Other keys go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			
			Finish();
		}
		// Back is always reported as handled and never reaches super, including repeated presses;
		// other keys go to super.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

}
