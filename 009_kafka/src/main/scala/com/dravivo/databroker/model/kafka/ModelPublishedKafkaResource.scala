/*
 * Model element that exposes three string properties, each tagged with a ModelProperty name and
 * read through a plain getter.
 */
package com.dravivo.databroker.model.kafka

import java.util.UUID
import com.dravivo.modelstorage
import modelstorage.{
  ModelElement,
  ModelElementImpl,
  ModelProperty
}

class ModelPublishedKafkaResource(id: UUID, container: ModelElement)
    extends ModelElementImpl(id, container) {

  /**
   * The underscore default makes each field start as null, so its getter returns null until a
   * value is assigned.
   */
  @ModelProperty(
    name = "Entity"
  ) protected var entity: String = _
  @ModelProperty(
    name = "ExposedName"
  ) protected var exposedName: String = _
  @ModelProperty(
    name = "TopicName"
  ) protected var topicName: String = _

  def getEntity: String = {
    entity
  }

  def getExposedName: String = {
    exposedName
  }

  def getTopicName: String = {
    topicName
  }

}
