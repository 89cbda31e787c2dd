/*
 * Holds a JSON project model and builds a SchemeFactory over it by writing it into a new temporary
 * project folder. The model has two roles, one enumeration, one regular expression, three entities
 * and two associations. TestContext is a context and a session at once: code that asks a context
 * for its session, roles or sudo state gets them from one object with fixed answers. Tests build
 * scheme factories from this object and use TestContext for sudo and role contexts.
 */
package com.dravivo.basis.objectmanagement

import java.nio.file.{Files, Path}
import java.util.{Stack, UUID}

import com.dravivo.basis.conf.Configuration
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitiveRegistry
import com.dravivo.core.actionmanagement.CoreAction
import com.dravivo.logging.LogManager
import com.dravivo.modelstorage.ProjectModelStore
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, ISession}

import scala.jdk.CollectionConverters._

/**
 * A project model with entities of every kind of member, rule and access rule, and the scheme
 * factory over it; contexts of sessions with given roles.
 */
object ShopModel {
  /**
   * Admin is a system administrator and Clerk is not, and optimistic locking is on. Code has
   * length 10 and must match three capital letters. Repeat must equal Code, and Note is required
   * with at most 5 characters, which its default new meets. Quantity ranges from the value of
   * Least up to 100, and Total must be unique. The clerk may create; the admin's two rules state
   * one XPath constraint in two orders. SpecialItem generalizes Item. Order_Items is a reference
   * set owned by both ends. stripMargin removes each leading margin bar before parsing.
   */
  val model: String =
    """{"Security": {"SecurityLevel": "CHECKEVERYTHING",
      |   "UserRoles": [{"Name": "Admin", "IsSystemAdministrator": true}, {"Name": "Clerk"}]},
      | "Settings": {"ModelSettings": {"EnableDataStorageOptimisticLocking": true}},
      | "Modules": [{"Name": "Shop",
      |   "Enumerations": [{"Name": "Status", "Values": [{"Name": "Open", "Caption": {}}, {"Name": "Closed", "Caption": {}}]}],
      |   "RegularExpressions": [{"Name": "Code", "RegEx": "[A-Z]{3}"}],
      |   "Entities": [
      |    {"Name": "Item", "Generalization": {"$type": "NoGeneralization", "HasOwner": true, "HasCreatedDate": true},
      |     "Attributes": [
      |      {"Name": "Number", "Type": {"$type": "AutoNumberAttributeType"}},
      |      {"Name": "Code", "Type": {"$type": "StringAttributeType", "Length": 10}},
      |      {"Name": "Repeat", "Type": {"$type": "StringAttributeType"}},
      |      {"Name": "Note", "Type": {"$type": "StringAttributeType"}, "Value": {"$type": "StoredValue", "DefaultValue": "new"}},
      |      {"Name": "Quantity", "Type": {"$type": "IntegerAttributeType"}, "Value": {"$type": "StoredValue", "DefaultValue": "1"}},
      |      {"Name": "Least", "Type": {"$type": "IntegerAttributeType"}, "Value": {"$type": "StoredValue", "DefaultValue": "1"}},
      |      {"Name": "Total", "Type": {"$type": "LongAttributeType"}},
      |      {"Name": "Price", "Type": {"$type": "DecimalAttributeType"}, "Value": {"$type": "StoredValue", "DefaultValue": "2.50"}},
      |      {"Name": "Paid", "Type": {"$type": "BooleanAttributeType"}, "Value": {"$type": "StoredValue", "DefaultValue": "true"}},
      |      {"Name": "Due", "Type": {"$type": "DateTimeAttributeType", "LocalizeDate": false},
      |       "Value": {"$type": "StoredValue", "DefaultValue": "2024-01-31"}},
      |      {"Name": "Status", "Type": {"$type": "EnumerationAttributeType", "Enumeration": "Shop.Status"},
      |       "Value": {"$type": "StoredValue", "DefaultValue": "Open"}},
      |      {"Name": "Secret", "Type": {"$type": "HashedStringAttributeType"}},
      |      {"Name": "Picture", "Type": {"$type": "BinaryAttributeType"}},
      |      {"Name": "Label", "Type": {"$type": "StringAttributeType"}, "Value": {"$type": "CalculatedValue", "Microflow": "Shop.GetLabel"}}],
      |     "Indexes": [{"Attributes": [{"Attribute": "Shop.Item.Code"}, {"Type": "CREATEDDATE", "Ascending": false}]}],
      |     "ValidationRules": [
      |      {"Attribute": "Shop.Item.Code", "ErrorMessage": {}, "RuleInfo": {"$type": "RegExRuleInfo", "RegularExpression": "Shop.Code"}},
      |      {"Attribute": "Shop.Item.Repeat", "ErrorMessage": {}, "RuleInfo": {"$type": "EqualsToRuleInfo", "UseValue": false, "EqualsToAttribute": "Shop.Item.Code"}},
      |      {"Attribute": "Shop.Item.Note", "ErrorMessage": {}, "RuleInfo": {"$type": "RequiredRuleInfo"}},
      |      {"Attribute": "Shop.Item.Note", "ErrorMessage": {}, "RuleInfo": {"$type": "MaxLengthRuleInfo", "MaxLength": 5}},
      |      {"Attribute": "Shop.Item.Quantity", "ErrorMessage": {}, "RuleInfo": {"$type": "RangeRuleInfo",
      |       "UseMinValue": false, "MinAttribute": "Shop.Item.Least", "MaxValue": "100"}},
      |      {"Attribute": "Shop.Item.Total", "ErrorMessage": {}, "RuleInfo": {"$type": "UniqueRuleInfo"}}],
      |     "AccessRules": [
      |      {"AllowCreate": true, "AllowedUserRoles": ["Clerk"], "MemberAccesses": [
      |        {"Attribute": "Shop.Item.Code", "AccessRights": "READWRITE"}, {"Attribute": "Shop.Item.Quantity", "AccessRights": "READONLY"},
      |        {"Association": "Shop.Item_Order", "AccessRights": "READWRITE"}]},
      |      {"AllowedUserRoles": ["Admin"], "XPathConstraint": "[Quantity > 5 and Paid = true()]",
      |       "MemberAccesses": [{"Attribute": "Shop.Item.Price", "AccessRights": "READWRITE"}]},
      |      {"AllowDelete": true, "AllowedUserRoles": ["Admin"], "XPathConstraint": "[Paid = true() and Quantity > 5]"}]},
      |    {"Name": "SpecialItem", "Generalization": {"$type": "Generalization", "Generalization": "Shop.Item"},
      |     "Attributes": [{"Name": "Extra", "Type": {"$type": "StringAttributeType"}}]},
      |    {"Name": "Order", "Generalization": {"$type": "NoGeneralization", "HasChangedBy": true}}],
      |   "Associations": [
      |    {"Name": "Item_Order", "Parent": "Shop.Item", "Child": "Shop.Order",
      |     "DeleteBehavior": {"ChildDeleteBehavior": "DELETEMEIFNOREFERENCES", "ChildErrorMessage": {"$id": "0b8d3f7e-5a57-4c1e-9a43-3f0f3c1d2e11"}}},
      |    {"Name": "Order_Items", "Parent": "Shop.Order", "Child": "Shop.Item", "Type": "REFERENCESET", "Owner": "BOTH",
      |     "DeleteBehavior": {"ParentDeleteBehavior": "DELETEMEANDREFERENCES"}}]}]}""".stripMargin

