/*
 * Runs a two-step wizard of CustomerInfoPage pages inside a ViewPager. The prev and next buttons
 * move between the pages, and updateBottomBar relabels them after every page change. On the last
 * page, next calls sendWeights instead of moving on. sendWeights reads each page's stored numbers,
 * scales them by 1000, shows a loading dialog and posts them. On success it stores the returned
 * user, marks the weight as recorded and closes with RESULT_OK.
 */
package cn.weldatec.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import cn.weldatec.JFBApplication;
import cn.weldatec.R;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.models.api.UpdateInfoApis;
import cn.weldatec.models.api.UserApis;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.network.entity.dto.User;
import cn.weldatec.utils.UiUtilities;

import co.dalbeto.libwizardpager.wizard.model.CustomerInfoPage;
import co.dalbeto.libwizardpager.wizard.model.ModelCallbacks;
import co.dalbeto.libwizardpager.wizard.model.Page;
import co.dalbeto.libwizardpager.wizard.ui.PageFragmentCallbacks;

import java.util.ArrayList;

/**
 * Activity-第一次设置体重：当前体重、目标体重两页，完成后提交（体重×1000），当前体重同时作为起始体重。
 */
public class RecordFirstActivity extends BaseActivity implements PageFragmentCallbacks, ModelCallbacks, View.OnClickListener {

	/** 默认当前体重60.0kg，默认目标体重55.0kg */
	private static final int DEFAULT_CURRENT_WEIGHT = 60;
	private static final int DEFAULT_TARGET_WEIGHT = 55;

	/**
	 * The list order is the wizard order. Both onGetPage and the adapter read this list, and its
	 * last index decides when next becomes confirm.
	 */
	private ArrayList<CustomerInfoPage> mPages = new ArrayList<CustomerInfoPage>();
	private CustomerInfoPage mCurrentWeightPage;
	private CustomerInfoPage mTargetWeightPage;

	private ViewPager mPager;
	private Button mPrevButton;
	private Button mNextButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_first);

		String unit = getString(R.string.record_current_weight_unit);
		// 与RecordActivity相同：整数30~180，小数一位0~9
		mCurrentWeightPage = new CustomerInfoPage(this, getString(R.string.record_current_weight),
				180, 30, DEFAULT_CURRENT_WEIGHT, 9, 0, 0, unit, "记录现在的体重，作为减肥的起点");
		mTargetWeightPage = new CustomerInfoPage(this, getString(R.string.record_target_weight),
				180, 30, DEFAULT_TARGET_WEIGHT, 9, 0, 0, unit, "给自己定一个目标吧");
		mPages.add(mCurrentWeightPage);
		mPages.add(mTargetWeightPage);

		mPager = UiUtilities.getView(this, R.id.pager);
		mPager.setAdapter(new WizardPagerAdapter(getSupportFragmentManager()));
		// Button-driven setCurrentItem also fires onPageSelected, so the bar is refreshed after
		// swipes and after button moves alike.
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateBottomBar();
			}
		});

		mPrevButton = UiUtilities.getView(this, R.id.button_prev);
		mNextButton = UiUtilities.getView(this, R.id.button_next);
		mPrevButton.setOnClickListener(this);
		mNextButton.setOnClickListener(this);
		// Called once directly because onPageSelected is not fired for the initial page 0.
		updateBottomBar();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_prev:
				// Prev is invisible on page 0, so in practice this only steps back from page 1.
				mPager.setCurrentItem(mPager.getCurrentItem() - 1);
				break;
			case R.id.button_next:
				if (mPager.getCurrentItem() == mPages.size() - 1) {
					sendWeights();
				} else {
					mPager.setCurrentItem(mPager.getCurrentItem() + 1);
				}
				break;

			default:
				break;
		}
	}

	/**
	 * 第一页不显示“上一步”，最后一页的“下一步”变为“确定”
	 */
	private void updateBottomBar() {
		int position = mPager.getCurrentItem();
		mPrevButton.setText(R.string.record_prev);
		UiUtilities.setVisibilitySafe(mPrevButton, position > 0 ? View.VISIBLE : View.INVISIBLE);
		mNextButton.setText(position == mPages.size() - 1 ? R.string.record_confirm : R.string.record_next);
	}

	/**
	 * 页面选中的体重（×1000）；页面还没显示过时取默认值
	 */
	private int getWeight(CustomerInfoPage page) {
		Bundle data = page.getData();
		// The keys are absent until the page has stored a value, hence the fallback to the page's
		// own default fields.
		int integer = data.getInt(CustomerInfoPage.FIRST_NUMBER_PICKER_VALUE, page.mFirstDefautValue);
		int decimal = data.getInt(CustomerInfoPage.SECOND_NUMBER_PICKER_VALUE, page.mSecondDefautValue);
		// The decimal digit is in tenths, so it scales by 100. For example, integer 60 and decimal
		// 5 give 60*1000 + 5*100 = 60500.
		return integer * 1000 + decimal * 100;
	}

	/**
	 * 提交当前、起始和目标体重
	 */
	private void sendWeights() {
		UpdateInfoApis.UserParam param = new UpdateInfoApis.UserParam();
		param.currentWeight = getWeight(mCurrentWeightPage);
		// The first recorded weight also serves as the starting weight.
		param.startWeight = param.currentWeight;
		param.targetWeight = getWeight(mTargetWeightPage);

		showProgressLoading(null);
		UpdateInfoApis.updateUserInfo(param, new HttpApiBase.ApiBaseCallback() {

			@Override
			public void onRequestComplete(BaseDTO respObject) {
				super.onRequestComplete(respObject);
				if (respObject.isSucceeded()) {
					// The cast assumes a succeeded response to this request is a User. A response
					// that did not succeed skips this block and leaves the page open.
					User user = (User) respObject;
					CurrentUserApis.setCurrentUser(user.user);
					// The user is set in memory and then saved. After that, the record-weight mark
					// is made and copied into the application flag before the page closes.
					CurrentUserApis.save();
					UserApis.markRecordWeight();
					JFBApplication.getInstance().setRecordWeightOnce(UserApis.isRecordWeightOnce());
					setResult(RESULT_OK);
					finish();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Closes the loading dialog that was shown just before the request was sent.
				dismissProgressLoading();
			}
		});
	}

	@Override
	public Page onGetPage(String key) {
		// Returns the first page whose key matches, or null when no page does.
		for (CustomerInfoPage page : mPages) {
			if (page.getKey().equals(key)) {
				return page;
			}
		}
		return null;
	}

	@Override
	public void onPageDataChanged(Page page) {
	}

	private class WizardPagerAdapter extends FragmentStatePagerAdapter {

		public WizardPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentStatePagerAdapter can call getItem again after destroying a fragment, and
			// each call builds a new fragment from the page object.
			return mPages.get(position).createFragment();
		}

		@Override
		public int getCount() {
			return mPages.size();
		}
	}
}
