/*
 * Represents a named location used as a select column, with an optional operator prefix and a
 * primitive type that comes either from an attached schema primitive or from a directly set value.
 * toString renders the operator, the name and the alias. equals adds the operator type to the
 * superclass comparison. Security column info is taken from the superclass when it has any, and
 * otherwise is built from the attached meta primitive.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class SelectorLocation extends Location implements SelectColumn, Cloneable {

	private SelectColumn.OperatorType operatorType;
	private IMetaPrimitive metaPrimitive;
	private IMetaPrimitive.PrimitiveType primitiveType;

	public SelectorLocation(final String locationName) {
		super(locationName);
	}

	public SelectorLocation(final String locationName, final String alias) {
		super(locationName, alias);
	}

	@Override
	public SelectorLocation clone() {
		return (SelectorLocation) super.clone();
	}

	@Override
	public SelectorLocation setAlias(final String alias) {
		super.setAlias(alias);
		return this;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();

		if (operatorType != null) {
			sb.append(operatorType.toString());
			sb.append(' ');
		}

		sb.append(this.getName());
		if (this.getAlias() != null && !this.getAlias().equals("")) {
			sb.append(" AS ");
			sb.append(this.getAlias());
		}
		return sb.toString();
	}

	@Override
	public boolean equals(final Object obj) {
		// The operator type is compared only after the superclass check passes. An object that the
		// superclass considers equal but that is not a SelectorLocation is still unequal.
		boolean res = super.equals(obj);

		if(res) {
			if(obj instanceof SelectorLocation) {
				SelectorLocation other = (SelectorLocation) obj;

				if(!Objects.equals(other.operatorType, operatorType)) {
					res = false;
				}
			} else {
				res = false;
			}
		}

		return res;
	}

	@Override
	public SelectColumn.OperatorType getOperatorType() {
		return operatorType;
	}

	@Override
	public SelectorLocation setOperatorType(final SelectColumn.OperatorType operatorType) {
		this.operatorType = operatorType;
		return this;
	}

	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		// An attached meta primitive takes priority. The value stored by setPrimitiveType is
		// returned only when no meta primitive is set.
		if (metaPrimitive != null) {
			return metaPrimitive.getType();
		}
		return this.primitiveType;
	}

	public final SelectorLocation setPrimitiveType(IMetaPrimitive.PrimitiveType primitiveType) {
		this.primitiveType = primitiveType;
		return this;
	}

	/**
	 * @return the specific primitive as given in the schema if any, null if not the case.
	 */
	public final IMetaPrimitive getMetaPrimitive() {
		return metaPrimitive;
	}

	public final SelectorLocation setMetaPrimitive(IMetaPrimitive metaPrimitive) {
		this.metaPrimitive = metaPrimitive;
		return this;
	}

	@Override
	public Set<SelectColumnInfo> getSecurityColumnNames() {
		// The superclass set wins whenever it is non-null. Otherwise a one-element set pairs the
		// meta primitive's parent with the primitive itself. The result is null when neither
		// source is available.
		if (super.getSecurityColumnNames() != null) {
			return super.getSecurityColumnNames();
		} else if (metaPrimitive != null) {
			HashSet<SelectColumnInfo> singleElemSet = new HashSet<>(1);
			singleElemSet.add(new SelectColumnInfo(metaPrimitive.getParent(), metaPrimitive));
			return singleElemSet;
		}
		return null;
	}

}
