/*
 * Holds an optional numeric lower and upper bound for a parameter, gated by user roles.
 */
package com.dravivo.webui.reporting.register;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Set;

public class ParameterNumericConstraint extends ParameterConstraint {

	private BigDecimal begin;
	private BigDecimal end;
	private boolean applyBegin;
	private boolean applyEnd;

	public final BigDecimal getBegin() {
		return begin;
	}
	public final void setBegin(BigDecimal begin){
		this.begin = begin;
		// Calling a setter turns its apply flag on even for a null value, and nothing turns it off
		// again; setBegin(10) alone leaves mustApplyBegin true and mustApplyEnd false.
		this.applyBegin = true;
	}

	public final BigDecimal getEnd() {
		return end;
	}
	public final void setEnd(BigDecimal end){
		this.end = end;
		this.applyEnd = true;
	}

	public final boolean mustApplyBegin() {
		return applyBegin;
	}

	public final boolean mustApplyEnd() {
		return applyEnd;
	}

	@Override
	public boolean shouldBeApplied(Set<String> userRoleNames_) {
		Iterator<String> it = userRoleNames_.iterator();
		while (it.hasNext()) {
			if (this.userRoleNames.contains(it.next())) {
				return true;
			}
		}
		return false;
	}
}
