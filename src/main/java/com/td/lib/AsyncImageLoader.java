/*
 * loadDrawable answers from a soft-reference cache under a lock. On a miss it starts a thread that
 * fetches the image, caches it and posts the callback to the main looper. setPsession must be
 * called before loads that need the session, since the cookie is added only once it is set.
 */
package com.td.lib;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 在后台线程取网络图片（头像），取到后在主线程交给回调；取过的图片按地址缓存。
 * 设了会话时请求带上会话 Cookie。
 */
public class AsyncImageLoader {

	/** 会话 Cookie 的名字，即 R.string.sessid_name 的值（这里拿不到 Context） */
	private static final String SESSID_NAME = "GOASESSID";
	/**
	 * Twenty seconds each for connecting and for reading.
	 */
	private static final int TIMEOUT = 20 * 1000;

	/** 图片取到后在主线程调用 */
	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	/**
	 * Soft references let the collector drop images under memory pressure; a cleared one counts as
	 * a miss and is fetched again.
	 */
	private final Map<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	/**
	 * Bound to the main looper, so callbacks run on the UI thread whichever thread made the
	 * loader.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String Psession;

	public void setPsession(String Psession) {
		this.Psession = Psession;
	}

	/**
	 * 缓存里有 imageUrl 的图片时直接返回它；否则返回 null，并在后台去取，
	 * 取到后放进缓存再回调 callback。取不到时不回调。
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageCallback callback) {
		synchronized (imageCache) {
			SoftReference<Drawable> cached = imageCache.get(imageUrl);
			if (cached != null && cached.get() != null) {
				return cached.get();
			}
		}
		new Thread() {
			@Override
			public void run() {
				final Drawable drawable = loadImageFromUrl(imageUrl);
				// On failure nothing is cached and no callback runs, so the next call for this
				// address tries again.
				if (drawable == null) {
					return;
				}
				synchronized (imageCache) {
					imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.imageLoaded(drawable, imageUrl);
					}
				});
			}
		}.start();
		return null;
	}

	/** 取一张图片；地址不对、连不上、应答不是 200 或不是图片时为 null */
	private Drawable loadImageFromUrl(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (Psession != null) {
				conn.setRequestProperty("Cookie", SESSID_NAME + "=" + Psession);
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return Drawable.createFromStream(in, "src");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
