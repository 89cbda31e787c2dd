/*
 * Creates the scheme from the shop model and checks the meta model it holds: primitive types and
 * settings, inheritance, system members and system entities, indices, association delete
 * behaviours, validations and per-role access rules. The helper types maps each primitive's name
 * to its type. It checks Item and shows that SpecialItem has exactly Item's primitives plus Extra.
 * The last assertion checks that the runtime object for Item also lists associations among its
 * members.
 */
package com.dravivo.basis.objectmanagement

import com.dravivo.basis.objectmanagement.ShopModel.TestContext
import com.dravivo.basis.objectmanagement.meta.metamodel.{FileStoreBinaryMetaPrimitive, MetaObject}
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation.ValidationType
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.{AssociationOwner, AssociationType, DeleteBehaviourChild, DeleteBehaviourParent}
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.{PrimitiveType, ValueType}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class SchemeFactoryTest {

  @Test
  def theSchemeHoldsTheMetaModelOfTheProject(): Unit = {
    val scheme = ShopModel.schemeFactory().create(null)
    val item = scheme.getMetaObjects.get("Shop.Item")
    val special = scheme.getMetaObjects.get("Shop.SpecialItem")
    // Maps each primitive's name to its type. Equality of two such maps ignores order.
    def types(o: MetaObject) = o.getMetaPrimitives.asScala.map(p => p.getName -> p.getType).toMap

    // The expected map holds createdDate and MxObjectVersion, which the model does not declare as
    // attributes, so the factory adds them.
    assertEquals(Map("Number" -> PrimitiveType.AutoNumber, "Code" -> PrimitiveType.String, "Repeat" -> PrimitiveType.String,
      "Note" -> PrimitiveType.String, "Quantity" -> PrimitiveType.Integer, "Least" -> PrimitiveType.Integer,
      "Total" -> PrimitiveType.Long, "Price" -> PrimitiveType.Decimal, "Paid" -> PrimitiveType.Boolean,
      "Due" -> PrimitiveType.DateTime, "Status" -> PrimitiveType.Enum, "Secret" -> PrimitiveType.HashString,
      "Picture" -> PrimitiveType.Binary, "Label" -> PrimitiveType.String, "createdDate" -> PrimitiveType.DateTime,
      "MxObjectVersion" -> PrimitiveType.Long), types(item))
    // The length 10 comes from the Length of the model's StringAttributeType.
    assertEquals(10, item.getMetaPrimitive("Code").getLength)
    assertEquals(List("Open", "Closed"), item.getMetaPrimitive("Status").getEnumValues.asScala.map(_.getIdentifier).toList)
    // A CalculatedValue keeps its microflow's name as the virtual action name.
    assertEquals(ValueType.CalculatedValue, item.getMetaPrimitive("Label").getValueType)
    assertEquals("Shop.GetLabel", item.getMetaPrimitive("Label").getVirtualActionName)

    // Generalization: members, system members and rules are inherited; the hierarchy is known both ways.
    assertEquals(types(item) + ("Extra" -> PrimitiveType.String), types(special))
    assertSame(item, special.getSuperObject)
    // getSubNames maps a super entity's name to the names of its subentities.
    assertEquals(List("Shop.SpecialItem"), scheme.getSubNames.get("Shop.Item").asScala.toList)
    // HasOwner on Item gives an owner association to System.User, which SpecialItem inherits.
    // HasChangedBy on Order gives System.changedBy.
    assertNotNull(special.getMetaAssociationParent("System.owner"))
    assertEquals("System.User", item.getMetaAssociationParent("System.owner").getChild.getName)
    assertNotNull(scheme.getMetaObjects.get("Shop.Order").getMetaAssociationParent("System.changedBy"))
    // System entities are in the scheme though the shop model does not list them. FileDocument's
    // Contents is a file-store binary primitive.
    assertTrue(scheme.getMetaObjects.get("System.FileDocument").getMetaPrimitive("Contents").isInstanceOf[FileStoreBinaryMetaPrimitive])
    assertEquals(PrimitiveType.DateTime, scheme.getMetaObjects.get("System.Session").getMetaPrimitive("LastActionExecution").getType)

    val index = item.getIndices.get(0)
    assertEquals(List("Code", "createdDate"), index.getAttributes.asScala.map(_.getName).toList)
    // The second index attribute is the CREATEDDATE entry, named createdDate and declared with
    // Ascending false.
    assertFalse(index.isAttributeAscending(item.getMetaPrimitive("createdDate")))

    val itemOrder = scheme.getAssociations.asScala.find(_.getName == "Shop.Item_Order").get
    // The model's DELETEMEIFNOREFERENCES maps to DELETECHILDONLYIFITHASNOPARENTS. The message key
    // is the $id of ChildErrorMessage.
    assertEquals(DeleteBehaviourChild.DELETECHILDONLYIFITHASNOPARENTS, itemOrder.getDeleteBehaviourChild)
    assertEquals("0b8d3f7e-5a57-4c1e-9a43-3f0f3c1d2e11", itemOrder.getDeleteBehaviourChildMessageKey)
    // The model gives no ParentDeleteBehavior for this association, and the parent side comes out
    // as DELETEPARENTBUTKEEPCHILDS.
    assertEquals(DeleteBehaviourParent.DELETEPARENTBUTKEEPCHILDS, itemOrder.getDeleteBehaviourParent)
    val orderItems = scheme.getMetaObjects.get("Shop.Order").getMetaAssociationParent("Shop.Order_Items")
    // REFERENCESET and BOTH come through as written, and DELETEMEANDREFERENCES maps to
    // DELETEPARENTANDCHILDSASWELL.
    assertEquals((AssociationType.REFERENCESET, AssociationOwner.BOTH, DeleteBehaviourParent.DELETEPARENTANDCHILDSASWELL),
      (orderItems.getType, orderItems.getOwner, orderItems.getDeleteBehaviourParent))
    // Item is the child here, yet it reaches the same meta association object as Order, the
    // parent.
    assertSame(orderItems, item.getMetaAssociationParent("Shop.Order_Items"))

    // SpecialItem inherits Note's rules in the model's order: REQUIRED, then LENGTH.
    assertEquals(List(ValidationType.REQUIRED, ValidationType.LENGTH),
      special.getDataValidationsByMember("Note").asScala.map(_.getValidationType).toList)
    // Compared as a set, so this checks only that all six rule types appear among Item's
    // validations.
    assertEquals(Set(ValidationType.REGEX, ValidationType.EQUALS, ValidationType.REQUIRED, ValidationType.LENGTH,
      ValidationType.RANGE, ValidationType.UNIQUE), item.getDataValidations.asScala.map(_.getValidationType).toSet)

    // Access rules: the clerk's rule has no constraint; the admin's two have the same constraint in another order.
    val clerk = new TestContext(Set("Clerk"))
    val admin = new TestContext(Set("Admin"))
    // The match throws unless exactly one clerk rule has no XPath constraint.
    val clerkRule = item.getMetaObjectAccessesWithoutXPath(clerk).asScala.toList match { case List(rule) => rule }
    // Read members include createdDate and System.owner, which the rule does not name. Write
    // members hold only the READWRITE entries.
    assertEquals(Set("Code", "Quantity", "Shop.Item_Order", "createdDate", "System.owner"), clerkRule.getReadAccessMembers.asScala.toSet)
    assertEquals(Set("Code", "Shop.Item_Order"), clerkRule.getWriteAccessMembers.asScala.toSet)
    assertTrue(item.getMetaObjectAccessesWithoutXPath(admin).isEmpty)
    val List(first, second) = item.getMetaObjectAccessesWithXPath(admin).asScala.toList
    // The admin's two constraints hold the same two comparisons in swapped order. Each rule
    // records the other's id as having the same constraint.
    assertEquals(Set(second.getId), first.getIdsOfSameXPathConstraints.asScala.toSet)
    assertTrue(item.hasCreateRights(clerk))
    // Only the clerk's rule allows create. The admin's delete right comes from the third rule,
    // with its XPath constraint ignored.
    assertFalse(item.hasCreateRights(admin))
    assertTrue(item.hasDeleteRightsIgnoringXPath(admin))
    assertTrue(item.getMetaPrimitive("Quantity").hasMetaDataAccess(clerk))
    // No clerk rule names Price, so the clerk has no metadata access to it.
    assertFalse(item.getMetaPrimitive("Price").hasMetaDataAccess(clerk))
    val List(userManager) = scheme.getMetaObjects.get("System.User").getMetaObjectAccessesWithXPath(admin).asScala.toList
    // This admin rule on System.User is not in the shop model. Its constraint is checked as text,
    // and the text is also shown if the check fails.
    assertTrue(userManager.getXpathConstraint.contains("System.grantableRoles[reversed()]"), userManager.getXpathConstraint)

    // The runtime object's members are all primitives plus the owner association and both shop
    // associations.
    assertEquals(types(item).keySet ++ Set("System.owner", "Shop.Item_Order", "Shop.Order_Items"),
      scheme.getObjects.get("Shop.Item").getMembers(null).keySet.asScala.toSet)
  }
}
