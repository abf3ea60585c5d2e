/*
 * Supplies a two-page pager holding a diary page and a dynamic-forum feed page; the count and
 * titles come from TITLES. getItem creates a new fragment and keeps it in a public field.
 * onGetCurDayDiaryData can therefore forward today's diary data only to a page that has already
 * been created.
 */
package cn.weldatec.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import cn.weldatec.models.JFBPost;
import cn.weldatec.network.entity.dto.CurDiary;
import cn.weldatec.ui.fragment.BaseFragment;
import cn.weldatec.ui.fragment.DiaryFragment;
import cn.weldatec.ui.fragment.DummyFragment;
import cn.weldatec.ui.fragment.FeedFragment;

public class HomePagerAdapter extends MultiPagerAdapter {
	private final String[] TITLES = {"日记", "动态"};
	
	public DiaryFragment mDiaryFragment;
	public FeedFragment mFeedFragment;
	
	public HomePagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return TITLES[position];
	}
	
	@Override
	public int getCount() {
		return TITLES.length;
	}
	
	@Override
	public Fragment getItem(int position) {
		// Each call builds a new fragment and replaces the stored field, so the field holds the
		// instance created last.
		BaseFragment fragment;
		switch (position) {
		case 0:
			mDiaryFragment = DiaryFragment.newInstance();
			fragment = mDiaryFragment;
			break;
		case 1:
			mFeedFragment = FeedFragment.newInstance(JFBPost.ForumType.DYNAMIC);
			fragment = mFeedFragment;
			break;
		default:
			fragment = new DummyFragment();
			break;
		}
		
		return fragment;
	}
	
	/**
	 * 获取当天日记数据和加载动态
	 * @param data
	 * @param pos
	 */
	public void onGetCurDayDiaryData(CurDiary data, int pos) {
		// A page that has not been created yet is skipped, and its data for that call is dropped.
		if (pos == 0 && mDiaryFragment != null) {
			mDiaryFragment.onGetCurDayDiaryData(data);
		} else if (pos == 1 && mFeedFragment != null) {
			mFeedFragment.onGetCurDayDiaryData(data);
		}
	}
}
