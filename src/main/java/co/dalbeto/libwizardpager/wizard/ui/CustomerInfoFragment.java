/*
 * Shows the two number pickers for a CustomerInfoPage and keeps the page data in step with them.
 * The activity, checked and stored in onAttach, supplies the page for the key given to create.
 * onCreate relies on that, so attach must run first. onViewCreated starts each picker from stored
 * data, or from the page default if nothing is stored. It then writes every user change back under
 * the page's keys and notifies the page.
 */
package co.dalbeto.libwizardpager.wizard.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.weldatec.R;
import cn.weldatec.ui.widget.NumberPicker;
import cn.weldatec.utils.UiUtilities;

import co.dalbeto.libwizardpager.wizard.model.CustomerInfoPage;

public class CustomerInfoFragment extends Fragment {

	private static final String ARG_KEY = "key";

	private PageFragmentCallbacks mCallbacks;
	private NumberPicker mFirstNumberPicker;
	private NumberPicker mSecondNumberPicker;
	
	private TextView mNumberPickerTitle;
	private TextView mNumberPickerUnit;
	
	private String mKey;
	private CustomerInfoPage mPage;

	/**
	 * Use this factory rather than the constructor: the key travels in the fragment arguments,
	 * which the system hands back when it recreates the fragment.
	 */
	public static CustomerInfoFragment create(String key) {
		Bundle args = new Bundle();
		args.putString(ARG_KEY, key);

		CustomerInfoFragment fragment = new CustomerInfoFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public CustomerInfoFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		mKey = args.getString(ARG_KEY);
		// mCallbacks is already set because onAttach runs before onCreate. The cast throws if the
		// key belongs to a page of another type.
		mPage = (CustomerInfoPage) mCallbacks.onGetPage(mKey);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The title and description come from the page fetched in onCreate, so this must run after
		// it.
		View rootView = inflater.inflate(R.layout.fragment_page_customer_info, null);
		((TextView) rootView.findViewById(android.R.id.title)).setText("设置" + mPage.getTitle());
		((TextView) rootView.findViewById(R.id.desc)).setText(mPage.getDesc());

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mNumberPickerTitle = UiUtilities.getView(view, R.id.number_picker_title);
		mNumberPickerUnit = UiUtilities.getView(view, R.id.number_picker_unit);
		mNumberPickerTitle.setText(mPage.getTitle());
		mNumberPickerUnit.setText(mPage.mUnit);

		mFirstNumberPicker = UiUtilities.getView(view, R.id.numberPicker);
		mFirstNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Ignores callbacks that report no change, so the page is notified only when the
				// value really moves.
				if (newVal != oldVal) {
					mPage.getData().putInt(CustomerInfoPage.FIRST_NUMBER_PICKER_VALUE, newVal);
					mPage.notifyDataChanged();
				}
			}
		});

		// Fall back to the page default when no value has been stored yet
		int initValue = mPage.getData().getInt(CustomerInfoPage.FIRST_NUMBER_PICKER_VALUE);
		// Only a missing value counts as unset, so a picked 0 stays when the view is rebuilt.
		if (!mPage.getData().containsKey(CustomerInfoPage.FIRST_NUMBER_PICKER_VALUE)) {
			initValue = mPage.mFirstDefautValue;
			mPage.getData().putInt(CustomerInfoPage.FIRST_NUMBER_PICKER_VALUE, initValue);
		}
		// The range is set from this page before setValue, so the starting value is applied
		// against this page's bounds.
		mFirstNumberPicker.setMaxValue(mPage.mFirstMaxValue);
		mFirstNumberPicker.setMinValue(mPage.mFirstMinValue);
		mFirstNumberPicker.setValue(initValue);
		mFirstNumberPicker.setFocusable(true);
		mFirstNumberPicker.setFocusableInTouchMode(true);

		mSecondNumberPicker = UiUtilities.getView(view, R.id.numberPicker2);
		mSecondNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (newVal != oldVal) {
					mPage.getData().putInt(CustomerInfoPage.SECOND_NUMBER_PICKER_VALUE, newVal);
					mPage.notifyDataChanged();
				}
			}
		});

		// The second picker uses the same seeding. A missing key gets the default, which is also
		// written back, so the review line shows it even if this picker is never touched.
		initValue = mPage.getData().getInt(CustomerInfoPage.SECOND_NUMBER_PICKER_VALUE);
		if (!mPage.getData().containsKey(CustomerInfoPage.SECOND_NUMBER_PICKER_VALUE)) {
			initValue = mPage.mSecondDefautValue;
			mPage.getData().putInt(CustomerInfoPage.SECOND_NUMBER_PICKER_VALUE, initValue);
		}
		mSecondNumberPicker.setMaxValue(mPage.mSecondMaxValue);
		mSecondNumberPicker.setMinValue(mPage.mSecondMinValue);
		mSecondNumberPicker.setValue(initValue);
		mSecondNumberPicker.setFocusable(true);
		mSecondNumberPicker.setFocusableInTouchMode(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Fails at attach time, because onCreate needs the activity to supply the page by key.
		if (!(activity instanceof PageFragmentCallbacks)) {
			throw new ClassCastException("Activity must implement PageFragmentCallbacks");
		}

		mCallbacks = (PageFragmentCallbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clears the activity reference so the fragment does not hold the activity after
		// detaching.
		mCallbacks = null;
	}

}
