/*
 * Loads a component's class through a given class loader, then builds it by reflection with
 * instances that have already been created. `load` accepts the class only if that very loader
 * defined it. `Component.instantiate` picks a public constructor whose parameter types match the
 * declared constructor parameters in order, and passes providers found by interface name.
 * `ComponentInstance` checks whether every interface it needs is offered by active instances, and
 * looks up its activate method. Failures come back as Either or Try, except in `unsafeLoad`.
 */
package com.dravivo.container.componentregistry

import cats.implicits._
import com.dravivo.container.logging.{Logger, Logging}
import com.dravivo.container.util.ReflectionSupport._
import com.dravivo.container.wiring.WiringError
import com.dravivo.container.wiring.WiringError.{InstantiationError, NoMatchingConstructorFound}

import java.lang.reflect.{Constructor, Method}
import scala.util.{Failure, Success, Try}

//Intermediate representation of component that has been loaded from its declared class name.
case class Component(data: ComponentData, loadedClass: Class[_]) extends Logging {

  val className: String = data.className

  def instantiate(instantiated: List[ComponentInstance]): Either[WiringError, ComponentInstance] = {
    logger.verbose(s"Instantiating $className")
    type Args = Seq[AnyRef]
    val constructorParameters      = data.constructorParameters
    val constructorParametersTypes = constructorParameters.map(_.interfaceClass)

    type NoConstructor = Either[WiringError, Constructor[_ <: AnyRef]]
    val constructorArgSize = constructorParametersTypes.size
    val loadedClassConstructor: NoConstructor = loadedClass.getConstructors
      .find { constructor =>
        logger.verbose(
          s"... trying constructor ${constructor.toString.split(Array(',', '(')).mkString("\n\t", "\n\t\t", "")}")
        val paramTypes = constructor.getParameterTypes
        // A constructor matches only with the same arity and exactly equal classes at each
        // position, not assignable ones. So declared types (A, B) match a constructor (A, B) but
        // not (B, A). The first match in `getConstructors` order wins; if none matches, the result
        // is `NoMatchingConstructorFound`.
        if (paramTypes.size == constructorArgSize) {
          constructorParametersTypes.zip(paramTypes).forall(tuple2 => tuple2._1 == tuple2._2)
        } else {
          false
        }
      }
      .toRight(NoMatchingConstructorFound(this, constructorParameters, constructorParametersTypes))
    loadedClassConstructor.flatMap { constructor =>
      logger.verbose(s"... using constructor of $className: $constructor")
      val args: Args = constructorParameters
        .map { constructorParameter =>
          val interfaceName = constructorParameter.interface
          (constructorParameter, interfaceName)
        }
        .flatMap {
          // Each parameter takes the first instantiated component listing its interface name. A
          // parameter with no provider is dropped by `flatMap`, so `args` can be shorter than the
          // constructor's arity; `newInstance` then throws.
          case (_, parameterType) =>
            instantiated
              .find { _.data.interfaces.exists(_ == parameterType) }
              .map { _.instance }
        }
      logger.verbose(s"... with args $args")
      // Non-fatal exceptions from `newInstance`, such as a wrong argument count or an exception
      // thrown by the constructor, become `InstantiationError` instead of propagating.
      Either
        .catchNonFatal {
          val newInstance = constructor.newInstance(args: _*).asInstanceOfAfterReflection[AnyRef]
          ComponentInstance(newInstance, data)
        }
        .leftMap(InstantiationError(this, _))
    }
  }

  def usesConstructorInjection: Boolean = data.constructorParameters.nonEmpty

  override def toString: String = s"Component: $className"
}

case class ComponentInstance(instance: AnyRef, data: ComponentData) {
  // is this instance ready to be activated/wired? This is determined by the constructor arguments
  // and the other dependencies.
  def isActivatable(activeInstances: List[ComponentInstance]): Boolean = {
    val dependencies: Seq[String] =
      (data.constructorParameters.map(_.interface) ++ data.dependencies.map(_.interface))
    // This is true only when every constructor-parameter and extra-dependency interface is offered
    // by some active instance. With no dependencies it is true.
    dependencies.forall(activeInstances.flatMap(_.data.interfaces).contains(_))
  }

  def isSelfActivating: Boolean = data.constructorParameters.nonEmpty

  /**
   * This is resolved once, when the instance is created. It is None when no name is declared or
   * when no public zero-argument method, inherited ones included, has that name.
   */
  val activateMethod: Option[Method] = for {
    methodName <- data.activateMethodName
    method <- instance.getClass.getMethods
      .find { method =>
        methodName == method.getName && method.getParameterCount == 0
      }
  } yield method

  override def toString: String = s"ComponentInstance: ${instance.getClass}"
}

private[container] object Component {
  private def load(data: ComponentData, loadedClass: Class[_]): Component = {
    new Component(data, loadedClass)
  }

  def load(data: ComponentData, classLoader: ClassLoader)(implicit logger: Logger): Try[Component] = {

    val className: String = data.className
    Try { classLoader.loadClass(className) }.flatMap { clazz => toComponent(clazz, classLoader, data).map(loaded => loaded) }
  }

  def unsafeLoad(data: ComponentData, classLoader: ClassLoader)(implicit logger: Logger): Component = {
    // Rethrows the exception held by the failed Try.
    load(data, classLoader).fold(throw _, identity)
  }

  def instantiate(data: ComponentData, instance: AnyRef): ComponentInstance =
    // Uses the instance's runtime class directly, so no class-loader check is made.
    ComponentInstance(instance, load(data, instance.getClass).data)

  private def toComponent(clazz: Class[_], classLoader: ClassLoader, data: ComponentData): Try[Component] = {
    class ClassAlreadyLoaded(msg: String)
      extends RuntimeException(msg)
    // If loading was delegated to a parent loader, the defining loader differs, and the result is
    // `ClassAlreadyLoaded`.
    if (clazz.getClassLoader == classLoader) {
      Success(load(data, clazz))
    } else {
      Failure(new ClassAlreadyLoaded(s"class already loaded in ${clazz.getClassLoader}"))
    }
  }
}
