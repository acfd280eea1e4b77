/*
 * Base activity for the app's screens. It applies a theme before creation, builds a reusable
 * progress dialog, and initialises the document agent with an authorization code from the "login"
 * preferences. The theme comes from PreferenceHelper on first launch and from saved state after
 * recreation. onResume compares it again and restarts the activity without animation if it
 * changed. The agent's lifecycle listener drives a download dialog through its start, progress,
 * complete and failed callbacks. Two JavaScript-bridge methods let web pages open remote office or
 * PDF documents, and openOffOaHost sends links off the OA host to the system browser.
 */
package com.td.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.android.spiritxinxian.R;
import com.ntko.app.office.support.pdf.params.PDFCommentType;
import com.ntko.app.office.support.pdf.params.PDFSettings;
import com.ntko.app.office.support.pdf.params.PDFViewMode;
import com.ntko.app.office.support.wps.params.WPSWordParameters;
import com.ntko.app.support.DocumentsAgent;
import com.ntko.app.support.DocumentsCompatAgent;
import com.ntko.app.support.Params;
import com.ntko.app.support.appcompat.Product;
import com.td.utils.ToastUtils;

public class BaseActivity extends Activity {
    /**
     * Taken from the runtime class, so log lines name the concrete subclass screen.
     */
    private final String TAG = getClass().getSimpleName();  //日志标签

    public Context context;
    public ProgressDialog mpDialog;

    // 默认主题
    public int mTheme = R.style.AppTheme_Red;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first because showDownloadDialog and the bridge methods use this field.
        context = this;
        // 尝试获取APP主题配置
        if (savedInstanceState == null) {
            mTheme = PreferenceHelper.getTheme(this);
        } else {
            // After recreation, the value written by onSaveInstanceState is used; getInt yields 0
            // if the key is missing.
            mTheme = savedInstanceState.getInt("theme");
        }
        // 设置主题为我们APP理想中的主题
        setTheme(mTheme);

        // Builds the default dialog so mpDialog is non-null before any subclass calls LoadingHide.
        InitProgress("正在发送，请稍候");
        initOfficeLib();
        // super.onCreate runs after setTheme and initOfficeLib; Shared is only set inside
        // initOfficeLib, so openOffOaHost depends on this order.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A theme is applied only at creation, so a change made while this screen was paused
        // requires a restart to take effect.
        if (mTheme != PreferenceHelper.getTheme(this)) {
            this.reload();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("theme", mTheme);
    }

    /**
     * Restarts with the same intent; the no-animation flag and the zero transitions around finish
     * and startActivity make the swap appear instant.
     */
    protected void reload() {
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    /**
     * Each call builds a fresh dialog with the new message and replaces mpDialog, so LoadingHide
     * dismisses the latest one.
     */
    public void LoadingShow(String loadTips) {
        InitProgress(loadTips);
        mpDialog.show();
    }

    public void LoadingHide() {
        mpDialog.dismiss();
    }

    /**
     * A web view's link off the OA server's host (OaUrl under "login") opens in the outside
     * browser, away from the page's script bridge and session cookie. Returns whether it did.
     */
    protected boolean openOffOaHost(String url) {
        // Hosts are compared case-insensitively. A url with no host never matches, and if OaUrl is
        // missing its parsed host is null, so equalsIgnoreCase fails and every link goes to the
        // browser.
        String targetHost = Uri.parse(url).getHost();
        if (targetHost != null
                && targetHost.equalsIgnoreCase(Uri.parse(Shared.getString("OaUrl", "")).getHost())) {
            return false;
        }
        // 非OA服务器的链接交给系统浏览器打开
        try {
            // If no app can handle the url, the exception is only logged and the method still
            // returns true.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Spinner dialog that outside touches cannot close; the back key is not disabled here.
     */
    private void InitProgress(String loadTips) {
        mpDialog = new ProgressDialog(this);
        mpDialog.setCanceledOnTouchOutside(false);
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mpDialog.setMessage(loadTips);
        mpDialog.setIndeterminate(false);
    }

    /**
     * Filled by initOfficeLib; Shared is also read by openOffOaHost.
     */
    private String authorization_code;
    private SharedPreferences Shared;
    private ProgressDialog downloadDialog;

    /**
     * Each call creates a new dialog and overwrites the field. Cancelling it by touch or the back
     * key calls cancelAllPendingDownload, so closing the dialog aborts downloads.
     */
    private void showDownloadDialog() {
        downloadDialog = new ProgressDialog(context);
        downloadDialog.setMessage(getString(R.string.file_downloading_text));
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        downloadDialog.setCancelable(true);
        downloadDialog.setCanceledOnTouchOutside(true);
        downloadDialog.setIndeterminate(true);
        downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DocumentsCompatAgent.getInstance(context).cancelAllPendingDownload();
            }
        });
        downloadDialog.show();
    }

