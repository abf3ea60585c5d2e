package co.dalbeto.libwizardpager.wizard.model;

/**
 * Told when a page's data changes.
 */
public interface ModelCallbacks {
	void onPageDataChanged(Page page);
}
