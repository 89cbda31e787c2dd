/*
 * Base for a serializable record of a hash: the algorithm, the hashed text and the text it was
 * made from, where known. Subclasses decide how verify checks a candidate against it.
 * createMessageDigest is the shared step that runs a named MessageDigest over the salt and then
 * the value.
 */
package com.dravivo.basis.objectmanagement.member;

import com.dravivo.model.HashAlgorithmType;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A hashed value with the algorithm that made it; the unhashed value is only known where the hash was
 * made here.
 */
public abstract class HashInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	protected final HashAlgorithmType hashAlgorithm;
	protected final String hashedValue;
	protected final String unHashedValue;

	protected HashInfo(HashAlgorithmType hashAlgorithm, String hashedValue, String unHashedValue) {
		this.hashAlgorithm = hashAlgorithm;
		this.hashedValue = hashedValue;
		this.unHashedValue = unHashedValue;
	}

	public abstract boolean verify(String toVerify);

	protected static byte[] createMessageDigest(String messageDigestName, byte[] salt, byte[] value) {
		try {
			MessageDigest digest = MessageDigest.getInstance(messageDigestName);
			// The salt goes in before the value, so the result is the digest of salt followed by
			// value.
			digest.update(salt);
			return digest.digest(value);
		} catch (NoSuchAlgorithmException e) {
			// An unknown digest name becomes an unchecked IllegalArgumentException that keeps the
			// cause, so callers need not catch the checked one.
			throw new IllegalArgumentException("Unknown hash algorithm " + messageDigestName, e);
		}
	}
}
