package com.dravivo.datastorage.model;

/**
 * The data type of a stored attribute. Each type is its own class, so callers test a type with
 * {@code MemberDataType.Long.class.isInstance(type)}.
 */
public abstract class MemberDataType {

	public static final class Boolean extends MemberDataType { }

	public static final class Integer extends MemberDataType { }

	public static final class Long extends MemberDataType { }

	public static final class Decimal extends MemberDataType { }

	public static final class Float extends MemberDataType { }

	public static final class String extends MemberDataType { }

	public static final class DateTime extends MemberDataType { }

	public static final class Binary extends MemberDataType { }

	/**
	 * The type named by {@link #toString()}, as the mapping tables store it.
	 */
	public static MemberDataType of(java.lang.String name) {
		switch (name) {
			case "Boolean": return new Boolean();
			case "Integer": return new Integer();
			case "Long": return new Long();
			case "Decimal": return new Decimal();
			case "Float": return new Float();
			case "String": return new String();
			case "DateTime": return new DateTime();
			case "Binary": return new Binary();
			default: throw new IllegalArgumentException("Unknown member data type '" + name + "'");
		}
	}

	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass();
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}

	@Override
	public java.lang.String toString() {
		return getClass().getSimpleName();
	}
}
