/*
 * Hands components to an event processor that lives in its own class loader. createEventProcessor
 * builds the processor component. startSendingEvents groups the given components' instances by
 * event topic and copies that grouping into Java collections. It then wraps the grouping in a
 * delegate loaded through the processor's class loader and passes the delegate to the processor's
 * startSending by reflection.
 */
package com.dravivo.container.eventing

import com.dravivo.container.componentregistry.{ ComponentInstance, ComponentSupport }
import com.dravivo.container.logging.Logging
import com.dravivo.container.util.ReflectionSupport._

import java.util.{ArrayList => JavaArrayList}
import java.util.{HashMap => JavaHashMap}

private[container] object Eventing extends ComponentSupport with Logging {

  def createEventProcessor(interfaceClassName: String, classLoader: ClassLoader): ComponentInstance =
    createComponentForClass("com.dravivo.container.support.EventProcessor", classLoader, interfaceClassName)

  def startSendingEvents(eventProcessor: ComponentInstance, component: List[ComponentInstance]): Either[Exception, Unit] = {
    // The delegate must come from the processor's loader so that getMethod below matches
    // startSending's parameter class exactly.
    val classLoader  = eventProcessor.instance.getClass.getClassLoader
    val loadedClass  = classLoader.loadClass("com.dravivo.container.support.EventProcessorDelegate")

    // Empty topics are dropped. For example, A with topics x and an empty one, and B with x and y,
    // give x -> [A, B] and y -> [B] after grouping.
    val topicsAndInstancePairs: List[(String, Any)] = component.flatMap { component =>
      val forComponent = component.data.eventTopics.filter(_.nonEmpty)
      forComponent zip List.fill(forComponent.size)(component.instance)
    }

    val groupedByTopic            = topicsAndInstancePairs.groupBy(_._1)
    val topicsToInstances         = groupedByTopic.view.mapValues(_.map {
      case (_, instance) => instance
    }).toMap

    val valuesAsJava  =
      topicsToInstances.view.mapValues { xs =>
        val javaList = new JavaArrayList[Any]()
        xs.foreach(javaList.add)
        javaList
      }
    val javaMap       = new JavaHashMap[String, JavaArrayList[Any]]()
    valuesAsJava.foreach { case (k, v) => javaMap.put(k, v) }
    val topicsToInstancesJava = javaMap

    // The delegate is built from its single-argument constructor, which takes the topic-to-instances map
    val constructor                           = loadedClass.getConstructors().find(_.getParameterCount == 1).toRight(
      new IllegalStateException("Event processor delegate constructor not found."))
    val eventProcessorDelegate: Either[Exception, Any] =
      constructor.map(_.newInstance(topicsToInstancesJava).asInstanceOfAfterReflection[AnyRef])
    // Only a missing one-argument constructor yields Left. Failures in getMethod, newInstance or
    // invoke are thrown rather than returned.
    val method                                = eventProcessor.instance.getClass.getMethod("startSending", loadedClass)

    eventProcessorDelegate.map { processor =>
      method.invoke(eventProcessor.instance, processor)
    }
  }
}
