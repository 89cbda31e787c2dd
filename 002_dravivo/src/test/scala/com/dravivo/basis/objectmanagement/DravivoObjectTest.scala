/*
 * Builds a scheme manager over the shop model without a runtime and checks the objects made from
 * it. It covers entity defaults and unset members, salted and unsalted hash checks, change
 * tracking, validation rules run by each setValue, and member access set from the roles' rules.
 * Objects are made with a sudo context. A role context's limits apply once
 * retrieveAndSetObjectAccess has run for it.
 */
package com.dravivo.basis.objectmanagement

import java.math.BigDecimal
import java.time.Instant
import java.util.Date

import com.dravivo.basis.objectmanagement.ShopModel.TestContext
import com.dravivo.basis.objectmanagement.member.DravivoHashStringImpl
import com.dravivo.core.objectmanagement.SecurityRuntimeException
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember.MemberValueState
import com.dravivo.systemwideinterfaces.core.UserException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DravivoObjectTest {

  /**
   * Built with null as its first argument. initialize runs once here, before any test asks for
   * instances.
   */
  private val schemeManager = new SchemeManager(null, ShopModel.schemeFactory())
  schemeManager.initialize()
  private val sudo = new TestContext(Set(), sudo = true)

  @Test
  def anObjectHasTheMembersAndDefaultsOfItsEntity(): Unit = {
    val item = schemeManager.getInstance(sudo, "Shop.SpecialItem")
    assertEquals("Shop.SpecialItem", item.getType)
    // Defaults come from the model's StoredValue strings, parsed into each member's type.
    // BigDecimal equality includes scale, so the price must keep both decimals.
    assertEquals(1, item.getValue[Integer](sudo, "Quantity"))
    assertEquals(new BigDecimal("2.50"), item.getValue[BigDecimal](sudo, "Price"))
    assertEquals(true, item.getValue[java.lang.Boolean](sudo, "Paid"))
    // With LocalizeDate false, the date default is read as midnight UTC.
    assertEquals(Date.from(Instant.parse("2024-01-31T00:00:00Z")), item.getValue[Date](sudo, "Due"))
    assertEquals("Open", item.getValue[String](sudo, "Status"))
    // Code has no default, so its state is NOT_SET rather than holding a value.
    assertEquals(MemberValueState.NOT_SET, item.getMember[DravivoObjectMember[_]](sudo, "Code").getMemberValueState(sudo))
    assertTrue(item.getValue[java.util.List[_]](sudo, "Shop.Order_Items").isEmpty)

    item.setValue(sudo, "Quantity", 3)
    item.setValue(sudo, "Secret", "open sesame")
    assertTrue(item.getMember[DravivoHashStringImpl](sudo, "Secret").verifyValue(sudo, "open sesame"))
    // The same secret is kept under another salted hash; an unsalted hash kept earlier still verifies.
    val other = schemeManager.getInstance(sudo, "Shop.SpecialItem")
    other.setValue(sudo, "Secret", "open sesame")
    // The plain text is the same, but the stored values differ because each hash gets its own
    // salt.
    assertNotEquals(item.getValue[String](sudo, "Secret"), other.getValue[String](sudo, "Secret"))
    // setHashUnsafe stores the given prefixed, unsalted hash as it is, without hashing it again.
    other.getMember[DravivoHashStringImpl](sudo, "Secret").setHashUnsafe(sudo, "{SHA256}XohImNooBHFR0OVvjcYpJ3NgPQ1qq73WKhHvch0VQtg=")
    assertTrue(other.getMember[DravivoHashStringImpl](sudo, "Secret").verifyValue(sudo, "password"))
    // Only Quantity and Secret were set; defaults do not count as changes. The Java collection is
    // turned into an array, so each element is cast before reading its name.
    assertEquals(List("Quantity", "Secret"), item.getChangedMembers(sudo).toArray.map(_.asInstanceOf[DravivoObjectMember[_]].getName).sorted.toList)
    // A fresh instance still holds the default, so setting Quantity on item changed only that
    // object.
    assertEquals(1, schemeManager.getInstance(sudo, "Shop.SpecialItem").getValue[Integer](sudo, "Quantity"))
  }

  @Test
  def settingAValueRunsTheEntitysRules(): Unit = {
    val item = schemeManager.getInstance(sudo, "Shop.Item")
    // Returns the message of the UserException that setValue throws. A value that passes makes
    // assertThrows fail instead.
    def failing(member: String, value: Any): String =
      assertThrows(classOf[UserException], () => item.setValue(sudo, member, value)).getMessage

    assertTrue(failing("Code", "AB").startsWith("Validation REGEX of member 'Code' of 'Shop.Item' failed"))
    item.setValue(sudo, "Code", "ABC")
    // EQUALS compares Repeat with Code, which is why Code was set to ABC first.
    assertTrue(failing("Repeat", "ABD").startsWith("Validation EQUALS"))
    item.setValue(sudo, "Repeat", "ABC")
    // An empty Note fails REQUIRED, and eight characters exceed the maximum length of 5.
    assertTrue(failing("Note", "").startsWith("Validation REQUIRED"))
    assertTrue(failing("Note", "too long").startsWith("Validation LENGTH"))
    assertTrue(failing("Quantity", 101).startsWith("Validation RANGE"))
    // The lower bound of Quantity is the member Least, so raising Least to 5 makes 4 fail. 100 is
    // the upper bound itself and passes.
    item.setValue(sudo, "Least", 5)
    assertTrue(failing("Quantity", 4).startsWith("Validation RANGE"))
    item.setValue(sudo, "Quantity", 100)
    assertEquals("ABC", item.getValue[String](sudo, "Code"))
    assertEquals(100, item.getValue[Integer](sudo, "Quantity"))
  }

  @Test
  def accessIsAsTheRulesOfTheRolesSay(): Unit = {
    val clerk = new TestContext(Set("Clerk"))
    val item = schemeManager.getInstance(sudo, "Shop.Item")
    // Sets the object's member access for the clerk's roles; the checks below go by what it set.
    schemeManager.retrieveAndSetObjectAccess(clerk, item)

    item.setValue(clerk, "Code", "XYZ")
    assertEquals(1, item.getValue[Integer](clerk, "Quantity"))
    // The clerk's rule gives Code read-write and Quantity read-only, and does not name Price. So
    // writing Quantity and reading Price both throw.
    assertThrows(classOf[SecurityRuntimeException], () => item.setValue(clerk, "Quantity", 2))
    assertThrows(classOf[SecurityRuntimeException], () => item.getValue[BigDecimal](clerk, "Price"))

    // The admin's rules have XPath constraints, which an object not stored yet does not meet.
    val admin = new TestContext(Set("Admin"))
    val other = schemeManager.getInstance(sudo, "Shop.Item")
    schemeManager.retrieveAndSetObjectAccess(admin, other)
    // Missing rights show as hasReadAccess false here, not as an exception.
    assertFalse(other.getMember[DravivoObjectMember[_]](admin, "Price").hasReadAccess(admin))
  }
}
