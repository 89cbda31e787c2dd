package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public interface SelectColumn {

	public static final Set<SelectColumnInfo> EMPTY_SET = Collections
			.unmodifiableSet(new HashSet<SelectColumnInfo>(0));

	public enum OperatorType {
		ADDITION,
		SUBTRACTION,
		MULTIPLICATION,
		DIVISION,
		MODULO,
		EXPONENTIATION,
		BITAND,
		BITOR;

		public static OperatorType parse(String op) {
			OperatorType result = null;
			String upper = op.toUpperCase(Locale.ENGLISH);
			if (upper.equals("+")) {
				result = OperatorType.ADDITION;
			} else if (upper.equals("-")) {
				result = OperatorType.SUBTRACTION;
			} else if (upper.equals("*")) {
				result = OperatorType.MULTIPLICATION;
			} else if (upper.equals("/")) {
				result = OperatorType.DIVISION;
			} else if (upper.equals("%")) {
				result = OperatorType.MODULO;
			} else if (upper.equals("^")) {
				result = OperatorType.EXPONENTIATION;
			} else if (upper.equals("&")) {
				result = OperatorType.BITAND;
			} else if (upper.equals("|")) {
				result = OperatorType.BITOR;
			}
			return result;
		}

		@Override
		public String toString() {
			String result = "";
			if (this == ADDITION) {
				result = "+";
			} else if (this == SUBTRACTION) {
				result = "-";
			} else if (this == MULTIPLICATION) {
				result = "*";
			} else if (this == DIVISION) {
				result = "/";
			} else if (this == MODULO) {
				result = "%";
			} else if (this == EXPONENTIATION) {
				result = "^";
			} else if (this == BITAND) {
				result = "&";
			} else if (this == BITOR) {
				result = "|";
			}
			return result;
		}
	}

	/**
	 * @return the unique name of this column
	 */
	public String getUniqueName();

	public IMetaPrimitive.PrimitiveType getPrimitiveType();

	/**
	 * @return the operator type of the column group
	 */
	public OperatorType getOperatorType();

	/**
	 * If this SelectColumn is an arithmetic operation between multiple columns then this property links the general
	 * operation between the columns. See {@link OperatorType}
	 *
	 * @param operatorType the type of operator.
	 *
	 * @return the column group
	 */
	public SelectColumn setOperatorType(OperatorType operatorType);

	/**
	 * @return the SelectColumnNames of the {@code SelectColumn} or {@code null} if the selected column is a calculation
	 * that cannot be protected. A SelectColumn cannot be protected when it is a multiplication of two values for
	 * example.
	 */
	public Set<SelectColumnInfo> getSecurityColumnNames();

	public SelectColumn clone();

	public SelectColumn setAlias(String alias);

	public String getAlias();

}
