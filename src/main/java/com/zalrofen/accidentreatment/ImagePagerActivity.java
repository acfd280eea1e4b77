/*
 * Shows the ImgInfo list passed in the intent as swipeable pages, one fragment per item, built
 * from the item's file name. The pager's page-change listener keeps pagerPosition and a "current
 * of total" indicator in step with the page shown. In edit mode the indicator is hidden and a
 * delete panel is shown instead; clicking its button or the panel itself returns result code 2
 * with the current position and list_index, then finishes. The start page comes from the intent
 * or, after a restart, from saved state, and is applied last.
 */
package com.zalrofen.accidentreatment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.spiritxinxian.R;

import java.util.List;

public class ImagePagerActivity extends FragmentActivity {

	/**
	 * Bundle key that holds the current page across a restart.
	 */
	private static final String STATE_POSITION = "STATE_POSITION";
	public static final String EXTRA_IMAGE_INDEX = "image_index";
	public static final String EXTRA_IMAGE_LIST = "image_list";
	public static final String IS_EDIT = "isedit";
	private HackyViewPager mPager;
	/**
	 * Starts from EXTRA_IMAGE_INDEX, follows every page selection, and is sent back as "Position"
	 * on delete.
	 */
	private int pagerPosition;
	private TextView indicator;
	private Button photo_bt_del;
	private List<ImgInfo> imagelist;
	private RelativeLayout photo_relativeLayout;
	private boolean isEdit;
	/**
	 * Read from the "list_index" extra only in edit mode and echoed back unchanged in the result;
	 * otherwise it stays 0.
	 */
	private int  list_index;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);

		pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
		// Null when the extra is absent; the adapter then reports zero pages.
		imagelist = getIntent().getParcelableArrayListExtra(EXTRA_IMAGE_LIST);
		isEdit = getIntent().getBooleanExtra(IS_EDIT, false);
		photo_relativeLayout= (RelativeLayout) findViewById(R.id.photo_relativeLayout);
		photo_bt_del = (Button) findViewById(R.id.photo_bt_del);
		mPager = (HackyViewPager) findViewById(R.id.pager);
		ImagePagerAdapter mAdapter = new ImagePagerAdapter(
				getSupportFragmentManager(),imagelist);
		
		mPager.setAdapter(mAdapter);
		indicator = (TextView) findViewById(R.id.indicator);
		
		if(isEdit){
			int no = getIntent().getIntExtra("no", 1);
			list_index= getIntent().getIntExtra("list_index", 0);
			photo_relativeLayout.setVisibility(View.VISIBLE);
			indicator.setVisibility(View.GONE);
			// Both click handlers build the same result: the page on screen plus the caller's
			// list_index, under code 2.
			photo_bt_del.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Intent intent = new Intent();
					intent.putExtra("Position", pagerPosition);
					intent.putExtra("list_index", list_index);
					setResult(2, intent);
					finish();
				}
			});
			
			photo_relativeLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("Position", pagerPosition);
					intent.putExtra("list_index", list_index);
					setResult(2, intent);
					finish();
				}
			});
			
			
		}else{
			photo_relativeLayout.setVisibility(View.GONE);
			indicator.setVisibility(View.VISIBLE);
		}
		

		// Written for page 1 here. When setCurrentItem below moves to another page, the listener
		// rewrites it; for example, position 2 of 5 passes 3 and 5 to the format string.
		CharSequence text = getString(R.string.viewpager_indicator, 1, mPager
				.getAdapter().getCount());
		indicator.setText(text);

		// Registered before setCurrentItem so that the initial jump also updates the indicator and
		// pagerPosition.
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				CharSequence text = getString(R.string.viewpager_indicator,
						position + 1, mPager.getAdapter().getCount());
				indicator.setText(text);
				pagerPosition = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

		});

		// After a restart, the saved page overrides the intent's index.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}

		mPager.setCurrentItem(pagerPosition);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The current page is also saved. onCreate reads it back from STATE_POSITION.
		outState.putInt(STATE_POSITION, mPager.getCurrentItem());
	}

	private class ImagePagerAdapter extends FragmentStatePagerAdapter {

		public List<ImgInfo> imagelist;

		public ImagePagerAdapter(FragmentManager fm, List<ImgInfo> imagelist) {
			super(fm);
			this.imagelist = imagelist;
		}

		@Override
		public int getCount() {
			// A null list gives zero pages instead of throwing.
			return imagelist == null ? 0 : imagelist.size();
		}

		@Override
		public Fragment getItem(int position) {
			// The fragment receives only the file name, not the whole ImgInfo.
			String url = imagelist.get(position).getFile_name();
			return ImageDetailFragment.newInstance(url);
		}

	}


}
