package co.dalbeto.libwizardpager.wizard.model;

/**
 * One line of a page's summary: a title, the value to show, the page it comes from and its order.
 */
public class ReviewItem {

	private String mTitle;
	private String mDisplayValue;
	private String mPageKey;
	private int mWeight;

	public ReviewItem(String title, String displayValue, String pageKey, int weight) {
		mTitle = title;
		mDisplayValue = displayValue;
		mPageKey = pageKey;
		mWeight = weight;
	}
}
