/*
 * Abstract FragmentPagerAdapter that only passes the FragmentManager up; subclasses supply getItem
 * and getCount.
 */
package cn.weldatec.ui.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * 首页多个 Fragment 页的 Adapter 基类。
 */
public abstract class MultiPagerAdapter extends FragmentPagerAdapter {

	public MultiPagerAdapter(FragmentManager fm) {
		super(fm);
	}
}
