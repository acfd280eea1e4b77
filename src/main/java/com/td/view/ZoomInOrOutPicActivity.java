/*
 * Shows one picture from the "pictureUrl" extra, with pinch zoom. ImageLoader fetches the bitmap
 * while the inherited mpDialog shows a loading message. The PhotoViewAttacher on the image view
 * handles zooming once the bitmap is set. Every outcome dismisses the dialog: a failure leaves a
 * placeholder and a toast, and a cancel closes the screen.
 */
package com.td.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.td.lib.BaseActivity;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ZoomInOrOutPicActivity extends BaseActivity {
    private ImageView mImageView;
    private PhotoViewAttacher mAttacher;
    private Intent dataIntent;
    private Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom_in_or_out);
        this.context = this;
        dataIntent = getIntent();
        String pictureUrl  = dataIntent.getStringExtra("pictureUrl");
        mImageView = (ImageView) findViewById(R.id.iv_photo);
        // The attacher is bound before any image exists, so onLoadingComplete has to call update.
        mAttacher = new PhotoViewAttacher(mImageView);
        ImageLoader.getInstance().loadImage(pictureUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                mpDialog.setMessage("正在加载...");
                mpDialog.show();
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                mpDialog.dismiss();
                // On failure the placeholder is set as the background, the screen stays open, and
                // the user leaves through onBack.
                mImageView.setBackgroundResource(R.mipmap.empty_photo);
                Toast.makeText(context,"图片加载失败！",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                mpDialog.dismiss();
                mImageView.setImageBitmap(loadedImage);
                // Makes the attacher recompute its zoom and bounds for the bitmap just set.
                mAttacher.update();
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                mpDialog.dismiss();
                finish();
            }
        });
    }

    public void onBack(View view){
        finish();
    }
}
