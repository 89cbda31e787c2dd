package com.dravivo.datastorage.dependentqueries.impl

/**
 * The aggregate-row step of the new query engine; the bus keeps one for the retrieve classes.
 */
class AggregateQueryGenerator
