/*
 * A retrieval request driven by query text. A parameter map is obtained from createParameterMap,
 * filled, and then attached with setParameters.
 */
package com.dravivo.systemwideinterfaces.connectionbus.requests.types;

import com.dravivo.systemwideinterfaces.connectionbus.requests.IParameterMap;

public interface ITextGetRequest extends IGetRequest {
    String getQuery();

    void setQuery(String query);

    IParameterMap createParameterMap();

    void setParameters(IParameterMap parameters);
}
