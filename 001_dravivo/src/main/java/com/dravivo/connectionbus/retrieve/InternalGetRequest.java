/*
 * Holds the settings shared by the internal get requests: retrieval schema, result type, count
 * flag, lock type, security and access-right options, query timeout and execution context.
 * Subclasses supply log and trace strings, and may turn themselves into an OQL request through
 * getSuitableRequest. copy moves these settings from one request to another, which is how
 * GetRequestHandler gives each identifier chunk the original's options.
 */
package com.dravivo.connectionbus.retrieve;

import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.requests.ResultType;
import com.dravivo.basis.connectionbus.requests.types.GetRequest;
import com.dravivo.connectionbus.retrieve.requests.InternalOqlGetRequest;
import com.dravivo.datastorage.ExecutionContext;
import com.dravivo.datastorage.QueryContext;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.core.IContext;

public abstract class InternalGetRequest implements GetRequest {

    /**
     * Labels for the two query languages, available to subclasses.
     */
    protected final String OQL = "OQL";
    protected final String XPATH = "XPath";

    private InternalRetrievalSchema retrievalSchema;
    private ResultType resultType;
    private boolean shouldRetrieveCount;
    /**
     * Starts as the Scala NoLocking singleton, so a new request has a non-null lock type.
     */
    private LockType lockType = NoLocking$.MODULE$;
    private boolean securityDisabled;
    /**
     * Bit mask of access rights, where zero means all rights are wanted.
     */
    private int accessRightsToRetrieve;
    private boolean doNotRestrictResultsBySecurity;
    private boolean retrieveOnlyRights;
    private boolean restrictAssociatedObjects;

    private int queryTimeout;

    /**
     * Shared by reference between a request, its copies and the OQL request that GetRequestHandler
     * derives from it.
     */
    private ExecutionContext executionContext;

    @Override
    public InternalRetrievalSchema getRetrievalSchema() {
        return retrievalSchema;
    }

    public void setRetrievalSchema(IRetrievalSchema schema) {
        // A schema that is not an InternalRetrievalSchema fails here with a ClassCastException;
        // null passes through.
        this.retrievalSchema = (InternalRetrievalSchema) schema;
    }

    public ResultType getResultType() {
        return resultType;
    }

    public void setResultType(ResultType resultType) {
        this.resultType = resultType;
    }

    public void setRetrieveCount(boolean shouldRetrieveCount) {
        this.shouldRetrieveCount = shouldRetrieveCount;
    }

    public boolean shouldRetrieveCount() {
        return shouldRetrieveCount;
    }

    public boolean isSecurityDisabled() {
        return securityDisabled;
    }

    public LockType getLockType() {
        return lockType;
    }

    public void setLockType(LockType lockType) {
        this.lockType = lockType;
    }

    public void setSecurityDisabled(boolean securityDisabled) {
        this.securityDisabled = securityDisabled;
    }

    public boolean mustRetrieveAccessRight(int accessRight) {
        // True only if every bit of accessRight is set in the mask. For example, with mask 0b0110,
        // accessRight 0b0010 gives true, while 0b0011 gives 0b0010, which is not 0b0011, so false.
        // With mask 0 this is false for any non-zero right, even though
        // mustRetrieveAllAccessRights is true.
        return (accessRightsToRetrieve & accessRight) == accessRight;  
    }

    public boolean mustRetrieveAllAccessRights() {
        return accessRightsToRetrieve == 0;
    }

    public void setAccessRightsToRetrieve(int accessRightsToRetrieve) {
        this.accessRightsToRetrieve = accessRightsToRetrieve;
    }
    
    public int getAccessRightsToRetrieve() {
        return this.accessRightsToRetrieve;
    }

    /**
     * Copies every setting. The schema and execution context
     * are assigned as the same objects, not duplicated.
     */
    public static void copy(InternalGetRequest request, InternalGetRequest requestCopy) {
        // Only these base settings are written; subclass state, such as the identifiers of an
        // identifier request, is left for the caller to add.
        requestCopy.setRetrievalSchema(request.getRetrievalSchema());
        requestCopy.setResultType(request.getResultType());
        requestCopy.setRetrieveCount(request.shouldRetrieveCount());
        requestCopy.setSecurityDisabled(request.isSecurityDisabled());
        requestCopy.setDoNotRestrictResultsBySecurity(request.doNotRestrictResultsBySecurity());
        requestCopy.setAccessRightsToRetrieve(request.getAccessRightsToRetrieve());
        requestCopy.setRetrieveOnlyRights(request.mustRetrieveOnlyRights());
        requestCopy.setRestrictAssociatedObjects(request.restrictAssociatedObjects());
        requestCopy.setQueryTimeout(request.getQueryTimeout());
        requestCopy.setExecutionContext(request.getExecutionContext());
        requestCopy.setLockType(request.getLockType());
    }

    public boolean doNotRestrictResultsBySecurity() {
        return doNotRestrictResultsBySecurity;
    }

    public void setDoNotRestrictResultsBySecurity(boolean doNotRestrictResultsBySecurity) {
        this.doNotRestrictResultsBySecurity = doNotRestrictResultsBySecurity;
    }

    /**
     * These four accessors are final, so subclasses cannot change how the two flags are read or
     * written.
     */
    public final boolean mustRetrieveOnlyRights() {
        return retrieveOnlyRights;
    }

    public final void setRetrieveOnlyRights(boolean retrieveOnlyRights) {
        this.retrieveOnlyRights = retrieveOnlyRights;
    }

    public final boolean restrictAssociatedObjects() {
        return restrictAssociatedObjects;
    }

    public final void setRestrictAssociatedObjects(boolean restrictAssociatedObjects) {
        this.restrictAssociatedObjects = restrictAssociatedObjects;
    }

    public int getQueryTimeout() {
        return queryTimeout;
    }

    public void setQueryTimeout(int queryTimeout) {
        this.queryTimeout = queryTimeout;
    }

    /*
    Unsupported by default; request types that can be expressed as an OQL request override this.
     */
    public InternalOqlGetRequest getSuitableRequest(IContext context) throws ConnectionBusException {
        throw new UnsupportedOperationException();
    }

    public ExecutionContext getExecutionContext() {
        return executionContext;
    }

    public void setExecutionContext(ExecutionContext executionContext) {
        this.executionContext = executionContext;
    }

    public abstract String createLogLine();

    protected String logLine(String logInformation, String query) {
        // Needs a defined query context, since get on an empty Scala Option throws
        // NoSuchElementException.
        QueryContext queryContext = (QueryContext) getExecutionContext().queryContext().get();
        return queryContext.withQuery(logInformation, query);
    }

    public abstract String toTraceString();
}
