package com.dravivo.basis.session

import java.util.UUID

import com.dravivo.basis.component.{LocalComponent, MxRuntime, RuntimeWithBus}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.jdk.CollectionConverters._

/**
 * The runtime started in-process with its connection bus on a project with the roles Admin (a
 * system administrator that may grant User), User and Guest, with in-memory sessions unless they
 * are persistent, and security CHECKNOTHING unless it is given; the project's modules and a prepare
 * step (see RuntimeWithBus.start) may be given too.
 */
class SessionRuntime(allowMultipleSessions: Boolean, persistent: Boolean = false, security: String = "CHECKNOTHING",
                     modules: String = "[]", prepare: MxRuntime => Unit = _ => ()) {
  private val runtime = RuntimeWithBus.licensed(RuntimeWithBus.start(
    s"""{"Security": {"SecurityLevel": "$security", "UserRoles": [{"Name": "Admin", "IsSystemAdministrator": true},
       |  {"Name": "User"}, {"Name": "Guest"}]},
       | "Settings": {"ModelSettings": {"AllowUserMultipleSessions": $allowMultipleSessions}}, "Modules": $modules}""".stripMargin,
    Map("DatabaseType" -> "HSQLDB", "DatabaseJdbcUrl" -> s"jdbc:hsqldb:mem:sessions-${UUID.randomUUID()}", "PersistentSessions" -> persistent.toString),
    prepare = prepare))

  val component: LocalComponent = runtime.getMainComponent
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
    val guest = User.createGuestUser(component, null)
    val session = if (persistent) new SessionFactoryImpl().createPersistentSession(component, guest)
      else new SessionFactoryImpl().createUserSession(component, guest)
    manager.sessionCache.put(session.getId, session)
    session
  }
}
