/*
 * Hosts one of three fragments at a time in R.id.container and switches between them with the
 * three tab labels. Each click sets tabBar's background image for that tab. It creates the tab's
 * fragment on first use, then swaps it into the container through switchContent. The first tab's
 * fragment is shown on create.
 */
package com.td.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity2;

/**
 * Three tabs share one container. The background of tabBar is swapped to mark which tab is selected.
 */
public class MyStartActivity extends BaseActivity2 implements View.OnClickListener {

	private LinearLayout tabBar;
	private TextView waitTab;
    private TextView passTab;
    private TextView refuseTab;
    /**
     * The fragment now in the container, kept in step by switchContent.
     */
    public Fragment mContent;
    /**
     * Each tab's fragment is created lazily and reused on later clicks, so each tab has at most
     * one instance per activity.
     */
    public Fragment mWaitFragment = null;
    public Fragment mPassFragment = null;
    public Fragment mRefuseFragment = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_start_layout);
		initView();
	}

    public void OnBackToList(View v) {
        finish();
    }
	private void initView() {
		tabBar = (LinearLayout) findViewById(R.id.ll1);
		waitTab = (TextView) findViewById(R.id.tv1);
		passTab = (TextView) findViewById(R.id.tv2);
		refuseTab = (TextView) findViewById(R.id.tv3);

        waitTab.setOnClickListener(this);
        passTab.setOnClickListener(this);
        refuseTab.setOnClickListener(this);
        if(mWaitFragment == null){
            // On create only the fragment is shown; tabBar keeps the background set in the layout.
            mWaitFragment = new WaitVerifyFragment(this);
        }
        mContent = mWaitFragment;
        switchContent(mContent, null);

	}

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv1:
                tabBar.setBackgroundResource(R.mipmap.wait_verify);
                if(mWaitFragment == null){
                    mWaitFragment = new WaitVerifyFragment(this);
                }
                mContent = mWaitFragment;
                switchContent(mContent, null);
                break;
            case R.id.tv2:
                tabBar.setBackgroundResource(R.mipmap.pass_verify);
                if(mPassFragment == null){
                    mPassFragment = new PassVerifyFragment(this);
                }
                mContent = mPassFragment;
                switchContent(mContent, null);
                break;
            case R.id.tv3:
                tabBar.setBackgroundResource(R.mipmap.refuse_verify);
                if(mRefuseFragment == null){
                    mRefuseFragment = new RefuseVerifyFragment(this);
                }
                mContent = mRefuseFragment;
                switchContent(mContent, null);
                break;
        }
	}

    /**
     * A non-null bundle becomes the fragment's arguments before it is added. replace removes
     * whatever fragment the container held, and commit() schedules the transaction instead of
     * running it at once.
     */
    public void switchContent (Fragment fragment, Bundle bundle) {
        mContent = fragment;
        if(bundle != null){
            fragment.setArguments(bundle);
        }
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }
}
