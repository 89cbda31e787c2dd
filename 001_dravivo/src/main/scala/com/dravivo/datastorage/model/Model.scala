package com.dravivo.datastorage.model

import java.util.UUID

import com.dravivo.datastorage.model.Model.{ModelAssociationType, ModelEntityType}
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.{AssociationOwner, AssociationType, DeleteBehaviourChild, DeleteBehaviourParent}
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType

/**
 * The persistable entity types of the domain model and the associations between them, by name.
 */
class Model(entityTypes: Seq[ModelEntityType], associationTypes: Seq[ModelAssociationType]) {
  val entityTypesByName: Map[String, ModelEntityType] = entityTypes.map(entityType => entityType.name -> entityType).toMap

  val associationTypesByName: Map[String, ModelAssociationType] =
    associationTypes.map(associationType => associationType.name -> associationType).toMap

  def get(entityName: String): Option[ModelEntityType] = entityTypesByName.get(entityName)

  def superType(entityType: ModelEntityType): Option[ModelEntityType] = entityType.superTypeName.flatMap(get)

  def subTypes(entityType: ModelEntityType): Seq[ModelEntityType] =
    entityTypes.filter(_.superTypeName.contains(entityType.name))

  /** The associations declared with this entity as their parent. */
  def parentAssociations(entityType: ModelEntityType): Seq[ModelAssociationType] = associationTypes.filter(_.parent == entityType)

  def childAssociations(entityType: ModelEntityType): Seq[ModelAssociationType] = associationTypes.filter(_.child == entityType)
}

object Model {
  val IdAttributeName: String = "ID"

  /** Decimals are stored with this precision and scale. */
  val DecimalPrecision: Int = 28
  val DecimalScale: Int = 8

  /**
   * An entity. Its generalization, remote source, declared stored attributes and indexes are set
   * when the model is built. A remote entity has no table of its own.
   */
  case class ModelEntityType(id: UUID, name: String) {
    private[model] var superTypeName: Option[String] = None
    private[model] var remote: Option[String] = None
    private[model] var declaredAttributes: Seq[ModelAttributeType] = Nil
    private[model] var declaredIndexes: Seq[ModelIndexType] = Nil

    def isRemote: Boolean = remote.isDefined

    def remoteSource: Option[String] = remote

    def attributes: Seq[ModelAttributeType] = declaredAttributes

    def attribute(name: String): Option[ModelAttributeType] = declaredAttributes.find(_.name == name)

    def indexes: Seq[ModelIndexType] = declaredIndexes

    def remotePrimaryKey: Seq[ModelAttributeType] = declaredAttributes.filter(_.isRemotePrimaryKey)
  }

  /** A stored attribute: its type, length, default and whether a unique rule holds for it. */
  case class ModelAttributeType(name: String, parent: ModelEntityType) {
    private[model] var guid: UUID = _
    private[model] var primitive: PrimitiveType = PrimitiveType.String
    private[model] var size: Int = 0
    private[model] var default: String = ""
    private[model] var unique: Boolean = false
    private[model] var remoteKey: Boolean = false

    def id: UUID = guid

    def primitiveType: PrimitiveType = primitive

    def length: Int = size

    def defaultValue: String = default

    def isUnique: Boolean = unique

    def isRemotePrimaryKey: Boolean = remoteKey

    def isAutoNumber: Boolean = primitive == PrimitiveType.AutoNumber

    def dataType: MemberDataType = primitive match {
      case PrimitiveType.AutoNumber | PrimitiveType.Long => new MemberDataType.Long
      case PrimitiveType.Binary => new MemberDataType.Binary
      case PrimitiveType.Boolean => new MemberDataType.Boolean
      case PrimitiveType.Currency | PrimitiveType.Float => new MemberDataType.Float
      case PrimitiveType.DateTime => new MemberDataType.DateTime
      case PrimitiveType.Decimal => new MemberDataType.Decimal
      case PrimitiveType.Integer => new MemberDataType.Integer
      case PrimitiveType.Enum | PrimitiveType.String | PrimitiveType.HashString => new MemberDataType.String
    }

    def precision: Int = if (primitive == PrimitiveType.Decimal) DecimalPrecision else 0

    def scale: Int = if (primitive == PrimitiveType.Decimal) DecimalScale else 0

    /** The first number an auto number hands out: its default value, else 1. */
    def autoNumberStartValue: Long = default.toLongOption.getOrElse(1L)
  }

  /** An index over attributes of one entity, each ascending or not. */
  case class ModelIndexType(id: UUID, parent: ModelEntityType, attributes: Seq[(ModelAttributeType, Boolean)])

  /** An association; its type, owner and delete behaviours are set when the model is built. */
  case class ModelAssociationType(id: UUID, name: String, parent: ModelEntityType, child: ModelEntityType) {
    private[model] var kind: AssociationType = AssociationType.REFERENCE
    private[model] var owners: AssociationOwner = AssociationOwner.DEFAULT
    private[model] var onParentDelete: DeleteBehaviourParent = DeleteBehaviourParent.DELETEPARENTBUTKEEPCHILDS
    private[model] var onChildDelete: DeleteBehaviourChild = DeleteBehaviourChild.DELETECHILDBUTKEEPPARENTS

    def associationType: AssociationType = kind

    def owner: AssociationOwner = owners

    def deleteBehaviourParent: DeleteBehaviourParent = onParentDelete

    def deleteBehaviourChild: DeleteBehaviourChild = onChildDelete
  }
}
