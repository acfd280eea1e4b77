/*
 * Shows every image the album helper finds as one flat grid. Taps toggle a path in this screen's
 * own picked list, checked against a limit that also counts the paths already in Bimp.picked. Only
 * the done button copies the selection into Bimp.picked, so leaving by back discards it.
 */
package com.td.dynamic.selectpictrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.zalrofen.accidentreatment.AlbumHelper;
import com.zalrofen.accidentreatment.ImageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 从相册选照片：相册里的照片排成网格，点一张选中或取消；“完成”把选中的加进 Bimp.picked 后关闭，
 * 申请页回来时由网格读出。Bimp.picked 连同选中的最多 max_photo_choosed 张。
 */
public class TestPicActivity extends BaseActivity {
	private List<ImageItem> photos = new ArrayList<ImageItem>();
	private List<String> picked = new ArrayList<String>();
	private int maxCount;
	private Button doneButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_grid);
		// The limit is stored as a string resource and parsed here, so it must hold a whole
		// number.
		maxCount = Integer.parseInt(getString(R.string.max_photo_choosed));
		AlbumHelper helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());
		// Buckets are flattened, so the grid order follows the map's iteration order.
		for (List<ImageItem> bucket : helper.getImagesBucketList().values()) {
			photos.addAll(bucket);
		}
		((GridView) findViewById(R.id.gridview)).setAdapter(new PhotoAdapter());
		doneButton = (Button) findViewById(R.id.bt);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Appended rather than replaced, so photos picked on earlier visits stay.
				Bimp.picked.addAll(picked);
				finish();
			}
		});
	}

	public void OnBack(View view) {
		finish();
	}

	private class PhotoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object getItem(int position) {
			return photos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(TestPicActivity.this).inflate(R.layout.accident_image_grid_item, parent, false);
			}
			final String path = photos.get(position).imagePath;
			ImageView image = (ImageView) convertView.findViewById(R.id.image);
			final ImageView selected = (ImageView) convertView.findViewById(R.id.isselected);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 4 decodes a quarter of the width and height, 1/16 of the pixels,
			// which is enough for a thumbnail.
			options.inSampleSize = 4;
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap == null) {
				image.setImageResource(R.mipmap.empty_photo);
			} else {
				image.setImageBitmap(bitmap);
			}
			// A recycled cell may have shown another photo, so the check mark is reset for this
			// path every time.
			selected.setVisibility(picked.contains(path) ? View.VISIBLE : View.GONE);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deselecting is always allowed, even at the limit.
					if (picked.contains(path)) {
						picked.remove(path);
					} else if (Bimp.picked.size() + picked.size() < maxCount) {
						picked.add(path);
					} else {
						Toast.makeText(TestPicActivity.this, "最多只能选择" + maxCount + "张图片", Toast.LENGTH_SHORT).show();
						return;
					}
					selected.setVisibility(picked.contains(path) ? View.VISIBLE : View.GONE);
					// The done button shows how many photos are picked on this visit.
					doneButton.setText(getString(R.string.finished) + "(" + picked.size() + ")");
				}
			});
			return convertView;
		}
	}
}
