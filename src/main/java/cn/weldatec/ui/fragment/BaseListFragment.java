/*
 * Finds the pull-to-refresh list and the empty view in the subclass layout once its view exists.
 * It keeps an adapter that was set earlier until then, and forwards item clicks to
 * onListItemClick. Subclasses pick empty or error content through setEmptyContentBuilder and the
 * two builder helpers.
 */
package cn.weldatec.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.weldatec.R;
import cn.weldatec.ui.widget.EmptyContentView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * 以 PullToRefreshListView 实现的列表 Fragment。子类的布局需含 ptr_listview 和 empty_content_view
 * （如 R.layout.feed）。空白页在第一次 setEmptyContentBuilder 后才作为列表的空视图显示。
 */
public class BaseListFragment extends BaseFragment {

	protected PullToRefreshListView mPullToRefreshListView;

	private EmptyContentView mEmptyContentView;

	/** onCreate 中设置时视图还不存在，先保存，onViewCreated 时再设置给列表 */
	private ListAdapter mAdapter;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.ptr_listview);
		mEmptyContentView = (EmptyContentView) view.findViewById(R.id.empty_content_view);
		if (mEmptyContentView != null) {
			// Hidden at first so the placeholder is not shown before any builder has been set.
			mEmptyContentView.setVisibility(View.GONE);
		}
		mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				onListItemClick((ListView) parent, v, position, id);
			}
		});
		if (mAdapter != null) {
			mPullToRefreshListView.setAdapter(mAdapter);
		}
	}

	public void setListAdapter(ListAdapter adapter) {
		// Always kept, so a recreated view gets the same adapter back in onViewCreated.
		mAdapter = adapter;
		if (mPullToRefreshListView != null) {
			mPullToRefreshListView.setAdapter(adapter);
		}
	}

	public ListView getListView() {
		// Returns null before onViewCreated, so code running in onCreate must not rely on it.
		return mPullToRefreshListView == null ? null : mPullToRefreshListView.getRefreshableView();
	}

	/**
	 * position 是列表中的位置，包含下拉刷新的头部一行。
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {

	}

	protected void forceRefresh() {

	}

	protected void setEmptyContentBuilder(EmptyContentView.Builder builder) {
		// Before the view exists there is nothing to attach, so the builder is discarded, not
		// queued.
		if (mEmptyContentView == null || mPullToRefreshListView == null) {
			return;
		}
		mEmptyContentView.setEmptyContentsBuilder(builder);
		// The empty view is attached only once; later calls only swap the content shown inside it.
		if (getListView().getEmptyView() != mEmptyContentView) {
			mPullToRefreshListView.setEmptyView(mEmptyContentView);
		}
	}

	protected EmptyContentView.Builder buildEmptyBuilder() {
		return new EmptyContentView.Builder().withIconRes(R.drawable.defult_empty_icon)
				.withTitle("暂无内容");
	}

	protected EmptyContentView.Builder buildErrorBuilder(String message) {
		return new EmptyContentView.Builder().withIconRes(R.drawable.error_sorry_girl)
				.withTitle(message).withSubTitle("下拉可以重新加载");
	}
}
