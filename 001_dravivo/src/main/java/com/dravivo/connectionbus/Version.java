package com.dravivo.connectionbus;

import com.dravivo.shared.util.NumberUtils;

import java.util.Objects;

/**
 * Simplistic version parser implementation.
 * <p>
 * A version expression is a sequence of text parts separated by a dot.
 */
public class Version implements Comparable<Version> {

	private String[] versionParts;

	/**
	 * @param versionParts the array with the separate parts.
	 */
	public Version(String... versionParts) {
		this.versionParts = versionParts;
	}

	/**
	 * Parses the version from an expression which is a {@link String} where each dot separated part is parsed as a
	 * text.
	 *
	 * @param toParse the {@link String} to parse
	 * @return the instance of {@link Version}
	 */
	public static Version parse(String toParse) {
		if (toParse == null) {
			// A null expression yields null parts, which compare below every other version and
			// print as an empty string.
			return new Version((String[]) null);
		}
		// Splits on a literal dot. split drops trailing empty parts, so "1.2." gives two parts.
		String[] parts = toParse.split("\\.");
		return new Version(parts);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if (this.versionParts != null) {
			for (int i = 0; i < this.versionParts.length; i++) {
				if (i > 0) {
					builder.append('.');
				}
				builder.append(this.versionParts[i]);
			}
		}
		return builder.toString();
	}

	@Override
	public int compareTo(Version compareWith) {
		return compareTo(this.versionParts, compareWith != null ? compareWith.versionParts : null);
	}

	private static int compareTo(String[] versionParts, String[] compareWithParts) {
		if (Objects.equals(versionParts, compareWithParts)) {
			return 0;
		}
		if (versionParts == null) {
			return -1;
		} else if (compareWithParts == null) {
			return 1;
		}
		for (int i = 0; i < versionParts.length; i++) {
			// With an equal prefix the longer version is greater: "1.2.0" sorts after "1.2".
			if (i >= compareWithParts.length) {
				return 1;
			}
			// Parts compare as text, not numbers, so "1.10" sorts before "1.9".
			int compareInt = versionParts[i].compareTo(compareWithParts[i]);
			if (compareInt != 0) {
				return compareInt;
			}
		}
		if (versionParts.length >= compareWithParts.length) {
			// In case all parts are equals up to the version length we do a simpler comparison based on length
			return 0;
		}
		return -1;
	}

	/**
	 * Retrieves a specific version part based on the index
	 *
	 * @param index the index of the version part
	 * @return the string representation of the version part
	 */
	public String get(int index) {
		// A negative index is not guarded and throws ArrayIndexOutOfBoundsException.
		return this.versionParts != null && index < this.versionParts.length ? this.versionParts[index]
				: null;
	}

	/**
	 * Retrieve an int from a version parts.
	 * <p>
	 * In case there is no int value found at the specific index, zero (0) is returned.
	 *
	 * @param index the index of the version part
	 * @return the int value
	 */
	public int getInt(int index) {
		String part = get(index);
		// A missing or non-numeric part yields 0; for "1.x", getInt(1) is 0.
		return part == null ? 0 : (Integer) NumberUtils.parseInt(part).getOrElse(() -> {return 0;});
	}
}
