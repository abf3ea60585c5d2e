/*
 * Defines a wizard step that collects two integers, each within its own configured range, plus a
 * unit, and reports them as one review line. CustomerInfoFragment looks this page up by key and
 * writes each picker's value into the page data under the two key constants. getReviewItems reads
 * those values back.
 */
package co.dalbeto.libwizardpager.wizard.model;

import android.support.v4.app.Fragment;

import co.dalbeto.libwizardpager.wizard.ui.CustomerInfoFragment;

import java.util.ArrayList;

public class CustomerInfoPage extends Page {
	
	/**
	 * Data keys shared with the fragment, which writes picker values under them and reads them
	 * back to restore the pickers.
	 */
	public static final String FIRST_NUMBER_PICKER_VALUE = "first_number_picker_value";
	public static final String SECOND_NUMBER_PICKER_VALUE = "second_number_picker_value";

	/**
	 * Bounds and starting value for the first picker; the second picker has a matching set of
	 * fields below.
	 */
	public final int mFirstMaxValue;
	
	public final int mFirstMinValue;
	
	public final int mFirstDefautValue;
	
	public final int mSecondMaxValue;
	
	public final int mSecondMinValue;
	
	public final int mSecondDefautValue;
	
	public final String mUnit;

	public CustomerInfoPage(ModelCallbacks callbacks, String title, int firstMaxValue,int firstMinValue, int firstDefaultValue, int secondMaxValue, int secondMinValue, int secondDefaultValue,String unit, String desc) {
		super(callbacks, title, desc);
		this.mFirstMaxValue = firstMaxValue;
		this.mFirstMinValue = firstMinValue;
		this.mFirstDefautValue = firstDefaultValue;
		this.mSecondMaxValue = secondMaxValue;
		this.mSecondMinValue = secondMinValue;
		this.mSecondDefautValue = secondDefaultValue;
		this.mUnit = unit;
	}

	@Override
	public Fragment createFragment() {
		return CustomerInfoFragment.create(getKey());
	}

	@Override
	public void getReviewItems(ArrayList<ReviewItem> dest) {
		StringBuilder value = new StringBuilder();
		
		value.append(mData.getInt(FIRST_NUMBER_PICKER_VALUE));
		value.append(".");
		value.append(mData.getInt(SECOND_NUMBER_PICKER_VALUE));
		value.append(mUnit);
		
		// The value joins the first number, a dot, the second number and the unit, so 12, 7 and
		// "mm" give "12.7mm".
		dest.add(new ReviewItem(getTitle(), value.toString(), getKey(), -1));
	}


}
