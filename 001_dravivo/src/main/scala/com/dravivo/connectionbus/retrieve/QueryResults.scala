package com.dravivo.connectionbus.retrieve

import com.dravivo.connectionbus.data.InternalDataTable

/**
 * The rows of an association query (parent and child ids) and the objects they lead to, with the
 * results of their own dependent queries.
 */
case class AssociationQueryResult(associationName: String,
                                  associationTable: Option[InternalDataTable],
                                  objectResult: Option[SubtypeQueryResult])

/**
 * The rows of a dependent object query together with the results of its association queries.
 */
case class SubtypeQueryResult(dataTable: InternalDataTable, associationResults: java.util.List[AssociationQueryResult])
