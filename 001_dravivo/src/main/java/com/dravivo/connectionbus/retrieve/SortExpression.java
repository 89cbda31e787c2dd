/*
 * Pairs a member name with a sort direction for ordering retrieval results; getDirection falls
 * back to ASC when no direction was set.
 */
package com.dravivo.connectionbus.retrieve;

import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;

import java.util.Objects;

public class SortExpression implements ISortExpression {

	private String memberName;
	private SortDirection direction;

	public SortExpression(String memberName, SortDirection direction) {
		this.memberName = memberName;
		this.direction = direction;
	}

	@Override
	public SortDirection getDirection() {
		if(direction == null)
			return SortDirection.ASC;
		else
			return direction;
	}

	@Override
	public String getMemberName() {
		return memberName;
	}

	public void setDirection(SortDirection direction) {
		this.direction = direction;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof SortExpression))
			return false;
		SortExpression expression = (SortExpression) obj;
		// Compares the stored direction, not getDirection's result, so an expression with a null
		// direction and one with ASC sort the same way yet are not equal.
		return Objects.equals(memberName, expression.memberName) && Objects.equals(direction, expression.direction);
	}

	@Override
	public int hashCode() {
		return Objects.hash(memberName, direction);
	}
}
