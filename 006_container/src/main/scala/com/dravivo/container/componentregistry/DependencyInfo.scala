package com.dravivo.container.componentregistry

import cats.implicits._

class DependencyInfo(
    val injectType: InjectionTypes.InjectionType,
    val interface: String,
    cl: ClassLoader,
    val referenceName: String,
    val optional: Boolean,
    val multiple: Boolean
) {
  // The class is only loaded on first use; afterwards the class loader reference is released.
  lazy val interfaceClass: Class[_] = cl.loadClass(interface)

  /**
   * Cardinality strings work like this: "0..1" means optional, "1..n" means multiple, and "0..n"
   * means both. All of these give false for a constructor parameter.
   */
  def this(injectType: InjectionTypes.InjectionType, interface: String, cl: ClassLoader, referenceName: String, cardinality: String) =
    this(
      injectType        = injectType,
      interface         = interface,
      cl                = cl,
      referenceName     = referenceName,
      // iff constructor then false, as optional is not supported in constructor injection
      optional          = cardinality.startsWith("0..") && !(injectType match {
                            case InjectionTypes.ConstructorParameter(_) =>
                              true
                            case _ =>
                              false
                          }),
      // iff constructor then false, as multiple is not supported in constructor injection
      multiple          = cardinality.endsWith("..n") && !(injectType match {
                            case InjectionTypes.ConstructorParameter(_) =>
                              true
                            case _ =>
                              false
                          })
    )

  override def toString: String = {
    // Needs a cats Show instance for InjectionType in scope. referenceName is not printed.
    s"DependencyInfo(${injectType.show}, interface: $interface, optional: $optional, multiple: $multiple)"
  }

}
