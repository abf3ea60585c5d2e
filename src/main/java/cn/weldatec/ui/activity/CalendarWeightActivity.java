/*
 * Hosts CalendarWeightFragment under a title fragment with a fixed title, passing both to
 * setFragments and turning swipe-back off.
 */
package cn.weldatec.ui.activity;

import android.os.Bundle;

import cn.weldatec.ui.fragment.CalendarWeightFragment;
import cn.weldatec.ui.fragment.TitleFragment;

public class CalendarWeightActivity extends TitleFragmentActivity {

	private CalendarWeightFragment mContentFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		
		final String title = "体重记录";
		mContentFragment = new CalendarWeightFragment();
		setFragments(TitleFragment.create(title), mContentFragment);
		
		setSwipeBackEnable(false);
	}

}
