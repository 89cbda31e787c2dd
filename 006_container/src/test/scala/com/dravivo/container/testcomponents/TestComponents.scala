/*
 * Declarative-services components that the tests pack into the installation's component jar, each
 * covering one wiring case. The cases are constructor, field, multiple and optional references,
 * event handling, an unsatisfiable mandatory reference and a two-way dependency cycle.
 */
package com.dravivo.container.testcomponents

import java.util.Collections

import org.osgi.service.component.annotations.{Activate, Component, Reference, ReferenceCardinality}
import org.osgi.service.event.{Event, EventAdmin, EventHandler}

import scala.collection.mutable.ListBuffer

trait Greeter { def greet(name: String): String }

trait Plugin { def name: String }

trait Unprovided

@Component(service = Array(classOf[Greeter]))
class EnglishGreeter extends Greeter {
  def greet(name: String): String = s"Hello $name"
}

@Component(service = Array(classOf[Plugin]))
class FirstPlugin extends Plugin { def name = "first" }

@Component(service = Array(classOf[Plugin]))
class SecondPlugin extends Plugin { def name = "second" }

@Component(
  service = Array(classOf[EventHandler]),
  property = Array("event.topics=com/dravivo/events/container/started", "event.topics=test/early")
)
class Client @Activate() (@Reference greeter: Greeter, @Reference eventAdmin: EventAdmin) extends EventHandler {
  private val greeting = greeter.greet("constructor")
  private val events   = eventAdmin
  private val plugins = ListBuffer.empty[Plugin]
  /**
   * No component provides Unprovided, so this stays None and the activation line reports false.
   */
  private var unprovided: Option[Unprovided] = None

  @Reference
  var fieldGreeter: Greeter = _

  /**
   * Called once per Plugin service; activate sorts the names so the bind order does not matter.
   */
  @Reference(cardinality = ReferenceCardinality.MULTIPLE)
  def addPlugin(plugin: Plugin): Unit = plugins += plugin

  @Reference(cardinality = ReferenceCardinality.OPTIONAL)
  def setUnprovided(value: Unprovided): Unit = unprovided = Some(value)

  @Activate
  def activate(): Unit = {
    println(s"activated: $greeting, ${fieldGreeter.greet("field")}, " +
      s"plugins ${plugins.map(_.name).sorted.mkString(",")}, unprovided ${unprovided.isDefined}")
    // Posted during activation so the test can check that it is handled before the container's
    // started event.
    events.postEvent(new Event("test/early", Collections.emptyMap[String, AnyRef]()))
  }

  def handleEvent(event: Event): Unit = println(s"event: ${event.getTopic}")
}

@Component(service = Array(classOf[Plugin]))
class NeedsUnprovided extends Plugin {
  @Reference
  var unprovided: Unprovided = _

  def name = "broken"
}

trait Chicken
trait Egg

/**
 * Each needs the other through its constructor, so neither can be activated first.
 */
@Component(service = Array(classOf[Chicken]))
class CyclicChicken @Activate() (@Reference egg: Egg) extends Chicken

@Component(service = Array(classOf[Egg]))
class CyclicEgg @Activate() (@Reference chicken: Chicken) extends Egg
