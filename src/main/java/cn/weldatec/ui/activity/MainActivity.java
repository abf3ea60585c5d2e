/*
 * Runs the home screen: a sliding left menu holding LeftFragment sits behind a ViewPager whose
 * pages come from HomePagerAdapter, and a title bar drives the pager. onCreate builds the menu
 * frame, configures the sliding menu, then builds the content, registers the network receiver and
 * starts the Umeng update check. When a user is logged in, it also refreshes that user's record
 * and requests today's diary. While the activity is resumed, a current-user observer redraws the
 * diary fragment. Page 1 is the only page that shows the title bar's right button and passes its
 * clicks to the feed fragment. Publish and record-weight results are routed to their fragments.
 */
package cn.weldatec.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;

import cn.weldatec.Constants;
import cn.weldatec.JFBApplication;
import cn.weldatec.R;
import cn.weldatec.models.JFBPost;
import cn.weldatec.models.JFBUser;
import cn.weldatec.models.api.CurDayDiaryApis;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.models.api.UserApis;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.network.entity.dto.CurDiary;
import cn.weldatec.network.entity.dto.User;
import cn.weldatec.network.entity.dto.Users;
import cn.weldatec.ui.adapter.HomePagerAdapter;
import cn.weldatec.ui.fragment.DiaryFragment;
import cn.weldatec.ui.fragment.FeedFragment;
import cn.weldatec.ui.fragment.LeftFragment;
import cn.weldatec.ui.widget.HomeTitleBar;
import cn.weldatec.utils.Logger;
import cn.weldatec.utils.UiUtilities;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

