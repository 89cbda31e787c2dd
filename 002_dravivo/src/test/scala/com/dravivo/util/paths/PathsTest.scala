/*
 * Checks how MetaObjectPath and AttributePath split slash-separated paths into a start entity,
 * association steps, an end entity and an attribute.
 */
package com.dravivo.util.paths

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class PathsTest {

  @Test
  def aPathStartsAtItsEntityOrAtTheObjectItIsUsedOn(): Unit = {
    val grid = new MetaObjectPath("Shop.Order/Shop.Line_Order/Shop.Line")
    assertEquals("Shop.Order", grid.getStartMetaObjectName)
    assertEquals("Shop.Line", grid.getEndMetaObjectName)
    assertEquals("Shop.Line_Order/Shop.Line", grid.getStepsPath)
    assertTrue(grid.isReferencePath)

    val column = new AttributePath("Shop.Line_Product/Shop.Product/Name")
    // A path that begins with an association has no start entity, because it starts at the object
    // it is used on.
    assertNull(column.getMetaObjectPath.getStartMetaObjectName)
    assertEquals("Shop.Line_Product", column.getMetaObjectPath.getSteps.get(0).getAssociationName)
    assertEquals("Shop.Line_Product/Shop.Product/Name", column.getSortOrderPath)
    // Without an association step, the sort path is just the attribute name.
    assertEquals("Name", new AttributePath("Shop.Product/Name").getSortOrderPath)
    assertEquals("Name", Paths.getAttributeName("Shop.Product.Name"))
  }
}
