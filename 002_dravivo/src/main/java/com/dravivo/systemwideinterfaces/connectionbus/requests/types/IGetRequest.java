/*
 * The base of retrieval requests. It carries a replaceable retrieval schema and a flag that asks
 * for the count to be retrieved as well.
 */
package com.dravivo.systemwideinterfaces.connectionbus.requests.types;

import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;

public interface IGetRequest {
    IRetrievalSchema getRetrievalSchema();

    void setRetrievalSchema(IRetrievalSchema schema);

    void setRetrieveCount(boolean shouldRetrieveCount);
}