    private void initOfficeLib() {
        // Mode 0 is MODE_PRIVATE.
        Shared = getSharedPreferences("login", 0);
        authorization_code = Shared.getString("authorization_code", "");
        // An empty stored code falls back to a fixed string before the agent is initialised.
        if (TextUtils.isEmpty(authorization_code)) {
            authorization_code = "YOUR_AUTHORIZATION_CODE";
        }

        // 获得Office办公套件组件实例并进行初始化
        DocumentsCompatAgent.getInstance(this)
                .initialize(Product.OFFICE_ENT, authorization_code).setLifecycleListener(new DocumentsCompatAgent.LifecycleListenerImpl() {
            @Override
            public void onDocumentOpenFailed(Exception ex) {
                Log.e(TAG, "文档打开失败: " + ex.getMessage());
            }

            @Override
            public void onDocumentClosed(String path, boolean modified) {
                Log.i(TAG, "文档关闭: " + path + "," + (modified ? "修改过" : "无修改"));
            }

            @Override
            public void onDocServiceAttached(String service) {
                // Only these two service names are logged; any other name is ignored.
                if ("kt_document".equals(service)) {
                    Log.i(TAG, "文档服务绑定成功!");
                } else if ("kt_personal_document".equals(service)) {
                    Log.i(TAG, "个人版文档服务绑定成功!");
                }
            }

            @Override
            public void onDocServiceDetached(String service) {
                if ("kt_document".equals(service)) {
                    Log.i(TAG, "文档服务绑定已断开!");
                } else if ("kt_personal_document".equals(service)) {
                    Log.i(TAG, "个人版文档服务绑定已断开!");
                }
            }

            @Override
            public void onDownloadStart(String source) {
                // The dialog is created here, and the progress, complete and failed callbacks act
                // on it only while the field is non-null.
                Log.i(TAG, "文档开始下载: " + source);
                // 显示Loading样式的进度框
                showDownloadDialog();
            }

            @Override
            public void onDownloadFailed(int cause, String source) {
                Log.i(TAG, "文档下载失败: " + source);
                if (downloadDialog != null) {
                    // The spinner is turned off and the message shows the failed source for three
                    // seconds before the dialog closes.
                    downloadDialog.setIndeterminate(false);
                    downloadDialog.setMessage(source);
                    final ProgressDialog failedDialog = downloadDialog;
                    // new Handler() binds to the calling thread's Looper, so this callback must
                    // arrive on a thread that has one, such as the main thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Only the failed download's dialog is dismissed; the field is cleared
                            // only if a newer download has not replaced it during the delay.
                            failedDialog.dismiss();
                            if (downloadDialog == failedDialog) {
                                downloadDialog = null;
                            }
                        }
                    }, 3000);
                }
            }

            @Override
            public void onDownloadComplete(String source) {
                Log.i(TAG, "文档下载完毕: " + source);
                // The null check covers a completion that arrives with no prior start, or after a
                // failure already cleared the field.
                if (downloadDialog != null) {
                    downloadDialog.dismiss();
                    downloadDialog = null;
                }
            }

