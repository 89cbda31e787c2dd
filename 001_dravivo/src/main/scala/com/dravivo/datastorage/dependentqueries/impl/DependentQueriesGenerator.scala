package com.dravivo.datastorage.dependentqueries.impl

/**
 * The dependent-query step of the new query engine; the bus keeps one for the retrieve classes.
 */
class DependentQueriesGenerator
