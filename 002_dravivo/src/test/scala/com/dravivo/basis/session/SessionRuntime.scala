package com.dravivo.basis.session

import java.lang.reflect.{InvocationTargetException, Proxy}
import java.nio.file.{Files, Path}

import com.dravivo.basis.component.{InternalCore, LocalComponent, MxRuntime}
import com.dravivo.basis.conf.Configuration
import com.dravivo.basis.objectmanagement.{DravivoIdentifier, DravivoObjectImpl, SchemeFactory}
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitiveRegistry
import com.dravivo.configuration.ConfigurationRegistry
import com.dravivo.core.internal.ICore.XPathQuery
import com.dravivo.logging.LogManager
import com.dravivo.modelstorage.ProjectModelStore
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import org.osgi.service.event.{Event, EventAdmin}

import scala.collection.mutable
import scala.jdk.CollectionConverters._

/**
 * The runtime started in-process on a project with the roles Admin (a system administrator that
 * may grant User), User and Guest, with in-memory sessions. Its component keeps committed objects
 * in memory in place of the connection bus, which is not in the build yet. Security is CHECKNOTHING:
 * under CHECKEVERYTHING, User.createGuestUser's plain system context may not write the new user.
 */
class SessionRuntime(allowMultipleSessions: Boolean) {
  private val noEvents = new EventAdmin {
    override def postEvent(event: Event): Unit = ()
    override def sendEvent(event: Event): Unit = ()
  }
  private val project = Files.createTempDirectory("project")
  Files.writeString(project.resolve("settings.properties"), "PersistentSessions=false\n")
  Files.createDirectories(project.resolve("model"))
  Files.writeString(project.resolve(ProjectModelStore.MODEL_FILE),
    s"""{"Security": {"SecurityLevel": "CHECKNOTHING", "UserRoles": [{"Name": "Admin", "IsSystemAdministrator": true},
       |  {"Name": "User"}, {"Name": "Guest"}]},
       | "Settings": {"ModelSettings": {"AllowUserMultipleSessions": $allowMultipleSessions}}}""".stripMargin)

  private val runtime = new MxRuntime
  private val (logManager, store, configuration, registry) = (new LogManager, new ProjectModelStore, new Configuration, new ConfigurationRegistry)
  registry.setEventAdmin(noEvents)
  System.setProperty(ConfigurationRegistry.PropertiesPathVariable, project.resolve("settings.properties").toString)
  try registry.activate() finally System.clearProperty(ConfigurationRegistry.PropertiesPathVariable)
  configuration.setConfigurationRegistry(registry)
  private val schemeFactory = new SchemeFactory(new MetaPrimitiveRegistry, store, logManager, configuration)
  runtime.setEventAdmin(noEvents)
  runtime.setLogManager(logManager)
  runtime.setProjectModelStore(store)
  runtime.setConfiguration(configuration)
  runtime.setSchemeFactory(schemeFactory)
  System.setProperty(MxRuntime.PROJECT_PATH_VARIABLE, project.toString)
  try runtime.start() finally System.clearProperty(MxRuntime.PROJECT_PATH_VARIABLE)

  val component: LocalComponent = new MemoryComponent(runtime, schemeFactory, project)
  component.schemeManager().initialize()
  val manager: SessionManager = component.sessionManager()
  val sudo: IContext = component.core().createSystemContext()

  private val roles = Seq("User", "Guest", "Admin").foldLeft(Map.empty[String, IDravivoObject]) { (roles, name) =>
    val role = component.core().instantiate(sudo, "System.UserRole")
    role.setValue(sudo, "Name", name)
    if (name == "Admin") role.setValue(sudo, "System.grantableRoles", java.util.List.of(roles("User").getId))
    component.core().commit(sudo, role)
    roles + (name -> role)
  }
  manager.initializeUserRoles(roles.values.toList.asJava)

  def createUser(name: String, password: String, roles: String*): User = {
    val user = new User(component, sudo, User.createUser(component, sudo, name))
    user.setPassword(password)
    roles.foreach(user.addUserRole)
    user.commit()
    user
  }

  /**
   * A cached session of a new guest user, made as createSession does after its licence check.
   */
  def anonymousSession(): UserSession = {
    val session = new SessionFactoryImpl().createUserSession(component, User.createGuestUser(component, null))
    manager.sessionCache.put(session.getId, session)
    session
  }
}

class MemoryComponent(runtime: MxRuntime, schemeFactory: SchemeFactory, project: Path)
  extends LocalComponent(runtime, schemeFactory, project) {
  private lazy val memoryCore = MemoryCore(super.core())

  override def core(): InternalCore = memoryCore
}

/**
 * The runtime's core with commit, delete, retrieval by id and XPath queries of the form
 * //Entity[Member=$variable] (or, retrieved at once, //Entity[Member=value]) over the objects
 * committed in memory.
 */
object MemoryCore {
  private val Query = """//([\w.]+)\[([\w.]+)=\$(\w+)\]""".r
  private val LiteralQuery = """//([\w.]+)\[([\w.]+)=(\w+)\]""".r

  def apply(core: InternalCore): InternalCore = {
    val stored = mutable.LinkedHashMap[IDravivoIdentifier, IDravivoObject]()
    var lastId = 0L
    Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[InternalCore]), (_, method, args) => method.getName match {
      case "instantiate" =>
        val obj = core.instantiate(args(0).asInstanceOf[IContext], args(1).asInstanceOf[String]).asInstanceOf[DravivoObjectImpl]
        lastId += 1
        obj.setId(new DravivoIdentifier(lastId, obj.getType))
        obj
      case "commit" | "commitWithoutEvents" =>
        val obj = args(1).asInstanceOf[IDravivoObject]
        stored(obj.getId) = obj
        null
      case "delete" =>
        args(1).asInstanceOf[Array[IDravivoObject]].foreach(obj => stored.remove(obj.getId))
        null
      case "retrieveId" => stored.get(args(1).asInstanceOf[IDravivoIdentifier]).orNull
      case "retrieveIdList" => args(1).asInstanceOf[java.util.List[IDravivoIdentifier]].asScala.flatMap(stored.get).asJava
      case "createXPathQuery" =>
        val Query(entity, member, variable) = args(0).asInstanceOf[String]
        new XPathQuery {
          private var value: Any = _
          override def setVariable(name: String, value: Any): XPathQuery = { if (name == variable) this.value = value; this }
          override def execute(context: IContext): java.util.List[IDravivoObject] = {
            val wanted = value match {
              case obj: IDravivoObject => obj.getId
              case other => other
            }
            stored.values.filter(obj => obj.getType == entity && obj.getValue[Any](sudo(context), member) == wanted).toList.asJava
          }
        }
      case "retrieveXPathQuery" =>
        val LiteralQuery(entity, member, value) = args(1).asInstanceOf[String]
        stored.values.filter(obj => obj.getType == entity && (obj.getValue[Any](sudo(args(0).asInstanceOf[IContext]), member) match {
          case id: IDravivoIdentifier => id.toLong.toString
          case other => String.valueOf(other)
        }) == value).toList.asJava
      case _ =>
        try method.invoke(core, Option(args).getOrElse(Array.empty[AnyRef]): _*)
        catch { case e: InvocationTargetException => throw e.getCause }
    }).asInstanceOf[InternalCore]
  }

  private def sudo(context: IContext) = if (context.isSudo) context else context.createSudoClone()
}
