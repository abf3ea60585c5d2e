/*
 * Passes the intent's id string to DetailAddFragment and shows it under a title fragment. The
 * title bar's left and right button clicks go straight to that fragment, and swipe-back is off.
 */
package cn.weldatec.ui.activity;

import android.os.Bundle;

import cn.weldatec.ui.fragment.DetailAddFragment;
import cn.weldatec.ui.fragment.TitleFragment;

public class DetailAddActivity extends TitleFragmentActivity implements TitleFragment.OnTitltButtonClickListener {
	
	String id;
	DetailAddFragment fragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		setSwipeBackEnable(false);
		
		 // A missing id extra gives null, which is passed on unchanged.
		 id = getIntent().getStringExtra("id");
		 fragment = DetailAddFragment.newInstance(id);
		setFragments(TitleFragment.create("补充","","1",this), fragment);
		
	}
	
	@Override
	public void onRightButtonClickListener() {
		fragment.onRightButtonClickListener();	
	}
	@Override
	public void onLeftButtonClickListener() {
		fragment.onLeftButtonClickListener();
	}

}
