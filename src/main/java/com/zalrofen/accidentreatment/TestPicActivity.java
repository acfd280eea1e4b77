/*
 * Loads the albums once in onCreate into two parallel lists whose indexes match the list rows. A
 * row click hands that album to ImageGridActivity with the category shifted to 1-based. When that
 * screen returns, onActivityResult reads the matching Bimp list rather than the result intent,
 * packs it for the caller, empties it and finishes. requestCode stays 0-based here and in the
 * returned position, while the Bimp lists and ImageGridActivity use 1-based numbers.
 */
package com.zalrofen.accidentreatment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 从相册选照片：先列出相册，点一个相册进 ImageGridActivity 勾选。
 * 调用方在 "requestCode" 里给照片类别的序号（从 0 起），在 "whichActivityFrom" 里给来源页面；
 * 勾选的照片由 ImageGridActivity 存进 Bimp.picked(序号 + 1)，再从那里取出，以结果码 10 交回调用方：
 * 结果的 "bundle" 里 "photospathlist" 每项为 {position: 类别序号, path: 照片路径}。
 * 没有选中照片时留在相册列表。
 */
public class TestPicActivity extends BaseActivity {

	/** 交回选中照片的结果码 */
	public static final int RESULT_PHOTOS = 10;

	/**
	 * Request code used when starting ImageGridActivity and checked in onActivityResult.
	 */
	private static final int PICK_PHOTOS = 1;

	private int requestCode;
	private String whichActivityFrom;
	/**
	 * Filled side by side, so names.get(i) is the name of buckets.get(i).
	 */
	private List<String> names = new ArrayList<String>();
	private List<ArrayList<ImageItem>> buckets = new ArrayList<ArrayList<ImageItem>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_bucket);
		// Defaults to 0, the first category, when the caller gives none.
		requestCode = getIntent().getIntExtra("requestCode", 0);
		whichActivityFrom = getIntent().getStringExtra("whichActivityFrom");

		AlbumHelper helper = AlbumHelper.getHelper();
		// The application context is passed because the helper outlives this activity.
		helper.init(getApplicationContext());
		// The album map's insertion order becomes the row order, newest album first.
		for (Map.Entry<String, ArrayList<ImageItem>> bucket : helper.getImagesBucketList().entrySet()) {
			names.add(bucket.getKey());
			buckets.add(bucket.getValue());
		}

		ListView listView = (ListView) findViewById(R.id.album_list);
		listView.setEmptyView(findViewById(R.id.album_empty));
		listView.setAdapter(new BucketAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(TestPicActivity.this, ImageGridActivity.class);
				// The album's ImageItem list is sent as an extra, which ImageGridActivity reads
				// under EXTRA_IMAGE_LIST.
				intent.putExtra(ImageGridActivity.EXTRA_IMAGE_LIST, buckets.get(position));
				// Example: category 0 becomes 1, so the photos go into Bimp.picked1 and this
				// activity reads picked(1) on return.
				intent.putExtra("requestCode", requestCode + 1);
				intent.putExtra("whichActivityFrom", whichActivityFrom);
				startActivityForResult(intent, PICK_PHOTOS);
			}
		});
	}

	@Override
	protected void onActivityResult(int request, int resultCode, Intent data) {
		super.onActivityResult(request, resultCode, data);
		// The result code and data are not used; only the Bimp list decides what is returned.
		if (request != PICK_PHOTOS) {
			return;
		}
		List<String> picked = picked(requestCode + 1);
		// A category above 6 maps to no list. An empty list keeps the user on the album list to
		// try another album.
		if (picked == null || picked.isEmpty()) {
			return;
		}
		// Example: category 2 with photos a and b gives [{position: 2, path: a}, {position: 2,
		// path: b}].
		ArrayList<HashMap<String, String>> pathlist = new ArrayList<HashMap<String, String>>();
		for (String path : picked) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("position", String.valueOf(requestCode));
			map.put("path", path);
			pathlist.add(map);
		}
		// 已交给调用方，下次从空的开始选
		picked.clear();
		Bundle bundle = new Bundle();
		bundle.putSerializable("photospathlist", pathlist);
		Intent result = new Intent();
		result.putExtra("bundle", bundle);
		// The code is 10, not RESULT_OK, so the caller must test for RESULT_PHOTOS.
		setResult(RESULT_PHOTOS, result);
		finish();
	}

	/** ImageGridActivity 存放第 n 类（1 到 7）选中照片的列表 */
	private static List<String> picked(int n) {
		// Uses the same numbering as ImageGridAdapter.stored; any number outside 1 to 7 gives
		// null.
		switch (n) {
		case 1:
			return Bimp.picked1;
		case 2:
			return Bimp.picked2;
		case 3:
			return Bimp.picked3;
		case 4:
			return Bimp.picked4;
		case 5:
			return Bimp.picked5;
		case 6:
			return Bimp.picked6;
		case 7:
			return Bimp.picked7;
		default:
			return null;
		}
	}

	/**
	 * Finishes without setting a result, so the caller gets the canceled result.
	 */
	public void OnBack(View view) {
		finish();
	}

	/** 一行一个相册：相册名和照片张数 */
	private class BucketAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The row count comes from names; buckets has the same size because both are filled in
			// one loop.
			return names.size();
		}

		@Override
		public Object getItem(int position) {
			return buckets.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(TestPicActivity.this).inflate(R.layout.accident_album_item, parent, false);
			}
			((TextView) convertView.findViewById(R.id.album_name)).setText(names.get(position));
			((TextView) convertView.findViewById(R.id.album_count)).setText(buckets.get(position).size() + "张");
			return convertView;
		}
	}
}
