/*
 * Shows a paged ranking of users' weight loss, with week, month and total tabs, a level filter in
 * a popup, and the current user's own result above the list. All list data lives in master.ranks,
 * which backs the adapter and is changed in place. A full load replaces the list. A pull-down puts
 * newer entries at the front, using the first entry as the before cursor. A pull-up or reaching
 * the last item appends older entries, using the last entry as the after cursor. isLoading lets
 * only one list request run at a time, and cached entries fill the list only until the first
 * successful reply clears them.
 */
package cn.weldatec.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import cn.weldatec.ActivityNavigation;
import cn.weldatec.R;
import cn.weldatec.models.JFBMaster;
import cn.weldatec.models.JFBUser;
import cn.weldatec.models.JFBUserRanks;
import cn.weldatec.models.api.CacheApis;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.models.api.HttpApiBase.ApiBaseCallback;
import cn.weldatec.models.api.MasterApis;
import cn.weldatec.models.api.UserApis;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.ui.adapter.MasterAdapter;
import cn.weldatec.ui.widget.RadioGroup;
import cn.weldatec.ui.widget.TitleBar;
import cn.weldatec.utils.UiUtilities;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

/**
 * 瘦身达人列表
 */
public class MasterActivity extends BaseActivity implements OnClickListener,
		OnRefreshListener2<ListView>,OnLastItemVisibleListener {

	Context context;
	MasterAdapter adapter;
	TitleBar mTitleBar;
	PullToRefreshListView mListView;
	TextView mUserMasterText;
	View week_layout;
	TextView week_tv;
	View week_img;
	View month_layout;
	TextView month_tv;
	View month_img;
	View all_layout;
	TextView all_tv;
	View all_img;
	View share;
	RadioGroup radiogoup;
	TextView user_master_text;
	View bottom_layout;
	/**
	 * Parallel to list_line: index 0 is week, 1 is month, 2 is total, matching curindex and the
	 * add order in initView.
	 */
	ArrayList<TextView> list_tv = new ArrayList<TextView>();
	ArrayList<View> list_line = new ArrayList<View>();
	/**
	 * Created on the first tap of the title bar's right button and reused after that.
	 */
	PopupWindow pw;
	/**
	 * Stays null until the user-rank request succeeds; the share and bottom clicks do nothing
	 * while it is null.
	 */
	JFBUserRanks ranks;
	/**
	 * Its ranks list is the adapter's data, so it must be changed in place and never replaced.
	 */
	JFBMaster master=new JFBMaster();
	int mergeMode=-1;//1全部刷新，2下拉插入到头部，3加载更多追加到尾部
	/**
	 * "0" means all levels; otherwise it is the tag of the radio button checked in the popup, and
	 * it is sent with every list request.
	 */
	String level;
	JFBUser mUser;
	/**
	 * The reply handler and setShowRanks read this when they run, so it must be set before
	 * checkTab starts a request.
	 */
	private int curindex = 0;
	private boolean isLoading=false;
	/**
	 * True while the list shows cached entries; the next successful reply clears them before
	 * merging.
	 */
	boolean hasLocal=false;
	/**
	 * Makes sure the cache is written at most once for each activity instance.
	 */
	boolean saveCache=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_master);
		// Views must be found before initData, because it uses mListView and checkTab uses the tab
		// views.
		initView();
		initData();
		// Runs after the first list request has already started; the cache is only applied if the
		// list is still empty when the read returns.
		requestRanksCache();
		processLogic();
	}

	private void initData() {
		adapter = new MasterAdapter(context, master);
		mListView.setAdapter(adapter);
		mListView.setOnRefreshListener(this);
		mListView.setOnLastItemVisibleListener(this);
		mUser = CurrentUserApis.getCurrentUser();
		// Must be set before checkTab, because that call sends level with the first request.
		level = "0";
		checkTab(curindex);
		requestUserRanks();
	}

	private void processLogic() {
		mTitleBar.setTitle("瘦身达人");
		// Opens or closes the filter popup. When it reopens, the button matching the current level
		// is checked again, so a choice closed without OK does not stay selected.
		mTitleBar.setRigthImageDrawable(R.drawable.more, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pw != null) {
					if (pw.isShowing()) {
						pw.dismiss();
					} else {
						View label = radiogoup.findViewWithTag(level);
						if (label != null) {
							radiogoup.check(label.getId());
						}
						pw.showAsDropDown(mTitleBar);
					}
				} else {
					showPopwindow();
				}
			}
		});
		mTitleBar.showLeftBack(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MasterActivity.this.finish();
			}
		});
	}

	/**
	 * Dismissing through the background, the other area or cancel leaves level unchanged. Only OK
	 * takes the checked button's tag as the new level and reloads the current tab from its first
	 * page.
	 */
	private void showPopwindow() {
		View root = LayoutInflater.from(this).inflate(
				R.layout.master_popwindow, null, false);
		radiogoup = UiUtilities.getView(root, R.id.radiogoup);
		radiogoup.check(R.id.radiobtn0);
		root.findViewById(R.id.rootview).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						pw.dismiss();
					}
				});
		root.findViewById(R.id.otherview).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						pw.dismiss();
					}
				});
		root.findViewById(R.id.feed_filter_cacel).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						pw.dismiss();
					}
				});
		root.findViewById(R.id.feed_filter_ok).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						View check = radiogoup.findViewById(radiogoup
								.getCheckedRadioButtonId());
						// With no button checked, the previous level is kept.
						if (check != null) {
							MasterActivity.this.level = (String) check.getTag();
						}
						String type=null;
						if (curindex == 0) {
							type = "week";
						} else if (curindex == 1) {
							type = "month";
						} else if (curindex == 2) {
							type = "total";
						}else{
							type = "week";
						}
						showProgressLoading("");
						mergeMode=1;
						String before_uid = null;
						String before_rank = null;
						String after_uid = null;
						String after_rank = null;
						requestMasterList(level, type, before_uid, before_rank,
								after_uid, after_rank);
						pw.dismiss();
					}
				});
		// Full-screen and focusable, so taps on the popup's own background views dismiss it.
		pw = new PopupWindow(root, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, true);
		pw.setAnimationStyle(0);
		pw.setBackgroundDrawable(getResources().getDrawable(
				R.color.transparent));
		pw.setOutsideTouchable(false);
		pw.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
		pw.showAsDropDown(mTitleBar);
	}

	/**
	 * 显示哪个tab
	 * 
	 * @param index
	 *            tab下标（0周/1月/2总）
	 */
	public void checkTab(int index) {
		// Only highlights the tab and starts the request; it does not set curindex, so callers set
		// it first. Any index outside 0–2 is sent as "week".
		selectindex(index);
		String type=null;
		if (index == 0) {
			type = "week";
		} else if (index == 1) {
			type = "month";
		} else if (index == 2) {
			type = "total";
		}else{
			type = "week";
		}
		showProgressLoading("");
		// Mode 1 with all cursors null asks for the first page and replaces the whole list.
		mergeMode=1;
		String before_uid = null;
		String before_rank = null;
		String after_uid = null;
		String after_rank = null;
		requestMasterList(level, type, before_uid, before_rank, after_uid,
				after_rank);
	}

	/**
	 * Maps a value to a level string in bands of 10000. Any value up to 50000 gives "1", each
	 * further band adds one, and anything above 120000 gives "9". For example, 65000 falls in the
	 * band ending at 70000 and gives "3".
	 */
	public static String getlevel(int start) {
		if (start <= 50000) {
			return "1";
		} else if (start <= 60000) {
			return "2";
		} else if (start <= 70000) {
			return "3";
		} else if (start <= 80000) {
			return "4";
		} else if (start <= 90000) {
			return "5";
		} else if (start <= 100000) {
			return "6";
		} else if (start <= 110000) {
			return "7";
		} else if (start <= 120000) {
			return "8";
		} else {
			return "9";
		}
	}

	/**
	 * Weights are divided by 1000.0 to show kilograms, so a week_weight of "2500" shows as 2.5kg.
	 * With level "0" the overall rank is shown, when the filter matches the user's own level the
	 * rank within that level is shown, and otherwise only the weight. A value Double.valueOf
	 * cannot parse, or a null user, ends in setHideRanks.
	 */
	private void setShowRanks() {
		if (ranks != null) {
			try {
				if (TextUtils.equals(level, "0")) {
					if (curindex == 0) {
						user_master_text.setText("您周减体重"
								+ Double.valueOf(ranks.user.week_weight)
										/ 1000.0 + "kg，第"
								+ ranks.user.week_rank_all + "名");
					} else if (curindex == 1) {
						user_master_text.setText("您月减体重"
								+ Double.valueOf(ranks.user.month_weight)
										/ 1000.0 + "kg，第"
								+ ranks.user.month_rank_all + "名");
					} else if (curindex == 2) {
						user_master_text.setText("您总减体重"
								+ Double.valueOf(ranks.user.total_weight)
										/ 1000.0 + "kg，第"
								+ ranks.user.total_rank_all + "名");
					}
				} else {
					if (TextUtils.equals(level, ranks.user.level)) {
						if (curindex == 0) {
							user_master_text.setText("您周减体重"
									+ Double.valueOf(ranks.user.week_weight)
											/ 1000.0 + "kg，第"
									+ ranks.user.week_rank_level + "名");
						} else if (curindex == 1) {
							user_master_text.setText("您月减体重"
									+ Double.valueOf(ranks.user.month_weight)
											/ 1000.0 + "kg，第"
									+ ranks.user.month_rank_level + "名");
						} else if (curindex == 2) {
							user_master_text.setText("您总减体重"
									+ Double.valueOf(ranks.user.total_weight)
											/ 1000.0 + "kg，第"
									+ ranks.user.total_rank_level + "名");
						}
					} else {
						if (curindex == 0) {
							user_master_text.setText("您周减体重"
									+ Double.valueOf(ranks.user.week_weight)
											/ 1000.0 + "kg");
						} else if (curindex == 1) {
							user_master_text.setText("您月减体重"
									+ Double.valueOf(ranks.user.month_weight)
											/ 1000.0 + "kg");
						} else if (curindex == 2) {
							user_master_text.setText("您总减体重"
									+ Double.valueOf(ranks.user.total_weight)
											/ 1000.0 + "kg");
						}
					}
				}
			} catch (Exception e) {
				setHideRanks();
			}

		}
	}

	/**
	 * Shows the placeholder text and hides the share button, so no share can start without a
	 * result.
	 */
	private void setHideRanks() {
		user_master_text.setText("你还未记录体重哦");
		bottom_layout.setVisibility(View.VISIBLE);
		share.setVisibility(View.GONE);
	}

	/**
	 * 读取本地缓存
	 */
	private void requestRanksCache() {
		// The cache is only read when the list is empty.
		if(master.ranks.size()==0){
			CacheApis.getMasterCache().read(new ApiBaseCallback(){
		
				@Override
				public void onCacheLoaded(BaseDTO localData) {
					super.onCacheLoaded(localData);
					//取出 加载本地缓存,并且全部刷新掉
					if(master.ranks.size()==0){
						if(localData!=null){
							JFBMaster localmaster=(JFBMaster)localData;
							hasLocal=true;
							master.ranks.addAll(localmaster.ranks);
							adapter.notifyDataSetChanged();
						}
					}
				}
				
			});
		}
	}

	private void requestUserRanks() {
		// A reply that completes without success leaves the text as it was; only a failure
		// switches to the placeholder.
		UserApis.requestUserRankById(mUser.id, new ApiBaseCallback() {
			@Override
			public void onRequestComplete(BaseDTO respObject) {
				super.onRequestComplete(respObject);
				if (respObject.isSucceeded()) {
					ranks = (JFBUserRanks) respObject;
					setShowRanks();
				}
			}

			@Override
			public void onCacheLoaded(BaseDTO localData) {
				super.onCacheLoaded(localData);
			}

			@Override
			public void onRequestFailure(Throwable error) {
				super.onRequestFailure(error);
				setHideRanks();
			}
		});
	}

	private void requestMasterList(String level, String type,
			String before_uid, String before_rank, String after_uid,
			String after_rank) {
		// A request is dropped while another is still in flight; the flag is cleared in onFinish.
		if(isLoading){return;}
		isLoading=true;
		// The request keeps the mode it was sent with; a later call dropped above may change mergeMode.
		final int mode=mergeMode;
		MasterApis.requestMasterList(level, type, before_uid, before_rank,
				after_uid, after_rank, new ApiBaseCallback() {
					// Clearing isLoading here lets later requests run; it also ends the
					// pull-to-refresh header and the progress dialog.
					public void onFinish() {
						super.onFinish();
						dismissProgressLoading();
						isLoading=false;
						mListView.onRefreshComplete();
					}

					@Override
					public void onRequestComplete(BaseDTO respObject) {
						super.onRequestComplete(respObject);
						boolean succeeded = respObject.isSucceeded();
						if (succeeded) {
							try {
								JFBMaster tmp=(JFBMaster)respObject;
								// Cached entries are dropped once, before the first real reply is
								// merged, so the two are never mixed.
								if(hasLocal){
									hasLocal=false;
									master.ranks.clear();
								}
								// For example, with list [A,B], a mode 2 reply of [X] gives
								// [X,A,B], a mode 3 reply of [C] gives [A,B,C], and a mode 1 reply
								// of [Y] gives [Y].
								if(mode==1){
									master.ranks.clear();
									master.ranks.addAll(tmp.ranks);
								}else if(mode==2){
									master.ranks.addAll(0, tmp.ranks);
								}else{
									master.ranks.addAll(tmp.ranks);
								}
								String type="周减";
								if(curindex==0) {
									type="周减";
									// Only the week ranking is cached, and only from the first
									// successful reply while the week tab is shown; later replies
									// are not saved.
									if(!saveCache){
										saveCache=true;
										CacheApis.getMasterCache().save(master.ranks);
									}
								}else if(curindex==1){
									type="月减";
								}else if(curindex==2){
									type="总减";
								}
								// The label follows the tab shown when the reply arrives, not the
								// one shown when the request was sent.
								if(!TextUtils.equals(type, adapter.getType())){
									adapter.setType(type);
								}
								adapter.notifyDataSetChanged();
							} catch (Exception e) {}
						}
					}
				});
	}

	private void initView() {
		mTitleBar = UiUtilities.getView(MasterActivity.this,
				R.id.titlebar);
		mListView=UiUtilities.getView(MasterActivity.this,
				R.id.listview);
		mUserMasterText = (TextView) UiUtilities
				.getView(this, R.id.user_master_text);
		week_layout = UiUtilities.getView(this, R.id.week_layout);
		week_tv = UiUtilities.getView(this, R.id.week_tv);
		week_img = UiUtilities.getView(this, R.id.week_img);

		month_layout = UiUtilities.getView(this, R.id.month_layout);
		month_tv = UiUtilities.getView(this, R.id.month_tv);
		month_img = UiUtilities.getView(this, R.id.month_img);

		all_layout = UiUtilities.getView(this, R.id.all_layout);
		all_tv = UiUtilities.getView(this, R.id.all_tv);
		all_img = UiUtilities.getView(this, R.id.all_img);
		share = UiUtilities.getView(this, R.id.share);
		user_master_text = UiUtilities.getView(this,
				R.id.user_master_text);
		bottom_layout = UiUtilities.getView(this, R.id.bottom_layout);

		// Insertion order sets the tab index used by selectindex.
		list_tv.add(week_tv);
		list_tv.add(month_tv);
		list_tv.add(all_tv);
		list_line.add(week_img);
		list_line.add(month_img);
		list_line.add(all_img);
		bottom_layout.setOnClickListener(this);
		week_layout.setOnClickListener(this);
		month_layout.setOnClickListener(this);
		all_layout.setOnClickListener(this);
		share.setOnClickListener(this);
	}

	/**
	 * The chosen tab gets the highlight colour and a visible underline, and every other tab gets
	 * black text and a hidden underline; an out-of-range index leaves all tabs unhighlighted.
	 */
	private void selectindex(int index) {
		for (int i = 0; i < list_tv.size(); i++) {
			if (i == index) {
				list_tv.get(i).setTextColor(
						getResources().getColor(R.color.color_00aeee));
				list_line.get(i).setVisibility(View.VISIBLE);
			} else {
				list_tv.get(i).setTextColor(
						getResources().getColor(R.color.black));
				list_line.get(i).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.week_layout:
			// curindex is set before checkTab so the reply handler and setShowRanks both see the
			// new tab.
			curindex = 0;
			checkTab(0);
			setShowRanks();
			break;
		case R.id.month_layout:
			curindex = 1;
			checkTab(1);
			setShowRanks();
			break;
		case R.id.all_layout:
			curindex = 2;
			checkTab(2);
			setShowRanks();
			break;
		case R.id.bottom_layout:
			// Opens the user's own ranking page for the current tab, passing the overall
			// (all-level) rank.
			if (ranks == null) {
				break;
			}
			String type=null;
			String rank=null;
			if (curindex == 0) {
				type = "week";
				rank=ranks.user.week_rank_all;
			} else if (curindex == 1) {
				type = "month";
				rank=ranks.user.month_rank_all;
			} else if (curindex == 2) {
				type = "total";
				rank=ranks.user.total_rank_all;
			}else{
				type = "week";
				rank=ranks.user.week_rank_all;
			}
			ActivityNavigation.startMyMaster(context,type,rank);
			break;
		case R.id.share:
			if (ranks == null) {
				break;
			}
			OnekeyShare oks = new OnekeyShare();
			oks.setTitle("分享");
			oks.setText(getShareContent());
			oks.show(this);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Uses the rank within the level for the current tab; it expects ranks to be non-null, which
	 * onClick checks first.
	 */
	private String getShareContent() {
		String name;
		if (curindex==0) {
			name = ranks.user.week_rank_level;
		} else if (curindex==1) {
			name = ranks.user.month_rank_level;
		} else if (curindex==2) {
			name = ranks.user.total_rank_level;
		}else{
			name = ranks.user.week_rank_level;
		}
		return "我在减肥帮中的当前排名" + name;
	}
	/*
	 * 加载更多
	 */
	@Override
	public void onLastItemVisible() {
		// Continues after the last entry's uid and rank, and sends null cursors when the list is
		// empty. If a request is already running, the call is dropped, and the dialog shown here
		// is dismissed by that request's onFinish.
		String type=null;
		if (curindex == 0) {
			type = "week";
		} else if (curindex == 1) {
			type = "month";
		} else if (curindex == 2) {
			type = "total";
		}else{
			type = "week";
		}
		showProgressLoading("");
		mergeMode=3;
		String before_uid = null;
		String before_rank = null;
		String after_uid = null;
		String after_rank = null;
		if(master.ranks.size()>0){
			after_uid=master.ranks.get(master.ranks.size()-1).uid;
			after_rank=master.ranks.get(master.ranks.size()-1).rank;
		}
		requestMasterList(level, type, before_uid, before_rank, after_uid, after_rank);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		String type=null;
		if (curindex == 0) {
			type = "week";
		} else if (curindex == 1) {
			type = "month";
		} else if (curindex == 2) {
			type = "total";
		}else{
			type = "week";
		}
		mergeMode=2;
		String before_uid = null;
		String before_rank = null;
		String after_uid = null;
		String after_rank = null;
		if(master.ranks.size()>0){
			before_uid=master.ranks.get(0).uid;
			before_rank=master.ranks.get(0).rank;
		}
		requestMasterList(level, type, before_uid, before_rank,
				after_uid, after_rank);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		String type=null;
		if (curindex == 0) {
			type = "week";
		} else if (curindex == 1) {
			type = "month";
		} else if (curindex == 2) {
			type = "total";
		}else{
			type = "week";
		}
		mergeMode=3;
		String before_uid = null;
		String before_rank = null;
		String after_uid = null;
		String after_rank = null;
		if(master.ranks.size()>0){
			after_uid=master.ranks.get(master.ranks.size()-1).uid;
			after_rank=master.ranks.get(master.ranks.size()-1).rank;
		}
		requestMasterList(level, type, before_uid, before_rank,
				after_uid, after_rank);
	}
}
