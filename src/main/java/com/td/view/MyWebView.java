/*
 * Hosts an in-app browser: a WebView that opens a start URL from the launching intent, with an
 * address box, a title bar and back and forward handling. The start URL, typed or picked addresses
 * and link clicks all go through loadPage. loadPage uses isOaUrl to check whether the target host
 * matches the saved OaUrl host, and only such pages get this activity exposed to JavaScript as
 * "Android" and get the session cookie synced. History moves call prepareHistory first, so the
 * bridge matches the entry being returned to. The bridge methods post their UI work to mHandler
 * because JavaScript interface calls arrive off the UI thread. onDownloadStart stores
 * attachment_url and filename, which the attachment dialog, the install dialog and the save-path
 * flow read later.
 */
package com.td.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.lib.MyFilePathChooser;
import com.td.lib.OpenFileUseOtherAPP;
import com.td.lib.isAppAvailible;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class MyWebView extends  BaseActivity{
    /**
     * Start URL from the intent extra, normalized in onCreate before the first load.
     */
    private String detail_url;
    /**
     * Session value from the "login" preferences, handed to synCookies only for pages on the OaUrl
     * host.
     */
    private String Psession;
    /**
     * OA base URL: it prefixes "/mobile" start paths, and its host decides in isOaUrl which pages
     * get the bridge and cookies.
     */
    private String OaUrl;
    private TextView textTitle;
    private Button btnLeft;
    private Button btnRight;
    private WebView webview;
    private String title;
    private String rightbtnname;
    /**
     * Names taken from the page header by buildHead; the button listeners pass them to M.page.run
     * in the page.
     */
    private String leftbtnfunc;
    private String rightbtnfunc;
    private ImageView loadinggif;
    private SharedPreferences Shared;
    private ImageView loadinghead;
    /**
     * The empty instance made in onCreate keeps anim non-null until onPageStarted replaces it with
     * the loading image's background, so buildHead can call stop() at any time.
     */
    private AnimationDrawable	anim;
    private HttpRequest httprequest;
    private LinearLayout loadingLayout;
    private String attachment_url;
    private RelativeLayout titleBar;
    private String[] itemstring;
    private String	filename;
    private AutoCompleteTextView textUrl;
    /**
     * Created while the activity is constructed on the UI thread, so runnables posted here from
     * bridge methods touch views on that thread.
     */
    private Handler	mHandler = new Handler();
    /**
     * buildHead only ever sets this to true, so once one header has a right button, later headers
     * keep showing it.
     */
    private boolean isbtnrightvisible = false;
    String[] urlSuggestions = { "http://www.sina.com", "http://www.baidu.com", "http://qq.com","www.baidu.com","www.163.com","www.sina.com","www.sohu.com","www.ifeng.com", "www.qq.com"};
    /**
     * onDownloadStart opens a download externally only while this is false; each choice and a
     * cancel in the attachment dialog reset it to false.
     */
    private boolean isAttachShow	= false;

    /**
     * Request code for downloadprogress; onActivityResult reads the "filepath" it returns.
     */
    private static final int  FILE_DOWNLOAD_CODE    = 0x000;
    /**
     * Dialog id handled by onCreateDialog.
     */
    private static final int  DIALOG_OFFICE_DOWNLOAD= 1;
    /**
     * Request code for the folder chooser; its "path" result starts downloadfileToPath.
     */
    private static final int REQUEST_DOWNLOAD_PATH	= 6;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mywebview);
        Shared	= getSharedPreferences("login", MODE_PRIVATE);
        Psession= Shared.getString("Psession", "");
        OaUrl   = Shared.getString("OaUrl", "");
        anim = new AnimationDrawable();
        Intent intent = getIntent();
        detail_url    = intent.getStringExtra("detail_url");
        if(! detail_url.startsWith("http")){
            if(detail_url.startsWith("/mobile"))
                detail_url = OaUrl + detail_url;
            else
                detail_url    = "http://" + detail_url;
        }
        // InitView must run first: InitWebView's myBuildHead uses btnLeft and textTitle, and
        // onReceivedTitle writes to textUrl.
        InitView();
        InitWebView();
    }

    @SuppressWarnings("deprecation")
    public void InitView(){
        loadingLayout	= (LinearLayout)findViewById(R.id.linearLayout1);
        titleBar	= (RelativeLayout)findViewById(R.id.relativeLayout2);
        loadinggif	= (ImageView)findViewById(R.id.imageView2);
        loadinghead	= (ImageView)findViewById(R.id.loadinghead);
        // The loading area and title bar stay hidden until onPageStarted shows them.
        loadingLayout.setVisibility(View.GONE);
        titleBar.setVisibility(View.GONE);
        btnLeft = (Button)findViewById(R.id.btnLeft);
        btnRight= (Button)findViewById(R.id.btnRight);
        textTitle	= (TextView)findViewById(R.id.textTitle);
        // myBuildHead, called later from InitWebView, replaces this left listener with closeClick.
        btnLeft.setOnClickListener(leftbtnclick);
        btnRight.setOnClickListener(rightbtnclick);
        // Tapping the title shows or hides the address box.
        textTitle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if(textUrl.getVisibility() == View.VISIBLE)
                {
                    textUrl.setVisibility(View.GONE);
                }
                else{
                    textUrl.setVisibility(View.VISIBLE);
                }

            }
        });

        //根据输入框输入值的改变来过滤搜索
        textUrl = (AutoCompleteTextView)findViewById(R.id.textUrl);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,urlSuggestions);
        textUrl.setAdapter(arrayAdapter);

        textUrl.setOnKeyListener(new OnKeyListener(){
            public boolean onKey(android.view.View v, int keyCode,
                                 android.view.KeyEvent ev) {
                if(keyCode==android.view.KeyEvent.KEYCODE_ENTER){
                    String strUrl = textUrl.getText().toString();
                    Pattern p =Pattern.compile("http://([\\w-]+\\.)+[\\w-]+(/[\\w-\\./?%=]*)?");
                    Matcher m= p.matcher(strUrl);
                    if (!m.find()) {
                        strUrl = "http://" + strUrl;
                    }
                    loadPage(strUrl);
                    // Focus goes back to the page and the soft keyboard is hidden, so the page is
                    // not covered after loading.
                    webview.requestFocus();
                    InputMethodManager imm =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(webview.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // Picking a suggestion runs the same normalization and load as Enter.
        textUrl.setOnItemClickListener(new OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> arg0, android.view.View arg1,
                                    int arg2, long arg3) {
                String strUrl = textUrl.getText().toString();
                Pattern p =Pattern.compile("http://([\\w-]+\\.)+[\\w-]+(/[\\w-\\./?%=]*)?");
                Matcher m= p.matcher(strUrl);
                if (!m.find()) {
                    strUrl = "http://" + strUrl;
                }
                loadPage(strUrl);
                webview.requestFocus();
                InputMethodManager imm =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(webview.getWindowToken(), 0);
            }

        });

    }
    public void InitWebView(){
        // Sets a local title and makes the left button close the activity, until a page's
        // buildHead replaces the title and buttons.
        myBuildHead("我的浏览器");
        httprequest	= new HttpRequest();
        webview		= (WebView)findViewById(R.id.webView1);
        WebSettings mWebSettings=webview.getSettings();
        // Zoom controls, wide viewport and overview mode fit wide pages to the screen. JavaScript
        // must be on for the bridge and for M.page.run.
        mWebSettings.setBuiltInZoomControls(true);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setJavaScriptEnabled(true);
        loadPage(detail_url);
        // Link clicks come back through MyWebViewClient and loadPage, so each new page gets its
        // own bridge and cookie decision.
        webview.setWebViewClient(new MyWebViewClient());
        webview.setDownloadListener(new MyWebViewDownLoadListener());

        // Each page title received replaces the title text, and the address box is set to the
        // current URL.
        WebChromeClient wvcc = new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                System.out.println("WebChromeClient------TITLE======="+title);
                textTitle.setText(title);
                textUrl.setText(view.getUrl());
            }

        };
        webview.setWebChromeClient(wvcc);
    }

    /**
     * Compares only hosts, ignoring case, scheme and port, so an https page on the OA host also
     * matches. It returns false when url is null, when OaUrl is empty or null, or when url has no
     * host, such as a relative path.
     */
    private boolean isOaUrl(String url) {
        if (url == null || OaUrl == null || OaUrl.length() == 0) return false;
        String host = Uri.parse(url).getHost();
        String oaHost = Uri.parse(OaUrl).getHost();
        return host != null && host.equalsIgnoreCase(oaHost);
    }

    @SuppressLint({"NewApi", "JavascriptInterface"})
    private void updateBridge(String url) {
        if (isOaUrl(url)) {
            webview.addJavascriptInterface(this, "Android");
        } else {
            webview.removeJavascriptInterface("Android");
        }
    }

    /**
     * The order matters: the bridge is set and the cookie synced before loadUrl, so the first
     * request to an OA page already carries the session.
     */
    private void loadPage(String url) {
        updateBridge(url);
        if (isOaUrl(url)) {
            httprequest.synCookies(this, url, Psession);
        }
        webview.loadUrl(url);
    }

    /**
     * Looks up the history entry steps away from the current one. With the current index 3 and
     * steps -1, entry 2's URL decides the bridge. An index outside the list gives null and leaves
     * the bridge unchanged; callers check canGoBack or canGoForward first.
     */
    private void prepareHistory(int steps) {
        WebBackForwardList list = webview.copyBackForwardList();
        WebHistoryItem item = list.getItemAtIndex(list.getCurrentIndex() + steps);
        if (item != null) {
            updateBridge(item.getUrl());
        }
    }

    /**
     * Expected shape: {"title":..,"left":{"a":..},"opts":[{"n":..,"a":..}]}. Only the first entry
     * of "opts" is used; an empty "opts" means no right button. A missing key is caught here: the
     * loading head is hidden and the title and buttons are left as they were.
     */
    @JavascriptInterface
    public void buildHead(String jsonheader) {
        try {
            JSONObject jsonobject = new JSONObject(jsonheader);
            // getJSONObject and getString throw when a key is missing, but optJSONArray returns
            // null, so a missing "opts" only skips the right button.
            JSONObject leftbtn = jsonobject.getJSONObject("left");
            JSONArray rightbtnarr = jsonobject.optJSONArray("opts");
            if(rightbtnarr!=null && rightbtnarr.length() > 0){
                isbtnrightvisible = true;
                JSONObject rightbtn = rightbtnarr.getJSONObject(0);
                rightbtnname 	= rightbtn.getString("n");
                rightbtnfunc	= rightbtn.getString("a");
            }
            leftbtnfunc     = leftbtn.getString("a");
            title 			= jsonobject.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    anim.stop();
                    loadinghead.setVisibility(View.GONE);
                }
            });
            return;
        }
        // View changes are posted to the UI thread because this method runs on a WebView thread.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                anim.stop();
                loadinghead.setVisibility(View.GONE);
                btnLeft.setVisibility(View.VISIBLE);
                textTitle.setVisibility(View.VISIBLE);
                textTitle.setText(title);
                if(isbtnrightvisible){
                    btnRight.setVisibility(View.VISIBLE);
                    btnRight.setText(rightbtnname);
                }
            }
        });
    }

    /**
     * Runs on the UI thread during setup. From then on the left button calls finish() instead of
     * running page code.
     */
    public void myBuildHead( String title) {
        System.out.println("LocalBuildHead-----------title=========="+ title );
        btnLeft.setVisibility(View.VISIBLE);
        textTitle.setVisibility(View.VISIBLE);
        textTitle.setText(title);
        btnLeft.setOnClickListener(closeClick);
    }

    private OnClickListener closeClick = new OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    private OnClickListener leftbtnclick = new OnClickListener() {
        public void onClick(View v) {
            // The name is put between single quotes unchanged; for example "back" gives
            // javascript:M.page.run('back').
            String jsfunc="javascript:M.page.run('"+leftbtnfunc+"')";
            webview.loadUrl(jsfunc);
        }
    };

    private OnClickListener rightbtnclick = new OnClickListener() {
        public void onClick(View v) {
            String jsfunc="javascript:M.page.run('"+rightbtnfunc+"')";
            webview.loadUrl(jsfunc);
        }
    };

    /**
     * Bound from the layout; with no back history it closes the activity instead.
     */
    public void onGoBack(View view) {
        if(webview.canGoBack()){
            prepareHistory(-1);
            webview.goBack();
        }
        else{
            finish();
        }
    }

    /**
     * Does nothing when there is no forward entry.
     */
    public void onGoForward(View view) {
        if(webview.canGoForward()){
            prepareHistory(1);
            webview.goForward();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back walks the page history first; only when there is none does the key go to the
        // default handling.
        if(keyCode== KeyEvent.KEYCODE_BACK &&webview.canGoBack())
        {
            prepareHistory(-1);
            webview.goBack();
            handled = true;

        }
        else{handled = super.onKeyDown(keyCode, event);}
        return handled;
    }
    public void OnBackToMain(View v){
        finish();
    }

    /**
     * Lets the page close the activity.
     */
    @JavascriptInterface
    public void backToList(){
        finish();
    }

    @JavascriptInterface
    public void showTips(final String tips) {
        // The toast is built on the UI thread. It sits at the top, full width, 50 dp down: at
        // density 2.0 that is 100 pixels.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics dm = new DisplayMetrics();
                dm = getResources().getDisplayMetrics();
                float density =dm.density;
                View toastRoot = getLayoutInflater().inflate(R.layout.toast, null);
                Toast toast = new Toast(getApplicationContext());
                toast.setView(toastRoot);
                TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
                tv.setText(tips);
                tv.setTextColor(Color.WHITE);
                toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0,(int)(50*density));
                toast.show();
            }
        });
    }

    /**
     * Started for a result; onActivityResult shows the saved path or a failure message and opens
     * the file.
     */
    @JavascriptInterface
    public void downloadfile(String url,String filename){
        Intent intent   =new Intent(this,downloadprogress.class);
        intent.putExtra("url",    url);
        intent.putExtra("filename", filename);
        startActivityForResult(intent, FILE_DOWNLOAD_CODE);
    }

    /**
     * Takes the name from the filename field set in onDownloadStart, not from a parameter. It is
     * started without a result, so onActivityResult never sees this download.
     */
    public void downloadfileToPath(String url,String savePath){
        Intent intent   =new Intent(this,downloadprogress.class);
        intent.putExtra("url",    url);
        intent.putExtra("filename", filename);
        intent.putExtra("editPath", savePath);
        startActivity(intent);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An empty "filepath" means the download failed; otherwise the path is shown and the file
        // is handed to another app. A null data is ignored.
        if(requestCode	== FILE_DOWNLOAD_CODE && data != null){
            String filepath= data.getStringExtra("filepath");
            if(filepath.equals("")){
                Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(this, getText(R.string.download_success) + filepath, Toast.LENGTH_LONG).show();
                OpenFileUseOtherAPP.openFile(this, filepath);
            }
        }
        else if(requestCode	== REQUEST_DOWNLOAD_PATH){
            System.out.println("requestCode == REQUEST_DOWNLOAD_PATH");
            if(data != null){
                String path	= data.getStringExtra("path");
                System.out.println("emailview---onActivity--保存路径为=="+path);
                downloadfileToPath(attachment_url, path);
            }
        }
    }

    /**
     * Item 0 downloads directly when the package named by packagename_wps is installed. Otherwise
     * it first asks about installing a viewer. Item 1 picks a save folder, which leads to
     * downloadfileToPath. Any choice or a cancel clears isAttachShow.
     */
    @JavascriptInterface
    public void attachshow(){
        String packagename_wps = getString(R.string.packagename_wps);
        // Checked when the dialog is built; the item listener uses this captured value.
        boolean isavailible = isAppAvailible.isAvilible(this, packagename_wps);
        itemstring      = getResources().getStringArray(R.array.itemstring);
        String attachweb_tosee	= getString(R.string.attachweb_tosee);
        AlertDialog.Builder builder =new Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(attachweb_tosee);
        builder.setItems(itemstring	, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which){
                    //0：下载
                    case 0:
                        if(isavailible)
                            downloadfile(attachment_url,filename);
                        else
                            showDialog(DIALOG_OFFICE_DOWNLOAD);
                        break;
                    //1:保存到
                    case 1:
                        Intent intent	= new Intent();
                        intent.putExtra("isChooseFile", false);
                        intent.putExtra("isMyWebView", true);
                        intent.setClass(MyWebView.this, MyFilePathChooser.class);
                        startActivityForResult(intent, REQUEST_DOWNLOAD_PATH);
                        break;
                }
                isAttachShow = false;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                isAttachShow = false;
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.create().show();
    }

    /**
     * Called through showDialog. The positive button opens the url_olivephone resource address
     * with ACTION_VIEW; the negative button downloads the attachment anyway.
     */
    protected Dialog onCreateDialog(int id){
        Dialog dialog=null;
        switch (id) {
            case DIALOG_OFFICE_DOWNLOAD:
                String install		= getString(R.string.install);
                String td_oa		= getString(R.string.td_oa);
                String downloadnow	= getString(R.string.downloadnow);
                String notdownload	= getString(R.string.notdownload);
                final String url_olivephone = getString(R.string.url_olivephone);
                AlertDialog.Builder builder =new Builder(this);
                builder.setMessage(install);
                builder.setTitle(td_oa);
                builder.setPositiveButton(downloadnow, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        Uri uri	= Uri.parse(url_olivephone);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton(notdownload, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        downloadfile(attachment_url,filename);
                    }
                });

                dialog	= builder.create();
                break;
        }
        return dialog;
    }

    @JavascriptInterface
    public void ShowPic(String picurl,String filename){
        Intent intent	= new Intent(this,imageview.class);
        intent.putExtra("picurl", picurl);
        intent.putExtra("filename", filename);
        startActivity(intent);
    }

    /**
     * Called when the WebView meets content it does not render itself.
     */
    private class MyWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            // attachment_url and filename are kept for attachshow, the install dialog and
            // downloadfileToPath.
            attachment_url =  url;
            filename = HttpRequest.fileName(url, contentDisposition, mimetype);
            // Unless the attachment dialog is pending, the URL is handed to whatever app handles
            // ACTION_VIEW.
            if(!isAttachShow){
                Uri uri	= Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

        }
    }

    public class MyWebViewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            loadPage(url);
            Log.v("url",url);
            return true;
        }
        @SuppressLint("NewApi")
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any SSL error cancels the load, so a page with a certificate error is not shown.
            handler.cancel();
        }

        /**
         * While loading, the WebView is hidden and the loading image is shown. The image's
         * background must be an AnimationDrawable or the cast throws. stop() then start() restarts
         * the animation from its first frame.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            webview.setVisibility(View.GONE);
            loadinggif.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.VISIBLE);
            titleBar.setVisibility(View.VISIBLE);
            anim	= (AnimationDrawable)loadinggif.getBackground();
            anim.stop();
            anim.start();
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            anim.stop();
            // Only loadingLayout is hidden here; titleBar stays visible after the first page start.
            loadingLayout.setVisibility(View.GONE);
            webview.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }


    }
}
