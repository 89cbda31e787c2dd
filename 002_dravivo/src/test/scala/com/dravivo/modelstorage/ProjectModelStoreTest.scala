/*
 * Loads model files that are written into fresh temporary projects through ProjectModelStore, then
 * inspects what comes out: entities, attributes, indexes, validation rules, associations,
 * security, settings and module documents. References between model elements are checked to
 * resolve to the very same objects. A second case makes a syntax error and a dangling reference
 * each fail the load with an IOException whose message locates the problem.
 */
package com.dravivo.modelstorage

import java.io.IOException
import java.math.RoundingMode
import java.nio.file.{Files, Path}

import com.dravivo.databroker.model.kafka.ModelPublishedKafkaResource
import com.dravivo.model.domainmodels._
import com.dravivo.model.security.ModelSecurityLevel
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ProjectModelStoreTest {

  /**
   * Each call makes a new temp directory with an empty model folder and writes the JSON at the
   * store's model file path, so no two loads share files.
   */
  private def project(model: String): Path = {
    val dir = Files.createTempDirectory("project")
    Files.createDirectories(dir.resolve("model"))
    Files.writeString(dir.resolve(ProjectModelStore.MODEL_FILE), model)
    dir
  }

  @Test
  def readsTheModelFileWithTheSystemModule(): Unit = {
    val store = new ProjectModelStore
    store.load(project(
      """{"Security": {"SecurityLevel": "CHECKNOTHING", "UserRoles": [{"Name": "Admin", "IsSystemAdministrator": true}]},
        | "Settings": {"ModelSettings": {"DecimalRoundingMode": "HALF_EVEN"}},
        | "Modules": [{"Name": "Shop",
        |   "Entities": [{"Name": "Order", "Generalization": {"$type": "NoGeneralization", "HasOwner": true},
        |     "Attributes": [{"Name": "Number", "Type": {"$type": "AutoNumberAttributeType"}},
        |                    {"Name": "Note", "Type": {"$type": "StringAttributeType", "Length": 50},
        |                     "Value": {"$type": "StoredValue", "DefaultValue": "none"}}],
        |     "Indexes": [{"Attributes": [{"Attribute": "Shop.Order.Number", "Ascending": false}]}],
        |     "ValidationRules": [{"Attribute": "Shop.Order.Note", "ErrorMessage": {"$id": "6f1c2b52-3c1e-4b83-9c7e-0e2f7a4d5b10"},
        |                          "RuleInfo": {"$type": "MaxLengthRuleInfo", "MaxLength": 20}}]}],
        |   "Associations": [{"Name": "Order_Customer", "Parent": "Shop.Order", "Child": "System.User", "Type": "REFERENCESET"}],
        |   "Documents": [{"$type": "PublishedKafkaResource", "Entity": "Shop.Order", "ExposedName": "Orders", "TopicName": "shop-orders"}]}]}""".stripMargin))

    // Keys are qualified names such as Shop.Order, and System.User and System.Image are present
    // even though the JSON defines only Shop.
    val entities = store.getComponentStore.getModelEntities
    val order = entities.get("Shop.Order")
    assertTrue(order.getGeneralization.getHasOwner)
    // With no generalization the name reads as an empty string, not null.
    assertEquals("", order.getGeneralization.getGeneralization)
    val note = order.getAttributes.get(1)
    assertEquals(50, note.getType.asInstanceOf[ModelStringAttributeType].getLength)
    assertEquals("none", note.getValue.asInstanceOf[ModelStoredValue].getDefaultValue)
    // The JSON names the index attribute as Shop.Order.Number, and loading resolves that name to
    // the attribute object itself, hence assertSame.
    assertSame(order.getAttributes.get(0), order.getIndexes.get(0).getAttributes.get(0).getAttribute)
    assertEquals(20, order.getValidationRules.get(0).getRuleInfo.asInstanceOf[ModelMaxLengthRuleInfo].getMaxLength)
    // The error message holds only a text id, which survives loading as a UUID with the same
    // string form.
    assertEquals("6f1c2b52-3c1e-4b83-9c7e-0e2f7a4d5b10", order.getValidationRules.get(0).getErrorMessage.getId.toString)

    val association = store.getComponentStore.getModelerAssociations.get("Shop.Order_Customer")
    assertSame(entities.get("System.User"), association.getChild)
    assertEquals(ModelAssociationType.REFERENCESET, association.getType)
    // System.Image comes from the built-in System module and specializes System.FileDocument.
    assertEquals("System.FileDocument", entities.get("System.Image").getGeneralization.getGeneralization)
    assertTrue(store.getComponentStore.getModelerAssociations.containsKey("System.UserRoles"))

    assertEquals(ModelSecurityLevel.CHECKNOTHING, store.getSecurity.getSecurityLevel)
    assertTrue(store.getUserRoles.get("Admin").getIsSystemAdministrator)
    assertEquals(RoundingMode.HALF_EVEN, store.getProjectSettings.getModelSettings.getDecimalRoundingMode)
    // The System module comes first and the file's modules follow, so Shop is at index 1.
    assertEquals("System", store.getProject.getModules.get(0).getName)
    val kafka = store.getProject.getModules.get(1).getDocuments(classOf[ModelPublishedKafkaResource]).get(0)
    assertEquals(Seq("Shop.Order", "Orders", "shop-orders"), Seq(kafka.getEntity, kafka.getExposedName, kafka.getTopicName))
  }

  @Test
  def reportsAMalformedModelFile(): Unit = {
    val store = new ProjectModelStore
    // An unclosed array is a syntax error.
    val syntax = assertThrows(classOf[IOException], () => store.load(project("""{"Modules": [""")))
    assertTrue(syntax.getMessage.startsWith("Invalid model file"), syntax.getMessage)

    val reference = assertThrows(classOf[IOException], () => store.load(project(
      """{"Modules": [{"Name": "Shop", "Associations": [{"Name": "A", "Parent": "Shop.Missing", "Child": "System.User"}]}]}""")))
    // The message ends with the owner's qualified name, the property and the missing name.
    assertTrue(reference.getMessage.endsWith("Shop.A/Parent: nothing in the model is named 'Shop.Missing'"), reference.getMessage)
    // A failed load leaves no entities, not even the System module's.
    assertTrue(store.getComponentStore.getModelEntities.isEmpty)
  }
}
