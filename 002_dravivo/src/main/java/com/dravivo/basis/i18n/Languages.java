/*
 * Looks up a component's System.Language objects by id or by code, each time in a new system
 * context, and wraps the object found in an ILanguage. The wrapper keeps the language code and
 * derives the right-to-left flag from the locale of that code. Both lookups return null when
 * nothing matches.
 */
package com.dravivo.basis.i18n;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.ILanguage;

import java.awt.ComponentOrientation;
import java.util.List;
import java.util.Locale;

/**
 * The languages of a component: its System.Language objects.
 */
public class Languages {
	private final LocalComponent component;

	public Languages(LocalComponent component) {
		this.component = component;
	}

	public ILanguage getLanguage(IDravivoIdentifier id) {
		// A new system context is made per call, and the Language reads its code with it at once.
		IContext context = component.core().createSystemContext();
		IDravivoObject languageObject = component.core().retrieveId(context, id);
		return languageObject == null ? null : new Language(context, languageObject);
	}

	/**
	 * The language with the code (such as en_US), or null when there is none.
	 */
	public ILanguage getLanguage(String code) {
		IContext context = component.core().createSystemContext();
		List<IDravivoObject> languageObjects = component.core().createXPathQuery("//System.Language[Code=$code]")
				.setVariable("code", code)
				.execute(context);
		// When several objects have the same code, only the first one the query returns is used.
		return languageObjects.isEmpty() ? null : new Language(context, languageObjects.get(0));
	}

	private static final class Language implements ILanguage {
		private final String code;
		private final IDravivoObject languageObject;

		Language(IContext context, IDravivoObject languageObject) {
			// The code is read once here, so later changes to the object's Code are not seen by
			// getCode or isRightToLeft.
			this.code = languageObject.getValue(context, "Code");
			this.languageObject = languageObject;
		}

		@Override
		public String getCode() {
			return code;
		}

		@Override
		public boolean isRightToLeft() {
			// Codes use underscores, as in en_US, but language tags need hyphens; for example
			// ar_EG becomes ar-EG, whose orientation is right to left, so this returns true.
			return !ComponentOrientation.getOrientation(Locale.forLanguageTag(code.replace('_', '-'))).isLeftToRight();
		}

		@Override
		public IDravivoObject getDravivoObject() {
			return languageObject;
		}
	}
}
