package com.dravivo.connectionbus.retrieve

import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.datastorage.model.Model

/**
 * Holds the model and the main data store's mapper against which remote sources are checked.
 */
class RemoteSourceVerifier(val model: Model, val mapper: Mapper)
