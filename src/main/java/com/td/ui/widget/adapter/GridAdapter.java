/*
 * Keeps no photo data itself; everything lives in Bimp's static state. picked holds the chosen
 * entries, loaded counts how many of them are decoded, and bmp holds the decoded bitmaps. update()
 * brings bmp up to date with picked on the main thread and then refreshes the adapter set through
 * setAdapter, which is this one by default. getCount and getView read bmp directly and add one
 * trailing add-photo cell until maxCount is reached.
 */
package com.td.ui.widget.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.spiritxinxian.R;
import com.td.dynamic.selectpictrue.Bimp;

import java.io.IOException;

/**
 * 申请页的照片网格：Bimp.bmp 的照片，后面跟一个“添加”格（满 max_photo_choosed 张时没有）。
 */
public class GridAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private int maxCount;
	private Handler handler = new Handler(Looper.getMainLooper());
	/** update 读完照片后刷新的网格的 adapter */
	private GridAdapter shown = this;

	public GridAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		// max_photo_choosed must be a decimal integer string resource, otherwise parseInt throws
		// and construction fails.
		maxCount = Integer.parseInt(context.getString(R.string.max_photo_choosed));
	}

	/** update 读完照片后刷新这个 adapter 的网格 */
	public void setAdapter(GridAdapter adapter) {
		shown = adapter;
	}

	/**
	 * 把 Bimp.picked 里还没读的照片读进 Bimp.bmp，再刷新网格；读不出的照片从 picked 去掉。在主线程的消息队列里做，
	 * 所以页面回来时 onRestart 里调用，也读得到随后 onActivityResult 加进 picked 的照片。
	 */
	public void update() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				while (Bimp.loaded < Bimp.picked.size()) {
					Bitmap bitmap = null;
					try {
						bitmap = com.zalrofen.accidentreatment.Bimp.revitionImageSize(Bimp.picked.get(Bimp.loaded));
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (bitmap == null) {
						// After a failed decode the entry is removed and loaded stays where it is,
						// so the next entry moves into the same index. Example: with 3 picked,
						// loaded 1 and entry 1 unreadable, picked shrinks to 2 and the loop then
						// decodes the former entry 2, ending with loaded 2.
						Bimp.picked.remove(Bimp.loaded);
					} else {
						Bimp.bmp.add(bitmap);
						Bimp.loaded++;
					}
				}
				shown.notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getCount() {
		// With maxCount 9, 4 photos give 5 cells and 9 photos give exactly 9 cells, with no add
		// cell.
		return Bimp.bmp.size() < maxCount ? Bimp.bmp.size() + 1 : Bimp.bmp.size();
	}

	@Override
	public Object getItem(int position) {
		return position < Bimp.bmp.size() ? Bimp.bmp.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.accident_grid_item, parent, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.item_grid_image);
		if (position < Bimp.bmp.size()) {
			image.setImageBitmap(Bimp.bmp.get(position));
			image.setContentDescription("照片");
		} else {
			image.setImageResource(R.mipmap.addpic_nor);
			image.setContentDescription("添加照片");
		}
		return convertView;
	}
}
