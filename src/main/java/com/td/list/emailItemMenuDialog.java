/*
 * Shows a title-less popup whose grid holds one cell per label in menuNames. Tapping the first
 * cell writes "1" under "read_flag" in the caller's map and sets the read flag. Tapping the second
 * sets the delete flag. Any tap closes the dialog, after which the caller reads isRead() and
 * isDelete() to act on the choice. A touch above or below the inflated layout also closes it.
 */
package com.td.list;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.spiritxinxian.R;

import java.util.Map;

public class emailItemMenuDialog extends Dialog implements DialogInterface {
	Context context;
	private boolean isRead;
	private boolean isDelete = false;
	String[] menuNames;
	String filePath;
	GridView gv;
	LinearLayout layout;
	int height = -1;

	protected emailItemMenuDialog(Context context,final Map<String, Object> map) {
		super(context);
		// Window features must be requested before setContentView, so this runs ahead of the call
		// at the end of the constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		menuNames = new String[]{"已读", "删除"};
		isRead = false;

		layout = (LinearLayout) inflater.inflate(R.layout.email_itemmenu_gridview, null);
		gv = (GridView) layout.findViewById(R.id.gridview);
		gv.setAdapter(new MenuAdater());
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					// The caller's own map is changed in place, so the caller sees the new flag
					// through its own reference once the dialog closes.
					map.put("read_flag","1");
					isRead=true;
					break;
				case 1:
					isDelete = true;
					break;
				default:
					break;
				}
				// Every click closes the dialog, whichever branch ran, so at most one choice is
				// recorded per showing.
				emailItemMenuDialog.this.dismiss();
			}
		});

		this.setContentView(layout);
	}

	class MenuAdater extends BaseAdapter {
		@Override
		public int getCount() {
			// The cell count follows menuNames, and getView indexes the same array, so adding a
			// label adds a cell.
			return menuNames.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new TextView is built on every call and convertView is ignored, so no cell view is
			// recycled.
			TextView v = new TextView(context);
			v.setTextColor(Color.WHITE);
			v.setTextSize(25);
			v.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			v.setGravity(Gravity.CENTER);
			v.setBackgroundResource(com.ntko.app.pdf.R.color.red);
			v.setText(menuNames[position]);

			return v;
		}

	}

	public boolean isRead() {
		return isRead;
	}

	public boolean isDelete() {
		return isDelete;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The sentinel -1 means the height is not read yet; the first touch caches the layout's
		// height for later touches.
		if (height < 0) {
			height = layout.getHeight(); //获取布局高度  
		}
		int ty = (int) event.getY();
		// With a height of 300, y = 150 goes to the default handling, while y = -5 or y = 320
		// closes the dialog and the event is consumed.
		if (ty >= 0 && ty <= height) {
			return super.onTouchEvent(event);
		} else {
			dismiss();
		}
		return true;
	}
}
