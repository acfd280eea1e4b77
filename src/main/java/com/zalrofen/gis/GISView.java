/*
 * Shows the signed-in user's recorded positions as a plain drawing. onCreate reads the session,
 * the server address and the user id from the "login" preferences, builds the footprints address
 * and starts GetFootprints. The task fetches and parses the points off the main thread. Back on
 * the main thread it writes the summary line and hands the list to PointsView, which scales the
 * points to its own size and redraws. List order is drawing order, so the last entry is the one
 * drawn in red.
 */
package com.zalrofen.gis;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人足迹：从 footprints_url 取本人记录的位置（按时间先后），在画布上按经纬度画出各点
 * 并依次连线，最后一点标红；上方文字给出点数与最近一次的时间和地址。不用地图底图。
 */
public class GISView extends BaseActivity {

	private TextView gis_info_tv;
	private PointsView gis_map;
	private String Psession, OaUrl, Uid, footPrints;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gisview);
		SharedPreferences shared = getSharedPreferences("login", MODE_PRIVATE);
		Psession = shared.getString("Psession", "");
		OaUrl = shared.getString("OaUrl", "");
		Uid = shared.getString("UID", "");
		footPrints = OaUrl + getString(R.string.footprints_url);
		gis_info_tv = (TextView) findViewById(R.id.gis_info_tv);
		gis_map = (PointsView) findViewById(R.id.gis_map);
		gis_info_tv.setText(R.string.loading_please_wait);
		new GetFootprints().execute();
	}

	public void OnBackToMain(View view) {
		finish();
	}

	/**
	 * The request and the JSON parsing run in doInBackground; views are touched only in
	 * onPostExecute, which runs on the main thread.
	 */
	private class GetFootprints extends AsyncTask<Void, Void, List<double[]>> {

		/**
		 * Written on the background thread and read in onPostExecute. Each entry overwrites it, so
		 * it ends up with the time and address of the last array entry.
		 */
		private String latest = "";

		@Override
		protected List<double[]> doInBackground(Void... params) {
			String result = new HttpRequest().getDataList(footPrints, Psession, "", Uid);
			List<double[]> points = new ArrayList<double[]>();
			try {
				JSONArray jsonArray = new JSONArray(result);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject point = jsonArray.getJSONObject(i);
					// Each entry must have numeric longitude and latitude. They are stored as
					// {longitude, latitude}, so index 0 becomes x and index 1 becomes y in
					// PointsView.
					points.add(new double[] { point.getDouble("longitude"), point.getDouble("latitude") });
					latest = point.optString("time") + " " + point.optString("address");
				}
			} catch (JSONException e) {
				// "NODATA" or no answer: no points
			}
			// A reply that is not a JSON array gives an empty list. If one entry fails to parse,
			// the entries parsed before it are kept.
			return points;
		}

		@Override
		protected void onPostExecute(List<double[]> points) {
			super.onPostExecute(points);
			if (points.isEmpty()) {
				gis_info_tv.setText("暂无足迹");
			} else {
				gis_info_tv.setText("共" + points.size() + "个足迹点，最近：" + latest.trim());
			}
			// An empty list is still passed on, so the view redraws with no points on it.
			gis_map.setPoints(points);
		}
	}

	/** 画足迹点：经度向右、纬度向上，按点的范围缩放到视图里，留出边距。 */
	public static class PointsView extends View {

		private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint lastPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * Starts empty so that an onDraw before any data arrives returns early instead of reading
		 * index 0.
		 */
		private List<double[]> points = new ArrayList<double[]>();

		public PointsView(Context context, AttributeSet attrs) {
			super(context, attrs);
			linePaint.setColor(Color.GRAY);
			linePaint.setStrokeWidth(3);
			pointPaint.setColor(Color.BLUE);
			lastPaint.setColor(Color.RED);
		}

		void setPoints(List<double[]> points) {
			this.points = points;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (points.isEmpty()) {
				return;
			}
			// The bounding box is seeded from the first point, which is why the empty check above
			// must come first.
			double minX = points.get(0)[0], maxX = minX, minY = points.get(0)[1], maxY = minY;
			for (double[] p : points) {
				minX = Math.min(minX, p[0]);
				maxX = Math.max(maxX, p[0]);
				minY = Math.min(minY, p[1]);
				maxY = Math.max(maxY, p[1]);
			}
			float margin = 40;
			// The drawing area sits inside a 40-pixel margin on every side; a 600-wide view gives
			// w = 520, so x runs from 40 to 560.
			float w = getWidth() - 2 * margin, h = getHeight() - 2 * margin;
			double spanX = maxX - minX, spanY = maxY - minY;
			int n = points.size();
			float[] xs = new float[n], ys = new float[n];
			for (int i = 0; i < n; i++) {
				double[] p = points.get(i);
				// With longitudes from 120.0 to 120.1 and w = 520, a point at 120.05 maps to 40 +
				// 0.5 × 520 = 300. A zero span, where all points share one longitude, puts every
				// point in the middle instead of dividing by zero.
				xs[i] = margin + (spanX == 0 ? w / 2 : (float) ((p[0] - minX) / spanX * w));
				// Latitude is subtracted from maxY so the northernmost point lands on the top
				// margin, because screen y grows downward.
				ys[i] = margin + (spanY == 0 ? h / 2 : (float) ((maxY - p[1]) / spanY * h));
				// Each point is joined to the one before it in list order. All lines are drawn
				// before any circle, so the dots sit on top of the lines.
				if (i > 0) {
					canvas.drawLine(xs[i - 1], ys[i - 1], xs[i], ys[i], linePaint);
				}
			}
			for (int i = 0; i < n; i++) {
				// Radius is 10 pixels, and only the last point uses the red paint.
				canvas.drawCircle(xs[i], ys[i], 10, i == n - 1 ? lastPaint : pointPaint);
			}
		}
	}
}
