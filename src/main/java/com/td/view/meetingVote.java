/*
 * Loads a meeting vote from the server, lists its options and posts the user's choice. onCreate
 * reads the server address, session and user id from the "login" preferences and the vote path
 * from the intent, starts the loading animation and runs GetVoteListTask. That task fetches the
 * vote through HttpRequest; getVoteList turns the JSON into voteListItems and the flags isRadio,
 * hasVote and showStatus, and VoteListAdapter draws one row per item. Row clicks record the choice
 * in checkedRadioID or checkedBoxIDs, ensureSignIn posts it, and a reply of "OK" clears the list
 * and reloads it so the new counts and voted state appear.
 */
package com.td.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import org.apache.http.HttpStatus;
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

public class meetingVote extends BaseActivity{
	private LinearLayout loadingLayout;
	private ImageView loadingImage;
	private String vote_id;
	/**
	 * Defaults until getVoteList reads the server's flags: isRadio picks radio or checkbox rows,
	 * hasVote hides both controls and stops posting, showStatus false hides the counts.
	 */
	private Boolean isRadio = true,hasVote = false,showStatus = true;
	
	private SharedPreferences Shared;
	private String OaUrl,Uid;
	/**
	 * Static, so the static loadImageFromUrl below shares it with the instance code.
	 */
	private static String Psession;
	private String vote_url;
	private String updata_url;
	private String userName;
	private String userUid;
	
	private AnimationDrawable anim;
	private HttpRequest httprequest;
	
	private ListView voteList;
	/**
	 * Each entry is a map with the keys step, title, q_id, num and checkBox, read back by position
	 * in the adapter.
	 */
	private LinkedList<Map<String,Object>> voteListItems;
	private VoteListAdapter voteAdapter;
	
