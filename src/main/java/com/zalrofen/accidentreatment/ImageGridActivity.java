/*
 * Lets the user pick album images from a grid and, on confirm, copies the selected paths into a
 * Bimp list while keeping to a per-caller maximum. The caller name in whichActivityFrom selects
 * both that maximum, read from a string resource, and the limit message mHandler shows on message
 * 0; the handler is passed to the adapter. The adapter keeps the selection in its map and reports
 * the count through TextCallback, which updates the confirm button label.
 */
package com.zalrofen.accidentreatment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Album grid picker. Confirmed paths are appended to one of the Bimp lists picked1 to picked7, chosen by
 * requestCode.
 */
public class ImageGridActivity extends BaseActivity {
	public static final String EXTRA_IMAGE_LIST = "imagelist";

	List<ImageItem> dataList;
	GridView gridView;
	ImageGridAdapter adapter;
	AlbumHelper helper;
	Button bt;
	private int requestCode;
	private String whichActivityFrom;
	/**
	 * Maximum selection count as a string; onCreate replaces it, and each confirm parses it with
	 * Integer.parseInt, so the resource must hold a plain integer.
	 */
	String max_photo_choosed = "1";

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Picks the message by caller; for any other caller name, or none, nothing is shown.
			case 0:

				if (!TextUtils.isEmpty(whichActivityFrom)
						&& whichActivityFrom.equals("IllegalParkingView"))
					Toast.makeText(ImageGridActivity.this,
							getString(R.string.select_up_1_pic), 400).show();
				else if (!TextUtils.isEmpty(whichActivityFrom)
						&& whichActivityFrom.equals("AccidentTreatmentView"))
					Toast.makeText(ImageGridActivity.this,
							getString(R.string.select_up_9_pic), 400).show();
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_grid);

		helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());

		dataList = (List<ImageItem>) getIntent().getSerializableExtra(
				EXTRA_IMAGE_LIST);

		// Defaults to 1, so a caller that sends no requestCode extra fills picked1.
		requestCode = getIntent().getIntExtra("requestCode", 1);

		whichActivityFrom = getIntent().getStringExtra("whichActivityFrom");

		if (!TextUtils.isEmpty(whichActivityFrom)
				&& whichActivityFrom.equals("IllegalParkingView")) {
			max_photo_choosed = getString(R.string.max_photo_choosed);
		} else {
			max_photo_choosed = getString(R.string.max_photo_choosed2);
		}

		initView();
		bt = (Button) findViewById(R.id.bt);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<String> list = new ArrayList<String>();
				// Selected paths are taken from the adapter's map in its iteration order.
				Collection<String> c = adapter.map.values();
				Iterator<String> it = c.iterator();
				for (; it.hasNext();) {
					list.add(it.next());
				}

				// Paths are added one at a time, and only while the chosen list is below the
				// limit: with a limit of 3, picked2 already holding 2 and 4 paths selected, only
				// the first path is added. A requestCode outside 1 to 7 adds nothing, but the
				// screen still closes.
				for (int i = 0; i < list.size(); i++) {
					if (requestCode == 1) {
						if (Bimp.picked1.size() < Integer
								.parseInt(max_photo_choosed))
							Bimp.picked1.add(list.get(i));

					} else if (requestCode == 2) {

						if (Bimp.picked2.size() < Integer
								.parseInt(max_photo_choosed))
							Bimp.picked2.add(list.get(i));

					} else if (requestCode == 3) {

						if (Bimp.picked3.size() < Integer
								.parseInt(max_photo_choosed))
							Bimp.picked3.add(list.get(i));

					} else if (requestCode == 4) {

						if (Bimp.picked4.size() < Integer
								.parseInt(max_photo_choosed))
							Bimp.picked4.add(list.get(i));

					} else if (requestCode == 5) {

						if (Bimp.picked5.size() < Integer
								.parseInt(max_photo_choosed))
							Bimp.picked5.add(list.get(i));

					} else if (requestCode == 6) {

						if (Bimp.picked6.size() < Integer
								.parseInt(max_photo_choosed))
							Bimp.picked6.add(list.get(i));

					} else if (requestCode == 7) {

						if (Bimp.picked7.size() < Integer
								.parseInt(max_photo_choosed))
							Bimp.picked7.add(list.get(i));

					}

				}
				finish();
			}

		});
	}

	private void initView() {
		gridView = (GridView) findViewById(R.id.gridview);
		// A transparent selector removes the grid's default press highlight.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new ImageGridAdapter(ImageGridActivity.this, dataList,mHandler,requestCode,whichActivityFrom);
		gridView.setAdapter(adapter);
		// The callback reads bt, which onCreate looks up only after initView returns, so it must
		// not fire while initView is running.
		adapter.setTextCallback(new ImageGridAdapter.TextCallback() {
			public void onListen(int count) {
				bt.setText(getString(R.string.finished) + "(" + count + ")");
			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap here only redraws the grid cells.
				adapter.notifyDataSetChanged();
			}

		});

	}

	public void OnBack(View view) {
		finish();
	}

}
