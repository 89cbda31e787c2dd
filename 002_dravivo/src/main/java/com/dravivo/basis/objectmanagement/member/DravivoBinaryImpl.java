package com.dravivo.basis.objectmanagement.member;

import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.core.objectmanagement.member.DravivoBinary;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;

/**
 * Binary contents as a stream; the string form is Base64.
 */
public class DravivoBinaryImpl extends DravivoObjectMemberImpl<InputStream> implements DravivoBinary {
	private static final long serialVersionUID = 1L;

	public DravivoBinaryImpl(IMetaPrimitive primitive) {
		super(primitive);
	}

	/**
	 * The number of bytes of contents held in memory; -1 when the contents are a stream of unknown
	 * length, 0 when there are none.
	 */
	@Override
	public long getLength() {
		if (value == null) {
			return 0;
		}
		return value instanceof ByteArrayInputStream ? ((ByteArrayInputStream) value).available() : -1;
	}

	@Override
	public InputStream getValueFromString(String value) {
		return value == null || value.isEmpty() ? null : new ByteArrayInputStream(Base64.getDecoder().decode(value));
	}
}
