/*
 * Starts the runtime with its bus over the shop data, fills it, and runs XPath retrieval end to
 * end. It covers predicates across association steps, sorting with paging, aggregates, path and id
 * lookups, and the current date and time token. It also checks a role's row and member limits, a
 * subtype's own association and raw rows turned back into objects. All steps use the one system
 * context from the core, except the clerk check, which uses a role context. The runtime is shut
 * down at the end.
 */
package com.dravivo.basis.component

import com.dravivo.basis.connectionbus.requests.ResultType
import com.dravivo.basis.objectmanagement.ShopModel.TestContext
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObjectMember}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class XPathRetrievalTest {
  @Test
  def objectsComeWithPredicatesAssociationStepsSortingPagingAndTheRolesAccessRules(): Unit = {
    val runtime = RuntimeWithBus.licensed(RuntimeWithBus.start(ShopData.model, ShopData.memory("xpath")))
    val core = runtime.getMainComponent.core()
    val context = core.createSystemContext()
    // The fill returns its objects in a fixed order. Only the first (the customer Al) and the
    // third (a purchase whose Amount is 10, as asserted below) are kept, so the fill must return
    // at least three.
    val Seq(al, _, first, _*) = ShopData.fill(core, context)

    // The two numbers before the sort map bound the page. With Number descending, the assertion
    // expects two purchases, Numbers 3 then 2.
    val page = core.retrieveXPathQuery(context, "//Shop.Purchase[Shop.Purchase_Customer/Shop.Customer/Name = 'Bea' or Number < 3]",
      2, 1, java.util.Map.of("Number", "desc"), 0).asScala
    assertEquals(Seq(3, 2), page.map(_.getValue[Int](context, "Number")))
    // count() over all purchases comes back as a Long, so the expected value is 4L.
    assertEquals(4L, core.retrieveXPathQueryAggregate(context, "count(//Shop.Purchase)"))
    // The association is stepped from the customer's side. The path gives no order, so the numbers
    // are sorted before comparing.
    assertEquals(Seq(1, 2), core.retrieveByPath(context, al, "Shop.Purchase_Customer").asScala.map(_.getValue[Int](context, "Number")).sorted)
    // Amount is a BigDecimal, and intValueExact throws on a nonzero fraction, so this checks
    // exactly ten.
    assertEquals(10, core.retrieveId(context, first.getId).getValue[java.math.BigDecimal](context, "Amount").intValueExact)

    // The token [%CurrentDateTime%] compares as the current date and time.
    val Seq(before, _) = Seq(-1, 1).map { days =>
      val user = core.instantiate(context, "System.User")
      // days is -1 or 1, so LastLogin lands one day (86400000 ms) before or after now. Only the
      // earlier user is below the token.
      user.setValue(context, "LastLogin", new java.util.Date(System.currentTimeMillis + days * 86400000L))
      core.commit(context, user)
      user
    }
    assertEquals(Seq(before.getId), core.retrieveXPathQuery(context, "//System.User[LastLogin < '[%CurrentDateTime%]']",
      0, 0, java.util.Map.of(), 0).asScala.map(_.getId))

    // A clerk sees only purchases of at least 20, and of them the number and the customer, not the amount.
    val clerk = new TestContext(Set("Clerk"))
    // The pattern needs exactly one result. Any other count of Al's purchases the clerk may see
    // fails with a MatchError.
    val Seq(seen) = core.retrieveXPathQuery(clerk, "//Shop.Purchase[Shop.Purchase_Customer/Shop.Customer/Name = 'Al']",
      0, 0, java.util.Map.of(), 0).asScala.toSeq
    assertEquals(2, seen.getValue[Int](clerk, "Number"))
    assertEquals(al.getId, seen.getValue[IDravivoIdentifier](clerk, "Shop.Purchase_Customer"))
    // The Amount member is still on the object, but the clerk has no read access to it.
    assertFalse(seen.getMember[IDravivoObjectMember[_]](clerk, "Amount").hasReadAccess(clerk))

    // A purchase that is a gift comes with the gift's own association.
    val tag = core.instantiate(context, "Shop.Tag")
    // The tag is committed first, so the gift is given the id of a stored tag.
    core.commit(context, tag)
    val gift = core.instantiate(context, "Shop.Gift")
    gift.setValue(context, "Number", 5)
    gift.setValue(context, "Shop.Gift_Tag", tag.getId)
    core.commit(context, gift)
    // Querying the supertype Shop.Purchase returns the gift, still carrying the value of its own
    // association.
    val Seq(found) = core.retrieveXPathQuery(context, "//Shop.Purchase[Number = 5]", 0, 0, java.util.Map.of(), 0).asScala.toSeq
    assertEquals((gift.getId, tag.getId), (found.getId, found.getValue[IDravivoIdentifier](context, "Shop.Gift_Tag")))

    // A raw row, as the grid export reads it, becomes an object whose stored values are unchanged.
    val request = core.createXPathTextGetRequest()
    request.setQuery("//Shop.Purchase[Number = 1]")
    // RAW asks for table rows instead of objects. getInstance below rebuilds an object from row 0.
    request.setResultType(ResultType.RAW)
    val row = core.retrieveOQLDataTable(context, request).getRows.get(0)
    val exported = runtime.getMainComponent.schemeManager().getInstance(context, row)
    // Rebuilt from the row, Amount keeps its stored 10 while the customer association reads as
    // null.
    assertEquals((10, null), (exported.getValue[java.math.BigDecimal](context, "Amount").intValueExact, exported.getValue[AnyRef](context, "Shop.Purchase_Customer")))
    // No changed members means building from a row does not count as setting values.
    assertTrue(exported.getChangedMembers(context).isEmpty)
    runtime.shutdown()
  }
}
