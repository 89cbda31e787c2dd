/*
 * Bundles the legacy query converters, the query being evaluated, the optional schema, access and
 * query options, logging, an execution context and a counter into one immutable value that
 * evaluation code can pass as a single argument.
 */
package com.dravivo.connectionbus.retrieve.newquery

import java.util.concurrent.atomic.AtomicInteger

import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery
import com.dravivo.connectionbus.retrieve.queryconverters.fromlegacyquery.FromLegacyOqlConverter
import com.dravivo.connectionbus.retrieve.queryconverters.tolegacyquery.ToLegacyOqlConverter
import com.dravivo.datastorage.accessrules.{SecurityOptions, UserRoleOptions}
import com.dravivo.datastorage.dependentqueries.QueryOptions
import com.dravivo.logging.ILogNode

import scala.concurrent.ExecutionContext

/**
 * Each new construction without an explicit counter gets its own AtomicInteger starting at 1, but
 * copy reuses the same instance, so every context derived by copy updates one shared count.
 */
case class EvaluatorContext(fromLegacy: FromLegacyOqlConverter,
                            toLegacy: ToLegacyOqlConverter,
                            originalQuery: SelectQuery,
                            retrievalSchema: Option[InternalRetrievalSchema],
                            userRoleOptions: UserRoleOptions,
                            securityOptions: SecurityOptions,
                            queryOptions: QueryOptions,
                            logNode: ILogNode,
                            evaluateAwait: Boolean,
                            executionContext: ExecutionContext,
                            counter: AtomicInteger = new AtomicInteger(1))
