/*
 * Shows a ranked list of users loaded through MasterApis, filtered by a level derived from the
 * current user's start weight and by the period type and rank passed in the intent. The first load
 * replaces the list. Pulling down asks for entries before the first row and puts them at the top.
 * Pulling up asks for entries after the last row and adds them at the end. mergeMode is shared
 * between the pull handlers and the request callback and picks how a reply is merged. isLoading
 * keeps to one request at a time.
 */
package cn.weldatec.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;

import cn.weldatec.R;
import cn.weldatec.models.JFBMaster;
import cn.weldatec.models.JFBUser;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.models.api.HttpApiBase.ApiBaseCallback;
import cn.weldatec.models.api.MasterApis;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.ui.adapter.MasterAdapter;
import cn.weldatec.ui.widget.TitleBar;
import cn.weldatec.utils.UiUtilities;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class MyMasterActivity extends BaseActivity implements OnClickListener ,OnRefreshListener2<ListView>,OnLastItemVisibleListener{
	/**
	 * The adapter wraps this same object, so edits to master.ranks show up after
	 * notifyDataSetChanged.
	 */
	JFBMaster master = new JFBMaster();
	Context context;
	TitleBar mTitleBar;
	PullToRefreshListView mListView;
	MasterAdapter adapter;
	String type;
	String rank;
	String level;
	JFBUser mUser;
	/**
	 * True while a request is out; requestMasterList ignores calls made meanwhile.
	 */
	private boolean isLoading = false;
	/**
	 * 1 replaces the list, 2 inserts at the top, any other value appends; stays -1 until initData
	 * sets 1.
	 */
	int mergeMode = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mymaster);
		context = MyMasterActivity.this;
		// initView must run first, because initData binds the adapter and listeners to mListView.
		initView();
		initData();
		processLogic();
	}
	private void initView() {
		mTitleBar = UiUtilities.getView(this,R.id.titlebar);
		mListView = UiUtilities.getView(this, R.id.listview);
	}
	private void initData(){
		adapter = new MasterAdapter(context,master);
		mListView.setAdapter(adapter);
		mListView.setOnRefreshListener(this);
		mListView.setOnLastItemVisibleListener(this);
		mUser = CurrentUserApis.getCurrentUser();
		level = MasterActivity.getlevel(mUser.startWeight);
		type = getIntent().getStringExtra("type");
		rank = getIntent().getStringExtra("rank");
		mUser = CurrentUserApis.getCurrentUser();
		// Picks the adapter's column label; a type other than these three sets no label.
		if (type.equals("week")) {
			adapter.setType("周减");
		} else if (type.equals("month")) {
			adapter.setType("月减");
		} else if (type.equals("total")) {
			adapter.setType("总减");
		}
		showProgressLoading("");
		// The first load anchors on the current user's id and the rank from the intent, passed as
		// before_uid and before_rank.
		mergeMode = 1;
		requestMasterList(level, type, mUser.id, rank, null, null);
	}
	private void processLogic(){
		mTitleBar.setTitle("瘦身达人TOP20");
		mTitleBar.setRigthImageDrawable(R.drawable.more, new OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		mTitleBar.showLeftBack(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	@Override
	public void onClick(View v) {
	}
	
	/**
	 * Only one of the before or after pairs is filled by the callers; it names the row the page is
	 * read around.
	 */
	private void requestMasterList(String level,String type, String before_uid, String before_rank, String after_uid, String after_rank){
		if (!isLoading) {
			isLoading = true;
			// The request keeps the mode it was sent with; a later call that sends nothing may
			// change mergeMode.
			final int mode = mergeMode;
			MasterApis.requestMasterList(level, type, before_uid, before_rank, after_uid, after_rank, new ApiBaseCallback() {
				@Override
				public void onFinish() {
					super.onFinish();
					// Cleared after any reply or failure, so the next pull can send again.
					dismissProgressLoading();
					isLoading = false;
					mListView.onRefreshComplete();
				}

				@Override
				public void onRequestComplete(BaseDTO respObject) {
					super.onRequestComplete(respObject);
					boolean succeeded = respObject.isSucceeded();
					try {
						if (succeeded) {
							JFBMaster tmp = (JFBMaster) respObject;
							if (mode == 1) {
								master.ranks.clear();
								master.ranks.addAll(tmp.ranks);
							}else if (mode ==2) {
								master.ranks.addAll(0, tmp.ranks);
							}else {
								master.ranks.addAll(tmp.ranks);
							}
							adapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
					}
				}
			});
		} 
	}
	@Override
	public void onLastItemVisible() {
		
	}
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		mergeMode = 2;
		String uid = null;
		String rank = null;
		
		// With an empty list both anchors stay null, so the request has no anchor; with rows A..T
		// it sends A's uid and rank, and mode 2 inserts the reply at index 0.
		if(master.ranks.size() > 0){
			uid = master.ranks.get(0).uid;
			rank = master.ranks.get(0).rank;
		}
		requestMasterList(level, type, uid, rank, null, null);
	}
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		mergeMode = 3;
		String uid = null;
		String rank = null;
		
		// Anchors on the last row, so with rows A..T it sends T's uid and rank and mode 3 appends
		// after T.
		if(master.ranks.size() > 0){
			uid = master.ranks.get(master.ranks.size() - 1).uid;
			rank = master.ranks.get(master.ranks.size() - 1).rank;
		}
		requestMasterList(level, type, null, null, uid, rank);	
	}
}
