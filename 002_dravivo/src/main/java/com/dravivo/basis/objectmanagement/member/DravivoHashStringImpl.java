package com.dravivo.basis.objectmanagement.member;

import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import org.mindrot.jbcrypt.BCrypt;

/**
 * Holds the hash of a secret, such as a password: a value set is hashed before it is kept, and a
 * candidate is checked against the hash.
 */
public class DravivoHashStringImpl extends DravivoObjectMemberImpl<String> {
	private static final long serialVersionUID = 1L;

	public DravivoHashStringImpl(IMetaPrimitive primitive) {
		super(primitive);
	}

	/**
	 * The rules are checked on the unhashed value; its salted BCrypt hash is kept. null or "" keeps
	 * no value.
	 */
	@Override
	public void setValue(IContext context, String value, boolean validate) {
		checkBeforeSetValue(context, value, validate);
		boolean valueSet = value != null && !"".equals(value);
		this.value = valueSet ? BCrypt.hashpw(value, BCrypt.gensalt()) : null;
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
	 * Whether the candidate hashes to the kept hash, a BCrypt one or an unsalted one kept earlier;
	 * false when no hash is kept.
	 */
	public boolean verifyValue(IContext context, String candidate) {
		checkReadAccess(context);
		if (value == null || "".equals(value)) {
			return false;
		}
		if (value.startsWith("$2a$")) {
			return BCrypt.checkpw(candidate, value);
		}
		return NonSaltedHashInfo.createByHashedValue(value).verify(candidate);
	}

	@Override
	public String getValueFromString(String value) {
		return value;
	}
}
