package com.dravivo.container.componentregistry

import com.dravivo.container.componentregistry.internal.ClassloaderComponentReader
import com.dravivo.container.deployment.Model
import com.dravivo.container.eventing.Eventing
import com.dravivo.container.logging.Logging

private[container] object ComponentRegistry extends Logging {

  val EventAdminClassName = "org.osgi.service.event.EventAdmin"

  /**
    * Reads all components from the class loader of the model and creates
    * the EventProcessor component manually in that class loader.
    * Returns the event processor together with the components that were read.
    */
  def run(model: Model.Description): Either[Throwable, (ComponentInstance, List[Component])] =
    // Each call re-reads the components, so using both run and getComponentData reads the model
    // twice.
    ClassloaderComponentReader
      .read(model)(logger)
      .map { case (appClassloader, components) =>
        // Runs only when reading succeeded; a read failure comes back unchanged and no event
        // processor is created.
        val eventProcessor = Eventing.createEventProcessor(EventAdminClassName, appClassloader)
        (eventProcessor, components)
      }

  def getComponentData(model: Model.Description): Either[Throwable, List[ComponentData]] =
    ClassloaderComponentReader
      .read(model)(logger)
      .map { case (_, components) =>
        // The class loader is discarded here, so this data cannot be instantiated.
        components.map(_.data)
      }

}
