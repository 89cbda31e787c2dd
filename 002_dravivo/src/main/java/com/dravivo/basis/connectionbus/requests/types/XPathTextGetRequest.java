/*
 * A get request that is also the public XPath text request type.
 */
package com.dravivo.basis.connectionbus.requests.types;

import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IXPathTextGetRequest;

public interface XPathTextGetRequest extends GetRequest, IXPathTextGetRequest {
}
