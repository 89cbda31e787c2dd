package com.dravivo.basis.objectmanagement.member;

import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.model.HashAlgorithmType;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

/**
 * Holds the hash of a secret, such as a password: a value set is hashed before it is kept, and a
 * candidate is checked against the hash.
 */
public class DravivoHashStringImpl extends DravivoObjectMemberImpl<String> {
	private static final long serialVersionUID = 1L;

	private static final HashAlgorithmType HASH_ALGORITHM = HashAlgorithmType.SHA256;

	public DravivoHashStringImpl(IMetaPrimitive primitive) {
		super(primitive);
	}

	/**
	 * The rules are checked on the unhashed value; the hash is kept. null or "" keeps no value.
	 */
	@Override
	public void setValue(IContext context, String value, boolean validate) {
		checkBeforeSetValue(context, value, validate);
		boolean valueSet = value != null && !"".equals(value);
		this.value = valueSet ? NonSaltedHashInfo.createByUnhashedValue(value, HASH_ALGORITHM).hashedValue : null;
		updateMemberStates(valueSet);
	}

	/**
	 * Keeps a value that is a hash already, without running the rules.
	 */
	public void setHashUnsafe(IContext context, String hashedValue) {
		checkWriteAccess(context);
		this.value = hashedValue;
		updateMemberStates(hashedValue != null && !"".equals(hashedValue));
	}

	/**
	 * Whether the candidate hashes to the kept hash; false when no hash is kept.
	 */
	public boolean verifyValue(IContext context, String candidate) {
		checkReadAccess(context);
		if (value == null || "".equals(value)) {
			return false;
		}
		return NonSaltedHashInfo.createByHashedValue(value).verify(candidate);
	}

	@Override
	public String getValueFromString(String value) {
		return value;
	}
}
