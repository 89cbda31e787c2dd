package com.dravivo.basis.component;

import com.dravivo.basis.actionmanagement.MicroflowCallBuilderImpl;
import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.basis.connectionbus.requests.RetrievalSchema;
import com.dravivo.basis.connectionbus.requests.types.GetRequest;
import com.dravivo.basis.connectionbus.requests.types.OQLTextGetRequest;
import com.dravivo.basis.connectionbus.requests.types.XPathTextGetRequest;
import com.dravivo.basis.actionmanagement.UserActionCallBuilder;
import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.basis.connectionbus.requests.RetrievalSchema;
import com.dravivo.basis.connectionbus.requests.types.GetRequest;
import com.dravivo.basis.connectionbus.requests.types.OQLTextGetRequest;
import com.dravivo.basis.connectionbus.requests.types.XPathTextGetRequest;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.internal.ICore;
import com.dravivo.filedocumentprocessor.FileDocumentProcessor;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.List;
import java.util.Map;

import scala.concurrent.Future;

/**
 * The core as the runtime's own code uses it.
 */
public interface InternalCore extends ICore {

	@Override
	IDravivoObject retrieveId(IContext context, IDravivoIdentifier id);

	@Override
	<R> MicroflowCallBuilderImpl<R> microflowCall(String microflowName);

	UserActionCallBuilder userActionCall(String javaActionName);

	/**
	 * Runs the microflow on another thread, the arguments given to its parameters in order.
	 */
	Future<Object> executeAsyncScala(IContext context, String microflowName, Object[] arguments);

	/**
	 * Runs the action with its context, on the context's action stack.
	 */
	<R> R runAction(CoreAction<R> action);

	IDataType createDataType(String type);

	List<IDravivoObject> retrieveXPathQuery(IContext context, String xpath, int amount, int offset, Map<String, String> sort);

	long newIdentifier(short entityId);

	OQLTextGetRequest createOQLTextGetRequest();

	XPathTextGetRequest createXPathTextGetRequest();

	RetrievalSchema createRetrievalSchema();

	DataTable retrieveOQLDataTable(IContext context, GetRequest request);

	/**
	 * Reads, stores and deletes the contents of file documents and images.
	 */
	FileDocumentProcessor fileDocuments();
}
