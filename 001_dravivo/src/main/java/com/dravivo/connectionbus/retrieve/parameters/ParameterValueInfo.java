/*
 * Holds one query parameter's value as a single value, a two-bound range or a list. Its static
 * factories set the type and fill only the matching fields.
 */
package com.dravivo.connectionbus.retrieve.parameters;

import java.util.List;

/**
 * Contains the actual parameter value for a given parameter name and related
 * result information like value, collection values, etc.
 */
public class ParameterValueInfo {

	private ParameterType parameterType;

	private Object value;

	private List<Object> collectionValues;

	private Object rangeValue1;

	private Object rangeValue2;

	/**
	 * Only the factories create instances, so the parameter type always agrees with the fields
	 * that were filled.
	 */
	private ParameterValueInfo() {
	}

	public static ParameterValueInfo single(final Object value) {
		ParameterValueInfo parameterValueInfo = new ParameterValueInfo();
		parameterValueInfo.value = value;
		parameterValueInfo.parameterType = ParameterType.COMMON;

		return parameterValueInfo;
	}

	public static ParameterValueInfo collection(final List<?> collectionValues) {
		ParameterValueInfo parameterValueInfo = new ParameterValueInfo();
		// The caller's list is stored by reference, so later changes to it show here.
		parameterValueInfo.collectionValues = (List<Object>) collectionValues;
		parameterValueInfo.parameterType = ParameterType.COLLECTION;

		return parameterValueInfo;
	}

	/**
	 * For example, range(Integer.MIN_VALUE, 10) stores null and 10. A null bound passes through
	 * unchanged because instanceof is false for null. Extremes of other numeric types, such as
	 * Short, are kept as they are.
	 */
	public static ParameterValueInfo range(Object value1, Object value2) {
		ParameterValueInfo parameterValueInfo = new ParameterValueInfo();

		// Replace minimum / negative infinity lower bounds by null
		if (value1 instanceof Double && ((Double) value1).equals(Double.NEGATIVE_INFINITY)
				|| value1 instanceof Float && ((Float) value1).equals(Float.NEGATIVE_INFINITY)
				|| value1 instanceof Long && ((Long) value1).equals(Long.MIN_VALUE)
				|| value1 instanceof Integer && ((Integer) value1).equals(Integer.MIN_VALUE)) {
			value1 = null;
		}

		// Replace maximum / positive infinity upper bounds by null
		if (value2 instanceof Double && ((Double) value2).equals(Double.POSITIVE_INFINITY)
				|| value2 instanceof Float && ((Float) value2).equals(Float.POSITIVE_INFINITY)
				|| value2 instanceof Long && ((Long) value2).equals(Long.MAX_VALUE)
				|| value2 instanceof Integer && ((Integer) value2).equals(Integer.MAX_VALUE)) {
			value2 = null;
		}

		parameterValueInfo.rangeValue1 = value1;
		parameterValueInfo.rangeValue2 = value2;

		parameterValueInfo.parameterType = ParameterType.RANGE;

		return parameterValueInfo;
	}

	/**
	 * The getters for fields that the chosen factory did not fill return null.
	 */
	public final Object getValue() {
		return value;
	}

	public final List<Object> getCollectionValues() {
		return collectionValues;
	}

	public final Object getRangeValue1() {
		return rangeValue1;
	}

	public final Object getRangeValue2() {
		return rangeValue2;
	}

	public final ParameterType getParameterType() {
		return parameterType;
	}

}
