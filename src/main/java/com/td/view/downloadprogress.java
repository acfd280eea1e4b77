/*
 * Downloads one file over HTTP into external storage while showing a progress bar, then finishes
 * and hands the saved path back as its result. onCreate reads the URL, the file name and an
 * optional save folder from the launching Intent, then starts a background thread that runs
 * down_file. down_file streams the response to disk and reports each stage as a numbered message
 * through sendMsg. The handler runs on the UI thread and is the only place where views are updated
 * or the result is set. On failure, the result carries an empty filepath extra.
 */
package com.td.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class downloadprogress extends Activity {
	public static String FirstFolder ="TongDa";
	public static String SecondFolder="DownloadFiles";
	private static final String ALBUM_PATH = Environment
			.getExternalStorageDirectory() + File.separator + FirstFolder+File.separator;
	/**
	 * Static, so every instance shares it; onCreate reassigns it on each launch.
	 */
	private static String Second_PATH = ALBUM_PATH+SecondFolder +File.separator;
	private SharedPreferences Shared;
	private String phpsessidName;
	private Thread downloadthread;
	private ProgressBar pb;
	private TextView tv;
	private String Psession;

	private String url, filepath,filename;
	private String editSecond_PATH=null;
	/**
	 * Written by the download thread and read by the handler to size the progress bar and compute
	 * the percentage.
	 */
	int fileSize;
	int downLoadFileSize;
	String fileNa;
	String fileEx;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFinishOnTouchOutside(false);
		setContentView(R.layout.downloadprogress);
		phpsessidName = getString(R.string.sessid_name);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		setFinishOnTouchOutside(false);
		Psession = Shared.getString("Psession", "");
		final Intent intentcheck = getIntent();
		/* 取得传入的网址字串参数 */
		url = intentcheck.getStringExtra("url");
		filename=intentcheck.getStringExtra("filename");//文件名
		editSecond_PATH=intentcheck.getStringExtra("editPath");//自定义文件储存路径
		System.out.println("获取的editPath为:"+editSecond_PATH);
		// A caller-supplied folder replaces the default. The else branch must reset it because the
		// static field may still hold the custom folder from an earlier launch.
		if(editSecond_PATH != null){
			Second_PATH = editSecond_PATH;
		} else {
			Second_PATH = ALBUM_PATH+SecondFolder +File.separator;
		}
		pb = (ProgressBar) findViewById(R.id.down_pb);
		tv = (TextView) findViewById(R.id.tv);
		// RuntimeException covers a rejected file name, an unknown size and a missing stream, and
		// maps to -2, which shows a toast. IOException maps to -1, which finishes silently.
		downloadthread = new Thread() {
			public void run() {
				try {
					down_file(url);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					sendMsg(-1);
					e.printStackTrace();
				}
				catch(RuntimeException e){
					sendMsg(-2);
					e.printStackTrace();
				}
			}
		};
		downloadthread.start();
	}

	/**
	 * Creates the folders, checks that the file lands inside the target folder, and requests the
	 * URL with the session cookie. It needs a 200 response with a positive length, then copies the
	 * body in chunks of up to 1024 bytes and posts progress after each one.
	 */
	public void down_file(String url) throws IOException {
		String unable_get_filesize = getString(R.string.unable_get_filesize);
		// mkdir creates a single level, so the parent folder is made before Second_PATH.
		File folder = new File(ALBUM_PATH);
		if (!folder.exists()) {
			folder.mkdir();
		}
		File folder2 = new File(Second_PATH);
		if (!folder2.exists()) {
			folder2.mkdir();
		}
		filepath = folder2 + "/" + filename;
		String folderPath = folder2.getCanonicalPath();
		String targetPath = new File(filepath).getCanonicalPath();
		// Comparing canonical paths rejects names that leave the folder. For example, "../a.txt"
		// resolves to the folder's parent, which does not start with the folder path plus a
		// separator. The trailing separator also stops a sibling such as "DownloadFilesX" from
		// matching.
		if (!targetPath.startsWith(folderPath + File.separator)) {
			throw new RuntimeException("invalid file name: " + filename);
		}
		
		//取文件大小
		InputStream is = null;
		HttpGet httpGet = new HttpGet(url);
		httpGet.setHeader("Cookie", phpsessidName + "=" + Psession);
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				is = httpResponse.getEntity().getContent();		
				// An unknown content length is -1, which the check below turns into an error.
				fileSize=(int)httpResponse.getEntity().getContentLength();
			}
		} catch (Exception e) {
			sendMsg(-1);
			Log.e("tag", "error: " + e.getMessage(), e);
		}
		// A non-200 status leaves the stream null and fileSize at its previous value, which is 0
		// on the first download, so one of these two checks throws.
		if (fileSize <= 0) {
			httpClient.getConnectionManager().shutdown();
			throw new RuntimeException(unable_get_filesize);
		}
		if (is == null) {
			httpClient.getConnectionManager().shutdown();
			throw new RuntimeException("stream is null");
		}
		//取要下载的文件
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filepath);
			System.out.println("保存路径为:::::::::::::::::"+filepath);
			byte[] buf = new byte[1024];
			downLoadFileSize = 0;
			// Message 0 is posted before any bytes arrive so the bar's maximum is set first.
			sendMsg(0);
			while (true) {
				int numread = is.read(buf);
				if (numread == -1) {
					//完成保存操作
					sendMsg(2);
					break;
				}
				fos.write(buf, 0, numread);
				downLoadFileSize += numread;
				sendMsg(1);
			}
		} finally {
			// Runs on success and on a failed write: it closes the stream, shuts the client down
			// and then closes the file.
			try {
				is.close();
			} catch (Exception e) {
				sendMsg(-1);
				Log.e("tag", "error: " + e.getMessage(), e);
			}
			httpClient.getConnectionManager().shutdown();
			if (fos != null) {
				fos.close();
			}
		}
	}
	@Override
	public boolean onKeyDown(int KeyCode, KeyEvent event) {
		// Back returns an empty filepath, which the caller treats as a failed download.
		if (KeyCode == KeyEvent.KEYCODE_BACK) {
		    Intent intenterr =new Intent();
		    intenterr.putExtra("filepath", "");
			setResult(0, intenterr); 
			this.finish();
		}
		return super.onKeyDown(KeyCode, event);
	}
	/**
	 * Created while the activity is constructed on the UI thread, so messages sent from the
	 * download thread are handled there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				// There is no break here, so the first message also sets the initial progress
				// text.
				case 0:
					pb.setMax(fileSize);
					// 继续更新进度显示
				case 1:
					String loading_has_beencompleted=getString(R.string.loading_has_beencompleted);
					pb.setProgress(downLoadFileSize);
					// Multiplying by 1.0 forces floating-point division; for example, 512 of 2048
					// bytes gives 0.25 × 100 = 25%.
					int result = (int) (downLoadFileSize / (fileSize * 1.0) * 100);
					tv.setText(loading_has_beencompleted+ result + "%");
					break;
				case 2:
					Toast.makeText(downloadprogress.this, 
							"文件已保存到:" + filepath, Toast.LENGTH_LONG)
							.show();
					FileNameMap fileNameMap = URLConnection.getFileNameMap();
					// The MIME type is looked up from the file name after special characters are
					// stripped, and it goes back to the caller with the path.
					String mimetype =fileNameMap.getContentTypeFor(StringFilter(filepath));//文件类型
					Intent intent = new Intent();
					intent.putExtra("filepath", filepath);
					intent.putExtra("mimetype", mimetype);
					setResult(0, intent);
					downloadprogress.this.finish();
					break;
				case -1:
					Intent intenterr =new Intent();
					intenterr.putExtra("filepath", "");
					setResult(0, intenterr); 
					downloadprogress.this.finish();
					break;
				case -2:
					Toast.makeText(downloadprogress.this, 
							"无此文件:\n"+url, Toast.LENGTH_LONG)
							.show();
					Intent intenterr2 =new Intent();
					intenterr2.putExtra("filepath", "");
					setResult(0, intenterr2); 
					downloadprogress.this.finish();
				}
			}
			super.handleMessage(msg);
		}
	};

	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}

	/**
	 * Removes each character in the ASCII and full-width punctuation class below, then trims
	 * surrounding whitespace.
	 */
	public static String StringFilter(String str) {
		// 清除掉所有特殊字符
			String regEx="[`~!@#$%^&*()+=|{}':;',\\[\\]<>?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(str);
			return m.replaceAll("").trim();
	}
}
