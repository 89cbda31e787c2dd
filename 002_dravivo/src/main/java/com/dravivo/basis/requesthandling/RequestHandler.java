package com.dravivo.basis.requesthandling;

import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;

/**
 * Answers the requests of the path it is registered for (see MxRuntime.registerRequestHandler).
 */
public interface RequestHandler {

	void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response) throws Exception;
}
