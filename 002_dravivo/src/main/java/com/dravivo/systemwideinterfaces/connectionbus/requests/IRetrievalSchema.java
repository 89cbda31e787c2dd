/*
 * Retrieval settings: a mutable offset and amount for paging, plus how deep associations are
 * followed.
 */
package com.dravivo.systemwideinterfaces.connectionbus.requests;

public interface IRetrievalSchema {
    long getOffset();

    void setOffset(long offset);

    long getAmount();

    void setAmount(long amount);

    int getAssociationDepth();
}
