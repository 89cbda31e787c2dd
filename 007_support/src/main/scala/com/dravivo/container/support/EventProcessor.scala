/*
 * Implements the OSGi EventAdmin by buffering every posted or sent event until startSending
 * installs a delegate, then replaying the buffer and announcing that the container started.
 */
package com.dravivo.container.support

import org.osgi.service.event.{Event, EventAdmin}

import java.util

class EventProcessor extends EventAdmin {
  var delegate: Option[EventProcessorDelegate] = None
  val eventBuffer = collection.mutable.ListBuffer.empty[Event]

  override def postEvent(event: Event): Unit = {
    sendEvent(event)
  }

  override def sendEvent(event: Event): Unit = {
    delegate match {
      case Some(activeDelegate) => activeDelegate.sendEvent(event)
      case None => {
        eventBuffer.append(event)
      }
    }
  }

  def startSending(processor: EventProcessorDelegate): Unit = {
    // Set before the replay so that each buffered event goes to the delegate instead of being
    // appended again to the buffer being iterated.
    delegate = Some(processor)
    eventBuffer.foreach(sendEvent)
    sendEvent(new Event("com/dravivo/events/container/started", new util.HashMap[String, Object]()))
  }
}
