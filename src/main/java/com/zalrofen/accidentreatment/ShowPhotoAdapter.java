/*
 * Lists photo categories, one row per entry of photo_categoryListString, each with a title and a
 * grid of images. Row i takes its title from the "name" key of category entry i and its images
 * from maplist entry i, so the two lists must be index-aligned and maplist must be at least as
 * long. Each getView call builds a new grid adapter and click listener for that row. A grid tap
 * opens ImagePagerActivity with the row's whole image list and the tapped index.
 */
package com.zalrofen.accidentreatment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcelable;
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

public class ShowPhotoAdapter extends BaseAdapter{
	
	private LayoutInflater mInflater;
	private MyGridAdapter adapter;
	
	/**
	 * Both lists are kept by reference from the constructor; the category list alone sets the row
	 * count.
	 */
	private List<List<ImgInfo>> maplist;
	private List<Map<String,String>> photo_categoryListString;
	private Activity activity;
	
	public ShowPhotoAdapter(){
	}
	
	public ShowPhotoAdapter(Activity activity, List<Map<String,String>> photo_categoryListString, List<List<ImgInfo>> maplist){
		mInflater = LayoutInflater.from(activity);
		this.photo_categoryListString = photo_categoryListString;
		this.activity = activity;
		this.maplist = maplist;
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
	 * A recycled row may have belonged to another category, so the grid adapter and listener are
	 * rebuilt here on every call. The listener captures the final position, so a tap resolves to
	 * this row's image list and not to whichever row the view later shows.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {		
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.photo_item, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);			
			holder.noScrollgridview = (NoScrollGridView) convertView.findViewById(R.id.noScrollgridview);
			convertView.setTag(holder);
		} else {				
			holder = (ViewHolder) convertView.getTag();
		}
		holder.text.setText(photo_categoryListString.get(position).get("name"));
		adapter = new MyGridAdapter(activity, maplist.get(position));
		holder.noScrollgridview.setAdapter(adapter);
		// The transparent selector removes the grid's default highlight on press.
		holder.noScrollgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		holder.noScrollgridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Only clicks from a grid whose id is noScrollgridview open the viewer; any other
				// source is ignored.
				switch (parent.getId()) {
					case R.id.noScrollgridview:
						imageBrower(pos, maplist.get(position));
						break;
					default:
						break;
				}
			}
		});
		
		return convertView;
	}
	
	private class ViewHolder {
		public TextView text;
		public NoScrollGridView noScrollgridview;
	}
	
	/**
	 * 打开图片查看器
	 * 
	 * @param position
	 * @param imagelist
	 */
	private void imageBrower(int position, List<ImgInfo> imagelist) {	    
		// imagelist is cast to ArrayList, so callers must pass an ArrayList of Parcelable ImgInfo
		// objects. position must be a valid index, because the tapped item's id is also sent as
		// "no".
		Intent intent = new Intent(activity, ImagePagerActivity.class);
		intent.putParcelableArrayListExtra("image_list", (ArrayList<? extends Parcelable>) imagelist);
		intent.putExtra("image_index", position);
		intent.putExtra("no", imagelist.get(position).getId());
		activity.startActivity(intent);
	}
}
