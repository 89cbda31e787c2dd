/*
 * Represents an unsalted hash, built either from a stored string such as "{SHA}" followed by
 * Base64 or from plain text, and checks candidate values against it. createByHashedValue reads the
 * algorithm from a brace prefix or, when there is none, from the decoded byte length.
 * createByUnhashedValue digests the input through HashInfo's createMessageDigest with an empty
 * salt and formats the same prefixed Base64 string. verify recomputes the digest with the stored
 * algorithm and compares it with the decoded hash.
 */
package com.dravivo.basis.objectmanagement.member;

import com.google.common.collect.ImmutableMap;
import com.dravivo.model.HashAlgorithmType;

import java.security.MessageDigest;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

class NonSaltedHashInfo extends HashInfo {
	private static final long serialVersionUID = 5653820585237485422L;

	/**
	 * Maps each supported algorithm to its java.security.MessageDigest name; only these three
	 * types resolve, and get returns null for any other.
	 */
	private static Map<HashAlgorithmType, String> typeToMD = ImmutableMap.<HashAlgorithmType, String>of(
			HashAlgorithmType.MD5, "MD5",
			HashAlgorithmType.SHA, "SHA-1",
			HashAlgorithmType.SHA256, "SHA-256");

	public final byte[] hash;

	private NonSaltedHashInfo(HashAlgorithmType hashAlgorithm, String hashedValue, String unHashedValue, byte[] hash) {
		super(hashAlgorithm, hashedValue, unHashedValue);
		this.hash = hash;
	}

	public static NonSaltedHashInfo createByHashedValue(String hashedValue) {
		if (hashedValue.startsWith("{MD5}")) {
			// The prefix is 5 characters for "{MD5}" and "{SHA}" and 8 for "{SHA256}"; the rest of
			// the string is the Base64 digest.
			byte[] hash = Base64.decodeBase64(hashedValue.substring(5).getBytes());
			// The plain text is not known when parsing a stored hash, so unHashedValue is null.
			return new NonSaltedHashInfo(HashAlgorithmType.MD5, hashedValue, null, hash);
		} else if (hashedValue.startsWith("{SHA}")) {
			byte[] hash = Base64.decodeBase64(hashedValue.substring(5).getBytes());
			return new NonSaltedHashInfo(HashAlgorithmType.SHA, hashedValue, null, hash);
		} else if (hashedValue.startsWith("{SHA256}")) {
			byte[] hash = Base64.decodeBase64(hashedValue.substring(8).getBytes());
			return new NonSaltedHashInfo(HashAlgorithmType.SHA256, hashedValue, null, hash);
		}
		else {
			// Without a prefix the whole string is decoded and the digest size picks the
			// algorithm: 16 bytes is MD5, 20 is SHA-1 and 32 is SHA-256. For example, a
			// 44-character Base64 string decodes to 32 bytes and becomes SHA256; any other length
			// throws.
			byte[] hash = Base64.decodeBase64(hashedValue.getBytes());

			if (hash.length == 16) {
				return new NonSaltedHashInfo(HashAlgorithmType.MD5, hashedValue, null, hash);
			}
			else if (hash.length == 20) {
				return new NonSaltedHashInfo(HashAlgorithmType.SHA, hashedValue, null, hash);
			}
			else if (hash.length ==32) {
				return new NonSaltedHashInfo(HashAlgorithmType.SHA256, hashedValue, null, hash);
			}
			throw new IllegalArgumentException("Hash Algorithm could not be determined from hashed value.");
		}
	}

	public static NonSaltedHashInfo createByUnhashedValue(String unhashedValue, HashAlgorithmType algorithmType) {
		// get md algorithm name
		String messageDigestName = typeToMD.get(algorithmType);
		// create non salt
		byte[] salt = new byte[0];
		// get actual hash
		byte[] hash = createMessageDigest(messageDigestName, salt, unhashedValue.getBytes());
		// filter to string
		String hashedValue = String.format("{%s}%s", algorithmType.stringValue(),
				new String(Base64.encodeBase64(hash)));

		return new NonSaltedHashInfo(algorithmType, hashedValue, unhashedValue, hash);
	}
	
	@Override
	public boolean verify(String toVerify) {
		String messageDigestName = typeToMD.get(this.hashAlgorithm);
		byte[] salt = new byte[0];
		byte[] verificationHash = createMessageDigest(messageDigestName, salt, toVerify.getBytes());
		// MessageDigest.isEqual returns true only when both arrays have the same length and the
		// same bytes.
		return MessageDigest.isEqual(hash, verificationHash);
	}
}
