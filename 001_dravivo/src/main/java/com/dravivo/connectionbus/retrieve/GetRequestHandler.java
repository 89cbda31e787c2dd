/*
 * Runs a get request against the data store and returns at most one DataTable, wrapped in a Scala
 * Option. An identifier request with more than MAX_IDS identifiers is cut into chunks. Each chunk
 * becomes its own OQL request, all of them are passed to DataStoreCaller in one call, and the
 * resulting tables are joined into the first. Any other request is turned into a single OQL
 * request through getSuitableRequest.
 */
package com.dravivo.connectionbus.retrieve;

import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.data.InternalDataTable;
import com.dravivo.connectionbus.retrieve.requests.InternalIdentifierGetRequest;
import com.dravivo.connectionbus.retrieve.requests.InternalOqlGetRequest;
import com.dravivo.datastorage.model.Model;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.ArrayList;
import java.util.List;

import scala.Option;
import scala.Some;

public class GetRequestHandler
{

	private final DataStoreCaller dataStoreCaller;
	private final ConnectionBusImpl connectionBus;
	private final ILogNode logger;
	/**
	 * Chunk size for identifier requests; a request with exactly 500 identifiers still takes the
	 * single-request path.
	 */
	private static final int MAX_IDS = 500;

	public GetRequestHandler(ConnectionBusImpl connectionBus, Model model)
	{
		this.connectionBus = connectionBus;
		this.dataStoreCaller = new DataStoreCaller(connectionBus, model);
		this.logger = connectionBus.getCore().getLogger("ConnectionBus_Retrieve");
	}


	public Option<DataTable> doRequest(IContext context, InternalGetRequest request) throws ConnectionBusException {
		if(request instanceof InternalIdentifierGetRequest) {
			InternalIdentifierGetRequest identifierRequest = (InternalIdentifierGetRequest) request;
			if (identifierRequest.getIdentifiers().size() > MAX_IDS) {
				return doIdendifierRequestWithGreatAmount(context, identifierRequest);
			}
		}

		InternalOqlGetRequest internalOqlGetRequest = request.getSuitableRequest(context);
		internalOqlGetRequest.setExecutionContext(request.getExecutionContext());
		// Debug lines are built only when a query context is present, because createLogLine reads
		// it through logLine and would fail on an empty Option.
		if (request.getExecutionContext().queryContext().isDefined() && logger.isDebugEnabled()) {
			logger.debug("Incoming query of type " + request.createLogLine());
			logger.debug(internalOqlGetRequest.createLogLine());
		}
		List<DataTable> result = dataStoreCaller.getResult(context, internalOqlGetRequest);

		// Only the first table is returned; an empty result list gives Option.empty.
		return result.isEmpty() ? Option.empty() : new Some(result.get(0));
	}


	// Splits a large identifier request into chunks of at most MAX_IDS identifiers and merges the results.
	private Option<DataTable> doIdendifierRequestWithGreatAmount(IContext context, InternalIdentifierGetRequest request) throws ConnectionBusException {
		scala.collection.immutable.List<Long> identifiers = request.getIdentifiers();
		ArrayList<InternalOqlGetRequest> internalOqlGetRequests = new ArrayList<InternalOqlGetRequest>();

		int lastIndex;
		int index = 0;
		int amount = identifiers.size();

		// For example, 1201 identifiers give the slices [0,500), [500,1000) and [1000,1201);
		// lastIndex is clamped to amount for the last slice.
		while (index < amount) {
			lastIndex = index + MAX_IDS;
			if (lastIndex > amount) {
				lastIndex = amount;
			}
			InternalIdentifierGetRequest splittedRequest = connectionBus.createIdentifierGetRequest();
			// Each chunk takes the original's settings, including the same execution context, and
			// then gets only its own slice of identifiers.
			InternalGetRequest.copy(request, splittedRequest);
			splittedRequest.addIdentifiers(identifiers.slice(index, lastIndex));
			internalOqlGetRequests.add(splittedRequest.getSuitableRequest(context));
			index += MAX_IDS;
		}
		List<DataTable> dataTables = dataStoreCaller.getResult(context, internalOqlGetRequests.toArray(new InternalOqlGetRequest[internalOqlGetRequests.size()]));
		if (dataTables != null && dataTables.size() > 0) {
			// Later tables are appended onto the first, which becomes the result; every table must
			// be an InternalDataTable for the casts to pass.
			InternalDataTable result = (InternalDataTable) dataTables.get(0);
			for (int i = 1; i < dataTables.size(); i++) {
				result.concat((InternalDataTable) dataTables.get(i));
			}
			return new Some(result);
		}
		return Option.empty();
	}

}
