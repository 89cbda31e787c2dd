/*
 * Dispatches an event to the handlers registered for its exact topic, calling each handler's
 * handleEvent reflectively in list order. Topics with no entry are only logged as a warning, and
 * detail lines print only when verbose logging is on.
 */
package com.dravivo.container.support

import org.osgi.service.event.{Event, EventHandler}

import java.util
import scala.collection.JavaConverters._

class EventProcessorDelegate(topicAndHandlers: util.Map[String, util.List[Object]]) {
  /**
   * Each Java handler list is wrapped as a Scala collection, so lookups see the caller's lists.
   */
  val eventHandlers = topicAndHandlers.asScala.mapValues(_.asScala)

  def sendEvent(event: Event) = {
    eventHandlers.get(event.getTopic) match {
      case Some(handlers) => {
        verbose(s"topic '${event.getTopic}' triggers handlers ${handlers.map(_.getClass.getName)}")
        for (handler <- handlers) {
          val handlerClass = handler.getClass
          verbose(s" - topic '${event.getTopic}' triggering handler: ${handlerClass.getName}")
          // The cast throws ClassCastException for an object that is not an EventHandler.
          handlerClass.getMethod("handleEvent", event.getClass).invoke(handler.asInstanceOf[EventHandler], event)
        }
      }
      case None => {
        log(s"WARNING: Could not send event because no event handler was found for topic `${event.getTopic}`.")
      }
    }

  }

  private def verbose(msg: => String) : Unit = {
    if (Logger.verboseEnabled) {
      log(msg)
    }
  }

  private def log(msg: => String) : Unit = {
    println("[containersupport:eventing] " + msg)
  }
}
