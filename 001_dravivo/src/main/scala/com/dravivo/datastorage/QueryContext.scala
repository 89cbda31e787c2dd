package com.dravivo.datastorage

/** Ties the log lines of one query (its SQL, its query plan, ...) together by the query's id. */
case class QueryContext(queryId: String) {

  def withQuery(kind: String, query: String): String = s"$kind (query $queryId): $query"
}
