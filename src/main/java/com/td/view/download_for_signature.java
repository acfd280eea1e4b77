/*
 * Downloads one file for signing into a temp folder on external storage and returns its path to
 * the caller. onCreate reads the url extra and the stored session, then down_file fetches the file
 * with the session cookie and updates the progress bar and text. On success the absolute path goes
 * back in a filepath extra with DOWNLOAD_SIGNATURE_CODE. On error or Back the result is
 * DOWNLOAD_SIGNATURE_ERROR_CODE.
 */
package com.td.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;

import okhttp3.Call;

public class download_for_signature extends Activity {
	 private String url;
	    private String filename;
	    private String filepath;
		public static String FirstFolder="TongDa";
		public static String SecondFolder="TEMP";
	    private static final String ALBUM_PATH = Environment.getExternalStorageDirectory()+ File.separator +FirstFolder + File.separator;
	    private static final String Second_PATH = ALBUM_PATH +SecondFolder+File.separator;

	    private ProgressBar pb;
	    private TextView tv;
	    
	    int downLoadFileSize;
	    String fileEx;
	    String fileNa;
	    int fileSize;
	    
	    private String phpsessidName;
		private String Psession;
		private SharedPreferences Shared;
	    private Context context;
		private static final int DOWNLOAD_SIGNATURE_CODE=2;
		 private String tag = getClass().getSimpleName();
		
		 public static final int DOWNLOAD_SIGNATURE_ERROR_CODE = 9;
		 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 // Touches outside the dialog-style window do not close it, so a stray tap cannot dismiss
		 // the download.
		 this.setFinishOnTouchOutside(false);
	        setContentView(R.layout.downloadprogress);
	        
	        context=this;
	        phpsessidName=context.getString(R.string.sessid_name);
	        Shared = getSharedPreferences("login", MODE_PRIVATE);
	        Psession = Shared.getString("Psession", "");
	        
	        url = getIntent().getStringExtra("url");
	        // Every download uses the same name, temp.aip, in Second_PATH.
	        filename = "temp.aip";
	        pb = (ProgressBar) findViewById(R.id.down_pb);
	        tv= (TextView) findViewById(R.id.tv);
	        down_file(url);
	        
	        
	}
	
	  public void down_file(String url) {
		  
		  // The cookie is sent as name=value using the session name from resources.
		  // Accept-Encoding identity asks for an uncompressed body, so the total matches the file
		  // size. tag(this) lets onDestroy cancel the request.
		  OkHttpUtils.get().url(url).tag(this).addHeader("Cookie", phpsessidName+"="+Psession).
		 	addHeader("Accept-Encoding", "identity").build().execute(new FileCallBack(Second_PATH, filename)
	        {
                @Override
                public void inProgress(float progress, long total, int id)
                {
                    super.inProgress(progress, total, id);
                    // progress is a fraction from 0 to 1; 0.457 gives 45 percent.
                    int   currProgress = (int) (100 * progress);
                    pb.setProgress(currProgress);
                    tv.setText(getString(R.string.loading_has_beencompleted)+currProgress+"%");
                }

                @Override
                public void onResponse(File file, int i)
                {
                	Intent intent = new Intent();
            		intent.putExtra("filepath",file.getAbsolutePath());
            		// The result codes are custom values, not RESULT_OK, so callers compare
            		// against these constants.
            		setResult(DOWNLOAD_SIGNATURE_CODE, intent);
            		finish();
                }

                @Override
                public void onError(Call call, Exception e, int i)
                {
                	  ToastUtils.show(context,"\u6587\u4ef6\u4e0b\u8f7d\u5931\u8d25: "+e.getMessage());
	                  Log.e(tag, String.valueOf(e.getMessage()));
	                  setResult(DOWNLOAD_SIGNATURE_ERROR_CODE);
	        		finish();
                }
            });
	  }
	  
	  @Override
		protected void onDestroy() {
			// Cancels the request tagged with this activity in down_file.
			OkHttpUtils.getInstance().cancelTag(this);
			super.onDestroy();
		}

	  @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) { 
			// Back sets the error result before the default Back handling closes the activity;
			// onDestroy then cancels the request.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				  Toast.makeText(context,"\u4e0b\u8f7d\u5931\u8d25",Toast.LENGTH_SHORT).show();
				  setResult(DOWNLOAD_SIGNATURE_ERROR_CODE);
			}
			return super.onKeyDown(keyCode, event);
		}

	  
}
