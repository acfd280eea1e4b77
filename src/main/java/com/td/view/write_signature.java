/*
 * Lets the user draw a handwritten signature on a TuyaView canvas and uploads it to the OA server.
 * onCreate reads the session and server address from the "login" preferences, and reads the form
 * identifiers from the launching intent. The "type" extra decides which intent extras are read.
 * Pressing button1 starts the uploadsignature task, which saves the canvas as a PNG under
 * preparePath() and sends it with uploadBitmap or uploadBitmap2, again chosen by type. The
 * activity finishes with WRITESIGNATURE_RESULT_CODE after a successful upload, on the back key and
 * in OnBack.
 */
package com.td.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.TuyaView;
import com.td.lib.UploadBitmap;
import com.td.utils.MyBitmapUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 手写签名
 */
public class write_signature extends BaseActivity {
    private TuyaView tuyaView=null;
    /**
     * Returned for every way the activity closes (successful upload, back key, OnBack), so the
     * caller cannot tell them apart by result code alone.
     */
    public static final int WRITESIGNATURE_RESULT_CODE=2;
    private SharedPreferences Shared;
    /**
     * Read from the "login" preferences in onCreate; each defaults to an empty string when
     * missing.
     */
    private String OaUrl,Psession;
    /**
     * Upload endpoint path appended to OaUrl; starts as the url_upload_signature resource and is
     * replaced by the countersign path in the "write" branch of the task.
     */
    private String weburl;
    /**
     * form_id, data_id and item_id are read for both types; bind_data is read only when type is
     * not "write", and taskPk, signOrder and keyId only when it is.
     */
    private String form_id, data_id,item_id,bind_data;
    private String type,taskPk,signOrder,keyId;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.write_signature);
        weburl=getString(R.string.url_upload_signature);
        Shared=getSharedPreferences("login", MODE_PRIVATE);
        Psession=Shared.getString("Psession","");
        OaUrl=Shared.getString("OaUrl","");
        Intent intent=getIntent();
        type=intent.getStringExtra("type");
        // The "type" extra must be present: it is compared without a null check here and again in
        // doInBackground.
        if(!type.equals("write")){
            form_id=getIntent().getStringExtra("form_id");//获取表单提交信息
            data_id=getIntent().getStringExtra("data_id");//获取表单提交信息
            item_id=getIntent().getStringExtra("item_id");//获取表单提交信息
            bind_data=getIntent().getStringExtra("bind_data");//获取表单提交信息
        }else {
            form_id=getIntent().getStringExtra("form_id");//获取表单提交信息
            data_id=getIntent().getStringExtra("data_id");
            item_id=getIntent().getStringExtra("item_id");//获取表单提交信息
            taskPk = getIntent().getStringExtra("taskPk");//获取表单提交信息
            signOrder = getIntent().getStringExtra("signOrder");//获取表单提交信息
            keyId = getIntent().getStringExtra("keyId");//获取表单提交信息
        }
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density  = getResources().getDisplayMetrics().density;
        LinearLayout layout=(LinearLayout) findViewById(R.id.layout);
        // The canvas is 400dp wide and 160dp high (320*density/2); on a density 2.0 screen that is
        // 800 x 320 px, the same size the non-"write" upload scales to.
        tuyaView=new TuyaView(write_signature.this, (int)(400*density), (int)(320*density/2));
        layout.addView(tuyaView);//添加View

        findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled while a task runs. The activity finishes only when a
                // task succeeds; otherwise the button is enabled again.
                v.setEnabled(false);
                new uploadsignature().execute();
            }
        });
        findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only wipes the drawing; no file or upload state is touched.
                tuyaView.clear();
            }
        });
    }
    /**
     * 按钮监听
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with the same result code as a successful upload and consumes the event by
        // returning true; other keys keep the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent=new Intent();
            write_signature.this.setResult(WRITESIGNATURE_RESULT_CODE, intent);
            write_signature.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * 准备文件路径
     */
    @SuppressLint("SdCardPath")
    private String preparePath() {
        // mkdirs can fail without throwing, so existence is checked again; the RuntimeException is
        // caught in doInBackground, which then reports failure, and button1 is enabled again.
        File path=new File("/mnt/sdcard/TongDa/Signature");
        if(!path.exists()){
            path.mkdirs();
        }
        if(path.exists()){
            return "/mnt/sdcard/TongDa/Signature";
        }
        throw new RuntimeException("保存失败，请检查SD卡.");
    }
    public void OnBack(View view){
        Intent intent=new Intent();
        write_signature.this.setResult(WRITESIGNATURE_RESULT_CODE, intent);
        write_signature.this.finish();
    }
    /**
     * 上传手写签名
     */
    private class uploadsignature extends AsyncTask<Void,Void,String>{

        @Override
        protected String doInBackground(Void... arg0) {
            // Form signature branch: the canvas is scaled to a fixed 800 x 320 whatever its drawn
            // size, and is sent together with bind_data.
            if(!type.equals("write")){
                try {
                    File file = new File(preparePath(),"img.png");
                    Bitmap bmp= tuyaView.getBitmap();
                    bmp.getWidth();
                    bmp.getHeight();

                    bmp=MyBitmapUtils.zoomImg(bmp, 800, 320);
                    bmp.getWidth();
                    bmp.getHeight();
                    // Both branches write the same img.png, replacing the previous signature, and
                    // the stream is closed before the file is reopened for upload so the PNG is
                    // fully written.
                    FileOutputStream fout = new FileOutputStream(file);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fout);
                    fout.close();
                    FileInputStream fis=new FileInputStream(file);
                    UploadBitmap.uploadBitmap(OaUrl+weburl,Psession,fis,form_id,data_id,item_id,bind_data);
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                    return null;
                }
            }else {//会签签名
                // Countersign branch: weburl is overwritten with this path, and the unscaled
                // canvas bitmap is uploaded with taskPk, signOrder and keyId instead of bind_data.
                weburl = "/form/html/countersignSignature";//手写签名上传接口
                try {
                    File file = new File(preparePath(),"img.png");
                    Bitmap bmp= tuyaView.getBitmap();//获取签名显示的画布图片

                    // 将得到的bitmap图片写到本地文件中
                    FileOutputStream fout = new FileOutputStream(file);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fout);
                    fout.close();
                    FileInputStream fis=new FileInputStream(file);//上传手写签名
                    UploadBitmap.uploadBitmap2(OaUrl+weburl,Psession,fis,form_id,data_id,item_id,taskPk,signOrder,keyId);
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            // "OK" is returned only when the file was saved and the upload call completed.
            return "OK";

        }
        @Override
        protected void onPostExecute(String result){
            // null from either catch block means failure: the drawing is kept, and button1,
            // disabled on click, is enabled again so the user can retry.
            if(!"OK".equals(result)){
                findViewById(R.id.button1).setEnabled(true);
                return;
            }
            Intent intent=new Intent();
            write_signature.this.setResult(WRITESIGNATURE_RESULT_CODE, intent);
            write_signature.this.finish();
            super.onPostExecute(result);
        }
    }
}
