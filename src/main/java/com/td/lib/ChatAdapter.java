/*
 * Builds one chat row per ChatEntity for a ListView, choosing a voice, image, location or text
 * presentation from the entity's isvoicemsg value. getView inflates the entity's own layout into a
 * new LinearLayout on every call and attaches the click handlers. Voice playback shares one
 * MediaPlayer, one AnimationDrawable and the isplaying flag across all rows, so starting a clip
 * replaces whatever player came before it. A clip is read from the cache folder under Second_PATH,
 * or fetched by getvoicefile with the session cookie and saved there through voiceFile. Avatars
 * are loaded through AsyncImageLoader and matched back to their view by tag.
 */
package com.td.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.lidroid.xutils.BitmapUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.td.lib.AsyncImageLoader.ImageCallback;
import com.td.view.imageview;
import com.td.view.messageview;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

public class ChatAdapter implements ListAdapter {
	public static String FirstFolder = "TongDa/WeiXun";
	/**
	 * Animation of the row played last; getView resets it to an empty drawable, and a play tap
	 * swaps in that row's play-image background, which pause and completion then stop.
	 */
	private AnimationDrawable anim;
	private MediaPlayer mp;
	/**
	 * Read by every voice row, so a tap on any voice button pauses the current player while this
	 * is true, whichever row started it.
	 */
	private boolean isplaying = false;
	String SecondFolder = "VoiceMessage";
	/**
	 * Evaluated once per adapter from the external storage root; Second_PATH below is the voice
	 * cache folder inside it.
	 */
	String ALBUM_PATH = Environment.getExternalStorageDirectory()
			+ File.separator + FirstFolder + File.separator;
	String Second_PATH = ALBUM_PATH + SecondFolder + File.separator;
	private messageview ctx;
	private LinkedList<ChatEntity> list;
	private SharedPreferences shared;
	private String OaUrl;
	private String Psession;
	private BitmapUtils bitmapUtils;
	private AsyncImageLoader asyncImageLoader;
	private ListView listview;
	private String messageurl;
	private float density;
	private int screenWidth;
	
	/**
	 * OaUrl is read once here from the "login" preferences and is later prefixed to image
	 * attachment ids.
	 */
	public ChatAdapter(messageview context, LinkedList<ChatEntity> list,
			ListView listview, String Psession,String messageurl,float density,int screenWidth) {
		clipBoard = (ClipboardManager) context.getSystemService(ctx.CLIPBOARD_SERVICE);
		ctx = context;
		this.screenWidth = screenWidth;
		this.list = list;
		shared = ctx.getSharedPreferences("login", Activity.MODE_PRIVATE);
		OaUrl = shared.getString("OaUrl", "");
		this.Psession = Psession;
		this.messageurl = messageurl;
		this.density = density;
		bitmapUtils = new BitmapUtils(ctx);
		asyncImageLoader = new AsyncImageLoader();
		this.listview = listview;
	}
	
	final ClipboardManager clipBoard;

	/**
	 * Every row reports disabled, so the ListView fires no item clicks or selection; interaction
	 * goes through the child views' own listeners.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	/**
	 * Observers are dropped, so changes to list are not signalled to the ListView through this
	 * adapter.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	/**
	 * Each position is its own view type, so the ListView never hands one row's recycled view to
	 * another position; getView ignores convertView in any case.
	 */
	public int getItemViewType(int position) {
		return position;
	}
	
