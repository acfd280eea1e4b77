/*
 * Hosts a JavaScript-enabled WebView that loads detail_url with the stored session cookie and
 * registers this activity as the page's "Android" bridge. The page builds the native title bar,
 * starts downloads and image views, and opens voice recording or playback through bridge calls,
 * and the native side answers by running page functions through javascript: URLs. A voice
 * recording starts on long press and a sampler thread feeds volume levels to voiceHandler until
 * release, when RECODE_STATE changes under the activity lock. After release, an AsyncTask posts
 * the recording and its form ids as multipart data, and the page reloads on an "ok" reply.
 * Playback uses a cached file when present, otherwise downloads it first, and the back key closes
 * an open voice panel before leaving the activity.
 */
package com.td.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.td.lib.BaseActivity;
import com.td.lib.CommonUtils;
import com.td.lib.HttpRequest;
import com.td.lib.isAppAvailible;
import com.td.utils.MyHttpUtils;
import com.td.utils.OpenAlreadyDownloadFileUtils;
import com.td.utils.ToastUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class collectview extends BaseActivity {
    /**
     * Title bar controls, hidden at first and filled in by buildHead once the page describes its
     * header.
     */
    private Button btnLeft;
    private Button btnRight;
    private TextView textTitle;

    private WebView webview;
    private LinearLayout loadingLayout;
    private RelativeLayout titleBar;
    private ImageView loadinggif;
    private ImageView loadinghead;

    /**
     * Created on the main thread with the activity, so Runnables posted to it from bridge calls,
     * which arrive on a WebView background thread, run where views may be touched.
     */
    private Handler mHandler = new Handler();
    private AnimationDrawable anim;

    /**
     * Header labels and page action names from buildHead; the action names are passed back to
     * M.page.run when a button is clicked.
     */
    private String leftbtnname;
    private String rightbtnname;
    private String title;
    private String leftbtnfunc;
    private String rightbtnfunc;
    /**
     * Set by buildHead only when the JSON has a non-empty "opts" array; buildHead never resets it
     * to false.
     */
    private boolean isbtnrightvisible = false;

    /**
     * Labels for the attachment chooser; attachshow treats index 0 as download and index 1 as open
     * in an external viewer.
     */
    private String[] itemstring;
    /**
     * onActivityResult compares the returned result code against this same value.
     */
    private final static int FILE_DOWNLOAD_CODE = 0;//文件下载返回码
    private final static int DIALOG_OFFICE_DOWNLOAD = 1;//手机OA下载对话框

    /**
     * "login" preferences; a missing Psession or OaUrl becomes an empty string, and Psession is
     * the cookie value used for page loads and uploads.
     */
    private SharedPreferences Shared;
    private String Psession;
    private String phpsessidName;
    private String OaUrl;

    /**
     * Loaded at start and loaded again after a successful voice upload.
     */
    private String detail_url; //详细数据的URL
    /**
     * Filled by the download listener and read later by the chooser and onActivityResult, so they
     * describe the most recent download only.
     */
    public String fileExtension;
    private String filename;
    private String attachment_url;
    private String filemimetype;

    private HttpRequest httprequest;

    private Button voice_btn;//录音按钮
    private View record_voice_mask;// 录音时遮罩view
    private RelativeLayout record_voice_layout_rl;//录音显示布局
    private RelativeLayout player_voice_rl;//播放声音布局
    private TextView player_text_tv;
    private ProgressDialog progressDialog;

    private String voiceUploadUrl;//声音文件上传路径

    // 录音工具
    private File audioRecFile;
    /**
     * Valid only while RECODE_STATE is RECORD_ING; stopRecording releases it.
     */
    private MediaRecorder mediaRecorder;
    private Thread recordThread;
    private int recordduration;//录音时长

    //对话框
    private Dialog dialog;
    /**
     * Volume image in the recording dialog, reassigned each time showVoiceDialog builds a new
     * dialog.
     */
    private ImageView dialog_img;
    /**
     * Shared by playback, the player panel touch handler and onKeyDown; it is set to null after
     * release so later checks skip it.
     */
    private MediaPlayer mp;

    /**
     * Form identifiers saved by mobile_Voice and sent as text parts by uploadVoiceFile.
     */
    private String voice_dataId;
    private String voice_formId;
    private String voice_itemId;
    private String voice_module;
    private String voice_dataValue;

    public String tag = collectview.class.getSimpleName();// 日志标志符
    private boolean voiceMaskIsShow = false;//判断是否显示了录音
    /**
     * Together with voiceMaskIsShow, lets onKeyDown close an open panel instead of leaving the
     * activity.
     */
    private boolean playerVoiceMaskIsShow = false;//判断是否显示了播放声音遮罩

    // TongDa 文件路径
    private final String FirstFolder = "TongDa/Collect";// 第一层目录
    // 儿子目录
    private final String SecondFolder = "RecordVoice";//录音文件保存地址

    /**
     * Cache folder for downloaded voice files; ShowVoice refuses any name that resolves outside
     * it.
     */
    private final String voiceDownloadPth = "DownloadVoice";//下载声音文件保存地址
    // 根目录文件夹
    private String ALBUM_PATH = Environment.getExternalStorageDirectory() + File.separator + FirstFolder + File.separator;
    // 儿子目录文件夹
    private String Second_PATH = ALBUM_PATH + SecondFolder + File.separator;
    //下载文件夹
    private String downloadVoicePath = ALBUM_PATH + voiceDownloadPth + File.separator;

    private int RECORD_ING = 1;// 正在录音
    private int RECODE_ED = 2;// 录音完毕
    /**
     * Volatile because the sampler thread reads it in its loop while the UI thread changes it.
     */
    private volatile int RECODE_STATE = 0;// 录音的状态 0还没开始 1录音中 2录音结束
    /**
     * Message code that voiceHandler accepts; any other code is ignored.
     */
    private final int VOICE_AMPLITUDE_SIGN = 17;//获取声音

    /**
     * Handle of the current voice download, kept so closing the player panel can cancel it.
     */
    private HttpHandler<File> playerVoiceHttpHandler;

    /**
     * Reads the session and server base from preferences before InitWebView, because the first
     * page request syncs cookies from Psession. Views are found before the WebView is set up
     * because the page callbacks change loadingLayout and loadinggif.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collectview);
        context = collectview.this;
        // Reuses the base activity's progress dialog for the upload task.
        progressDialog = mpDialog;
        Shared = getSharedPreferences("login", MODE_PRIVATE);
        Psession = Shared.getString("Psession", "");
        OaUrl = Shared.getString("OaUrl", "");
        phpsessidName = getString(R.string.sessid_name);
        voiceUploadUrl = getString(R.string.doc_upload_voice_url);
        Intent intent = getIntent();
        detail_url = intent.getStringExtra("detail_url");
        anim = new AnimationDrawable();

        InitView();
        InitWebView();
        setVoiceViewListener();

    }

    /**
     * Binds the views; the loading layout and title bar stay hidden until onPageStarted shows
     * them.
     */
    @SuppressWarnings("ResourceType")
    public void InitView() {

        loadingLayout = (LinearLayout) findViewById(R.id.linearLayout1);
        titleBar = (RelativeLayout) findViewById(R.id.relativeLayout2);
        loadinggif = (ImageView) findViewById(R.id.imageView2);
        loadinghead = (ImageView) findViewById(R.id.loadinghead);
        loadingLayout.setVisibility(View.GONE);
        titleBar.setVisibility(View.GONE);

        btnLeft = (Button) findViewById(R.id.btnLeft);
        btnRight = (Button) findViewById(R.id.btnRight);
        textTitle = (TextView) findViewById(R.id.textTitle);

        btnLeft.setOnClickListener(leftbtnclick);
        btnRight.setOnClickListener(rightbtnclick);

        record_voice_layout_rl = (RelativeLayout) findViewById(R.id.record_voice_layout_rl);
        voice_btn = (Button) findViewById(R.id.voice_btn);
        record_voice_mask = findViewById(R.id.record_voice_mask);
        player_voice_rl = (RelativeLayout) findViewById(R.id.player_voice_rl);
        player_text_tv = (TextView) findViewById(R.id.player_text_tv);

    }

    public void InitWebView() {
        webview = (WebView) findViewById(R.id.webView1);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.addJavascriptInterface(this, "Android");//注册JS接口
        httprequest = new HttpRequest();
        httprequest.synCookies(this, detail_url, Psession);
        webview.loadUrl(detail_url);
        webview.setWebViewClient(new MyWebViewClient());
        webview.setDownloadListener(new MyWebViewDownLoadListener());
        webview.setWebChromeClient(new MyWebChromeClient());
    }

    /**
     * Parses a header such as
     * {"title":"T","left":{"n":"Back","a":"b"},"opts":[{"n":"Save","a":"s"}]}; only the first
     * "opts" entry is used. A missing "left", "title", "n" or "a" throws JSONException, and the
     * handler then only stops the animation and hides loadinghead. Views change through mHandler
     * because this runs off the UI thread.
     */
    @JavascriptInterface
    public void buildHead(final String jsonheader) {
        System.out.println("buildHead---------jsonheader====" + jsonheader);
        try {
            JSONObject jsonobject = new JSONObject(jsonheader);
            JSONObject leftbtn = jsonobject.getJSONObject("left");
            JSONArray rightbtnarr = jsonobject.optJSONArray("opts");
            if (rightbtnarr != null && rightbtnarr.length() > 0) {
                isbtnrightvisible = true;
                JSONObject rightbtn = rightbtnarr.getJSONObject(0);
                rightbtnname = rightbtn.getString("n");
                rightbtnfunc = rightbtn.getString("a");
            }
            leftbtnname = leftbtn.getString("n");
            leftbtnfunc = leftbtn.getString("a");
            title = jsonobject.getString("title");
        } catch (JSONException e1) {
            e1.printStackTrace();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    anim.stop();
                    loadinghead.setVisibility(View.GONE);
                }
            });
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                anim.stop();
                loadinghead.setVisibility(View.GONE);
                btnLeft.setVisibility(View.VISIBLE);
                textTitle.setVisibility(View.VISIBLE);
                textTitle.setText(title);
                if (isbtnrightvisible) {
                    btnRight.setVisibility(View.VISIBLE);
                    btnRight.setText(rightbtnname);
                }
            }
        });

    }

    /**
     * Closes the activity; the View argument is not read.
     */
    public void OnBackToMain(View view) {
        this.finish();
    }

    /**
     * Lets page script close the activity.
     */
    @JavascriptInterface
    public void backToList() {
        this.finish();
    }

    /**
     * Shows the tip in the custom toast layout, pinned to the top at 50 dp; with density 2.0 the
     * offset is 100 pixels.
     */
    @JavascriptInterface
    public void showTips(String tips) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics dm = new DisplayMetrics();
                float density = collectview.this.getResources()
                        .getDisplayMetrics().density;// 得到当前dpi
                LayoutInflater inflater = collectview.this.getLayoutInflater();
                View layout = inflater.inflate(R.layout.toast, null);
                Toast toast = new Toast(getApplicationContext());
                toast.setView(layout);
                TextView text = (TextView) layout.findViewById(R.id.toastinfo);
                text.setText(tips);
                text.setTextColor(Color.WHITE);
                toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0,
                        (int) (50.0f * density));
                toast.show();
            }
        });

    }

    /**
     * Runs the left button's action in the page by loading a javascript: URL that calls M.page.run
     * with the saved name.
     */
    private View.OnClickListener leftbtnclick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            String jsfunc = "javascript:M.page.run('" + leftbtnfunc + "')";
            webview.loadUrl(jsfunc);
        }
    };

    /**
     * Same as the left button, but first hands the javascript: URL and session to
     * httprequest.setCookie.
     */
    private View.OnClickListener rightbtnclick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String jsfunc = "javascript:M.page.run('" + rightbtnfunc + "')";
            httprequest.setCookie(collectview.this, jsfunc, Psession);
            System.out.println("session==========" + Psession);
            webview.loadUrl(jsfunc);
        }
    };


    /**
     * Keeps navigation to the server's hosts inside the WebView with cookies synced, and drives
     * the loading overlay.
     */
    public class MyWebViewClient extends WebViewClient {
        /**
         * True when the URL's host equals, ignoring case, the host of OaUrl or of detail_url. A
         * URL with no host returns false, so the caller sends it to the outside intent path.
         */
        private boolean isTrustedHost(String url) {
            String host = Uri.parse(url).getHost();
            if (host == null) {
                return false;
            }
            return host.equalsIgnoreCase(Uri.parse(OaUrl).getHost())
                    || (detail_url != null && host.equalsIgnoreCase(Uri.parse(detail_url).getHost()));
        }

        /**
         * Other hosts go to whatever app handles ACTION_VIEW, or are only logged when none does;
         * returning true in both branches stops the WebView from loading them itself. Matching
         * hosts get cookies synced, then load here.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!isTrustedHost(url)) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.e(tag, "no activity for " + url);
                }
                return true;
            }
            httprequest.synCookies(collectview.this, url, Psession);
            view.loadUrl(url);
            Log.v("url", url);
            return true;
        }

        @Override
        @SuppressLint("NewApi")
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            // 证书校验失败时取消加载
            handler.cancel();
        }

        /**
         * Hides the page and shows the overlay and title bar on every navigation; stopping before
         * start makes a running animation start over from its first frame.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            webview.setVisibility(View.GONE);
            loadinggif.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.VISIBLE);
            titleBar.setVisibility(View.VISIBLE);

            anim = (AnimationDrawable) loadinggif.getBackground();
            anim.stop();
            anim.start();
        }

        /**
         * Reveals the page and hides the overlay; the title text still waits for buildHead.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            webview.requestFocus();
            anim.stop();

            loadingLayout.setVisibility(View.GONE);
            webview.setVisibility(View.VISIBLE);

        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);

        }
    }

    /**
     * Shows JS alerts as toasts and feeds page progress to the window progress bar.
     */
    public class MyWebChromeClient extends WebChromeClient {
        /**
         * Shows a toast and still returns the default result, so the default alert handling runs
         * too.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 JsResult result) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
                    .show();
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                                   JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                                  String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        /**
         * Window progress runs from 0 to 10000, so page progress 50 becomes 5000.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            collectview.this.getWindow().setFeatureInt(
                    Window.FEATURE_PROGRESS, newProgress * 100);
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * Opens downloadprogress with the URL and name; the saved path comes back through
     * onActivityResult.
     */
    @JavascriptInterface
    public void downloadfile(String url, String filename) {

        Intent intent = new Intent(this, downloadprogress.class);
        intent.putExtra("url", url);
        intent.putExtra("filename", filename);
        startActivityForResult(intent, FILE_DOWNLOAD_CODE);

    }

    /**
     * Acts only on a result code equal to FILE_DOWNLOAD_CODE (0). An empty "filepath" shows a
     * failure toast; any other path opens with fileExtension taken from the last download the
     * WebView started.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case FILE_DOWNLOAD_CODE:
                if (data == null) {
                    break;
                }
                String filepath = data.getStringExtra("filepath");
                if (filepath.equals("")) {
                    Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
                } else {
                    OpenAlreadyDownloadFileUtils.openAlreadyDownloadFile(context,
                            fileExtension,
                            filepath);//打开该文件
                }
                break;
        }
    }

    /**
     * Collects the attachment's URL, name, extension and MIME type for the chooser.
     */
    private class MyWebViewDownLoadListener implements DownloadListener {

        /**
         * The extension is the text after the last dot: "a.b.docx" gives "docx", and a name with
         * no dot gives the whole name. An empty name leaves fileExtension from the previous
         * download.
         */
        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {
            attachment_url = url;
            filename = HttpRequest.fileName(url, contentDisposition, mimetype);
            if (!TextUtils.isEmpty(filename)) {
                fileExtension = filename.substring(
                        filename.lastIndexOf(".") + 1, filename.length());
            } else {
                Log.e(tag, "filename is empty");
            }
            filemimetype = mimetype;
            attachshow();
        }

    }

    /**
     * Shows the chooser. Item 0 downloads in-app when the WPS package is installed and otherwise
     * asks through DIALOG_OFFICE_DOWNLOAD, item 1 opens the attachment URL in an external viewer,
     * and other indices do nothing.
     */
    public void attachshow() {

        String packagename_wps = getString(R.string.packagename_wps);
        final boolean isavailible = isAppAvailible.isAvilible(this,
                packagename_wps); // 判断手机wps是否已安装

        itemstring = getResources().getStringArray(R.array.itemstring);
        String attachweb_tosee = getString(R.string.attachweb_tosee);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(attachweb_tosee);
        builder.setItems(itemstring, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        if (isavailible == true) {
                            downloadfile(attachment_url, filename);
                        } else {
                            showDialog(DIALOG_OFFICE_DOWNLOAD);
                        }
                        break;
                    case 1:
                        Uri uri = Uri.parse(attachment_url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        break;
                }
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.create().show();
    }

    /**
     * Managed dialog built on the first showDialog call for the id and reused afterwards. The
     * positive button opens the store page from url_olivephone, and the negative one downloads the
     * attachment anyway; other ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_OFFICE_DOWNLOAD:
                String install = getString(R.string.install);
                String td_oa = getString(R.string.td_oa);
                String downloadnow = getString(R.string.downloadnow);
                String notdownload = getString(R.string.notdownload);
                final String url_olivephone = getString(R.string.url_olivephone);

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(install);
                builder.setTitle(td_oa);
                builder.setPositiveButton(downloadnow,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Uri uri = Uri.parse(url_olivephone);// 定义一个Uri
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        uri);
                                startActivity(intent);
                            }
                        });

                builder.setNegativeButton(notdownload,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                downloadfile(attachment_url, filename);// 当前页面下载
                            }
                        });

                dialog = builder.create();
                break;
        }

        return dialog;
    }

    /**
     * Opens imageview for the picture URL and name given by page script.
     */
    @JavascriptInterface
    public void ShowPic(String picurl, String filename) {
        Intent intent = new Intent(collectview.this, imageview.class);
        intent.putExtra("picurl", picurl);
        intent.putExtra("filename", filename);
        startActivity(intent);
    }

    /**
     * Wires the voice controls: a long press starts recording, lifting the finger stops it, and
     * the two panels close on touch.
     */
    private void setVoiceViewListener() {

        // Returns false so the touch on the mask still passes on after it hides the recording
        // panel.
        record_voice_mask.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (v.getId()) {
                    case R.id.record_voice_mask:
                        record_voice_layout_rl.setVisibility(View.GONE);
                        voiceMaskIsShow = false;
                        break;
                }
                return false;
            }
        });

        // Returning true consumes the long click, so no ordinary click follows the recording
        // start.
        voice_btn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                voice_btn.setText(getResources().getString(R.string.unpresstalk));
                voiceOperate("talk");
                return true;
            }
        });

        // Returns false so the button's own handling, which long-click detection depends on, still
        // sees every event. stopRecording ignores an ACTION_UP when no recording is running, so a
        // short tap does nothing.
        voice_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        voice_btn.setText(getResources().getString(R.string.presstalk));
                        voiceOperate("stop");
                        break;
                }
                return false;
            }
        });

        // Consumes every touch. While the panel is shown, the first touch hides it, cancels a
        // pending download and stops and releases a playing MediaPlayer.
        player_voice_rl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (playerVoiceMaskIsShow) {
                    player_voice_rl.setVisibility(View.GONE);
                    playerVoiceMaskIsShow = false;

                    if (playerVoiceHttpHandler != null) {
                        playerVoiceHttpHandler.cancel();
                    }

                    if (mp != null && mp.isPlaying()) {
                        mp.stop();
                        mp.release();
                        mp = null;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Accepts only "talk", which starts recording and then shows the volume dialog, and "stop";
     * any other flag is ignored.
     */
    public void voiceOperate(String voiceFlag) {
        if ("talk".equals(voiceFlag)) {
            // 开始录音
            startRecording();
            showVoiceDialog();
        } else if ("stop".equals(voiceFlag)) {
            // 停止录音
            stopRecording();
        }
    }

    /**
     * 显示语音的提示框
     *
     * @param dataId    被点击的语音对应的dataid
     * @param formId    表单ID
     * @param itemId    语音字段的ID
     * @param module    表单模块
     * @param dataValue 被点击的语音字段的值
     */
    @JavascriptInterface
    public void mobile_Voice(String dataId, String formId, String itemId,
                             String module, String dataValue) {
        System.out.println(dataId);
        // Saved here for uploadVoiceFile, which reads them later on the upload task's worker
        // thread.
        voice_dataId = dataId;
        voice_formId = formId;
        voice_itemId = itemId;
        voice_module = module;
        voice_dataValue = dataValue;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                record_voice_layout_rl.setVisibility(View.VISIBLE);
                voiceMaskIsShow = true;
            }
        });
    }

    /**
     * 在线播放语音
     *
     * @param url
     */
    @JavascriptInterface
    public void ShowVoice(final String url, final String fileName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playerVoiceMaskIsShow = true;
                player_voice_rl.setVisibility(View.VISIBLE);
                player_text_tv.setText(getString(R.string.loading_please_wait));
                // The file name from page script is resolved inside the cache folder, and a name
                // whose canonical path lands outside it, such as one starting with "../", stops
                // here.
                File file = new File(downloadVoicePath + fileName);
                if (!isInsideFolder(file, downloadVoicePath)) {
                    ToastUtils.show(context, "无法播放该视频！");
                    player_voice_rl.setVisibility(View.GONE);
                    playerVoiceMaskIsShow = false;
                    return;
                }
                // A cached file plays at once; otherwise it is downloaded from OaUrl plus the
                // given URL to the same cache path, so the next request finds it cached.
                if (file.isFile() && file.exists()) {
                    playerVoice(downloadVoicePath + fileName);
                } else {
                    HttpUtils httpUtils = MyHttpUtils.getHttpUtilsInstance();
                    playerVoiceHttpHandler = httpUtils.download(OaUrl + url,
                            downloadVoicePath + fileName,
                            new RequestCallBack<File>() {
                                @Override
                                public void onSuccess(ResponseInfo<File> responseInfo) {
                                    File voiceFile = responseInfo.result;
                                    String voicePath = voiceFile.getAbsolutePath();
                                    playerVoice(voicePath);
                                }

                                @Override
                                public void onFailure(HttpException error,
                                                      String msg) {
                                    ToastUtils.show(context, "无法播放该视频！");
                                    Log.e("---document2---", String.valueOf(error.getMessage()));
                                    player_voice_rl.setVisibility(View.GONE);
                                    playerVoiceMaskIsShow = false;
                                }
                            });
                }
            }
        });

    }

    /**
     * Compares canonical paths against the folder plus a trailing separator, so a sibling folder
     * named DownloadVoice2 does not pass as DownloadVoice, and the folder itself does not pass.
     * Any IOException counts as outside.
     */
    private boolean isInsideFolder(File file, String folder) {
        try {
            String base = new File(folder).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 播放声音
     *
     * @param voicePath
     */
    private void playerVoice(String voicePath) {
        // Builds a new MediaPlayer for each call; on completion it is released and the field
        // cleared. The player reads through the file descriptor, and MediaPlayer allows that
        // descriptor to be closed once setDataSource returns, so the finally block closes it while
        // playback goes on.
        player_text_tv.setText(getString(R.string.voice_playing_text));
        mp = new MediaPlayer();
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The parameter mp hides the field, so the field is cleared through
                // collectview.this.
                mp.release();
                collectview.this.mp = null;
                player_voice_rl.setVisibility(View.GONE);
                playerVoiceMaskIsShow = false;
            }
        });

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(voicePath);
            mp.setDataSource(fis.getFD());
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show(context, "无法播放该音频");
            player_voice_rl.setVisibility(View.GONE);
            playerVoiceMaskIsShow = false;
            mp.release();
            mp = null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does nothing except show sdcardalert when external storage is missing or read-only. The root
     * is made with mkdirs and the child with mkdir because the root exists by then. The file name
     * is R_6_ followed by the current time in milliseconds. MediaRecorder needs this order:
     * source, format, encoder, output file, prepare and then start. On an IOException RECODE_STATE
     * is not changed, so a later stopRecording does nothing.
     */
    private void startRecording() {

        if (!CommonUtils.isSdCardAvailable() || CommonUtils.isSdCardReadOnly()) {
            sdcardalert();
        } else {
            File tongdaroot = new File(ALBUM_PATH);
            if (!tongdaroot.exists()) {
                tongdaroot.mkdirs();
            }
            File audioRecPath = new File(Second_PATH);
            if (!audioRecPath.exists()) {
                audioRecPath.mkdir();
            }

            try {
                if (audioRecPath != null && CommonUtils.isSdCardStorageAvailable()) {
                    long time = System.currentTimeMillis();
                    String recordtime = String.valueOf(time);
                    audioRecFile = new File(audioRecPath.getPath() + "/R_6_" + recordtime + ".amr");
                    audioRecFile.createNewFile();
                    mediaRecorder = new MediaRecorder();
                    // 设置录音的声音来源
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    // 设置录制的声音的输出格式（必须在设置声音编码格式之前设置）
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                    // 设置声音编码的格式
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    mediaRecorder.setOutputFile(audioRecFile.getAbsolutePath());
                    mediaRecorder.prepare();
                    mediaRecorder.start();
                    // 启动子线程，每隔0.2S取一次音量值并交给主线程更新dialog_img
                    startVolumeSampling();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Acts only while recording. The state changes to RECODE_ED inside the same lock the sampler
     * thread holds, before stop and release, so the sampler never calls getMaxAmplitude on a
     * released recorder. The volume dialog then closes and the user is asked whether to upload.
     */
    private void stopRecording() {

        if (audioRecFile != null && RECODE_STATE == RECORD_ING) {
            synchronized (this) {
                RECODE_STATE = RECODE_ED;
                mediaRecorder.stop();
                mediaRecorder.release();
            }
            String voiceFilePath = audioRecFile.getAbsolutePath();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            RECODE_STATE = RECODE_ED;
            uploadDialog(voiceFilePath);
        }
    }

    /**
     * Cancel only closes the prompt and leaves the recording on disk and the panel open; OK starts
     * UploadVoiceTask with the file path.
     */
    private void uploadDialog(final String voiceFilePath) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(getString(R.string.voice_upload_title))
                .setMessage(getString(R.string.voice_upload_message))
                .setNegativeButton(getString(R.string.voice_upload_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.voice_upload_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        new UploadVoiceTask().execute(voiceFilePath);
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Builds the multipart body by hand. Each part opens with "--" plus boundary and CRLF, then
     * its header, a blank line, the value and CRLF, and the body ends with the boundary followed
     * by "--". The session goes in a Cookie header named by sessid_name. It returns the response
     * text, or null on any exception.
     */
    private String uploadVoiceFile(String voiceFilePath) {
        String result = null;

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "---------------------------11538186919912";
        HttpURLConnection conn = null;
        try {
            URL url = new URL(OaUrl + voiceUploadUrl);
            conn = (HttpURLConnection) url
                    .openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // 设置传送的method=POST
            conn.setRequestMethod("POST");
            // 设置维持长连接
            conn.setRequestProperty("Connection", "Keep-Alive");
            // 设置文件类型
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary=" + boundary);
            conn.setRequestProperty("Cookie", phpsessidName + "=" + Psession);

            DataOutputStream dos = new DataOutputStream(
                    conn.getOutputStream());

            // 上传文件
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"DATA_ID\""
                    + lineEnd);
            // Text values are URL-encoded as UTF-8; a null field becomes the text "null" through
            // the + "" concatenation.
            dos.writeBytes(lineEnd + URLEncoder.encode(voice_dataId + "", "UTF-8") + lineEnd);
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"FORM_ID\""
                    + lineEnd);
            dos.writeBytes(lineEnd + URLEncoder.encode(voice_formId + "", "UTF-8") + lineEnd);
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"ITEM_ID\""
                    + lineEnd);
            dos.writeBytes(lineEnd + URLEncoder.encode(voice_itemId + "", "UTF-8") + lineEnd);
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"MODULE\""
                    + lineEnd);
            dos.writeBytes(lineEnd + URLEncoder.encode(voice_module + "", "UTF-8") + lineEnd);
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"DATA_VALUE\""
                    + lineEnd);
            dos.writeBytes(lineEnd + URLEncoder.encode(voice_dataValue + "", "UTF-8") + lineEnd);
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            // The file part is named after the item id, so item id 12 gives "12[12][]", and the
            // filename is the text after the last "/" in the path.
            dos.writeBytes("Content-Disposition: form-data; name=\"" + voice_itemId
                    + "[" + voice_itemId + "][]" + "\";filename=\""
                    + voiceFilePath.substring(voiceFilePath.lastIndexOf("/") + 1)
                    + "\"" + lineEnd);
            dos.writeBytes(lineEnd);
            // 录音文件
            FileInputStream fis = new FileInputStream(voiceFilePath);
            try {
                // Copies the recording in 8 KB chunks; the finally block closes the file even if a
                // write fails.
                byte[] buffer = new byte[8192]; // 8k
                int count = 0;
                while ((count = fis.read(buffer)) != -1) {
                    dos.write(buffer, 0, count);
                }
            } finally {
                fis.close();
            }

            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            dos.flush();
            dos.close();
            InputStream is = conn.getInputStream();
            // The reply is decoded as GBK and its lines are joined without separators, so a body
            // of "ok" plus a newline returns "ok", the value onPostExecute checks.
            InputStreamReader isr = new InputStreamReader(is, "GBK");
            BufferedReader br = new BufferedReader(isr);
            StringBuilder str = new StringBuilder();
            String s = br.readLine();
            while (s != null) {
                str.append(s);
                s = br.readLine();
            }
            result = str.toString();
            System.out.println("UploadFile------uploadVoice--------result===" + result);
            dos.close();
            is.close();
            System.out.println("UploadFile-----uploadFile----over  ");

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * The state is set before the thread starts so that its loop condition holds on its first
     * check.
     */
    void startVolumeSampling() {
        RECODE_STATE = RECORD_ING;
        recordThread = new Thread(volumeSampler);
        recordThread.start();
    }

    //录音线程
    private Runnable volumeSampler = new Runnable() {
        @Override
        public void run() {
            // Every 200 ms it reads the recorder's peak amplitude since the last read and posts it
            // as arg1 to voiceHandler. The state is checked again under the lock so that no read
            // follows stopRecording. An interrupt is only logged, and the loop ends once the state
            // leaves RECORD_ING.
            while (RECODE_STATE == RECORD_ING) {
                try {
                    Thread.sleep(200);
                    synchronized (collectview.this) {
                        if (RECODE_STATE == RECORD_ING) {
                            int voiceValue = mediaRecorder.getMaxAmplitude();
                            Message message = voiceHandler.obtainMessage();
                            message.what = VOICE_AMPLITUDE_SIGN;
                            message.arg1 = voiceValue;
                            voiceHandler.sendMessage(message);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Built on the main thread with the activity, so amplitude messages from the sampler thread
     * update dialog_img on the UI thread.
     */
    private Handler voiceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case VOICE_AMPLITUDE_SIGN:
                    int amplitude = msg.arg1;
                    setDialogImage(amplitude);
                    break;
            }
        }
    };

    /**
     * requestWindowFeature must come before setContentView. The dialog ignores outside touches, so
     * it stays until stopRecording dismisses it.
     */
    void showVoiceDialog() {
        dialog = new Dialog(context, R.style.DialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.my_dialog);
        dialog_img = (ImageView) dialog.findViewById(R.id.dialog_img);
        dialog.show();
    }

    /**
     * Maps an amplitude to one of six volume images; for example 0 gives toast_vol_1, 1000 gives
     * toast_vol_2, 8000 gives toast_vol_4 and 30000 gives toast_vol_6.
     */
    private void setDialogImage(int voiceValue) {
        if (voiceValue < 200.0) {
            dialog_img.setImageResource(R.mipmap.toast_vol_1);//相应的替换音量图片
        } else if (voiceValue > 200.0 && voiceValue < 400) {
            dialog_img.setImageResource(R.mipmap.toast_vol_2);
        } else if (voiceValue > 400.0 && voiceValue < 800) {
            dialog_img.setImageResource(R.mipmap.toast_vol_2);
        } else if (voiceValue > 800.0 && voiceValue < 1600) {
            dialog_img.setImageResource(R.mipmap.toast_vol_2);
        } else if (voiceValue > 1600.0 && voiceValue < 3200) {
            dialog_img.setImageResource(R.mipmap.toast_vol_3);
        } else if (voiceValue > 3200.0 && voiceValue < 5000) {
            dialog_img.setImageResource(R.mipmap.toast_vol_3);
        } else if (voiceValue > 5000.0 && voiceValue < 7000) {
            dialog_img.setImageResource(R.mipmap.toast_vol_3);
        } else if (voiceValue > 7000.0 && voiceValue < 10000.0) {
            dialog_img.setImageResource(R.mipmap.toast_vol_4);
        } else if (voiceValue > 10000.0 && voiceValue < 14000.0) {
            dialog_img.setImageResource(R.mipmap.toast_vol_4);
        } else if (voiceValue > 14000.0 && voiceValue < 17000.0) {
            dialog_img.setImageResource(R.mipmap.toast_vol_4);
        } else if (voiceValue > 17000.0 && voiceValue < 20000.0) {
            dialog_img.setImageResource(R.mipmap.toast_vol_5);
        } else if (voiceValue > 20000.0 && voiceValue < 24000.0) {
            dialog_img.setImageResource(R.mipmap.toast_vol_5);
        } else if (voiceValue > 24000.0 && voiceValue < 28000.0) {
            dialog_img.setImageResource(R.mipmap.toast_vol_5);
        } else if (voiceValue > 28000.0) {
            dialog_img.setImageResource(R.mipmap.toast_vol_6);
        }
    }

    /**
     * Shown when recording cannot start; the confirm button has no listener and only closes the
     * dialog.
     */
    public void sdcardalert() {
        String recordingfailed = getString(R.string.recordingfailed);
        String checkSD = getString(R.string.checkSD);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(recordingfailed);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(checkSD);
        builder.setPositiveButton(R.string.confirm, null);
        builder.create().show();
    }

    /**
     * The back key closes the recording panel first, or else the player panel, where it also
     * cancels the download and stops playback; each press closes one panel. With no panel open the
     * default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (voiceMaskIsShow) {
                record_voice_layout_rl.setVisibility(View.GONE);
                voiceMaskIsShow = false;
                return true;
            }

            if (playerVoiceMaskIsShow) {
                player_voice_rl.setVisibility(View.GONE);
                playerVoiceMaskIsShow = false;

                if (playerVoiceHttpHandler != null) {
                    playerVoiceHttpHandler.cancel();
                }

                if (mp != null && mp.isPlaying()) {
                    mp.stop();
                    mp.release();
                    mp = null;
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Uploads the recording off the UI thread while the progress dialog shows.
     */
    private class UploadVoiceTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getString(R.string.uploading_voice_text));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String voiceFilePath = params[0];
            return uploadVoiceFile(voiceFilePath);
        }

        /**
         * Always closes the progress dialog and the recording panel. Only a reply equal to "ok",
         * ignoring case, counts as success and reloads detail_url; null, empty or any other text
         * shows the failure toast.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            record_voice_layout_rl.setVisibility(View.GONE);
            voiceMaskIsShow = false;

            if (TextUtils.isEmpty(result)) {
                ToastUtils.show(collectview.this.context, getString(R.string.voice_upload_failture));
            } else {
                if ("ok".equalsIgnoreCase(result)) {
                    ToastUtils.show(collectview.this.context, getString(R.string.voice_upload_success));
                    webview.loadUrl(detail_url);
                } else {
                    ToastUtils.show(collectview.this.context, getString(R.string.voice_upload_failture));
                }
            }
        }
    }
}
