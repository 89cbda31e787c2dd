/*
 * Casts every meta object to MetaObject, keeps the persistable ones, and turns each into an entity
 * type with its supertype name, remote source, attributes and indexes. The entity types are then
 * indexed by name to link associations, both the given ones and the System associations declared
 * on persistable entities.
 */
package com.dravivo.datastorage.model

import com.dravivo.basis.objectmanagement.meta.metamodel.{MetaObject, MetaPrimitive}
import com.dravivo.datastorage.model.Model.{ModelAssociationType, ModelAttributeType, ModelEntityType, ModelIndexType}
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation.ValidationType
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject}

import scala.jdk.CollectionConverters._

/**
 * Builds the model from the runtime's meta objects and meta associations: only persistable entities,
 * and only the associations between two of them, are stored. Each entity keeps the stored attributes
 * and indexes it declares itself; System.owner and System.changedBy come from the entities that
 * declare them.
 */
object ModelConverter {

  def convert(metaObjects: java.util.Collection[_ <: IMetaObject],
              metaAssociations: java.util.Collection[_ <: IMetaAssociation]): Model = {
    // A meta object of any other class fails this cast with a ClassCastException.
    val persistable = metaObjects.asScala.toSeq.map(_.asInstanceOf[MetaObject]).filter(_.isPersistable.booleanValue)
    val entityTypes = persistable.map { metaObject =>
      val entityType = ModelEntityType(metaObject.getModelGUID, metaObject.getName)
      entityType.superTypeName = Option(metaObject.getSuperObject).map(_.getName)
      entityType.remote = if (metaObject.isRemote) Some(metaObject.getRemoteSource) else None
      // Names of the primitives under a unique validation; attribute looks each name up here to
      // set isUnique.
      val unique = metaObject.getDataValidations.asScala.filter(_.getValidationType == ValidationType.UNIQUE)
        .map(_.getMetaPrimitive.getName).toSet
      def attribute(primitive: MetaPrimitive, remoteKey: Boolean) = {
        val attributeType = ModelAttributeType(primitive.getName, entityType)
        attributeType.guid = primitive.getModelGUID
        attributeType.primitive = primitive.getType
        attributeType.size = primitive.getLength
        // A null default is stored as the empty string, which autoNumberStartValue reads as no
        // number and so starts at 1.
        attributeType.default = Option(primitive.getDefaultValue).getOrElse("")
        attributeType.unique = unique.contains(primitive.getName)
        attributeType.remoteKey = remoteKey
        attributeType
      }
      // Remote primary key attributes come after the declared non-virtual ones, and a null key
      // list adds none. A name in both lists gives two attributes, and attribute(name) finds the
      // first.
      entityType.declaredAttributes =
        metaObject.getNonVirtualDeclaredMetaPrimitives.asScala.toSeq.map(attribute(_, remoteKey = false)) ++
          Option(metaObject.getRemotePrimaryKeyAttributes).map(_.asScala.toSeq).getOrElse(Nil)
            .map(key => attribute(key.asInstanceOf[MetaPrimitive], remoteKey = true))
      // An index is dropped whole if any of its attributes is not among this entity's declared
      // attributes, e.g. an index over an inherited attribute.
      entityType.declaredIndexes = metaObject.getIndices.asScala.toSeq.flatMap { index =>
        val attributes = index.getAttributes.asScala.toSeq
          .map(primitive => entityType.attribute(primitive.getName).map(_ -> index.isAttributeAscending(primitive)))
        if (attributes.forall(_.isDefined)) Some(ModelIndexType(index.getModelGUID, entityType, attributes.flatten)) else None
      }
      entityType
    }
    // If two entities share a name, the later one replaces the earlier one in this map.
    val byName = entityTypes.map(entityType => entityType.name -> entityType).toMap
    val systemAssociations = persistable.flatMap(_.getDeclaredMetaAssociationsParent.asScala)
      .filter(association => association.getName == "System.owner" || association.getName == "System.changedBy")
    // A System association that is both passed in and declared on an entity is converted twice.
    val associationTypes = (metaAssociations.asScala.toSeq ++ systemAssociations).flatMap { metaAssociation =>
      for {
        // The for over two Options gives None, and so drops the association, when its parent or
        // child is not a persistable entity.
        parent <- byName.get(metaAssociation.getParent.getName)
        child  <- byName.get(metaAssociation.getChild.getName)
      } yield {
        val associationType = ModelAssociationType(metaAssociation.getModelGUID, metaAssociation.getName, parent, child)
        associationType.kind = metaAssociation.getType
        associationType.owners = metaAssociation.getOwner
        associationType.onParentDelete = metaAssociation.getDeleteBehaviourParent
        associationType.onChildDelete = metaAssociation.getDeleteBehaviourChild
        associationType
      }
    }
    new Model(entityTypes, associationTypes)
  }
}