  /** The scheme factory as the runtime wires it, over a project with the model above. */
  def schemeFactory(): SchemeFactory = {
    // Each call makes a new temporary directory, so factories never share a project.
    val dir: Path = Files.createTempDirectory("project")
    // load reads the project from dir, so the folder and the model file are made before it is
    // called.
    Files.createDirectories(dir.resolve("model"))
    Files.writeString(dir.resolve(ProjectModelStore.MODEL_FILE), model)
    val store = new ProjectModelStore
    store.load(dir)
    // Each factory gets its own new registry, log manager and configuration.
    new SchemeFactory(new MetaPrimitiveRegistry, store, new LogManager, new Configuration)
  }

  /** A context of a session with the given roles; a sudo context when asked. */
  class TestContext(roles: Set[String], sudo: Boolean = false) extends IContext with ISession {
    /**
     * The clone keeps the roles and turns sudo on. Being a new object, it also gets a new random
     * id.
     */
    override def createSudoClone(): IContext = new TestContext(roles, true)
    override def isSudo: Boolean = sudo
    /**
     * The context is its own session, so session queries reach these same overrides.
     */
    override def getSession: ISession = this
    override def getExecutionThread: Thread = Thread.currentThread()
    override def isInTransaction: Boolean = false
    /**
     * Never in a transaction, so there is no transaction id and null is returned.
     */
    override def getTransactionId: UUID = null
    /**
     * Each call returns a new empty stack, so anything pushed on it is dropped.
     */
    override def getActionStack: Stack[CoreAction[_]] = new Stack()
    /**
     * A val, so the id is drawn once per context and stays the same for its life.
     */
    override val getId: UUID = UUID.randomUUID()
    /**
     * There is no user object behind this session; only the fixed user name is given.
     */
    override def getUserId: IDravivoIdentifier = null
    override def getUserName: String = "user"
    override def getUserRolesNames: java.util.Set[String] = roles.asJava
    override def getGrantableRoleNames: java.util.Set[String] = java.util.Set.of()
    /**
     * Fixed to UTC, so date values read the same on any machine.
     */
    override def getTimeZone: java.util.TimeZone = java.util.TimeZone.getTimeZone("UTC")
    override def isSystemSession: Boolean = false
  }
}
