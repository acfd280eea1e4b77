/*
 * Builds each row of a group chat list from a LinkedList of ChatEntity, inflating the entity's own
 * layout into a new LinearLayout on every getView call. The entity's voice flag picks the kind of
 * row: "1" is a voice clip, "2" an image, and anything else is text or, when it matches the
 * location pattern, a place link. Voice clips are looked up under VoiceMessage on external storage
 * and otherwise fetched off the UI thread by getvoicefile with the session cookie. The adapter
 * holds one MediaPlayer, one play flag and one animation shared by all rows, so starting a clip
 * releases the previous player. Avatars load through AsyncImageLoader and are matched back to
 * their ImageView by tag.
 */
package com.td.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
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
import com.td.view.GroupMessageview;
import com.td.view.imageview;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class GroupChatAdapter implements ListAdapter {
	public static String FirstFolder = "TongDa/WeiXun";
	String SecondFolder = "VoiceMessage";
	String ALBUM_PATH = Environment.getExternalStorageDirectory()
			+ File.separator + FirstFolder + File.separator;
	/**
	 * Voice clips are cached here, two folder levels below the external storage root.
	 */
	String Second_PATH = ALBUM_PATH + SecondFolder + File.separator;

	/**
	 * Screen density, used to turn dp sizes into pixels for the voice button and the text width.
	 */
	private float density;
	private String Psession, messageurl;
	private SharedPreferences shared;
	private String OaUrl;
	private LinkedList<ChatEntity> list;
	private Context ctx;
	private ListView listview;
	final ClipboardManager clipBoard;
	/**
	 * Playback state shared by every row: one player, its flag, and the animation of the row last
	 * started.
	 */
	private AnimationDrawable anim;
	private MediaPlayer mp;
	private boolean isplaying = false;
	private int screenWidth;
	private AsyncImageLoader asyncImageLoader;
	private BitmapUtils bitmapUtils;
	/**
	 * OaUrl is read from the "login" preferences and prefixes image URLs; when it is absent it is
	 * empty, and attachment_url is used as it stands.
	 */
	public GroupChatAdapter(GroupMessageview context,
			LinkedList<ChatEntity> list, ListView listview, String Psession,
			String messageurl, float density, int screenWidth) {
		clipBoard = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		ctx = context;
		this.screenWidth = screenWidth;
		this.list = list;
		this.Psession = Psession;
		this.messageurl = messageurl;
		this.density = density;
		bitmapUtils = new BitmapUtils(ctx);
		shared = ctx.getSharedPreferences("login", Context.MODE_PRIVATE);
		OaUrl = shared.getString("OaUrl", "");
		asyncImageLoader = new AsyncImageLoader();
		this.listview = listview;
	}

	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * No row is selectable as a whole; taps and long presses reach only the listeners set on views
	 * inside a row.
	 */
	public boolean isEnabled(int arg0) {
		return false;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {

	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {

	}

	@Override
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatEntity entity = list.get(position);
		final int itemLayout = entity.getLayoutID(); // 获得ChatEntity中保存的数据显示样式
		final LinearLayout layout = new LinearLayout(ctx);
		LayoutInflater vi =(LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi.inflate(itemLayout, layout,true);
		final TextView durationText = (TextView) layout.findViewById(R.id.textduration);
		final TextView content_Text = (TextView) layout.findViewById(R.id.txvInfo);
		TextView send_timeText = (TextView) layout.findViewById(R.id.send_timeText);
		final ImageView avatar = (ImageView) layout.findViewById(R.id.avatar);
		final Button voicebutton = (Button) layout.findViewById(R.id.button1);
		final ImageView playimage = (ImageView) layout.findViewById(R.id.imageView2);
		LinearLayout location_ll = (LinearLayout) layout.findViewById(R.id.location_ll);
		ImageView icon_location = (ImageView) layout.findViewById(R.id.icon_location);
		TextView location_text = (TextView) layout.findViewById(R.id.location_text);
		final ImageView icon_image = (ImageView) layout.findViewById(R.id.icon_image);
		final Button btncopy = (Button) layout.findViewById(R.id.btncopy);
		TextView send_nameText = (TextView) layout.findViewById(R.id.send_nameText);
		final String avatarurl = entity.getavatar_Url();
		final String msg_type_name = entity.getMsg_type_name();
		final String send_name = entity.getSend_name();
		final String isvoicemsg = entity.getisvoicemsg();
		final String attachment_url = entity.getattachment_url();
		final String attachment_name = entity.getattachment_name();

		send_nameText.setVisibility(View.VISIBLE);
		send_nameText.setText(send_name);
		 // Created here on the UI thread so that the timer below, which runs on its own thread,
		 // can hide the copy button through it.
		 final Handler handler = new Handler() {  
		        @Override  
		        public void handleMessage(Message msg) {  
		            super.handleMessage(msg);  
		                if (msg.what > 0) {  
		                	btncopy.setVisibility(View.GONE);
		                }  
		        };  
		    }; 
		anim = new AnimationDrawable();
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btncopy.setVisibility(View.GONE);
			}
		});
		if (isvoicemsg.equals("1")) {
			// Width follows the duration in seconds. Under 5 gives 75 dp, 5 to 9 gives 15 dp per
			// second (7 gives 105 dp), and 10 or more is capped at 150 dp; an empty duration
			// counts as 0.
			int duration = Integer.parseInt(!TextUtils.isEmpty(entity.getDuration()) ? entity.getDuration() : "0");
			if (duration < 5) {
				voicebutton.setWidth((int) (75 * density));
			} else if (duration > 4 && duration < 10) {
				voicebutton.setWidth((int) (duration * 15 * density));
			} else {
				voicebutton.setWidth((int) (150 * density));
			}
			content_Text.setVisibility(View.GONE);
			durationText.setVisibility(View.VISIBLE);
			durationText.setText(entity.getDuration() + "\"");
			voicebutton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					// A tap while playing pauses. The next tap builds a new player and starts the
					// clip from the beginning rather than resuming.
					if (isplaying) {
						mp.pause();
						isplaying = false;
						anim.stop();
					} else {
						// A paused or failed player is let go before the next one.
						if (mp != null) {
							mp.release();
						}
						mp = new MediaPlayer();
						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							// The player passed here is the one that finished; after it is
							// released, the play icon is reset to the resource for this row's
							// layout.
							public void onCompletion(MediaPlayer mp) {
								mp.release();
								anim.stop();
								isplaying = false;
								if (itemLayout == R.layout.group_chata) {
									playimage.setBackgroundResource(R.drawable.voiceplaya);
								} else {
									playimage.setBackgroundResource(R.drawable.voiceplayb);
								}

							}
						});
						// The play icon's background is taken as the AnimationDrawable that runs
						// while the clip plays.
						anim = (AnimationDrawable) playimage.getBackground();
						new AsyncTask<Void, Void, String>() {
							@Override
							protected String doInBackground(Void... args) {
						try {
							File file = resolveAttachment(new File(Second_PATH), attachment_name);
							if (file.exists()) { // 缓存文件存在，直接读取缓存文件
								return file.getPath();
							}
							return getvoicefile(attachment_url,attachment_name);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
							}

							@Override
							protected void onPostExecute(String voicefile) {
						// Runs on the UI thread. A null path makes FileInputStream throw, which is
						// caught here, so nothing plays. The descriptor may be closed once
						// setDataSource has returned.
						try {
							FileInputStream fis = new FileInputStream(voicefile);
							try {
								mp.setDataSource(fis.getFD());
							} finally {
								fis.close();
							}
							mp.prepare();
							mp.start();
							isplaying = true;
							// start has no effect on an animation that is already running, so
							// stopping it first makes it restart from its first frame.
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
		} 
		else if (isvoicemsg.equals("2")) {
			icon_image.setVisibility(View.VISIBLE);
			content_Text.setVisibility(View.GONE);
			voicebutton.setVisibility(View.GONE);
			playimage.setVisibility(View.GONE);
			// The decoded URL feeds the image loader, while the viewer started below receives the
			// undecoded one.
			String url = OaUrl+attachment_url;
			try {
				// UTF-8 is always supported, so in practice this catch does not run; if it did,
				// the undecoded URL would be kept.
				url = URLDecoder.decode(url, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			ImageLoader.getInstance().displayImage(url, icon_image);
			icon_image.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					try {
						Intent intent = new Intent(ctx,
								imageview.class);
						intent.putExtra("picurl", OaUrl+attachment_url);
						intent.putExtra("filename", attachment_name);
						intent.putExtra("type", "message");
						intent.putExtra("Psession", Psession);
						ctx.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
		}

		else {
			// The HTML body is turned into plain text first, so location detection sees the text
			// without markup.
			String str_loccontent = Html.fromHtml(entity.getContent())
					.toString();
			if (isLocation(str_loccontent)) {
				// A location reads latitude|longitude|label: "39.91|116.40|Park" gives latitude
				// "39.91", lontitude "116.40" and the label "Park".
				final String latitude = str_loccontent.substring(0,
						str_loccontent.indexOf("|"));
				final String lontitude = str_loccontent.substring(
						str_loccontent.indexOf("|") + 1,
						str_loccontent.lastIndexOf("|"));
				final String location = str_loccontent
						.substring(str_loccontent.lastIndexOf("|") + 1);
				content_Text.setVisibility(View.GONE);
				icon_location.setVisibility(View.VISIBLE);
				voicebutton.setVisibility(View.GONE);
				playimage.setVisibility(View.GONE);
				location_ll.setVisibility(View.VISIBLE);
				location_text.setText(location);
				icon_location.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// The coordinates are parsed to doubles only when the icon is tapped.
						Intent intent = new Intent(ctx, MyBaiduMap.class);
						intent.putExtra("isShowLocation", true);
						intent.putExtra("latitude",
								Double.valueOf(latitude));
						intent.putExtra("lontitude",
								Double.valueOf(lontitude));
						ctx.startActivity(intent);
					}
				});
			} else {
				voicebutton.setVisibility(View.GONE);
				playimage.setVisibility(View.GONE);
				// The text may use the screen width less 140 dp.
				content_Text.setMaxWidth((int) (screenWidth - 140 * density));
				content_Text.setText(Html.fromHtml(entity.getContent()));
				content_Text.setOnLongClickListener(new View.OnLongClickListener() {

					public boolean onLongClick(View arg0) {
						// Each long press starts a new Timer whose task sends what=1 to the
						// handler after 3000 ms, hiding the copy button again. Returning false
						// leaves the long press unconsumed.
						Timer timer = new Timer();//设置计时器
				        timer.schedule(new TimerTask() {
				            @Override
				            public void run() {
				                Message message = new Message();
				                message.what= 1;
				                handler.sendMessage(message);
				            }
				        }, 3000);
						btncopy.setVisibility(View.VISIBLE);
						return false;
					}
				});
				btncopy.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// Copies the displayed text as rendered from the HTML.
						clipBoard.setText(content_Text.getText());
						btncopy.setVisibility(View.GONE);
					}
				});
			}

		}
		
		
		// Layout chata puts the time before the type name; every other layout puts the type name
		// first.
		if (itemLayout == R.layout.chata) {
			send_timeText.setText(entity.getsend_Time() + "  "+ msg_type_name);
		} else {
			send_timeText.setText(msg_type_name + "  "+ entity.getsend_Time());
		}
		
		// The tag lets the callback find this ImageView by URL inside this row's layout. If the
		// loader has no cached drawable yet, the default avatar shows until the callback sets the
		// image.
		avatar.setTag(avatarurl);
		Drawable cachedImage = asyncImageLoader.loadDrawable(avatarurl,new AsyncImageLoader.ImageCallback() {

					public void imageLoaded(Drawable imageDrawable,String imageUrl) {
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
	public int getItemViewType(int position) {
		// Each position is its own view type, and the position stays below getViewTypeCount as
		// long as it is below list.size().
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// At least one: a ListView refuses none, as for a chat with no messages yet
		return Math.max(1, list.size());
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * Posts an empty form to messageurl + attachment_url with the session in a GOASESSID cookie,
	 * saves the body in the voice folder under the attachment name, and returns that path. A
	 * non-200 status or a request exception leaves istream null. It is called from the background
	 * task, so it may block.
	 */
	public String getvoicefile(String attachment_url,String attachment_name) throws Exception {
		InputStream istream = null;
		HttpPost ContentRequest = new HttpPost(messageurl + attachment_url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		ContentRequest.addHeader("Cookie", "GOASESSID=" + Psession);
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			ContentRequest.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(ContentRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				istream = httpResponse.getEntity().getContent();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The chat folder is made with its parents (TongDa/WeiXun) before the voice folder, which
		// mkdir makes as one level inside it.
		File tongdaroot = new File(ALBUM_PATH);
		if (!tongdaroot.exists()) {
			tongdaroot.mkdirs();
		}
		File audioRecPath = new File(Second_PATH);
		if (!audioRecPath.exists()) {
			audioRecPath.mkdir();
		}
		File file = resolveAttachment(audioRecPath, attachment_name);
		try {
			// Read first, so a failed download leaves no empty file to be taken for the saved copy
			byte[] bytes = ReadInputStream(istream);
			file.createNewFile();// 新建文件
			FileOutputStream fileOutputStream = new FileOutputStream(file);// 建立一个可存取字节的文件
			try {
				fileOutputStream.write(bytes);// 将字节写入文件
			} finally {
				fileOutputStream.close();
			}
			istream.close(); // 关闭输入流
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The client is shut down after the write, whether or not the write succeeded.
			httpClient.getConnectionManager().shutdown();
		}
		return file.getPath();
	}

	/**
	 * Buffers the same way as in DownloadFile: reads of up to 1024 bytes until -1, after which the
	 * stream is closed here.
	 */
	public static byte[] ReadInputStream(InputStream inputStream)
			throws Exception {
		ByteArrayOutputStream outstream = new ByteArrayOutputStream(); // 新建一个内存输出流
		byte[] buffer = new byte[1024]; // 新建内存缓存数组
		int len = -1; // 输入流长度
		while ((len = inputStream.read(buffer)) != -1) // 循环读入数据，数据长度保留到len
		{
			outstream.write(buffer, 0, len); // 将缓存数组的数据输出到输出流
		}
		inputStream.close(); // 关闭输入流
		return outstream.toByteArray();
	}

	/**
	 * Rejects names whose canonical path leaves dir, such as "../x", by comparing the result
	 * against dir's canonical path plus a separator.
	 */
	private static File resolveAttachment(File dir, String name) throws IOException {
		File file = new File(dir.getPath() + "/" + name);
		String base = dir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid attachment name: " + name);
		}
		return file;
	}

	/**
	 * The pattern needs 1–2 integer digits, a dot and 1–6 decimals, a bar, then 1–3 integer digits
	 * and 1–6 decimals, a bar, then any label. A minus sign or extra decimals fail the match, so
	 * "39.9|-74.0|X" is shown as text.
	 */
	private Boolean isLocation(String message) {
		Pattern p = Pattern.compile("\\d{1,2}\\.\\d{1,6}\\|\\d{1,3}\\.\\d{1,6}\\|.*");
		return p.matcher(message).matches();
	}

}
