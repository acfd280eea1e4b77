/*
 * Backs a photo grid for one category. Bitmaps already taken fill the first cells, and one extra
 * add cell follows while the count is under a limit read from a string resource. Tapping the add
 * cell either hands off to the illegal-parking page's own popup or opens a camera/album panel.
 * Both paths report back through the host activity's onActivityResult, and the adapter never
 * changes its own list, so the host must add the new bitmaps and refresh the grid.
 */
package com.zalrofen.accidentreatment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.android.spiritxinxian.R;
import com.zalrofen.Illegalparking.IIlegalParkingView;

import java.util.List;

/**
 * 一类照片里新拍的照片，后面跟一个“添加”格。点“添加”：事故页弹出拍照/相册面板，拍照的照片按
 * requestCode = 这一类的序号回到页面的 onActivityResult（缩略图在结果的 "data" 里），相册（TestPicActivity）
 * 选的照片以结果码 10 带着这一类的序号回来；违停页弹出它的拍照/相册面板（PopupWindows）。
 * 每类最多：违停 max_photo_choosed 张，事故 max_photo_choosed2 张，满了就不再显示“添加”格。
 */
public class GridAdapter extends BaseAdapter {

	private Activity activity;
	private List<Bitmap> bitmaps;
	/**
	 * Category index, sent as the requestCode or as an extra so the result can be routed back to
	 * this grid.
	 */
	private int position;
	private int maxCount;
	private boolean isIllegalParking;
	private LayoutInflater inflater;

	public GridAdapter(Activity activity, List<Bitmap> bitmaps, int position, boolean isIllegalParking) {
		this.activity = activity;
		this.bitmaps = bitmaps;
		this.position = position;
		this.inflater = LayoutInflater.from(activity);
		this.isIllegalParking = isIllegalParking;
		// Throws NumberFormatException if the resource text is not an integer.
		maxCount = Integer.parseInt(activity.getString(isIllegalParking ? R.string.max_photo_choosed
				: R.string.max_photo_choosed2));
	}

	@Override
	public int getCount() {
		// Example with a limit of 3: two bitmaps give 3 cells (2 photos plus the add cell), and
		// three bitmaps give 3 cells with no add cell.
		return bitmaps.size() < maxCount ? bitmaps.size() + 1 : bitmaps.size();
	}

	@Override
	public Object getItem(int arg0) {
		// The add cell has no item and returns null.
		return arg0 < bitmaps.size() ? bitmaps.get(arg0) : null;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.accident_grid_item, null);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.item_grid_image);
		if (index < bitmaps.size()) {
			image.setImageBitmap(bitmaps.get(index));
			image.setContentDescription("照片");
			// Clears any listener left over from when this recycled view was the add cell.
			image.setOnClickListener(null);
			image.setClickable(false);
		} else {
			image.setImageResource(R.mipmap.addpic_nor);
			image.setContentDescription("添加照片");
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isIllegalParking) {
						((IIlegalParkingView) activity).new PopupWindows(activity, v, position);
						return;
					}
					View view = View.inflate(activity, R.layout.item_popupwindows, null);
					final PopupWindow panel = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT, true);
					// The panel fills the screen and takes focus, so it holds input until one of
					// its buttons dismisses it.
					panel.showAtLocation(v, Gravity.BOTTOM, 0, 0);
					View.OnClickListener choice = new View.OnClickListener() {
						@Override
						public void onClick(View button) {
							// Dismissed first for every button, so cancel just closes the panel.
							panel.dismiss();
							if (button.getId() == R.id.item_popupwindows_camera) {
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								// The category index doubles as the requestCode, so the host tells
								// categories apart by request. The camera returns only a
								// thumbnail, because no output file is given.
								activity.startActivityForResult(intent, position);
							} else if (button.getId() == R.id.item_popupwindows_Photo) {
								Intent intent = new Intent(activity, TestPicActivity.class);
								intent.putExtra("requestCode", position);
								intent.putExtra("whichActivityFrom", "AccidentTreatmentView");
								// Uses request 0 here; the category index travels in the extra
								// instead and comes back in the result data.
								activity.startActivityForResult(intent, 0);
							}
						}
					};
					view.findViewById(R.id.item_popupwindows_camera).setOnClickListener(choice);
					view.findViewById(R.id.item_popupwindows_Photo).setOnClickListener(choice);
					view.findViewById(R.id.item_popupwindows_cancel).setOnClickListener(choice);
				}
			});
		}
		return convertView;
	}
}
