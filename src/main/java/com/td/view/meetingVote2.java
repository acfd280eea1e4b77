/*
 * Shows a list of meeting votes fetched from the server and sends the user's choices back.
 * onCreate reads the server address, session and user id from the "login" preferences and a
 * vote_url extra, then starts GetVoteListTask. getVoteList flattens that task's result into
 * voteListItems and VoteList. voteListItems holds one header row per vote followed by its item
 * rows, and VoteList holds one Vote per vote in the same order. VoteListAdapter draws the rows and
 * records each selection in the Vote named by a row's "father" index. ensureSignIn joins the
 * selections into comma-separated id strings and posts them; on an "OK" reply it clears both lists
 * and loads again.
 */
package com.td.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class meetingVote2 extends BaseActivity {

	private String Uid;

	/**
	 * Static so that the static loadImageFromUrl can build the same session cookie; it is set in
	 * onCreate, so it stays null until an instance has been created.
	 */
	private static String phpsessidName;

	/**
	 * Session value from the preferences, sent as the cookie value with every request here; static
	 * for the same reason as phpsessidName.
	 */
	private static String Psession;

	private HttpRequest httprequest;
	
	private String updata_url;

	private String OaUrl;

	private AnimationDrawable anim;

	private LinearLayout loadingLayout;

	private ImageView loadingImage;

	private TextView titleText;

	private SharedPreferences Shared;

	private LinearLayout linearlayout;

	private ImageView imageAvatar;
	
	private ListView voteListView;

	private Button ensureButton;

	/**
	 * Flattened rows for the ListView. Header rows carry "step" = "0" and "name". Item rows carry
	 * a numbered step such as "1 :", title, q_id, the result count as num, a Boolean checkBox
	 * state and, as father, the Integer index of their vote in VoteList.
	 */
	private LinkedList<Map<String, Object>> voteListItems;

	private String vote_url; 
	private VoteListAdapter voteAdapter; 
	
	private int checkedRadioID =-1; 
	private ArrayList<Integer> checkedBoxIDs ;
	/**
	 * Scratch values for getVoteList that hold the flags of the vote parsed last; each vote keeps
	 * its own copy in its Vote.
	 */
	private Boolean isRadio = true;
	private Boolean hasVote = false;
	private Boolean showStatus = true;
	
	private String vote_id,userName,userUid; 
    /**
     * One Vote per parsed vote, indexed by the father value of its item rows, so it must be filled
     * and cleared together with voteListItems.
     */
    private ArrayList<Vote> VoteList;
	
	/**
	 * Per-vote selection state. A checkedRadioID of -1 means no radio choice yet, and
	 * checkedBoxIDs holds the ticked item ids without duplicates. chechedRadioButton remembers the
	 * row view that is currently checked, because radio buttons in separate list rows share no
	 * RadioGroup and must be unchecked by hand.
	 */
	private class Vote {
		
		public String voteID="";
		public int checkedRadioID = -1; 
		public ArrayList<Integer> checkedBoxIDs ;
		public Boolean isRadio = true;
		public Boolean showStatus = true;
		public Boolean hasVote = false;
		public RadioButton chechedRadioButton = null;
		public Vote(String id,Boolean isRadio,Boolean showStatus) {
			super();
			this.voteID = id;
			this.isRadio = isRadio;
			this.showStatus = showStatus;
			this.checkedBoxIDs = new ArrayList<Integer>();
			
		}
		
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_vote);

		phpsessidName = getString(R.string.sessid_name);
		
		updata_url = "/mobile/meeting/createvote";// 提交投票的服务器接口
		
		// An empty string is used for any key that is missing, so OaUrl plus a path would then be
		// the bare path.
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Uid = Shared.getString("UID", "");
		userName = Shared.getString("User_name", "");
		userUid = Shared.getString("UID", "");
		
		Intent intent = getIntent();
		vote_url = intent.getStringExtra("vote_url");
		System.out.println("vote_url=========" + vote_url);
		
		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		loadingImage = (ImageView) findViewById(R.id.loadingImage);
		titleText = (TextView) findViewById(R.id.titleText);
		
		titleText.setText("投票详情");
	
		ensureButton = (Button) findViewById(R.id.ensure_button);
		// A long press only flips the activity-level isRadio flag and redraws the list; returning
		// false leaves the press unconsumed.
		ensureButton.setOnLongClickListener(new View.OnLongClickListener() {	
			@Override
			public boolean onLongClick(View v) {
				isRadio = !isRadio;
				if (voteAdapter != null) {
					voteAdapter.notifyDataSetChanged();
				}
				return false;
			}
		});
		
		httprequest = new HttpRequest();

		linearlayout = (LinearLayout) findViewById(R.id.linearLayout1);

		imageAvatar = (ImageView) findViewById(R.id.imageAvatar);
		
		voteListView = (ListView)findViewById(R.id.voteList);
    	voteListItems = new LinkedList<Map<String, Object>>();
    	checkedBoxIDs = new ArrayList<Integer>();
    	VoteList = new ArrayList<meetingVote2.Vote>();

	    // The spinner is the ImageView background; stopping it before starting restarts the
	    // animation from its first frame.
	    anim = (AnimationDrawable)loadingImage.getBackground();
	    anim.stop();
	    anim.start();
	    
	    new GetVoteListTask().execute();				
	}
	
	/**
	 * Expects a JSON array whose elements each hold a "vote" object and a "voteitem" array; each
	 * element adds one Vote and one header row, then one row per item. For two votes with 2 and 3
	 * items, voteListItems gets 7 rows: a header, items 1–2 with father 0, a header, then items
	 * 1–3 with father 1. A missing key or bad type throws JSONException, shows a toast and keeps
	 * the rows added so far.
	 */
	private void getVoteList(String result){
		try {
			JSONArray voteArray = new JSONArray(result);
			for(int j= 0;j<voteArray.length();j++){
				JSONObject jsonFather = voteArray.getJSONObject(j);
				JSONObject voteJson = jsonFather.getJSONObject("vote");
				String subject = voteJson.getString("subject");
				String content = voteJson.getString("content");
				isRadio =  voteJson.getBoolean("is_radio");
				hasVote = voteJson.getBoolean("has_vote");
				showStatus = voteJson.getBoolean("show_status");
				vote_id  = voteJson.getString("q_id");
				
				Vote vote = new Vote(vote_id,isRadio,showStatus);
				vote.hasVote = hasVote;
				VoteList.add(vote);
				
				Map<String, Object> headerRow = new HashMap<String, Object>();

				headerRow.put("step", "0");
				headerRow.put("name", subject+"："+content);
				voteListItems.add(headerRow);
				
				// The button text changes when any one vote was already cast, even if other votes
				// are still open.
				if(hasVote){
					ensureButton.setText("您已投票");
				}
				
		  		JSONArray jsonArray = jsonFather.getJSONArray("voteitem");	  		
		  		int length = jsonArray.length();
		  		for(int i= 0;i<length ;i++){
		  			JSONObject item= jsonArray.getJSONObject(i);
		  			String item_name = item.getString("item_name");
		  			String q_id = item.getString("q_id");
		  			// result holds the item's current count, which getView shows only when
		  			// show_status is true.
		  			String num = item.getString("result");
		  			
		  			Map<String, Object> map = new HashMap<String, Object>();
					map.put("step",(i+1)+" :");
					map.put("title", item_name);
					map.put("q_id", q_id);
					map.put("num",num);
					map.put("checkBox", false);
					// Stored as an Integer and cast back in getView to find this item's Vote.
					map.put("father",j);
				
					voteListItems.add(map);
		  			
		  			
		  		}		  		
		  		
			}
				
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(meetingVote2.this,"投票数据解析失败",Toast.LENGTH_SHORT).show();
			}
		
	}
	
    
    
	// 解析图片
	public static Drawable loadImageFromUrl(String url) {
		
		// Fetches an image over HTTP with the session cookie and decodes it into a Drawable.
		// Errors are only printed. The stream stays null if connecting failed and is still handed
		// to createFromStream; afterward both the stream and the connection are released.
		System.out.println("loadImageFromUrl------url===="+url);
		InputStream in = null;
		HttpURLConnection conn = null;
		try {
			URL mUrl = new URL(url);

			conn = (HttpURLConnection) mUrl.openConnection();

			conn.setRequestProperty("Cookie", phpsessidName + "=" + Psession);

			conn.setDoInput(true);

			conn.connect();

			in = conn.getInputStream();

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Drawable d = Drawable.createFromStream(in, "src");
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (conn != null) {
			conn.disconnect();
		}
		return d;
	}	
	
	public void OnBack(View view) {

		finish();

	}
	
	/**
	 * Offers a call or a text message to number in a two-item dialog. Index 0 starts ACTION_CALL
	 * with a tel: URI, which Android allows only with the CALL_PHONE permission, and index 1 opens
	 * an SMS composer through an smsto: URI.
	 */
	public void txtphone(final String number) {
		String telephone = getString(R.string.telephone);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(telephone);
		String msg = getString(R.string.str_phonecall);
		String msg1 = getString(R.string.str_message);

		builder.setItems(new String[] { msg, msg1 },
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							Intent intent = new Intent(Intent.ACTION_CALL, Uri
									.parse("tel:" + number));
							startActivity(intent);
							break;
						case 1:
							Uri smsToUri = Uri.parse("smsto:" + number);
							intent = new Intent(Intent.ACTION_SENDTO,
									smsToUri);
							startActivity(intent);
							break;
						}
					}
				});

		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.create().show();
	}
	
	 /**
	  * Renders voteListItems, choosing each row's kind by its step value; item rows read and write
	  * selection state in the Vote that their father index names.
	  */
	 public class VoteListAdapter  extends  BaseAdapter{
		 	private LayoutInflater inflater;

		    public VoteListAdapter(Context context ){
		        inflater = LayoutInflater.from(context);
		    }

		  @Override
		    public int getCount() {
		        return voteListItems.size();
		    }

		   @Override
		    public Object getItem(int position) {
			   
		        return voteListItems.get(position);
		    }
		    public long getItemId(int position) {
		        return position;
		    }
		    
		   public View getView(final int position, final View convertView, ViewGroup parent) {
			   View view ;
			   Log.d("VoteListAdapter","getView----"+position);
			   // Header rows are built from scratch each time and never reuse convertView, because
			   // they are a plain LinearLayout holding a divider and a bold title rather than the
			   // inflated voteitem layout.
			   if(voteListItems.get(position).get("step").equals("0")){
				   String name = (String)voteListItems.get(position).get("name");
				   
				   LinearLayout layout  =  new LinearLayout(meetingVote2.this);
				   view =  layout;
				   layout .setOrientation(LinearLayout.VERTICAL);

				   LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
						   LinearLayout.LayoutParams.FILL_PARENT,
								   1);//分割线
				   dividerParams.setMargins(0, 10, 0, 5);
				   View divider = new View(meetingVote2.this);
				   divider.setBackgroundResource(R.color.linecolor);
				   divider.setLayoutParams(dividerParams);
								
				   TextView textView=  new TextView(meetingVote2.this);
				   textView.setTextColor(Color.rgb(51,51,51));
				   textView.setTextSize(16);
				   TextPaint tp = textView.getPaint(); 
				   tp.setFakeBoldText(true); 
				   textView.setText(name);

				   layout.addView(divider);
				   layout.addView(textView);
		   
			   }else{
				 
				   // Reuse convertView only when it is an inflated voteitem row; a recycled header
				   // view has no stepText and would break the findViewById calls below.
				   if(convertView==null||(convertView.findViewById(R.id.stepText)==null)){
				   
						view = inflater.inflate(R.layout.voteitem, null);
						  
				   }else{
					   
						view = convertView;
				   }
				   int father = (Integer) voteListItems.get(position).get("father");
				   final Vote vote = VoteList.get(father);
				   final TextView stepText = (TextView)view.findViewById(R.id.stepText);
				   final TextView titleText = (TextView)view.findViewById(R.id.titleText);
				   final TextView numText = (TextView)view.findViewById(R.id.numText);
				   final TextView  q_idText=(TextView)view.findViewById(R.id.q_idText); 
				   final CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox);
				   final RadioButton radioButton =(RadioButton)view.findViewById(R.id.radioButton);
				   
				  
				   String qIdString = (String) voteListItems.get(position).get("q_id");
				   // The item's q_id must be numeric, or Integer.valueOf throws
				   // NumberFormatException; this number is what the selection state stores and
				   // what gets submitted.
				   final int q_id = Integer.valueOf(qIdString);
				   
				   stepText.setText((String) voteListItems.get(position).get("step"));
				   titleText.setText((String) voteListItems.get(position).get("title"));
				   numText.setText((String) voteListItems.get(position).get("num"));
				   q_idText.setText(qIdString);
				   
				   if(!vote.showStatus){
					   numText.setVisibility(View.GONE);
				   }else{
					   numText.setVisibility(View.VISIBLE);
				   }
				
				   
				   // A vote already cast shows no controls, so its selection cannot change;
				   // otherwise the vote's own isRadio chooses radio or checkbox.
				   if(vote.hasVote){
					   checkBox.setVisibility(View.GONE);
					   radioButton.setVisibility(View.GONE);
				   }else if(vote.isRadio){ //单选
					   
					   radioButton.setVisibility(View.VISIBLE);
					   checkBox.setVisibility(View.GONE);
					   
					   // Because rows are recycled, chechedRadioButton is re-pointed here at
					   // whichever view now shows the chosen item.
					   if(vote.checkedRadioID == q_id){//界面重新加载后RadioButton选中状态与成员变量checkedRadioID值保持一致
						   radioButton.setChecked(true);
						   vote.chechedRadioButton = radioButton;
					   }else{
						   radioButton.setChecked(false); 
					   }
					   
					   // Listeners are set again on every bind so they capture this row's vote and
					   // q_id, not those of the row the view showed before. A click unchecks the
					   // previously chosen button of the same vote when it is another view, then
					   // records this item.
					   radioButton.setOnClickListener(new View.OnClickListener(){
						   
						   @Override
						   public void onClick(View v) {
							   if(vote.chechedRadioButton !=null && vote.chechedRadioButton!=radioButton ) {
								  
								   vote.chechedRadioButton.setChecked(false);
								   
							   }
							   vote.chechedRadioButton = radioButton;
							   vote.checkedRadioID = q_id ;							 
						   }
						   
					   });
					   
				   }else{//多选
					   
					   radioButton.setVisibility(View.GONE);
					   checkBox.setVisibility(View.VISIBLE);
					  
					   // The state comes from the row map, so a recycled view does not carry over
					   // another row's tick.
					   checkBox.setChecked((Boolean) voteListItems.get(position).get("checkBox"));;
					   
					   checkBox.setOnClickListener(new View.OnClickListener() {
			        		
					            @Override
					            public void onClick(View v) {
									Boolean checked= checkBox.isChecked();
									int id =  q_id;
									if(checked){
										if(!vote.checkedBoxIDs.contains(id)){
											vote.checkedBoxIDs.add(id);
										}
									}else{
										// The Integer cast selects List.remove(Object), which
										// removes the id value; remove(int) would treat the id as
										// an index.
										vote.checkedBoxIDs.remove((Integer)id);
									}
									
									Map<String,Object>  map = voteListItems.get(position);
									// Keeping the state in the row map lets getView restore it
									// after scrolling, while checkedBoxIDs is what ensureSignIn
									// submits.
									map.put("checkBox", checked);
									voteListItems.set(position, map);
					            }
					        });
				   }
				   
			   }
			   
			  return view;
		   }
		 
	 }
	 
	/**
	 * Loads the vote data off the main thread with the stored session and user id. Back on the
	 * main thread, it either hides the loader for an empty reply or parses the data and attaches a
	 * fresh adapter.
	 */
	private class GetVoteListTask extends AsyncTask<Void,Void,String> {
         
         @Override
      	protected String doInBackground(Void... params) {
    		String result=httprequest.getDataList(OaUrl+vote_url, Psession, "",Uid);
    		
    		System.out.println("GetFlowListTask---------result======="+result);
			return result;
		}
         
       
         @Override
     	protected void onPostExecute(String result) {
        	// The server reports no votes with the JSON string "NODATA", quotes included, and the
        	// list is then left without an adapter.
        	if(result.equals("\"NODATA\"")){
        
        		anim.stop();
        		loadingLayout.setVisibility(View.GONE);
        		
        	}else{
        		// Parsing must finish before the adapter is created, because getView looks up
        		// VoteList by each row's father index.
        		getVoteList(result);
        		voteAdapter = new VoteListAdapter(meetingVote2.this);
        		voteListView.setAdapter(voteAdapter);
        		anim.stop();
        		loadingLayout.setVisibility(View.GONE);

        	}        	
        }

      }
	 
	 //提交投票
	 public void ensureSignIn(View view){ 
		 // Collects the choices of every vote not yet cast and posts them. For vote 5 (single
		 // choice, item 12 picked) and vote 6 (multiple choice, items 20 and 21 ticked), vote_ids
		 // becomes "5,6," and voteitem_ids becomes "12,20,21,", each with a trailing comma. A
		 // radio vote adds one item id and a multiple-choice vote adds one per ticked item, so
		 // item ids are not grouped by vote in the string.
		 String vote_ids = "";
		 String voteitem_ids = "";
		 if(!VoteList.isEmpty()){
			 for(int j =0;j<VoteList.size();j++){
				 Vote vote = VoteList.get(j);
				 if(vote.hasVote){
					 continue;
				 }
				 // Every vote not yet voted needs at least one selection; one empty vote stops
				 // the whole submission.
				 if(vote.checkedRadioID ==-1 && vote.checkedBoxIDs.size()==0){
					 Toast.makeText(meetingVote2.this,"您还未选择投票",Toast.LENGTH_SHORT).show();
					 return;
				 }
				 vote_ids += vote.voteID+",";
				 if(vote.isRadio){
					 voteitem_ids += vote.checkedRadioID+",";
				 }else{
					 for(int i=0;i<vote.checkedBoxIDs.size();i++){
						 voteitem_ids += String.valueOf(vote.checkedBoxIDs.get(i))+",";
					 }
				 }
				
			 }
		   	
			 // Nothing is sent when every vote was already cast.
			 if(vote_ids.length()==0){
				 return;
			 }
			 final String postVoteIds = vote_ids;
			 final String postItemIds = voteitem_ids;
			 // One vote at a time: the button waits for the answer.
			 ensureButton.setEnabled(false);
			 new AsyncTask<Void,Void,String>() {
			 @Override
			 protected String doInBackground(Void... args) {
			 String result="";
			 HttpClient httpClient = new DefaultHttpClient();
			 try {
					// Posts the two id strings as form fields with the session cookie. result
					// stays empty unless the status is 200, and the connection manager is shut
					// down in every case.
					HttpPost httpPost = new HttpPost(OaUrl+ updata_url);
					httpPost.setHeader("Cookie", phpsessidName + "=" + Psession);
					List<NameValuePair> params = new ArrayList<NameValuePair>(); // http client参数列表					
					params.add(new BasicNameValuePair("vote_ids", postVoteIds));
					params.add(new BasicNameValuePair("voteitem_ids", postItemIds+""));
					httpPost.setEntity(new UrlEncodedFormEntity(params));
					HttpResponse response = httpClient.execute(httpPost);
					if (response.getStatusLine().getStatusCode() == 200) {
						result = EntityUtils.toString(response.getEntity(),
								"UTF-8");						
					}
					System.out.println("HttpRequest--putRequest()--result=-="+ result);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			 return result;
			 }

			 @Override
			 protected void onPostExecute(String result) {
				ensureButton.setEnabled(true);
				// Only the exact JSON string "OK" counts as success; the empty result of a failed
				// request falls to the failure toast.
				if(result.equals("\"OK\"")){
					
					Toast.makeText(meetingVote2.this,"投票成功!",Toast.LENGTH_SHORT).show();
					
				    anim = (AnimationDrawable)loadingImage.getBackground();
				    anim.stop();
				    anim.start();
					
				    // Both lists are emptied and the adapter told before the reload, so it sees
				    // zero rows instead of rows whose father index points into a cleared VoteList;
				    // the reload then rebuilds them and sets a new adapter.
				    VoteList.clear();
					voteListItems.clear();
					if (voteAdapter != null) {
						voteAdapter.notifyDataSetChanged();
					}
					new GetVoteListTask().execute();
				}else{
					Toast.makeText(meetingVote2.this,"投票失败",Toast.LENGTH_SHORT).show();
				}
			 }
			 }.execute();
		 }
		
	 }
	
	/**
	 * Opens the imageview activity, passing the picture address and the file name as the picurl
	 * and filename extras.
	 */
	public void ShowPic(String picurl , String filename){
		
		Intent intent = new Intent(this, imageview.class);
		
		intent.putExtra("picurl", picurl);
		intent.putExtra("filename", filename);
		
		startActivity(intent);
	
	}
	 
}
