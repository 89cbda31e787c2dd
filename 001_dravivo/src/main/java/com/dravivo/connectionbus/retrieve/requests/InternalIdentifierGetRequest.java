/*
 * addIdentifiers collects identifiers, and one OQL query is built from them whenever it is asked
 * for. getSuitableRequest parses that query into a new OQL request carrying this request's
 * settings, createLogLine logs it, and toTraceString lists the ids. The entity name comes from the
 * map given at construction, so a query can only be built after at least one identifier has been
 * added.
 */
package com.dravivo.connectionbus.retrieve.requests;

import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.retrieve.InternalGetRequest;
import com.dravivo.queryparser.QueryParser;
import com.dravivo.queryparser.SelectQueryResult;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.stream.Collectors;

import scala.Option;
import scala.jdk.javaapi.CollectionConverters;

/**
 * Retrieves objects by their identifiers: SELECT * FROM entity WHERE ID IN (...). The entity is
 * found from the identifiers' entity id (their top 16 bits); all identifiers must be of one entity.
 */
public class InternalIdentifierGetRequest extends InternalGetRequest {

	private final QueryParser queryParser;
	private final scala.collection.immutable.Map<Object, String> entityNamesById;
	/**
	 * Starts empty, and addIdentifiers appends, keeping both order and duplicates.
	 */
	private scala.collection.immutable.List<Long> identifiers = scala.collection.immutable.List$.MODULE$.empty();

	public InternalIdentifierGetRequest(QueryParser queryParser, scala.collection.immutable.Map<Object, String> entityNamesById) {
		this.queryParser = queryParser;
		this.entityNamesById = entityNamesById;
	}

	public scala.collection.immutable.List<Long> getIdentifiers() {
		return identifiers;
	}

	public void addIdentifiers(scala.collection.immutable.List<Long> ids) {
		// Scala lists are immutable, so the field is replaced by a new list with the ids appended.
		this.identifiers = this.identifiers.appendedAll(ids);
	}

	private String query() {
		if (identifiers.isEmpty()) {
			throw new ConnectionBusRuntimeException("No identifiers to retrieve.");
		}
		// Only the first identifier picks the entity. Masking keeps its top bits and the shift by
		// 48 moves them down, e.g. 0x0003000000000007 gives entity id 3.
		short entityId = (short) ((identifiers.head() & ConnectionBusConstants.IDENTIFIER_ENTITY_ID_BITMASK) >>> 48);
		// The short is boxed to a Short, so this lookup only matches when the map's keys are Short
		// values.
		Option<String> entityName = entityNamesById.get(entityId);
		if (entityName.isEmpty()) {
			throw new ConnectionBusRuntimeException("No entity has the id " + entityId + ".");
		}
		// Each Long is written in decimal and joined with ", ", so ids 5 and 9 give "5, 9".
		String ids = CollectionConverters.asJava(identifiers).stream().map(String::valueOf).collect(Collectors.joining(", "));
		return "SELECT * FROM " + entityName.get() + " WHERE " + ConnectionBusConstants.ID + " IN (" + ids + ")";
	}

	@Override
	public InternalOqlGetRequest getSuitableRequest(IContext context) {
		InternalOqlGetRequest ogr = new InternalOqlGetRequest();
		InternalGetRequest.copy(this, ogr);
		ogr.setQuery(new SelectQueryResult(queryParser.parseOQLQuery(query())));
		return ogr;
	}

	@Override
	public String createLogLine() {
		// Builds the query too, so logging throws the same exceptions as query() when no
		// identifier is added or the entity id is unknown.
		return logLine("Identifiers", query());
	}

	@Override
	public String toTraceString() {
		return identifiers.mkString(", ");
	}
}
