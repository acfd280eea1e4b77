/*
 * Shows one image as a pager page. newInstance stores the URL in the arguments, onCreate reads it
 * back, onCreateView builds the view and the zoom attacher, and onActivityCreated starts a
 * background download. The result comes back on the main thread, which hides the progress bar and
 * shows either the bitmap or a placeholder.
 */
package com.zalrofen.accidentreatment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.spiritxinxian.R;
import com.td.lib.HttpRequest;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 看大图的一页：按地址带着登录会话取图，可双指缩放；取不到时显示空照片。
 */
public class ImageDetailFragment extends Fragment {

	private String mImageUrl;
	private ImageView mImageView;
	private ProgressBar progressBar;
	private PhotoViewAttacher mAttacher;

	/**
	 * The URL goes into the arguments rather than a field so that it survives the fragment being
	 * recreated.
	 */
	public static ImageDetailFragment newInstance(String imageUrl) {
		ImageDetailFragment f = new ImageDetailFragment();
		Bundle args = new Bundle();
		args.putString("url", imageUrl);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageUrl = getArguments() != null ? getArguments().getString("url") : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.accident_image_detail_fragment, container, false);
		mImageView = (ImageView) v.findViewById(R.id.image);
		progressBar = (ProgressBar) v.findViewById(R.id.loading);
		mAttacher = new PhotoViewAttacher(mImageView);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The session token stored at login is sent with the request; if none is stored, an empty
		// string is sent.
		String Psession = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE).getString("Psession", "");
		progressBar.setVisibility(View.VISIBLE);
		new LoadImage(Psession).execute(mImageUrl);
	}

	private class LoadImage extends AsyncTask<String, Void, Bitmap> {
		private final String Psession;

		LoadImage(String Psession) {
			this.Psession = Psession;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// A null URL skips the request and ends in the placeholder.
			return params[0] == null ? null : new HttpRequest().GetImageBitmap(params[0], Psession);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// If the fragment was detached while loading, its views are no longer shown, so the
			// result is dropped.
			if (!isAdded()) {
				return;
			}
			progressBar.setVisibility(View.GONE);
			if (bitmap == null) {
				mImageView.setImageResource(R.mipmap.empty_photo);
			} else {
				mImageView.setImageBitmap(bitmap);
			}
			// The attacher must recompute its bounds after the drawable changes, or zooming would
			// use the old image size.
			mAttacher.update();
		}
	}
}