	private TextView titleText;
	private Button ensureButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_vote);
		phpsessidName = getString(R.string.sessid_name);
		updata_url = "/mobile/meeting/createvote";
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		Uid = Shared.getString("UID", "");
		userName = Shared.getString("User_name", "");
		userUid = Shared.getString("UID", "");
		vote_url = getIntent().getStringExtra("vote_url");
		System.out.println("vote_url========="+vote_url);
		
		loadingLayout = (LinearLayout)findViewById(R.id.loadingLayout);
		loadingImage = (ImageView)findViewById(R.id.loadingImage);
		titleText = (TextView)findViewById(R.id.titleText);
		ensureButton = (Button)findViewById(R.id.ensure_button);
		httprequest = new HttpRequest();
		linearlayout = (LinearLayout)findViewById(R.id.linearLayout1);
		imageAvatar = (ImageView)findViewById(R.id.imageAvatar);
		voteList = (ListView)findViewById(R.id.voteList);
		voteListItems = new LinkedList<Map<String,Object>>();
		checkedBoxIDs = new ArrayList<Integer>();
		
		// The loading image's background must be an AnimationDrawable or this cast throws;
		// stopping first makes start run the animation again.
		anim = (AnimationDrawable)loadingImage.getBackground();
		anim.stop();
		anim.start();
		
		new GetVoteListTask().execute();
	}
	private class GetVoteListTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// The full address is the saved server address followed by the path passed in the
			// intent; Uid is the id sent along.
			String result = httprequest.getDataList(OaUrl+vote_url,Psession,"",Uid);
			System.out.println("GetFlowListTask---------result======="+result);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// The server marks an empty vote with a JSON string, quotes included; the list then
			// gets no adapter and only the loading view is hidden.
			if(result.equals("\"NODATA\"")){
				anim.stop();
				loadingLayout.setVisibility(View.GONE);
			}else{
				getVoteList(result);
				// A new adapter is built on every load, so its checked radio position restarts at
				// -1.
				voteAdapter = new VoteListAdapter(meetingVote.this);
				voteList.setAdapter(voteAdapter);
				anim.stop();
				loadingLayout.setVisibility(View.GONE);
			}
		}	
	}
	private void getVoteList(String result) {
		try {
			JSONObject jsonFather = new JSONObject(result);
			JSONObject jsonVote = jsonFather.getJSONObject("vote");
			String title = jsonVote.getString("subject");
			jsonVote.getString("content");
			isRadio = jsonVote.getBoolean("is_radio");
			hasVote = jsonVote.getBoolean("has_vote");
			showStatus = jsonVote.getBoolean("show_status");
			// The vote's own q_id becomes vote_id, posted under that name in ensureSignIn.
			vote_id = jsonVote.getString("q_id");
			titleText.setText(title);
			if(hasVote) ensureButton.setText("您已投票");
			
			JSONArray jsonArray = jsonFather.getJSONArray("voteitem");
			int length = jsonArray.length();
			for(int i = 0;i<length;i++){
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String item_title = jsonObject.getString("item_name");
				String q_id = jsonObject.getString("q_id");
				String num = jsonObject.getString("result");
				
				Map<String,Object> item = new HashMap<String, Object>();
				// The sum is taken before concatenation, so i = 0 gives "1 :".
				item.put("step", i+1+" :");
				item.put("title", item_title);
				item.put("q_id", q_id);
				item.put("num", num);
				// Keeps each row's tick, because getView builds rows anew and restores it from
				// here.
				item.put("checkBox", false);
				voteListItems.add(item);
			}
		} catch (JSONException e) {
			// Items added before a failing entry stay in the list, and fields read before the
			// failure are kept.
			e.printStackTrace();
		}
	}

	/**
	 * Inflates a new row on every getView call, without convertView reuse, and keeps the latest
	 * row per position in viewList so one row's click can reach another row's radio button.
	 */
	public class VoteListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<View> viewList;
		public VoteListAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
			this.viewList = new ArrayList<View>();
		}
		/**
		 * Position of the checked radio row, -1 for none; each redrawn row sets its radio from it.
		 */
		private int checkedRadioP = -1;
		@Override
		public int getCount() {
			return voteListItems.size();
		}
		@Override
		public Object getItem(int position) {
			return voteListItems.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Log.d("VoteListAdapter", "getView----"+position);
			View layout = inflater.inflate(R.layout.voteitem, null);
			
			// keep the latest inflated row per position so a previously checked radio can be cleared
			while(viewList.size()<=position){
				viewList.add(null);
			}
			viewList.set(position, layout);
			
			TextView stepText = (TextView)layout.findViewById(R.id.stepText);
			TextView titleText = (TextView)layout.findViewById(R.id.titleText);
			TextView numText = (TextView)layout.findViewById(R.id.numText);
			TextView q_idText = (TextView)layout.findViewById(R.id.q_idText);
			
			CheckBox checkBox = (CheckBox)layout.findViewById(R.id.checkBox);
			final RadioButton radioButton = (RadioButton)layout.findViewById(R.id.radioButton);
			
			String q_id_String = voteListItems.get(position).get("q_id").toString();
			// The item's q_id must be an integer string; it is what gets recorded and posted, not
			// the row position.
			final int q_id = Integer.valueOf(q_id_String);
			
			stepText.setText(voteListItems.get(position).get("step").toString());
			titleText.setText(voteListItems.get(position).get("title").toString());
			numText.setText(voteListItems.get(position).get("num").toString());
			q_idText.setText(q_id_String);
			if(!showStatus) numText.setVisibility(View.GONE);
			
			if(hasVote){
				checkBox.setVisibility(View.GONE);
				radioButton.setVisibility(View.GONE);
			}else{
				if(isRadio){
					checkBox.setVisibility(View.GONE);
					if(checkedRadioP == position){
						radioButton.setChecked(true);
					}else{
						radioButton.setChecked(false);
					}
					radioButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Unchecks the previously chosen row through its saved view: choosing
							// row 2 and then row 0 clears row 2's button and leaves checkedRadioP
							// at 0.
							if(checkedRadioP !=-1 && checkedRadioP !=position ){
								View view = viewList.get(checkedRadioP);
								RadioButton radioButton = (RadioButton) view.findViewById(R.id.radioButton);
								radioButton.setChecked(false);
							}
							checkedRadioP = position;
							checkedRadioID = q_id;
						}	
					});
				}else{
					radioButton.setVisibility(View.GONE);
					// The saved state is restored before the listener is attached, so the restore
					// does not touch checkedBoxIDs.
					checkBox.setChecked((Boolean)voteListItems.get(position).get("checkBox"));
					checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
							int check_id = q_id;
							if(isChecked){
								// The contains check keeps each id once even if the listener fires
								// twice for a tick.
								if(!checkedBoxIDs.contains(check_id)){
									checkedBoxIDs.add(check_id);
								}
							}else{
								// The cast selects remove(Object), so id 3 removes the value 3
								// rather than the element at index 3.
								checkedBoxIDs.remove((Integer)check_id);
							}
							Map<String,Object> item = voteListItems.get(position);
							// Storing the state back lets a later rebuild of this row show the
							// same tick.
							item.put("checkBox", isChecked);
							voteListItems.set(position, item);
						}
					});
				}
			}

			return layout;
		}
	}
	/**
	 * Holds the item q_id of the chosen radio, -1 meaning nothing chosen.
	 */
	private int checkedRadioID = -1;
	/**
	 * Ticked checkbox ids in the order they were ticked; ensureSignIn joins them for posting.
	 */
	private ArrayList<Integer> checkedBoxIDs;
	
	 /**
	  * Offers a dialog for the given number: choice 0 starts a call with ACTION_CALL, choice 1
	  * opens an SMS to it.
	  */
	 public void txtphone(final String number) {
		    final String mTels = getString(R.string.telephone);
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(mTels);
		    final String[] str = {getString(R.string.str_phonecall)
		      .toString(),
		      getString(R.string.str_message),
		      };
		    builder.setItems(str, new DialogInterface.OnClickListener() {
		     @Override
		     public void onClick(DialogInterface dialog, int which) {
			      Intent intent;
			      switch (which) {
			      case 0:
			       intent = new Intent(Intent.ACTION_CALL, Uri
			         .parse("tel:" + number));
			       startActivity(intent);
			       break;
			      case 1:
			       Uri smsToUri = Uri.parse("smsto:" + number);
			       intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
			       startActivity(intent);
			       break;
			      default:
			       break;
			      }
		     }
		    });
		    builder.setIcon(android.R.drawable.ic_dialog_info);
		    AlertDialog dlg = builder.create();
		    dlg.show();
		   }
	
	public void OnBack(View view) {
		finish();
	}
	
	/**
	 * The POST runs in the background; its answer is handled on the main thread.
	 */
	public void ensureSignIn(View view) {
		String checked_id = "";
		
		// Once the server reports hasVote, nothing is posted.
		if(hasVote) return;
		// With nothing selected, nothing is posted.
		if(checkedRadioID==-1 && checkedBoxIDs.size()==0){
			Toast.makeText(this, "您还未选择投票", Toast.LENGTH_SHORT).show();
		}else{
			if(isRadio){
				// Radio votes send one id, e.g. "7".
				checked_id = checkedRadioID+"";
			}else{			
				for(int i=0;i<checkedBoxIDs.size();i++){
					// Each id is followed by a comma, so ids 3 and 5 give "3,5,".
					checked_id = checked_id+String.valueOf(checkedBoxIDs.get(i))+",";
				}
			}
			// A final copy is needed for the anonymous task to capture the ids.
			final String postIds = checked_id;
			// One vote at a time: the button waits for the answer.
			ensureButton.setEnabled(false);
			new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... args) {
			// Stays empty when the status is not 200 or the request throws, which onPostExecute
			// treats as not successful.
			String result = "";
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpPost httpPost = new HttpPost(OaUrl+updata_url);
				httpPost.setHeader("Cookie", phpsessidName+"="+Psession);
			
				List<NameValuePair> nvps =new ArrayList<NameValuePair>();
			    nvps.add(new BasicNameValuePair("vote_id",vote_id));
			    nvps.add(new BasicNameValuePair("voteitem_ids",postIds+""));
			    httpPost.setEntity(new UrlEncodedFormEntity(nvps));
			
				HttpResponse response = httpClient.execute(httpPost);
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					result = EntityUtils.toString(response.getEntity(),"UTF-8");
				}
				System.out.println("HttpRequest--putRequest()--result=-="+result);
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
		// Re-enabled whatever the reply, so an unsuccessful post can be sent again.
		ensureButton.setEnabled(true);
		// Success is the JSON string "OK" with its quotes; any other reply leaves the list
		// unchanged.
		if(result.equals("\"OK\"")){
			Toast.makeText(meetingVote.this, "投票成功!", Toast.LENGTH_SHORT).show();
			anim = (AnimationDrawable)loadingImage.getBackground();
			anim.stop();
			anim.start();
			
			// Cleared first because getVoteList appends to the list rather than replacing it.
			voteListItems.clear();
			new GetVoteListTask().execute();
		}
			}
			}.execute();
		}
	}

	private LinearLayout linearlayout;
	private ImageView imageAvatar;
    private static String phpsessidName;
    /**
     * Opens the URL with this class's static session cookie and decodes the body into a Drawable;
     * exceptions are only printed, and the stream and connection are closed after decoding.
     */
    public static Drawable loadImageFromUrl(String url) 
    { 
    	System.out.println("loadImageFromUrl------url===="+url);
        URL mUrl; 
        InputStream in = null; 
        HttpURLConnection conn = null;
        try { 
            mUrl = new URL(url);

    		conn = (HttpURLConnection) mUrl.openConnection();  
    		conn.setRequestProperty("Cookie", phpsessidName+"="+Psession);
    		conn.setDoInput(true);  
    		conn.connect();  
    		
            in = conn.getInputStream();
        } catch (MalformedURLException ex) { 
            ex.printStackTrace(); 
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
	
   /**
    * Opens the imageview activity with the picture address and file name as extras.
    */
   public void ShowPic(String picurl, String filename){
	  Intent intent = new Intent(this, imageview.class);
	  intent.putExtra("picurl", picurl);
	  intent.putExtra("filename", filename);
	  startActivity(intent);
   }

}
