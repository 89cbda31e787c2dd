package com.dravivo.queryparser

import com.dravivo.logging.{ILogManager, ILogNode}

import java.lang.reflect.{InvocationHandler, Proxy}

/** A log manager whose nodes write nothing and report every level as off. */
object SilentLogManager {
  private def silent[T](kind: Class[T], answer: Class[_] => AnyRef): T =
    Proxy.newProxyInstance(getClass.getClassLoader, Array[Class[_]](kind),
      ((_, method, _) => answer(method.getReturnType)): InvocationHandler).asInstanceOf[T]

  val logNode: ILogNode = silent(classOf[ILogNode], t => if (t == java.lang.Boolean.TYPE) java.lang.Boolean.FALSE else null)
  val logManager: ILogManager = silent(classOf[ILogManager], t => if (t == classOf[ILogNode]) logNode else null)
}
