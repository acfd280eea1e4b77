package com.td.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity2;

/**
 * Three tabs share one container. The background of ll1 is swapped to mark which tab is selected.
 */
public class MyStartActivity extends BaseActivity2 implements View.OnClickListener {

	private LinearLayout ll1;
	private TextView tv1;
    private TextView tv2;
    private TextView tv3;
    public Fragment mContent;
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
		ll1 = (LinearLayout) findViewById(R.id.ll1);
		tv1 = (TextView) findViewById(R.id.tv1);
		tv2 = (TextView) findViewById(R.id.tv2);
		tv3 = (TextView) findViewById(R.id.tv3);

        tv1.setOnClickListener(this);
        tv2.setOnClickListener(this);
        tv3.setOnClickListener(this);
        // The screen opens on the wait tab.
        if(mWaitFragment == null){
            mWaitFragment = new WaitVerifyFragment(this);
        }
        mContent = mWaitFragment;
        switchContent(mContent, null);

	}

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv1:
                ll1.setBackgroundResource(R.mipmap.wait_verify);
                // Each tab's fragment is created on first use and reused on later clicks.
                if(mWaitFragment == null){
                    mWaitFragment = new WaitVerifyFragment(this);
                }
                mContent = mWaitFragment;
                switchContent(mContent, null);
                break;
            case R.id.tv2:
                ll1.setBackgroundResource(R.mipmap.pass_verify);
                if(mPassFragment == null){
                    mPassFragment = new PassVerifyFragment(this);
                }
                mContent = mPassFragment;
                switchContent(mContent, null);
                break;
            case R.id.tv3:
                ll1.setBackgroundResource(R.mipmap.refuse_verify);
                if(mRefuseFragment == null){
                    mRefuseFragment = new RefuseVerifyFragment(this);
                }
                mContent = mRefuseFragment;
                switchContent(mContent, null);
                break;
        }
	}

    /**
     * Replaces whatever fragment is in the container. Arguments are set only when a bundle is
     * given, and they must be set before the fragment becomes active.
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
