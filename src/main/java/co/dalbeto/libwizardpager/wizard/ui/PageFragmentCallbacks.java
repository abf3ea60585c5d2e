package co.dalbeto.libwizardpager.wizard.ui;

import co.dalbeto.libwizardpager.wizard.model.Page;

/**
 * Implemented by the activity hosting the wizard's fragments, which look their page up by key.
 */
public interface PageFragmentCallbacks {
	Page onGetPage(String key);
}
