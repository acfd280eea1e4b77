package com.android.spiritxinxian;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.td.lib.BaseActivity;

/**
 * About screen opened from the login screen, before any login: the app's name and version.
 */
public class about extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		TextView versiontext = (TextView) findViewById(R.id.versiontext);
		String version = "";
		try {
			PackageInfo packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = packInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		versiontext.setText(getString(R.string.versions) + version);
	}

	public void OnBack(View view) {
		finish();
	}
}
