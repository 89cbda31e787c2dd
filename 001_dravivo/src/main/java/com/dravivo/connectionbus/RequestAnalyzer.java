/*
 * Routes retrieve requests to a GetRequestHandler and store requests to an EntityStorer, both
 * built once in the constructor from the same bus and model. Before a retrieve runs, it logs the
 * request at debug and trace level. On failure it wraps the error with a request summary when
 * debug logging is off. The store path adds no logging or wrapping.
 */
package com.dravivo.connectionbus;

import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.connectionbus.retrieve.GetRequestHandler;
import com.dravivo.connectionbus.retrieve.InternalGetRequest;
import com.dravivo.connectionbus.store.EntityStorer;
import com.dravivo.connectionbus.store.InternalStoreRequest;
import com.dravivo.datastorage.exception.DravivoDataStorageRuntimeException;
import com.dravivo.datastorage.model.Model;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;

import scala.Option;

/**
 * The RequestAnalyzer passes retrieve requests to the get request handler and store requests to the entity storer.
 *
 */
public class RequestAnalyzer {

    private final ILogNode logger;
    
    private final GetRequestHandler getRequestHandler;
    
    private final EntityStorer entityStorer;
   
    public RequestAnalyzer(ConnectionBusImpl cbImpl, Model datamodel, ILogManager lm) {
        this.logger = lm.getLogNode(LogCategory.CONNECTIONBUS_RETRIEVE);
        this.getRequestHandler = new GetRequestHandler(cbImpl, datamodel);
        this.entityStorer = new EntityStorer(cbImpl, datamodel);
    }
    
    /**
     * A null request skips logging but is still passed to the handler, and the summary helper then
     * returns null, so any failure is rethrown unchanged.
     */
    public Option<DataTable> doRequest(IContext context, InternalGetRequest request) throws ConnectionBusException {
        
        if (request != null) {
            logRequests(request);
        }
        try {
            return this.getRequestHandler.doRequest(context, request);
        } catch (ConnectionBusException e) {
        	String requestSummary = this.getErrorRequestInfoIfNeeded(request);
        	if (requestSummary != null) {
        		throw new ConnectionBusException(requestSummary, e);
        	}
        	else {
        		throw e;
        	}
        } catch (DravivoDataStorageRuntimeException e) {
        	throw e;
        } catch (RuntimeException e) {
        	String requestSummary = this.getErrorRequestInfoIfNeeded(request);
        	if (requestSummary != null) {
        		throw new ConnectionBusRuntimeException(requestSummary, e);
        	}
        	else {
        		throw e;
        	}
        }
    }
    
    public void doRequest(IContext context, InternalStoreRequest request) throws ConnectionBusException {
        entityStorer.store(context, request);
    }
    
    /**
     * Returns null when there is nothing to add: either there is no request, or debug logging
     * already wrote it in logRequests. Otherwise it builds the text "An exception has occurred for
     * the following request(s): ", then a line separator and a tab, then the request's toString.
     */
    private String getErrorRequestInfoIfNeeded(IGetRequest request) {
    	if (request == null || this.logger.isDebugEnabled()) {
	    	// No request, or debug logging has already logged it, so no summary is needed.
    		return null;
    	}
    	StringBuilder rq = new StringBuilder();
    	rq.append("An exception has occurred for the following request(s): ");
    	rq.append(System.lineSeparator()).append('\t');
    	rq.append(request);
    	return rq.toString();
    }
    
    private void logRequests(InternalGetRequest request) {
        if (this.logger.isDebugEnabled()) {
            this.logger.debug("RequestAnalyzer: "+ "incoming request " + request.toString());
        }
        // toTraceString is called once for the null check and again for the message, so it is only
        // logged when it yields text.
        if (this.logger.isTraceEnabled() && request.toTraceString() != null) {
            this.logger.trace("RequestAnalyzer: " + "incoming request info:" + request.toTraceString());
        }
    }
}
