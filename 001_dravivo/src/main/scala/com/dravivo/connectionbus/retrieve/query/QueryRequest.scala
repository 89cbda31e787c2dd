/*
 * Declares what a dependent query takes from the request it depends on: the retrieval schema, the
 * deadline and the token resolver. It also gives one implementation that reads the schema from a
 * QueryInstance.
 */
package com.dravivo.connectionbus.retrieve.query

import com.dravivo.basis.connectionbus.TokenResolver
import com.dravivo.basis.connectionbus.requests.RetrievalSchema

import scala.concurrent.duration.Deadline

/**
 * What a dependent query needs of the request it depends on.
 */
trait QueryRequest {
  def schema(): Option[RetrievalSchema]
  def deadline(): Option[Deadline]
  def tokenResolver(): TokenResolver
}

case class QueryInstanceQueryRequest(queryInstance: QueryInstance,
                                     deadline: Option[Deadline],
                                     tokenResolver: TokenResolver) extends QueryRequest {
  /**
   * A null retrieval schema on the instance becomes None.
   */
  override def schema(): Option[RetrievalSchema] = Option(queryInstance.getRetrievalSchema)
}
