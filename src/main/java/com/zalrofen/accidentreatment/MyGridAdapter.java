/*
 * Binds server photo records to grid cells. Each cell shows a cached bitmap if one exists;
 * otherwise it shows a placeholder while a background task downloads the image. The tag on each
 * ImageView holds the URL that view should show, and the task checks it before drawing.
 */
package com.zalrofen.accidentreatment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.spiritxinxian.R;
import com.td.lib.HttpRequest;

import java.util.List;

/**
 * 服务器上已有的一类照片的网格。图片按 ImgInfo 的完整地址带着登录会话去取，取到的留在
 * 一个小缓存里，列表重绑时不再重取；取不到时显示空照片。
 */
public class MyGridAdapter extends BaseAdapter {

	/**
	 * Shared by all instances. Because sizeOf is not overridden, the cache holds at most 40
	 * bitmaps, whatever their size.
	 */
	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(40);

	private List<ImgInfo> imagelist;
	private LayoutInflater inflater;
	/**
	 * Read once when the adapter is built; a later login does not change it for this adapter.
	 */
	private String Psession;

	public MyGridAdapter(Activity activity, List<ImgInfo> imagelist) {
		this.imagelist = imagelist;
		this.inflater = LayoutInflater.from(activity);
		this.Psession = activity.getSharedPreferences("login", Context.MODE_PRIVATE).getString("Psession", "");
	}

	@Override
	public int getCount() {
		return imagelist.size();
	}

	@Override
	public Object getItem(int position) {
		return imagelist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.accident_grid_item, null);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.item_grid_image);
		String url = imagelist.get(position).getFile_name();
		image.setTag(url);
		image.setContentDescription("照片");
		// A null address shows the placeholder and starts no download.
		Bitmap bitmap = url == null ? null : CACHE.get(url);
		if (bitmap != null) {
			image.setImageBitmap(bitmap);
		} else {
			image.setImageResource(R.mipmap.empty_photo);
			if (url != null) {
				// Each bind that finds no cached bitmap starts a new task for that URL.
				new LoadImage(image, url).execute();
			}
		}
		return convertView;
	}

	private class LoadImage extends AsyncTask<Void, Void, Bitmap> {
		private final ImageView image;
		private final String url;

		LoadImage(ImageView image, String url) {
			this.image = image;
			this.url = url;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Runs off the main thread with the session read when the adapter was built.
			return new HttpRequest().GetImageBitmap(url, Psession);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A failed download leaves the placeholder and caches nothing, so the next bind tries
			// again.
			if (bitmap == null) {
				return;
			}
			CACHE.put(url, bitmap);
			// 行被复用后这张图可能已换了地址
			if (url.equals(image.getTag())) {
				image.setImageBitmap(bitmap);
			}
		}
	}
}
