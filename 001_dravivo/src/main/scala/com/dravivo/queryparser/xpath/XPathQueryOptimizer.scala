package com.dravivo.queryparser.xpath

import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.xpath.MxPathQuery

/**
 * Hands the query on unchanged; the model is kept for rewrites that need entity information.
 */
class XPathQueryOptimizer(model: Model) {
  def optimize(query: MxPathQuery): MxPathQuery = query
}
