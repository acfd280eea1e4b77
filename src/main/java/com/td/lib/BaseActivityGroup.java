package com.td.lib;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;

import com.android.spiritxinxian.R;

/**
 * Base for the screen that holds the main tabs: like BaseActivity it starts in the user's theme
 * and restarts itself, with its tabs, when the theme was changed on another screen.
 */
public class BaseActivityGroup extends ActivityGroup {

	// 默认主题
	public int mTheme = R.style.AppTheme_Red;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// On a fresh start the theme comes from preferences; after recreation from the saved
		// state, as in BaseActivity.
		if (savedInstanceState == null) {
			mTheme = PreferenceHelper.getTheme(this);
		} else {
			mTheme = savedInstanceState.getInt("theme");
		}
		setTheme(mTheme);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mTheme != PreferenceHelper.getTheme(this)) {
			this.reload();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("theme", mTheme);
	}

	/** Restarts with the same intent and no transition, as BaseActivity.reload. */
	protected void reload() {
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
	}
}
