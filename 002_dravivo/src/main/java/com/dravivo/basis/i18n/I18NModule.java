package com.dravivo.basis.i18n;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.ILanguage;

/**
 * The runtime's view of the languages of its components.
 */
public class I18NModule {

	/**
	 * The component's language of the project's default language code, or null when it has none.
	 */
	public ILanguage getDefaultLanguage(LocalComponent component) {
		return component.languages().getLanguage(component.projectStore().defaultLanguage());
	}
}
