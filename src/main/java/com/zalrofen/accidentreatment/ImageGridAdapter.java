/*
 * Binds album photos to grid cells and tracks the selection in map. Each cell decodes a small
 * bitmap on the UI thread from its thumbnail or full path. A click flips the item's isSelected
 * flag together with its entry in map, so the two stay in step. The limit also counts photos
 * already stored in the matching Bimp list, so those lists must be current before the grid opens.
 * After each accepted change, the callback gets the new selection size.
 */
package com.zalrofen.accidentreatment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.spiritxinxian.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册网格：点一张照片选中或取消。已存的（Bimp 里 requestCode 对应的列表）加上这次选中的
 * 不能超过上限：违停页 max_photo_choosed，其他页 max_photo_choosed2；到了上限再选时给
 * mHandler 发消息 0。
 */
public class ImageGridAdapter extends BaseAdapter {

	/** 选中张数变化时回调 */
	public interface TextCallback {
		/**
		 * Receives the number of photos selected in this grid, not counting those already stored.
		 */
		void onListen(int count);
	}

	/** 缩略图的长边最多解码到这么多像素 */
	private static final int THUMB_SIDE = 200;

	/** 选中的照片，键和值都是路径，按选中的先后排列 */
	public Map<String, String> map = new LinkedHashMap<String, String>();

	private List<ImageItem> dataList;
	private Handler mHandler;
	/**
	 * Values 1 to 7 choose a Bimp list in stored(); any other value counts as none stored.
	 */
	private int requestCode;
	private int maxCount;
	private TextCallback textcallback;
	private LayoutInflater inflater;

	public ImageGridAdapter(Activity activity, List<ImageItem> dataList, Handler mHandler, int requestCode,
			String whichActivityFrom) {
		this.dataList = dataList;
		this.mHandler = mHandler;
		this.requestCode = requestCode;
		this.inflater = LayoutInflater.from(activity);
		// Only the exact text IllegalParkingView picks the first limit; null, empty or any other
		// text picks the second.
		if (!TextUtils.isEmpty(whichActivityFrom) && whichActivityFrom.equals("IllegalParkingView")) {
			maxCount = Integer.parseInt(activity.getString(R.string.max_photo_choosed));
		} else {
			maxCount = Integer.parseInt(activity.getString(R.string.max_photo_choosed2));
		}
	}

	public void setTextCallback(TextCallback listener) {
		textcallback = listener;
	}

	@Override
	public int getCount() {
		// A null list gives zero cells.
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.accident_image_grid_item, null);
		}
		final ImageItem item = dataList.get(position);
		final ImageView image = (ImageView) convertView.findViewById(R.id.image);
		final ImageView selected = (ImageView) convertView.findViewById(R.id.isselected);

		// An empty thumbnail path falls back to the full image path.
		Bitmap bitmap = thumbnail(TextUtils.isEmpty(item.thumbnailPath) ? item.imagePath : item.thumbnailPath);
		if (bitmap == null) {
			image.setImageResource(R.mipmap.empty_photo);
		} else {
			image.setImageBitmap(bitmap);
		}
		// Set on every bind, because recycled views keep the mark of the item they showed before.
		selected.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);

		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deselecting is always allowed and frees one slot.
				if (item.isSelected) {
					item.isSelected = false;
					map.remove(item.imagePath);
				} else if (stored() + map.size() < maxCount) {
					item.isSelected = true;
					// Keyed by path, so two items with the same path take up one entry in map.
					map.put(item.imagePath, item.imagePath);
				} else {
					// Message 0 tells the host the limit is reached; the callback is not called
					// and the mark stays as it was.
					mHandler.sendEmptyMessage(0);
					return;
				}
				selected.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
				if (textcallback != null) {
					textcallback.onListen(map.size());
				}
			}
		});
		return convertView;
	}

	/** 这一类照片已经存下的张数 */
	private int stored() {
		switch (requestCode) {
		case 1:
			return Bimp.picked1.size();
		case 2:
			return Bimp.picked2.size();
		case 3:
			return Bimp.picked3.size();
		case 4:
			return Bimp.picked4.size();
		case 5:
			return Bimp.picked5.size();
		case 6:
			return Bimp.picked6.size();
		case 7:
			return Bimp.picked7.size();
		default:
			return 0;
		}
	}

	/** 按路径解码一张小图；读不到时为 null */
	private static Bitmap thumbnail(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// Unreadable or non-image files leave the bounds unset, so no second decode is tried.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// Example: 1600 × 1200 gives sample 8, because 1600/8 = 200, decoding about 200 × 150.
		while (Math.max(options.outWidth, options.outHeight) / sample > THUMB_SIDE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
