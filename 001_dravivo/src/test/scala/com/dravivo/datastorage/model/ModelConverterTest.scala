package com.dravivo.datastorage.model

import java.lang.reflect.{InvocationHandler, Proxy}
import java.util.{Arrays, UUID}

import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ModelConverterTest {

  private def meta[T](kind: Class[T], members: (String, AnyRef)*): T = {
    val answers = members.toMap
    val handler: InvocationHandler = (_, method, _) => answers(method.getName)
    kind.cast(Proxy.newProxyInstance(getClass.getClassLoader, Array[Class[_]](kind), handler))
  }

  @Test
  def onlyPersistableEntitiesAndTheirAssociationsAreKept(): Unit = {
    val order    = meta(classOf[IMetaObject], "getName" -> "Shop.Order", "getModelGUID" -> UUID.randomUUID(), "isPersistable" -> java.lang.Boolean.TRUE)
    val customer = meta(classOf[IMetaObject], "getName" -> "Shop.Customer", "getModelGUID" -> UUID.randomUUID(), "isPersistable" -> java.lang.Boolean.TRUE)
    val helper   = meta(classOf[IMetaObject], "getName" -> "Shop.Helper", "getModelGUID" -> UUID.randomUUID(), "isPersistable" -> java.lang.Boolean.FALSE)
    val kept     = meta(classOf[IMetaAssociation], "getName" -> "Shop.Order_Customer", "getModelGUID" -> UUID.randomUUID(), "getParent" -> order, "getChild" -> customer)
    val dropped  = meta(classOf[IMetaAssociation], "getName" -> "Shop.Order_Helper", "getModelGUID" -> UUID.randomUUID(), "getParent" -> order, "getChild" -> helper)

    val model = ModelConverter.convert(Arrays.asList(order, customer, helper), Arrays.asList(kept, dropped))

    assertEquals(Set("Shop.Order", "Shop.Customer"), model.entityTypesByName.keySet)
    assertEquals(None, model.get("Shop.Helper"))
    assertEquals(Set("Shop.Order_Customer"), model.associationTypesByName.keySet)
    assertEquals(model.get("Shop.Customer").get, model.associationTypesByName("Shop.Order_Customer").child)
  }
}
