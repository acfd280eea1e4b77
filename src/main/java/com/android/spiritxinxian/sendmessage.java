/*
 * Composes a text or voice message to a chosen list of receivers and sends it to the server stored
 * at login. The receivers live in choosedhuman, a list of maps keyed by "user_uid", "user_name"
 * and related fields. That list is filled from a reply intent in onCreate or from
 * Tree_Structure_Activity in onActivityResult, and initreceiver shows it as removable buttons. For
 * each send the list is joined into a comma-separated uid string. OnSend posts typed text through
 * SendMessegeTask; voice is recorded to an AMR file while btnsendvoice is held and then uploaded
 * by UploadVoice.
 */
package com.android.spiritxinxian;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrofen.tree_structure.Tree_Structure_Activity;
import com.td.lib.BaseActivity;
import com.td.lib.CommonUtils;
import com.td.lib.UploadFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class sendmessage extends BaseActivity  {

    public static String FirstFolder = "TongDa/WeiXun";
    public static String SecondFolder = "MessageVoice";

    /**
     * Built once when the class loads, from the external storage root plus FirstFolder.
     * Second_PATH nests SecondFolder beneath it, and each recording goes there.
     */
    private static final String ALBUM_PATH = Environment.getExternalStorageDirectory() + File.separator + FirstFolder + File.separator;
    private static final String Second_PATH = ALBUM_PATH + SecondFolder + File.separator;
    private static final int ADD_RECEIVER_CODE = 2;

    private static String phpsessidName;
    private String Psession;
    private String OaUrl;
    private String weburl;
    private String uploadurl;
    /**
     * Recording state switch. "talk" means a long press should start recording, and "listen" means
     * lifting the finger should stop and upload.
     */
    private String flag = "talk";

    private EditText editContent;
    private LinearLayout receiverRow1;
    private LinearLayout receiverRow2;
    private LinearLayout receiverRow3;
    private SharedPreferences Shared;
    private MediaRecorder mediaRecorder;
    private ProgressDialog mpDialog;
    private File audioRecFile;
    private AnimationDrawable anim;
    private ImageView image;
    private Button btnsendvoice;
    /**
     * Length of the last recording in milliseconds as reported by MediaPlayer, or 0 when the file
     * could not be opened; it is sent along with the upload.
     */
    private int recordduration;

    /**
     * Selected receivers in display and send order. Index positions matter because each receiver
     * button stores its index as its tag.
     */
    ArrayList<Map<String, Object>> choosedhuman = new ArrayList<Map<String, Object>>();
    HashMap<String, String> hmap = new HashMap<String, String>();
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sendmessage);

        phpsessidName = getString(R.string.sessid_name);

        Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
        uploadurl = getString(R.string.url_uploadvoice);
        weburl = getString(R.string.url_sendmessage);
        OaUrl = Shared.getString("OaUrl", "");
        Psession = Shared.getString("Psession", "");

        receiverRow1 = (LinearLayout) findViewById(R.id.linearLayout1);
        receiverRow2 = (LinearLayout) findViewById(R.id.linearLayout4);
        receiverRow3 = (LinearLayout) findViewById(R.id.linearLayout5);
        editContent = (EditText) findViewById(R.id.editContent);
        btnsendvoice = (Button) findViewById(R.id.btnsendvoice);

        image = (ImageView) findViewById(R.id.imageView1);

        btnsendvoice.setBackgroundResource(R.drawable.btn_background);
        // Returning true consumes the long click. The touch listener below returns false, so the
        // long press still gets detected.
        btnsendvoice.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                flag = "talk";
                setImageButtonBackground();
                return true;
            }
        });
        btnsendvoice.setOnTouchListener(new MyClickListener());

        InitProgress();

        // Reply mode: an extra of 1 pre-selects the single sender passed in. Its uid also fills
        // "user_id", and its role and department names are left empty.
        chooseintent = getIntent().getIntExtra("chooseintent",0);
        if(chooseintent==1){
            Intent intent = getIntent();
            String user_name = intent.getStringExtra("user_name");
            String user_uid = intent.getStringExtra("user_uid");
            System.out.println("user_uid="+user_uid);
            Map<String, Object> replymap = new HashMap<String, Object>();
            replymap.put("user_name",user_name);
            replymap.put("user_uid",user_uid);
            replymap.put("user_id",user_uid);
            replymap.put("priv_name","");
            replymap.put("dept_name","");
            choosedhuman.add(replymap);

            initreceiver();
        }
    }
    /**
     * Declared after onCreate but initialised with the instance, so it is 0 before onCreate reads
     * the extra.
     */
    private int chooseintent = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ADD_RECEIVER_CODE) {
            ArrayList<Map<String, Object>> choosed = new ArrayList<Map<String, Object>>();

            if (data != null) {
                choosed = (ArrayList<Map<String, Object>>) data.getSerializableExtra("mChoosedItems");
                choosedhuman = (ArrayList<Map<String, Object>>)choosed.clone();
                System.out.println("choosedhuman="+choosedhuman);
                initreceiver();
            }
        }
    }

    public void OnBackToList(View view) {
        finish();
    }

    public void OnSend(View view) {
        String content = editContent.getText().toString();
        // Empty text only shows a toast. The receiver list is not checked here; SendMessegeTask
        // reports an empty list only after the request has been sent.
        if (content.length() == 0) {
            Toast.makeText(this, R.string.enter_sendcontent, Toast.LENGTH_SHORT).show();
        }
        else {
            String receiver = "";
            // Joins uids with commas and no trailing comma. For example, uids "5" and "12" give
            // "5,12", and an empty list gives "".
            for (int i = 0; i < choosedhuman.size(); i++) {
                receiver += choosedhuman.get(i).get("user_uid");
                if (i < choosedhuman.size() - 1) {
                    receiver += ",";
                }
            }

            new SendMessegeTask().execute(receiver, content);
        }
    }

    /**
     * Only UploadVoice shows this spinner; the text send runs without it.
     */
    private void InitProgress() {
        String sending_please_wait = getString(R.string.sending_please_wait);

        mpDialog = new ProgressDialog(this);
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mpDialog.setMessage(sending_please_wait);
        mpDialog.setIndeterminate(false);
    }

    /**
     * Rebuilds the three receiver rows from choosedhuman. Indices 0 to 2 go to the first row and 3
     * to 6 to the second. At index 7 a single "······" marker goes to the third row and the loop
     * stops. For example, nine receivers show 3 buttons, 4 buttons and the marker.
     */
    public void initreceiver() {
        receiverRow1.removeAllViews();
        receiverRow2.removeAllViews();
        receiverRow3.removeAllViews();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
        lp.leftMargin = 5;
        lp.rightMargin = 5;
        lp.topMargin = 5;
        for (int i = 0; i < choosedhuman.size(); i++) {

            if (i < 3) {
                String receivename = (String) choosedhuman.get(i).get("user_name");
                Button button = new Button(this);
                button.setTag(i);
                button.setText(receivename);
                button.setTextColor(Color.WHITE);
                button.setBackgroundResource(R.drawable.btn_back);
                receiverRow1.addView(button, lp);
                button.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // The tag is unboxed to int, so remove deletes by position, not by object.
                        // The full rebuild that follows renumbers every remaining button's tag so
                        // later taps stay correct.
                        int tag = (Integer) v.getTag();
                        choosedhuman.remove(tag);
                        receiverRow1.removeView(v);
                        initreceiver();
                    }

                });
            }
            if (i > 2 && i < 7) {
                String receivename = (String) choosedhuman.get(i).get("user_name");
                Button button = new Button(this);
                button.setTag(i);
                button.setText(receivename);
                button.setTextColor(Color.WHITE);
                button.setBackgroundResource(R.drawable.btn_back);
                receiverRow2.addView(button, lp);

                button.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        int tag = (Integer) v.getTag();
                        choosedhuman.remove(tag);
                        receiverRow2.removeView(v);
                        initreceiver();
                    }
                });
            }
            if (i > 6) {
                TextView text = new TextView(this);
                text.setTextSize(14);
                text.setTextColor(Color.rgb(38, 38, 38));
                text.setText("······");
                receiverRow3.addView(text, lp);
                break;
            }
        }
    }

    public void AddReceiver(View view) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // Passes the current selection so the picker can start from it. The picker's answer comes
        // back through onActivityResult under the same request code.
        bundle.putSerializable("choosed", choosedhuman);
        intent.putExtras(bundle);
        intent.putExtra("request", 1);
        intent.putExtra("type", "message");
        intent.setClass(this, Tree_Structure_Activity.class);
        startActivityForResult(intent, ADD_RECEIVER_CODE);
    }

    private void startRecording() {
        // Without writable external storage the user gets an alert and no recording starts.
        if (!CommonUtils.isSdCardAvailable() || CommonUtils.isSdCardReadOnly()) {
            sdcardalert();
            return;
        }
        File tongdaroot = new File(ALBUM_PATH);
        if (!tongdaroot.exists()) {
            // The top folder may need several levels, so mkdirs is used. The voice subfolder is a
            // single level under a parent just ensured, so mkdir is enough.
            tongdaroot.mkdirs();
        }
        File audioRecPath = new File(Second_PATH);
        if (!audioRecPath.exists()) {
            audioRecPath.mkdir();
        }
        try {

            if (audioRecPath != null && CommonUtils.isSdCardStorageAvailable()) {
                //返回从 1970 年 1 月 1 日至今的毫秒数
                long time = System.currentTimeMillis();
                String recordtime = String.valueOf(time);

                // The file name embeds the start time in milliseconds, so separate recordings get
                // different names.
                audioRecFile = new File((audioRecPath.getPath()) + "/" + "R_6_" + recordtime + ".amr");

                audioRecFile.createNewFile();

                // MediaRecorder needs source, format, encoder and output file set in this order
                // before prepare and start; otherwise it throws IllegalStateException. The AMR_NB
                // format matches the .amr name.
                mediaRecorder = new MediaRecorder();
                //设置音频录入源 mediaRecorder.
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                //设置录制视频或者音频的输出格式 mediaRecorder.
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                //设置音频的编码格式 mediaRecorder.
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                //设置录制的视频或者音频保存的文件 mediaRecorder.
                mediaRecorder.setOutputFile(audioRecFile.getAbsolutePath());
                //开始捕获并编码数据到 setOutputFile() 指定的文件 mediaRecorder.
                mediaRecorder.prepare();
                mediaRecorder.start();

                anim = new AnimationDrawable();
                image.setVisibility(View.VISIBLE);
                // Uses the image's background as the animation. Stopping it first makes start
                // restart it from its first frame.
                anim = (AnimationDrawable) image.getBackground();
                anim.stop();
                anim.start();
            }
        } catch (IOException e) {
            //创建文件或准备录音失败
            e.printStackTrace();
            // On a failed create or prepare, the half-set-up recorder is released and cleared, so
            // stopRecording treats it as no recording.
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }

    }

    private void stopRecording() {
        // audioRecFile stays null until startRecording creates a file, and mediaRecorder is null
        // unless a recording was started; otherwise a release does nothing.
        if (audioRecFile != null && mediaRecorder != null) {
            //停止记录 mediaRecorder.
            mediaRecorder.stop();
            //释放记录 mediaRecorder.
            mediaRecorder.release();
            mediaRecorder = null;
            //停止开始的动画 anim.
            anim.stop();
            //设置为不可见 image.
            image.setVisibility(View.GONE);

            // Opens the saved file only to read its length, then releases the player. If create
            // returns null, the duration is sent as 0.
            MediaPlayer mp = MediaPlayer.create(this, Uri.parse(audioRecFile.getPath()));
            //获取音频的播放时间 recordduration.
            if (mp != null) {
                recordduration = mp.getDuration();
                mp.release();
            } else {
                recordduration = 0;
            }

            new UploadVoice().execute();
            mpDialog.show();
        }
    }

    /**
     * Shared by the long-press and touch-up handlers, which set flag first. With no receivers
     * chosen, "talk" only shows a toast and records nothing.
     */
    public void setImageButtonBackground() {
        //当前状态为记录
        if ("talk".equals(flag)) {
            // The button look and the indicator image are switched for both states, even when
            // recording then fails to start.
            btnsendvoice.setBackgroundResource(R.drawable.btn_back);
            image.setVisibility(View.VISIBLE);
            if (choosedhuman.size() == 0) {
                Toast.makeText(this, R.string.select_the_messager, Toast.LENGTH_SHORT).show();
            } else {
                startRecording();
            }
        }
        //当前状态为停止录音并上传
        else if ("listen".equals(flag)) {
            btnsendvoice.setBackgroundResource(R.drawable.btn_background);
            image.setVisibility(View.GONE);
            stopRecording();
        }
    }

    public void sdcardalert() {
        String recordingfailed = getString(R.string.recordingfailed);
        String checkSD = getString(R.string.checkSD);

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle(recordingfailed);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(checkSD);
        builder.setPositiveButton(R.string.confirm, null);
        builder.create().show();
    }

    class MyClickListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // Only finger-up is handled. A release before any long press still calls
                // stopRecording, which does nothing while mediaRecorder is null.
                case MotionEvent.ACTION_UP:
                    flag = "listen";
                    setImageButtonBackground();
                    break;
            }
            return false;
        }

    }

    private class UploadVoice extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... arg0) {
            // Builds the same comma-separated uid string as OnSend, from the list as it stands
            // when the upload runs.
            String receiver = "";
            for (int i = 0; i < choosedhuman.size(); i++) {
                receiver += choosedhuman.get(i).get("user_uid");
                if (i < choosedhuman.size() - 1) {
                    receiver += ",";
                }
            }
            // Sends the recorded file with its duration, session and receivers to OaUrl +
            // uploadurl, and returns the server's reply text for onPostExecute.
            return UploadFile.uploadVoice(OaUrl + uploadurl, recordduration, Psession, receiver, audioRecFile.getPath());
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            mpDialog.cancel();

            try {
                JSONObject json = new JSONObject(result);
                String status = json.getString("status");
                // Any case of "ok" counts as success and closes the screen. Another status shows a
                // failure toast. An unparseable reply also shows the failure toast.
                if("ok".equalsIgnoreCase(status))
                {
                    Toast.makeText(sendmessage.this, R.string.sendsuccessfully, Toast.LENGTH_SHORT).show();
                    finish();
                }else{
                    Toast.makeText(sendmessage.this, R.string.sendfailed, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(sendmessage.this, R.string.sendfailed, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Returns the server reply on HTTP 200 and null otherwise. onPostExecute closes the screen
     * after a reply when receivers exist, shows a failure toast without a reply, and stays open
     * with a toast when there are none.
     */
    class SendMessegeTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // params order is fixed by OnSend: receivers first, then text.
            String receiver = params[0];
            String content = params[1];

            System.out.println("sendmessage-------receiver======"+receiver);
            Log.d("receiver", receiver);
            Log.d("content", content);

            HttpPost sendRequest = new HttpPost(OaUrl + weburl);
            sendRequest.setHeader("Cookie", phpsessidName + "=" + Psession);
            List<NameValuePair> requestParams = new ArrayList<NameValuePair>();

            // Form fields CONTENT and DEST_UID are encoded as UTF-8 and sent with the session
            // cookie, like the other posts in this app.
            requestParams.add(new BasicNameValuePair("CONTENT", content));
            requestParams.add(new BasicNameValuePair("DEST_UID", receiver));

            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpEntity entity = new UrlEncodedFormEntity(requestParams, HTTP.UTF_8);
                sendRequest.setEntity(entity);
                HttpResponse httpResponse = httpClient.execute(sendRequest);

                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = EntityUtils.toString(httpResponse.getEntity());
                    Log.i("sendmessage", "result:" + result);
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // A client is created per send, so its connection manager is shut down whether the
                // post succeeded, got another status or threw.
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            if (choosedhuman.size() == 0) {
                Toast.makeText(sendmessage.this, R.string.select_the_recipient, Toast.LENGTH_SHORT).show();
            } else if (result == null) {
                Toast.makeText(sendmessage.this, R.string.sendfailed, Toast.LENGTH_SHORT).show();
            } else {
                finish();
            }
        }
    }
}