            @Override
            public void onDownloadProgress(long total, long current, int percent, String source) {
                Log.i(TAG, "文档下载中: " + source);
                // Only the message changes; total, current and percent are not shown, because the
                // dialog is indeterminate.
                if (downloadDialog != null) {
                    downloadDialog.setMessage(source);
                }
            }
        });
    }

    /**
     * 云端编辑文档
     *
     * @param username      用户名
     * @param filename      名称
     * @param downOfficeUrl 下载地址
     * @param upOfficeUrl   上传地址
     * @param canEdit       是否可编辑
     */
    @JavascriptInterface
    public void openSeverDocument(String username, String filename, String downOfficeUrl, String upOfficeUrl, boolean canEdit) {

        // Nothing opens unless the professional edition of the office app is installed; otherwise
        // a toast asks the user to install it.
        if (DocumentsCompatAgent.getInstance(context).isWPSAppInstalled(context.getPackageManager(), DocumentsCompatAgent.WPSAppEdition.PROFESSIONAL)) {

            String title = "szt";
            String extension = null;
            // The split is at the last dot: "report.v2.docx" gives title "report.v2" and extension
            // "docx". An empty name or a name without a dot keeps title "szt" and a null
            // extension, so no branch below matches and nothing opens.
            if (!TextUtils.isEmpty(filename) && filename.lastIndexOf(".") >= 0) {
                title = filename.substring(0, filename.lastIndexOf("."));
                extension = filename.substring(filename.lastIndexOf(".") + 1);
            }
            // Extensions are compared case-insensitively; any type other than Word, Excel or
            // PowerPoint is silently ignored.
            if ("doc".equalsIgnoreCase(extension) || "docx".equalsIgnoreCase(extension)) {
                // The Word path builds its parameters in a callback the agent invokes; username
                // and canEdit are captured from the bridge call.
                DocumentsCompatAgent.getInstance(this).withParameters(new DocumentsCompatAgent.WPSWordParametersCallback() {

                    @Override
                    public WPSWordParameters prepare() {
                        WPSWordParameters params = new WPSWordParameters();
                        params.setUsername(username);
                        params.setRevisionMode(true);//开启痕迹修订
                        params.setInkColor(Color.RED);//笔的颜色
                        params.setInkWidth(5.2f);//笔的粗细
                        Log.d("软航文档组件", "设定笔的颜色：" + params.getInkColor());
                        params.setUsePenMode(false);//不使用笔模式
                        if (canEdit) {
                            params.setOpenInView("Normal");//以编辑模式打开文档
                        } else {
                            params.setOpenInView("ReadOnly");//以只读模式打开文档
                        }
                        return params;
                    }
                }).openServerWordDocument(title, downOfficeUrl, upOfficeUrl, null, Params.OfficeVersion.LATEST);

            } else if ("xls".equalsIgnoreCase(extension) || "xlsx".equalsIgnoreCase(extension)) {
                // Excel and PowerPoint go through a remote Params object that carries the download
                // and upload addresses, the title and the document mode.
                Params params = new Params(Params.SourceType.REMOTE);
                params.setDocType(2);
                params.setFileType("xls");
                params.setRawFileType(params.getOfficeVersion().equals(Params.OfficeVersion.COMPATIBLE) ? Params.OfficeFileType.EXCEL : Params.OfficeFileType.EXCEL_X);
                params.setDocumentRemoteAddress(downOfficeUrl);
                params.setDocumentUploadAddress(upOfficeUrl);
                params.setOfficeVersion(Params.OfficeVersion.LATEST);
                params.setDocumentTitle(title);
                // canEdit chooses between the "Normal" and "ReadOnly" document modes.
                if (canEdit) {
                    params.setDocMode("Normal");
                } else {
                    params.setDocMode("ReadOnly");
                }
                DocumentsAgent.editExcel(params);
            } else if ("ppt".equalsIgnoreCase(extension) || "pptx".equalsIgnoreCase(extension)) {
                // Same setup as the Excel branch, with the ppt file type and the presentation
                // editor.
                Params params = new Params(Params.SourceType.REMOTE);
                params.setDocType(2);
                params.setFileType("ppt");
                params.setRawFileType(params.getOfficeVersion().equals(Params.OfficeVersion.COMPATIBLE) ? Params.OfficeFileType.POWER_POINT : Params.OfficeFileType.POWER_POINT_X);
                params.setDocumentRemoteAddress(downOfficeUrl);
                params.setDocumentUploadAddress(upOfficeUrl);
                params.setOfficeVersion(Params.OfficeVersion.LATEST);
                params.setDocumentTitle(title);
                if (canEdit) {
                    params.setDocMode("Normal");
                } else {
                    params.setDocMode("ReadOnly");
                }
                DocumentsAgent.editPresentation(params);
            }

        } else {

            ToastUtils.show(context, "请先安装WPS专业版！");
        }
    }

    /**
     * 打开云端PDF文档
     *
     * @param fileName
     * @param downFileUrl
     * @param upFileUrl
     * @param canEdit     是否可编辑
     */
    @JavascriptInterface
    public void openPDFFromURL(String fileName, String downFileUrl, String upFileUrl, boolean canEdit) {
        // PDF opening has the same install check and the same toast fallback.
        if (DocumentsCompatAgent.getInstance(context).isWPSAppInstalled(context.getPackageManager(), DocumentsCompatAgent.WPSAppEdition.PROFESSIONAL)) {

            PDFSettings settings = new PDFSettings();
            // canEdit chooses between write mode and read-only viewing.
            if (canEdit) {
                settings.setViewMode(PDFViewMode.WRITE);
            } else {
                settings.setViewMode(PDFViewMode.READ);
            }
            // Annotations are drawn by finger, with thickness 8.5 and dark gray color.
            settings.setAnnotationThickness(8.5f);
            settings.setAnnotationColor(Color.DKGRAY);
            settings.setCommentType(PDFCommentType.USE_FINGER);
            settings.setShowUploadProgressDialog(true);
            settings.setDeleteLocalFile(true);
            // The file is downloaded from downFileUrl, opened with these settings, and its upload
            // address is upFileUrl; the last argument is passed as null.
            DocumentsCompatAgent.getInstance(context).openServerPDFDocument(fileName, downFileUrl, upFileUrl, settings, null);
        } else {
            ToastUtils.show(context, "请先安装WPS专业版！");
        }
    }

}
