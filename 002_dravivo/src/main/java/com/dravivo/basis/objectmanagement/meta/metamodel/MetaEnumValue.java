/*
 * One value of a model enumeration: its identifier, the key of its translated caption and an image
 * reference, linked back to the enumeration it belongs to. All fields are set once in the
 * constructor and only read afterwards.
 */
package com.dravivo.basis.objectmanagement.meta.metamodel;

import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;

public class MetaEnumValue implements IMetaEnumValue {

	private final MetaEnumeration enumeration;
	private final String identifier;
	private final String i18nCaptionKey;
	private final String image;

	public MetaEnumValue(MetaEnumeration enumeration, String identifier, String i18nCaptionKey, String image) {
		this.enumeration = enumeration;
		this.identifier = identifier;
		this.i18nCaptionKey = i18nCaptionKey;
		this.image = image;
	}

	public MetaEnumeration getEnumeration() {
		return enumeration;
	}

	@Override
	public String getIdentifier() {
		return identifier;
	}

	@Override
	public String getI18NCaptionKey() {
		return i18nCaptionKey;
	}

	@Override
	public String getImage() {
		return image;
	}
}
