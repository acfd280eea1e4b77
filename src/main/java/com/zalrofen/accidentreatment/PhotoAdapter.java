/*
 * Builds one list row per photo category, each with the category name and two grids. One grid
 * shows that category's new Bitmaps; the other shows its ImgInfo records and is made visible only
 * when old_maplist is non-empty. The three lists are parallel by index, so category i uses
 * maplist.get(i) and old_maplist.get(i). Tapping an old image opens ImagePagerActivity for a
 * result with request code 0x02.
 */
package com.zalrofen.accidentreatment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.spiritxinxian.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PhotoAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private GridAdapter adapter;
	private MyGridAdapter myAdapter;
	/**
	 * Request code the hosting activity receives in onActivityResult after the image pager closes.
	 */
	private static int PHOTO_EDIT_CEDE = 0x02;
	private List<List<ImgInfo>> old_maplist;
	private List<List<Bitmap>> maplist;
	private List<Map<String, String>> photo_categoryListString;
	private Activity activity;
	private boolean isIllegalParking;

	public PhotoAdapter(Activity activity,
			List<Map<String, String>> photo_categoryListString,
			List<List<Bitmap>> maplist, List<List<ImgInfo>> old_maplist,
			boolean isIllegalParking) {
		mInflater = LayoutInflater.from(activity);
		this.photo_categoryListString = photo_categoryListString;
		this.activity = activity;
		this.maplist = maplist;
		this.old_maplist = old_maplist;
		this.isIllegalParking = isIllegalParking;
	}

	@Override
	public int getCount() {
		return photo_categoryListString.size();
	}

	@Override
	public Object getItem(int position) {
		return photo_categoryListString.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses the ViewHolder stored on a recycled row, but creates new grid adapters on every call.
	 * GridAdapter gets the row position and the illegal-parking flag.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// convertView为null的时候初始化convertView。
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.photo_item, null);
			holder = new ViewHolder();
			// This text view's id is resolved from a different R class than the other views in the
			// row.
			holder.text = (TextView) convertView
					.findViewById(com.ntko.app.pdf.R.id.text);
			holder.noScrollgridview_old = (NoScrollGridView) convertView
					.findViewById(R.id.noScrollgridview_old);
			holder.noScrollgridview = (NoScrollGridView) convertView
					.findViewById(R.id.noScrollgridview);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.text.setText(photo_categoryListString.get(position).get("name"));

		adapter = new GridAdapter(activity, maplist.get(position), position,isIllegalParking);
		holder.noScrollgridview.setAdapter(adapter);
		holder.noScrollgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));

		// Old images are shown only when the list is non-null and non-empty; it must then hold an
		// entry for every category position.
		if (old_maplist != null && old_maplist.size() != 0) {
			// 初始化旧版的grid
			holder.noScrollgridview_old.setVisibility(View.VISIBLE);
			myAdapter = new MyGridAdapter(activity, old_maplist.get(position));
			holder.noScrollgridview_old.setAdapter(myAdapter);
			holder.noScrollgridview_old
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int pos, long id) {
							// The final position captured here tells the pager which category was
							// tapped; pos is the image within it.
							imageBrower(pos, position,
									old_maplist.get(position));
						}
					});
			holder.noScrollgridview_old.setSelector(new ColorDrawable(
					Color.TRANSPARENT));
		}

		return convertView;
	}

	private class ViewHolder {
		TextView text;
		NoScrollGridView noScrollgridview_old;
		NoScrollGridView noScrollgridview;
	}

	/**
	 * Passes the whole category list, the tapped image index, the category index, an edit flag and
	 * the tapped image's id as "no". The cast requires an ArrayList; any other List type throws
	 * ClassCastException.
	 */
	private void imageBrower(int position, int index,
			List<ImgInfo> imagelist) {
		Intent intent = new Intent(activity, ImagePagerActivity.class);
		intent.putParcelableArrayListExtra("image_list",
				(ArrayList<ImgInfo>) imagelist);
		intent.putExtra("image_index", position);
		intent.putExtra("isedit", true);
		intent.putExtra("list_index", index);
		intent.putExtra("no", imagelist.get(position).getId());

		activity.startActivityForResult(intent, PHOTO_EDIT_CEDE);
	}
}
