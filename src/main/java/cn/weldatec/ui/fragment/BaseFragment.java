/*
 * Base for fragments. It adds a usability check, forwards loading-dialog calls to a BaseActivity
 * host, and provides an empty hook for today's diary data.
 */
package cn.weldatec.ui.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import cn.weldatec.network.entity.dto.CurDiary;
import cn.weldatec.ui.activity.BaseActivity;

/**
 * Fragment 基类：加载框交给所在的 BaseActivity 处理，宿主不是 BaseActivity 时什么也不做。
 */
public class BaseFragment extends Fragment {

	/**
	 * 已附加到未结束的 Activity 上时才可用。
	 */
	public boolean isUsable() {
		FragmentActivity activity = getActivity();
		// getActivity is null before attach and after detach, and a finishing activity should not
		// open screens, so callers check this before using the host.
		return isAdded() && activity != null && !activity.isFinishing();
	}

	public void showProgressLoading(String message) {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).showProgressLoading(message);
		}
	}

	public void dismissProgressLoading() {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).dismissProgressLoading();
		}
	}

	public void dismissUnBackProgressLoading() {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).dismissUnBackProgressLoading();
		}
	}

	/**
	 * 当天日记数据返回时调用，子类按需覆盖。
	 */
	public void onGetCurDayDiaryData(CurDiary respObject) {

	}
}
