package com.dravivo.basis.objectmanagement

import com.dravivo.basis.component.LocalComponent
import org.osgi.service.component.annotations.Component

/**
 * Provisional (objects helper's type): stands in for 002's SchemeFactory.java, still excluded in
 * this branch, so that MxRuntime can bind and call it. Delete this file at merge.
 */
@Component(service = Array(classOf[SchemeFactory]))
class SchemeFactory {
  def create(localComponent: LocalComponent): Scheme = new Scheme()
}
