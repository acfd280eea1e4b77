/*
 * Stand-in for the Baidu map screen: no map renderer (the Baidu map SDK) can be had here, so a plain
 * view shows the position (latitude and longitude) and its address instead of a map.
 */
package com.td.lib;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.baidu.location.BDLocation;

/**
 * 地图上的位置。带 isShowLocation 打开时显示传来的位置（latitude、lontitude，double）；
 * 不带时先定位，显示当前位置，点“发送位置”把它（latitude、lontitude、address，文字）交回调用方。
 */
public class MyBaiduMap extends BaseActivity {
	private TextView positionText;
	private TextView addressText;
	private Button sendButton;
	private MyLocationListener myLocationListener;
	/**
	 * Kept as text for the result extras; in show mode only latitude and lontitude are set.
	 */
	private String latitude;
	private String lontitude;
	private String address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mybaidumap);
		positionText = (TextView) findViewById(R.id.map_position);
		addressText = (TextView) findViewById(R.id.map_address);
		sendButton = (Button) findViewById(R.id.map_send);

		Intent intent = getIntent();
		// Show mode: the coordinates arrive as doubles (0 when missing) and are turned into text.
		// The address and the send button are hidden, so nothing is returned.
		if (intent.getBooleanExtra("isShowLocation", false)) {
			showPosition(String.valueOf(intent.getDoubleExtra("latitude", 0)),
					String.valueOf(intent.getDoubleExtra("lontitude", 0)));
			addressText.setVisibility(View.GONE);
			sendButton.setVisibility(View.GONE);
		} else {
			positionText.setText(getString(R.string.waiting_for_loca));
			// Send stays disabled until a fix arrives, so the button can't send empty values.
			sendButton.setEnabled(false);
			myLocationListener = new MyLocationListener(getApplicationContext());
			myLocationListener.setLocationSuccessListener(new MyLocationListener.LocationSuccessListener() {

				@Override
				public void getLocation(BDLocation location, String addr) {
					// One fix is enough, so updates are stopped as soon as the first one arrives.
					myLocationListener.stopGetLocation();
					showPosition(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
					address = addr;
					addressText.setText(addr);
					sendButton.setEnabled(true);
				}
			});
			myLocationListener.startGetLocation();
		}
	}

	private void showPosition(String latitude, String lontitude) {
		this.latitude = latitude;
		this.lontitude = lontitude;
		// Shows latitude, then longitude, on two labeled lines.
		positionText.setText("纬度：" + latitude + "\n经度：" + lontitude);
	}

	/** 发送位置：交回当前位置 */
	public void OnSendLocation(View v) {
		Intent data = new Intent();
		// The result extras are strings, unlike the doubles read in show mode.
		data.putExtra("latitude", latitude);
		data.putExtra("lontitude", lontitude);
		data.putExtra("address", address);
		setResult(RESULT_OK, data);
		finish();
	}

	public void OnBack(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		// The listener is null in show mode, where none was created. Otherwise this stops updates
		// if the screen closes before a fix.
		if (myLocationListener != null) {
			myLocationListener.stopGetLocation();
		}
		super.onDestroy();
	}
}
