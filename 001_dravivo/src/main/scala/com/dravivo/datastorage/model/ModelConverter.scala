package com.dravivo.datastorage.model

import com.dravivo.datastorage.model.Model.{ModelAssociationType, ModelEntityType}
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject}

import scala.jdk.CollectionConverters._

/**
 * Builds the model from the runtime's meta objects and meta associations: only persistable entities,
 * and only the associations between two of them, are stored.
 */
object ModelConverter {

  def convert(metaObjects: java.util.Collection[_ <: IMetaObject],
              metaAssociations: java.util.Collection[_ <: IMetaAssociation]): Model = {
    val entityTypes = metaObjects.asScala.toSeq
      .filter(_.isPersistable.booleanValue)
      .map(metaObject => ModelEntityType(metaObject.getModelGUID, metaObject.getName))
    val byName = entityTypes.map(entityType => entityType.name -> entityType).toMap
    val associationTypes = metaAssociations.asScala.toSeq.flatMap { metaAssociation =>
      for {
        parent <- byName.get(metaAssociation.getParent.getName)
        child  <- byName.get(metaAssociation.getChild.getName)
      } yield ModelAssociationType(metaAssociation.getModelGUID, metaAssociation.getName, parent, child)
    }
    new Model(entityTypes, associationTypes)
  }
}
