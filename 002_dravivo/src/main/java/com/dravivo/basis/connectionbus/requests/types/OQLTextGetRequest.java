/*
 * A get request that is also the public OQL text request type.
 */
package com.dravivo.basis.connectionbus.requests.types;

import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IOQLTextGetRequest;

public interface OQLTextGetRequest extends GetRequest, IOQLTextGetRequest {
}
