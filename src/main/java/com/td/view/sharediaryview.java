/*
 * Displays a shared diary page in a WebView and bridges it to native UI. onCreate reads the
 * session, InitView hides the loading area and title bar and wires the buttons, and InitWebView
 * syncs cookies, loads the intent's detail_url and installs the client and download listener. The
 * page calls back through the "Android" JavaScript interface: buildHead fills the title bar and
 * sets the page functions the buttons run, showTips shows a toast, and downloadfile and ShowPic
 * open other screens. A download from the page goes through onDownloadStart, which records the URL
 * and name and calls attachshow, and onActivityResult then opens the file or starts a download to
 * a chosen path.
 */
package com.td.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.DownloadPathDialog;
import com.td.lib.HttpRequest;
import com.td.lib.isAppAvailible;
import com.td.utils.OpenAlreadyDownloadFileUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class sharediaryview extends BaseActivity {
    /**
     * Set in onDownloadStart from the text after the last dot, e.g. "report.docx" gives "docx"; a
     * name with no dot gives lastIndexOf -1, so substring(0) keeps the whole name. It decides how
     * the downloaded file is opened.
     */
    public String fileExtension;        // 文件的扩展名
    /**
     * attachment_url, filename and filemimetype are saved by the download listener, because the
     * dialog choice that uses them comes later.
     */
    private String attachment_url;
    private String filename;
    private String filemimetype;
    private HttpRequest httprequest;
    private LinearLayout loadingLayout;
    private WebView webview;
    private Button btnLeft;
    private Button btnRight;
    private TextView textTitle;
    private ImageView loadinggif;
    private ImageView loadinghead;
    public String tag = sharediaryview.class.getSimpleName();
    private AnimationDrawable anim;
    /**
     * The button names and functions are filled by buildHead and spliced into M.page.run calls by
     * the click listeners.
     */
    private String leftbtnname;
    private String leftbtnfunc;
    private String rightbtnname;
    private String rightbtnfunc;
    private RelativeLayout titleBar;
    private String title;
    /**
     * Count of entries in "opts"; only the first entry becomes the right button.
     */
    private int jsonrightsize;
    private String[] itemstring;
    private SharedPreferences Shared;
    private String Psession;
    /**
     * The two request codes tell apart the download result and the path-choice result in
     * onActivityResult.
     */
    private static final int FILE_DOWNLOAD_CODE = 0;
    private static final int REQUEST_DOWNLOAD_PATH = 6;
    /**
     * Created on the main thread with the activity, so posted runnables touch views there;
     * JavaScript interface methods are called on a WebView background thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Set true once a non-empty "opts" arrives and is not reset to false afterwards.
     */
    private boolean isbtnrightvisible = false;
    private static final int DIALOG_OFFICE_DOWNLOAD = 1;

    private View.OnClickListener leftbtnclick = new View.OnClickListener() {
        public void onClick(View v) {
            // Loading a javascript: URL runs M.page.run in the current page instead of navigating;
            // the function name is put inside single quotes.
            String js = "javascript:M.page.run('" + leftbtnfunc + "')";
            webview.loadUrl(js);
        }
    };

    private View.OnClickListener rightbtnclick = new View.OnClickListener() {
        public void onClick(View v) {
            String js = "javascript:M.page.run('" + rightbtnfunc + "')";
            webview.loadUrl(js);
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.sharediaryview);
        Shared = getSharedPreferences("login", MODE_PRIVATE);
        Psession = Shared.getString("Psession", "");
        // Placeholder so that buildHead's anim.stop() has an object before onPageStarted replaces
        // it with the loading image's drawable.
        anim = new AnimationDrawable();
        InitView();
        // InitView must run first, because the WebView client callbacks use loadinggif,
        // loadingLayout and titleBar.
        InitWebView();
    }

    public void InitView() {
        loadingLayout = (LinearLayout) this.findViewById(R.id.linearLayout1);
        titleBar = (RelativeLayout) this.findViewById(R.id.relativeLayout2);
        loadinggif = (ImageView) this.findViewById(R.id.imageView2);

        loadinghead = (ImageView) this.findViewById(R.id.loadinghead);
        loadingLayout.setVisibility(View.GONE);
        titleBar.setVisibility(View.GONE);
        btnLeft = (Button) this.findViewById(R.id.btnLeft);
        btnRight = (Button) this.findViewById(R.id.btnRight);
        textTitle = (TextView) this.findViewById(R.id.textTitle);
        btnLeft.setOnClickListener(leftbtnclick);
        btnRight.setOnClickListener(rightbtnclick);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void InitWebView() {
        httprequest = new HttpRequest();

        Intent intent = getIntent();
        String detail_url = intent.getStringExtra("detail_url");
        webview = (WebView) this.findViewById(R.id.webView1);
        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);

        // 数据url的载入
        webview.getSettings().setJavaScriptEnabled(true);
        // The page sees this activity as window.Android; only the methods marked
        // @JavascriptInterface are callable from script.
        webview.addJavascriptInterface(this, "Android");
        // 同步cookies到指定url对应的WebView中
        httprequest.synCookies(this, detail_url, Psession);
        // The load follows the cookie sync so that the first request carries the session.
        webview.loadUrl(detail_url);

        webview.setWebViewClient(new MyWebViewClient());

        webview.setDownloadListener(new MyWebViewDownLoadListener());

    }

    @JavascriptInterface
    public void buildHead(String jsonheader) {

        try {
            JSONObject jsonobject = new JSONObject(jsonheader);

            JSONObject leftbtn = jsonobject.getJSONObject("left");
            // 获得右按钮的json数组
            JSONArray rightbtnarr = jsonobject.optJSONArray("opts");

            if (rightbtnarr != null && rightbtnarr.length() > 0) {
                isbtnrightvisible = true;
                jsonrightsize = rightbtnarr.length();
                JSONObject rightbtn = rightbtnarr.getJSONObject(0);
                rightbtnname = rightbtn.getString("n");
                rightbtnfunc = rightbtn.getString("a");
            }

            leftbtnname = leftbtn.getString("n");
            leftbtnfunc = leftbtn.getString("a");
            title = jsonobject.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
            // View changes are posted to mHandler because this method runs off the main thread.
            mHandler.post(new Runnable() {
                public void run() {
                    anim.stop();
                    loadinghead.setVisibility(View.GONE);
                }
            });
            return;
        }

        mHandler.post(new Runnable() {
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

    // 缺省返回按钮调用的函数
    public void OnBackToMain(View v) {

        finish();
    }

    /**
     * Lets the page close this screen.
     */
    @JavascriptInterface
    public void backToList() {
        finish();
    }

    // 浮动窗口
    @JavascriptInterface
    public void showTips(String tips) {

        final String strtips = tips;
        mHandler.post(new Runnable() {
            public void run() {

                DisplayMetrics dm = new DisplayMetrics();
                dm = getResources().getDisplayMetrics();
                float density = dm.density;
                LayoutInflater inflater = getLayoutInflater();
                View toastRoot = inflater.inflate(R.layout.toast, null);
                Toast toast = new Toast(getApplicationContext());
                toast.setView(toastRoot);
                TextView tv = (TextView) toastRoot
                        .findViewById(R.id.toastinfo);
                tv.setText(strtips);
                tv.setTextColor(Color.WHITE);
                // The 50 dp offset is converted to pixels with the screen density, e.g. density
                // 2.0 places the toast 100 px below the top.
                toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (50 * density));
                toast.show();
            }
        });

    }

    @JavascriptInterface
    public void downloadfile(String url, String filename) {

        // The result comes back to onActivityResult under FILE_DOWNLOAD_CODE.
        Intent intent = new Intent(sharediaryview.this, downloadprogress.class);
        intent.putExtra("url", url);
        intent.putExtra("filename", filename);

        startActivityForResult(intent, FILE_DOWNLOAD_CODE);

    }

    /**
     * Reuses the filename saved by the last onDownloadStart and passes the chosen folder as
     * "editPath".
     */
    public void downloadfileToPath(String url, String savePath) {

        Intent intent = new Intent(this, downloadprogress.class);
        intent.putExtra("url", url);
        intent.putExtra("filename", filename);
        intent.putExtra("editPath", savePath);
        startActivityForResult(intent, FILE_DOWNLOAD_CODE);

    }

    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        // data is null when the download screen closes without a result; an empty "filepath" marks
        // a failed download. On success the file is opened using the fileExtension from the last
        // onDownloadStart.
        if (requestCode == FILE_DOWNLOAD_CODE && data != null) {
            String filepath = data.getStringExtra("filepath");
            if (filepath.equals("")) {
                Toast.makeText(this, R.string.download_failed,
                        Toast.LENGTH_LONG).show();
            } else { // 下载成功时去打开此文件
                OpenAlreadyDownloadFileUtils.openAlreadyDownloadFile(context,
                        fileExtension, filepath);
            }
        }

        if (requestCode == REQUEST_DOWNLOAD_PATH) {

            System.out.println("requestCode == REQUEST_DOWNLOAD_PATH");

            // The chosen path is read only when the dialog returns its own result code.
            if (resultCode == DownloadPathDialog.DOWNLOADPATHDIALOG_RESULT_CODE) {
                String path = data.getStringExtra("resultPath");
                System.out.println("emailview---onActivity--保存路径为==" + path);
                downloadfileToPath(attachment_url, path);
            }

        }

    }

    public void attachshow() {

        isAppAvailible.isAvilible(this,
                "com.olivephone.edit");

        // The item order is fixed by the switch below: index 0 downloads straight away, index 1
        // first asks for a save path, and other indices do nothing.
        itemstring = getResources().getStringArray(R.array.itemstring);

        String attachweb_tosee = getString(R.string.attachweb_tosee);

        // 设定附件对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);

        // 进行相应的设置
        builder.setTitle(attachweb_tosee);

        builder.setItems(itemstring, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        downloadfile(attachment_url, filename);
                        break;
                    case 1:
                        System.out.println("点击1111111111111");
                        Intent intent = new Intent();
                        // The path dialog receives the starting folder as data with a wildcard
                        // MIME type.
                        intent.setDataAndType(
                                Uri.fromFile(new File("/sdcard/TongDa")),
                                "*/*");

                        intent.setClass(sharediaryview.this,
                                DownloadPathDialog.class);
                        startActivityForResult(intent,
                                REQUEST_DOWNLOAD_PATH);
                        break;
                    default:
                        break;
                }
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.create().show();
    }

    /**
     * Only DIALOG_OFFICE_DOWNLOAD builds a dialog, and other ids return null. Its positive button
     * opens the URL from the string resource with ACTION_VIEW.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_OFFICE_DOWNLOAD:

                String install = getString(R.string.install);

                String td_oa = getString(R.string.td_oa);

                String downloadnow = getString(R.string.downloadnow);

                String notdownload = getString(R.string.notdownload);

                final String url_olivephone = getString(R.string.url_olivephone);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(install);
                builder.setTitle(td_oa);
                builder.setPositiveButton(downloadnow,
                        new android.content.DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                Uri uri = Uri.parse(url_olivephone);
                                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(it);
                            }
                        });
                builder.setNegativeButton(notdownload,
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });

                dialog = builder.create();
                break;
        }

        return dialog;
    }

    @JavascriptInterface
    public void ShowPic(String picurl, String filename) {

        // Opens the image screen with the picture URL and name, and no result is expected back.
        Intent intent = new Intent(sharediaryview.this, imageview.class);
        intent.putExtra("picurl", picurl);
        intent.putExtra("filename", filename);
        startActivity(intent);

    }

    public class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // When openOffOaHost returns true the URL counts as handled and nothing more happens
            // here. Otherwise cookies are synced for the new URL and it is loaded in this WebView.
            if (openOffOaHost(url)) {
                return true;
            }
            httprequest.synCookies(sharediaryview.this, url, Psession);

            // 根据传入的参数再去加载新的网页
            view.loadUrl(url);
            Log.v("url", url);

            // 表示当前的 WebView 可以处理打开新网页的请求，不用借助系统浏览器
            return true;
        }

        @SuppressLint("NewApi")
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) { // 证书校验失败时拒绝加载
            handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Every navigation hides the page and shows the loading area and title bar;
            // onPageFinished reverses only the page and loading area, so the title bar stays
            // visible.
            webview.setVisibility(View.GONE);
            loadinggif.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.VISIBLE);
            titleBar.setVisibility(View.VISIBLE);
            // The cast requires the loading image's background to be an AnimationDrawable.
            anim = (AnimationDrawable) loadinggif.getBackground();
            // 为了防止动画叠加，所以再进入函数的时候就停止动画，再重新开启
            anim.stop();
            anim.start();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            anim.stop();
            loadingLayout.setVisibility(View.GONE);
            webview.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);

        }

    }

    private class MyWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {
            attachment_url = url;

            // 截取 filename=" 之后、末尾引号之前的文件名
            filename = new File(HttpRequest.fileName(url, contentDisposition, mimetype)).getName();

            if (!TextUtils.isEmpty(filename)) {
                fileExtension = filename.substring(
                        filename.lastIndexOf(".") + 1, filename.length());
            } else {
                Log.e(tag, "filename is empty");
            }

            filemimetype = mimetype;
            // Offers the download choices for the URL and name saved above.
            attachshow();
        }
    }

}
