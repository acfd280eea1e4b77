/*
 * Fetches a bitmap off the UI thread through HttpRequest, optionally going through a storage-card
 * cache first. onPostExecute then sets it on the view on the UI thread.
 */
package com.td.lib;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.FileNotFoundException;

/**
 * 带着会话取一张图片（公文缩略图、头像），取到后放进 imageView；取不到时 imageView 不变。
 * useCache 时先看存储卡缓存（MySDcardFile）里有没有，没有再下载并存进缓存；缓存文件名由图片地址得出。
 */
public class DownloadBitmapTask extends AsyncTask<Void, Void, Bitmap> {

	private final String url;
	private final String Psession;
	private final ImageView imageView;
	private final boolean useCache;
	private final MySDcardFile mySDcardFile;

	public DownloadBitmapTask(String url, String Psession, ImageView imageView) {
		this(url, Psession, imageView, false, null);
	}

	public DownloadBitmapTask(String url, String Psession, ImageView imageView, boolean useCache,
			MySDcardFile mySDcardFile) {
		this.url = url;
		this.Psession = Psession;
		this.imageView = imageView;
		// Caching turns off when no MySDcardFile is given, so later code can use mySDcardFile
		// without a null check.
		this.useCache = useCache && mySDcardFile != null;
		this.mySDcardFile = mySDcardFile;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		String cacheName = url.replaceAll("[^A-Za-z0-9]", "_") + ".png";
		if (useCache && mySDcardFile.hasFile(cacheName)) {
			try {
				return mySDcardFile.getBitmap(cacheName);
			} catch (FileNotFoundException e) {
				// A cached file that can't be opened falls through to a fresh download.
				e.printStackTrace();
			}
		}
		Bitmap bitmap = new HttpRequest().GetImageBitmap(url, Psession);
		if (bitmap != null && useCache) {
			mySDcardFile.saveBitMap(cacheName, bitmap);
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
