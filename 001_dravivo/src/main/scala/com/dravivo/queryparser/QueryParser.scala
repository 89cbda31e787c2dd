/*
 * Declares the two query entry points, one turning OQL text and one turning XPath text with its
 * parameters into a SelectQuery.
 */
package com.dravivo.queryparser

import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery
import com.dravivo.systemwideinterfaces.connectionbus.requests.IParameterMap

trait QueryParser {
  def parseOQLQuery(oql: String): SelectQuery

  def parseXPathQuery(xpath: String, parameters: IParameterMap, fromNames: Set[String] = Set.empty,
                      constraintQuery: Boolean = false, limitedXPath: Boolean = false): SelectQuery
}