	@SuppressLint({ "ViewHolder", "InflateParams" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Builds a fresh row on every call: inflate the entity's layout, look up all optional
		// child views, and then configure only those that the message kind uses.
		ChatEntity entity = list.get(position);
		final int itemLayout = entity.getLayoutID();
		final LinearLayout layout = new LinearLayout(ctx);
		LayoutInflater vi = (LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);
		vi.inflate(itemLayout, layout, true);
		TextView durationText = (TextView) layout.findViewById(R.id.textduration);
		final TextView content_Text = (TextView) layout.findViewById(R.id.txvInfo);
		TextView send_timeText = (TextView) layout.findViewById(R.id.send_timeText);
		ImageView avatar = (ImageView) layout.findViewById(R.id.avatar);
		final Button voicebutton = (Button) layout.findViewById(R.id.button1);
		final ImageView playimage = (ImageView) layout.findViewById(R.id.imageView2);
		final Button btncopy = (Button) layout.findViewById(R.id.btncopy);
		LinearLayout location_ll = (LinearLayout) layout.findViewById(R.id.location_ll);
		ImageView icon_location = (ImageView) layout.findViewById(R.id.icon_location);
		TextView location_text = (TextView) layout.findViewById(R.id.location_text);
		ImageView icon_image = (ImageView) layout.findViewById(R.id.icon_image);
		final String avatarurl = entity.getavatar_Url();
		entity.getMsg_type_name();
		final String isvoicemsg = entity.getisvoicemsg();
		final String attachment_id = entity.getattachment_url();
		final String attachment_name = entity.getattachment_name();
		
			Handler handler = new Handler() {
				// Created on the thread running getView, so the timer thread can hide the copy
				// button through it; a message with what > 0 does that.
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (msg.what > 0) {
						btncopy.setVisibility(View.GONE);
					}
				}
			};
			anim = new AnimationDrawable();
			// Tapping anywhere on the row dismisses a copy button left showing by a long press.
			layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					btncopy.setVisibility(View.GONE);
				}
			});

			// "1" marks a voice message; duration must be an integer string here, or parseInt
			// throws NumberFormatException out of getView.
			if (isvoicemsg.equals("1")) {
				int duration = Integer.parseInt(entity.getDuration());
				// Width in dp, then scaled by density: under 5 s gives 75, 5 to 9 s gives 15 per
				// second (7 s gives 105), and 10 s or more gives 150.
				if(duration<5){
					voicebutton.setWidth((int)(75*density));
				}else if(duration>4&&duration<10){
					voicebutton.setWidth((int)(duration*15*density));
				}else{
					voicebutton.setWidth((int)(150*density));
				}
				content_Text.setVisibility(View.GONE);
				durationText.setVisibility(View.VISIBLE);
				// Shows seconds with a trailing double quote mark, so a duration of "7" shows as
				// 7".
				durationText.setText(entity.getDuration() + "\"");

				voicebutton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						// Pauses when isplaying is set; otherwise it builds a new player, starts
						// the row's animation and loads the clip off the UI thread.
						if (isplaying) {
							mp.pause();
							isplaying = false;
							anim.stop();
						} else
						{
							// A paused or failed player is let go before the next one.
							if (mp != null) {
								mp.release();
							}
							mp = new MediaPlayer();

							mp.setOnCompletionListener(new OnCompletionListener() {

								// Releases the finished player and puts back the idle play image
								// matching the row's layout, chata or the other one.
								@Override
								public void onCompletion(MediaPlayer mp) {
									mp.release();
									anim.stop();
									isplaying = false;
									if(itemLayout == R.layout.chata){
										playimage.setBackgroundResource(R.drawable.voiceplaya);
									}else{
										playimage.setBackgroundResource(R.drawable.voiceplayb);
									}
								}
							});

							// The play image's background must be an AnimationDrawable, or this
							// cast throws.
							anim = (AnimationDrawable) playimage.getBackground();
							new AsyncTask<Void, Void, String>() {
								// Uses the cached file when one exists under Second_PATH with this
								// name, otherwise downloads it; any exception yields a null path.
								@Override
								protected String doInBackground(Void... args) {
							try {
								File file = voiceFile(new File(Second_PATH),
										attachment_name);
								if (file.exists()) {
									return file.getPath();
								}
								return getvoicefile(attachment_id,
											attachment_name);
							} catch (Exception e) {
								e.printStackTrace();
							}
							return null;
								}

								// Runs on the UI thread; the descriptor is handed to the player
								// before the stream closes. A null path makes FileInputStream
								// throw, which is caught here, so nothing plays and isplaying
								// stays false.
								@Override
								protected void onPostExecute(String voicefile) {
							FileInputStream fis;

							try {
								fis = new FileInputStream(voicefile); // 创建文件输入流
								try {
									mp.setDataSource(fis.getFD()); // 对需要播放的音频文件进行解码
								} finally {
									fis.close();
								}
								mp.prepare(); // 初始化
								mp.start(); // 开始播放
								isplaying = true;
								// Stopping first makes start restart the animation from its first
								// frame.
								anim.stop();
								anim.start();

							} catch (Exception e) {
								e.printStackTrace();
							}
								}
							}.execute();
						}
					}
				});
			} else if (isvoicemsg.equals("2")) {
				icon_image.setVisibility(View.VISIBLE);
				content_Text.setVisibility(View.GONE);
				voicebutton.setVisibility(View.GONE);
				playimage.setVisibility(View.GONE);
				Log.i("IMAGE", OaUrl + attachment_id);
				ImageLoader.getInstance().displayImage(OaUrl + attachment_id,icon_image);
				icon_image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(ctx, imageview.class);
							intent.putExtra("picurl", OaUrl + attachment_id);
							intent.putExtra("str_imgid", attachment_id);
							intent.putExtra("filename", attachment_name);
							intent.putExtra("type", "message");
							intent.putExtra("Psession", Psession);
							ctx.startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				// Content is HTML; its plain text is tested against the location pattern
				// "lat|lon|label".
				final String str_loccontent = Html.fromHtml(entity.getContent()).toString();
				if(isLocation(str_loccontent)){
					// For "31.2304|121.4737|Main St", latitude is "31.2304", longitude "121.4737"
					// and the label "Main St".
					final String latitude = str_loccontent.substring(0,str_loccontent.indexOf("|"));
					final String lontitude = str_loccontent.substring(str_loccontent.indexOf("|")+1,str_loccontent.lastIndexOf("|"));
					String location = str_loccontent.substring(str_loccontent.lastIndexOf("|")+1);
					
					content_Text.setVisibility(View.GONE);
					location_ll.setVisibility(View.VISIBLE);
					icon_location.setVisibility(View.VISIBLE);
					voicebutton.setVisibility(View.GONE);
					location_text.setText(location);
					playimage.setVisibility(View.GONE);
					icon_location.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ctx,MyBaiduMap.class);
							intent.putExtra("isShowLocation", true);
							// isLocation guarantees that both parts are digits, a dot and digits,
							// so Double.valueOf parses them.
							intent.putExtra("latitude", Double.valueOf(latitude));
							intent.putExtra("lontitude", Double.valueOf(lontitude));
							ctx.startActivity(intent);
						}
					});
				}else{
					voicebutton.setVisibility(View.GONE);
					playimage.setVisibility(View.GONE);
					// Caps the text width at the screen width minus 140 dp; a 1080 px screen at
					// density 3 gives 660 px.
					content_Text.setMaxWidth((int)(screenWidth - 140*density));
					content_Text.setText(Html.fromHtml(entity.getContent()));
					content_Text.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View arg0) {
							// A long press shows the copy button and schedules its hiding after
							// 3000 ms; the Timer thread posts through handler because views may
							// only change on the UI thread.
							Timer timer = new Timer();
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									Message message = new Message();
									message.what = 1;
									handler.sendMessage(message);
								}
							}, 3000);
							btncopy.setVisibility(View.VISIBLE);
							// Returning false leaves the long click unconsumed.
							return false;
						}
					});
					btncopy.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Copies the rendered text, not the raw HTML.
							clipBoard.setText(content_Text.getText());
							btncopy.setVisibility(View.GONE);
						}
					});
				}
			}
			if(itemLayout == R.layout.chata){
				send_timeText.setText(entity.getsend_Time());
			}else{
				send_timeText.setText(entity.getsend_Time());
			}
		
		// The tag is the avatar URL, so the callback finds the view with findViewWithTag; a cache
		// hit is shown at once, otherwise the default avatar shows until then.
		avatar.setTag(avatarurl);
		Drawable cachedImage = asyncImageLoader.loadDrawable(avatarurl,new ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				ImageView imageViewByTag = (ImageView) layout.findViewWithTag(imageUrl);
				if (imageViewByTag != null) {
					imageViewByTag.setImageDrawable(imageDrawable);
				}
			}
		});
		if (cachedImage == null) {
			avatar.setImageResource(R.mipmap.avatar0);
		} else {
			avatar.setImageDrawable(cachedImage);
		}
		return layout;
	}

	@Override
	public int getViewTypeCount() {
		// At least one: a ListView refuses none, as for a chat with no messages yet
		return Math.max(1, list.size());
	}

	/**
	 * Reports non-empty even when list has no entries.
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * POSTs an empty form with the session cookie to messageurl plus the id and saves the body
	 * under Second_PATH. On a non-200 status or a network failure istream stays null, so
	 * ReadInputStream throws a NullPointerException. The IOException catch does not take that; it
	 * leaves after the finally, and doInBackground turns it into a null path.
	 */
	public String getvoicefile(String attachment_id, String attachment_name)
			throws Exception {
		InputStream istream = null;

		HttpPost request = new HttpPost(messageurl + attachment_id);
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		request.addHeader("Cookie", "GOASESSID=" + Psession);
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);

			request.setEntity(entity);


			HttpResponse httpResponse = httpClient.execute(request);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)// 返回码为200时，读取返回数据

			{

				istream = httpResponse.getEntity().getContent();

			}
		} catch (Exception e) {

			e.printStackTrace();

		}

		// The chat folder is made with its parents before the voice folder, which mkdir makes as
		// a single level inside it.
		File tongdaroot = new File(ALBUM_PATH);
		if (!tongdaroot.exists()) {
			tongdaroot.mkdirs();
		}
		File audioRecPath = new File(Second_PATH);
		if (!audioRecPath.exists()) {
			audioRecPath.mkdir();
		}

		File file = voiceFile(audioRecPath, attachment_name);
		try {
			// Read first, so a failed download leaves no empty file to be taken for the saved copy
			byte[] bytes = ReadInputStream(istream);
			file.createNewFile();
			FileOutputStream fileOutputStream;

			fileOutputStream = new FileOutputStream(file);
			try {
				fileOutputStream.write(bytes);
			} finally {
				fileOutputStream.close();
			}

			istream.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Releases the client's connections whether or not the write succeeded.
			httpClient.getConnectionManager().shutdown();
		}
		return file.getPath();
	}

	/**
	 * Reads to end of stream in 1024-byte chunks, holds the whole payload in memory and closes the
	 * input.
	 */
	public static byte[] ReadInputStream(InputStream inputStream)
			throws Exception {

		ByteArrayOutputStream outstream = new ByteArrayOutputStream();

		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			outstream.write(buffer, 0, len);
		}
		inputStream.close();
		return outstream.toByteArray();

	}

	/**
	 * Resolves name inside dir and compares canonical paths, so a name like "../x.amr", which
	 * resolves outside dir, is refused with an IOException.
	 */
	private File voiceFile(File dir, String name) throws IOException {
		File file = new File(dir, name);
		String base = dir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid attachment name: " + name);
		}
		return file;
	}

	/**
	 * Whole-string match: 1–2 integer digits, a dot, 1–6 decimals, a bar, 1–3 integer digits, a
	 * dot, 1–6 decimals, a bar, then any label. A minus sign or a newline in the label makes it
	 * fail.
	 */
	private Boolean isLocation(String message) {
		Pattern p = Pattern.compile("\\d{1,2}\\.\\d{1,6}\\|\\d{1,3}\\.\\d{1,6}\\|.*");
		return p.matcher(message).matches();
	}
}
