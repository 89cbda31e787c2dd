/*
 * Narrows addTerm and clone of UpdateTerms to return InsertTerms, so chained calls keep the
 * subtype.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

public class InsertTerms extends UpdateTerms {

	public InsertTerms() {

	}

	@Override
	public InsertTerms addTerm(UpdateTerm term) {
		super.addTerm(term);
		return this;
	}

	@Override
	public InsertTerms clone() {
		return clone(new InsertTerms());
	}
}
