/*
 * Pairs an association's name with the retrieval schema used for it.
 */
package com.dravivo.basis.connectionbus.requests;

public interface MetaAssociationSchema {
    String getMetaAssociationName();

    RetrievalSchema getRetrievalSchema();
}