public class MainActivity extends SlidingFragmentActivity implements
		SlidingMenu.OnCloseListener, 
		SlidingMenu.OnOpenListener, 
		ViewPager.OnPageChangeListener,
		HomeTitleBar.OnTitleBarButtonClickListener {

	/**
	 * When true and page 1 is showing, the next back press is consumed and the flag is cleared
	 * instead of leaving the activity; it is public so other code can set it.
	 */
	public boolean isImmHandledBack;
	
	private SlidingMenu mSlidingMenu;
	private Fragment mLeftFragment;
	private ViewPager mViewPager;
	private HomePagerAdapter mHomePagerAdapter;
	private HomeTitleBar mTitleBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order matters: the behind view must exist before the sliding menu is styled, and
		// initContent creates mViewPager and mHomePagerAdapter, which later callbacks depend on.
		initLeftFrame(savedInstanceState);
		initSlidingMenu();
		initContent();
		JFBApplication.getInstance().registerNetworkStatusReceiver();
		
		UmengUpdateAgent.setDefault();
		UmengUpdateAgent.update(this);
		
		MobclickAgent.setDebugMode(true);
		
		if(CurrentUserApis.isLoggedIn()) {
			// Errors are not shown. The reply may be a Users list, of which only the first entry
			// is taken, or a single User. Only a non-null user is stored, then observers are
			// notified and the user is saved.
			UserApis.requestUserById(CurrentUserApis.getCurrentUserId(), new HttpApiBase.ApiBaseCallback(){
				@Override
				public boolean isShowError() {
					return false;
				}
				
				@Override
				public void onRequestComplete(BaseDTO respObject) {
					super.onRequestComplete(respObject);
					if(respObject.isSucceeded()) {
						JFBUser mUser = null;
						if(respObject instanceof Users) {
							Users users = (Users)respObject;
							if(null != users && users.users != null && users.users.size() > 0) {
								mUser = users.users.get(0);
							}
						} else if(respObject instanceof User) {
							User tmpUser = (User)respObject;
							if(null == tmpUser) {
								mUser = null;
							} else {
								mUser = tmpUser.user;
							}
						}
						if(null != mUser) {
							CurrentUserApis.setCurrentUser(mUser);
							CurrentUserApis.notifyDataChanged();
							CurrentUserApis.save();
						}
				   }
				}
				
			});
			
			// Progress and errors are suppressed, and every callback here only logs its event
			// under the tag "test1".
			CurDayDiaryApis.requestCurDayDiary(new HttpApiBase.RequestCallback(){
				@Override
				public boolean isShowProgross() {
					return false;
				}
				@Override
				public boolean isShowError() {
					return false;
				}
				
				@Override
				public void onRequestFailure(Throwable error) {
					Logger.d("test1", "onRequestFailure");
				}
				
				@Override
				public void handleLocalCache(BaseDTO respObject) {
					Logger.d("test1", "handleLocalCache");
				}
				
				@Override
				public void onRequestTimeout() {
					Logger.d("test1", "onRequestTimeout");
				}
				
				@Override
				public void onRequestComplete(BaseDTO respObject) {
					Logger.d("test1", "onRequestComplete");
				}
				
				@Override
				public void onRequestCanceled() {
					Logger.d("test1", "onRequestCanceled");
				}
				
				@Override
				public void onCacheLoaded(BaseDTO localData) {
					Logger.d("test1", "onCacheLoaded");
				}
				
				@Override
				public void onFinish() {
					Logger.d("test1", "onFinish");
				}
			} );
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	private void initLeftFrame(Bundle savedInstanceState) {
		setBehindContentView(R.layout.drawer_left);
		// On a fresh start the fragment is created and attached. After recreation the fragment
		// manager has already restored it, so it is only looked up, which avoids adding a second
		// copy.
		if (savedInstanceState == null) {
			showLeftFragment();
		} else {
			mLeftFragment = getSupportFragmentManager().findFragmentById(R.id.left_frame);
		}
	}
	
	/**
	 * Reuses mLeftFragment if it exists; replace swaps out whatever currently occupies left_frame.
	 */
	public void showLeftFragment() {
		if (mLeftFragment == null)
			mLeftFragment = LeftFragment.newInstance();
		
		FragmentTransaction t = this.getSupportFragmentManager()
				.beginTransaction();
		t.replace(R.id.left_frame, mLeftFragment);
		t.commit();
	}
	
	/**
	 * The shadow width and the behind offset come from dimension resources. A fade degree of 0.35
	 * dims the menu partially, and a behind scroll scale of 0 keeps the menu still while the
	 * content above slides.
	 */
	private void initSlidingMenu() {
		mSlidingMenu = getSlidingMenu();
		mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		mSlidingMenu.setShadowDrawable(R.drawable.shadow_left);
		mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mSlidingMenu.setFadeDegree(0.35f);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		mSlidingMenu.setBehindScrollScale(0.0f);

		mSlidingMenu.setOnCloseListener(this);
		mSlidingMenu.setOnOpenListener(this);
	}

	@Override
	public void onOpen() {
	}

	@Override
	public void onClose() {
	}
	
	/**
	 * Registered only between onResume and onPause, so user changes made while the activity is
	 * paused do not redraw the diary views.
	 */
	private CurrentUserApis.CurrentUserObserver mCurrentUserObserver = new CurrentUserApis.CurrentUserObserver() {
		@Override
		public void notifyChange() {
			if (mHomePagerAdapter != null && mHomePagerAdapter.mDiaryFragment != null) {
				if (mHomePagerAdapter.mDiaryFragment instanceof DiaryFragment) {
					DiaryFragment diaryFragment = (DiaryFragment) mHomePagerAdapter.mDiaryFragment;
					diaryFragment.invalidateViews();
				}
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		CurrentUserApis.registerObserver(mCurrentUserObserver);
	}

	@Override
	protected void onPause() {
		super.onPause();
		CurrentUserApis.unregisterObserver(mCurrentUserObserver);
	}

	private void initContent() {
		setContentView(R.layout.activity_main);
		setupViews();
	}

	private void setupViews() {
		mTitleBar = UiUtilities.getView(this, R.id.titlebar);
		mTitleBar.setListener(this);
		mTitleBar.setrootView(findViewById(R.id.rootview));

		mViewPager = (ViewPager)findViewById(R.id.viewpager);
		mHomePagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mHomePagerAdapter);
		// Converts 4dp to pixels for the current screen; for example, a density of 2.0 gives 8 px,
		// and the int cast truncates any fraction.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		mViewPager.setPageMargin(pageMargin);

		mTitleBar.setViewPager(mViewPager);
		// Page change events reach this activity through the title bar rather than through a
		// listener set directly on the pager.
		mTitleBar.setOnPageChangeListener(this);
	}

	@Override
	public void onPageScrollStateChanged(int positon) {
	}

	@Override
	public void onPageScrolled(int positon, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int positon) {
		// Swiping can open the menu only on page 0, so on other pages horizontal swipes go to the
		// pager. For example, selecting page 1 disables menu touch and shows the right button,
		// while page 2 also disables touch but hides the button.
		getSlidingMenu().setTouchModeAbove((positon == 0) ? SlidingMenu.TOUCHMODE_FULLSCREEN : SlidingMenu.TOUCHMODE_NONE);
		if (positon == 1) {
			mTitleBar.showRightButon();
		} else {
			mTitleBar.hideRightButon();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are forwarded: REQUESTCODE_PUBLISH goes to the feed fragment and
		// REQUESTCODE_RECORD_WEIGHT to the diary fragment. If the target fragment has not been
		// created yet, the result is dropped.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case Constants.REQUESTCODE_PUBLISH:
				if (mHomePagerAdapter != null && mHomePagerAdapter.mFeedFragment != null) {
					if (mHomePagerAdapter.mFeedFragment instanceof FeedFragment) {
						FeedFragment feed = (FeedFragment) mHomePagerAdapter.mFeedFragment;
						feed.onActivityResult(requestCode, resultCode, data);
					}
				}
				break;
			case Constants.REQUESTCODE_RECORD_WEIGHT:
				if (mHomePagerAdapter != null && mHomePagerAdapter.mDiaryFragment != null) {
					if (mHomePagerAdapter.mDiaryFragment instanceof DiaryFragment) {
						DiaryFragment diaryFragment = (DiaryFragment) mHomePagerAdapter.mDiaryFragment;
						diaryFragment.onActivityResult(requestCode, resultCode, data);
					}
				}
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Uses the flag once: one back press is absorbed and the flag is reset, so the next back
		// press goes to the default handling.
		if (mViewPager.getCurrentItem() == 1 && isImmHandledBack) {
			isImmHandledBack = false;
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCategoryClickListener() {
		// Opens the sliding menu if it is closed and closes it if it is open.
		toggle();
	}

	@Override
	public void onRightButtonClickListener(JFBPost.ForumType forumType, boolean isfollow) {
		// Ignored unless page 1 is showing and the feed fragment exists as a FeedFragment; the
		// forum type and follow flag are passed unchanged to showFeeds.
		if (mViewPager.getCurrentItem() == 1 && mHomePagerAdapter != null) {
			if (mHomePagerAdapter.mFeedFragment != null) {
				if (mHomePagerAdapter.mFeedFragment instanceof FeedFragment) {
					FeedFragment feed = (FeedFragment) mHomePagerAdapter.mFeedFragment;
					feed.showFeeds(forumType, isfollow);
				}
			}
		}
	}
	
	@Override
	public void onGetCurDayDiaryData(CurDiary data) {
		super.onGetCurDayDiaryData(data);
		// Skipped until setupViews has created the adapter and pager; the adapter receives the
		// data together with the current page index.
		if (mHomePagerAdapter != null && mViewPager != null) {
			mHomePagerAdapter.onGetCurDayDiaryData(data, mViewPager.getCurrentItem());
		}
	}
	
}
