package com.dravivo.datastorage.modelresolver.impl

import com.dravivo.datastorage.model.Model

/**
 * Resolves the identifiers of a query tree against the model; the bus builds one per model.
 */
class OQLTreeIdentifierToModelResolver(val model: Model)
