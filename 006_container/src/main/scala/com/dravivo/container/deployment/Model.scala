/*
 * Builds deployment model descriptions that yield Unit once their components are created and
 * linked. headless wraps a component built from given URLs and a given classloader.
 * projectWithoutClassloaderHierarchy puts all project resources into one component over a root
 * built from the running classpath. project splits the runtime bundles among an application root,
 * a public platform component and a private platform component, and hangs the project component
 * off the public one.
 */
package com.dravivo.container.deployment

import com.dravivo.container.config.{HeadlessConfig, ProjectConfig}
import com.dravivo.container.deployment.Dsl._
import com.dravivo.container.deployment.Dsl.Support._
import com.dravivo.container.logging.Logger
import com.dravivo.container.util.Classpath.getClasspathURLs
import com.dravivo.container.util.PathSupport.PathOps

private[container] object Model {
  type Description = DeploymentModel[Unit]

  /**
   * Only the creation step matters to callers, so the new component is mapped away to Unit.
   */
  def headless(config: HeadlessConfig): Description = {
    newHeadlessComponent(config.urls.toArray, config.classloader).map { _ =>
      ()
    }
  }

  /**
   * The i18n resources, i18n bundles, project bundles and userlib that project spreads over two
   * components are joined here in one component, so its code and the platform code share one
   * level.
   */
  def projectWithoutClassloaderHierarchy(implicit config: ProjectConfig, logger: Logger): Description = {
    val projectDef =
      Component(Roots.ProjectUserLib.name)
        .select(Resource(config.projectDir /? "model/i18n"))
        .select(config.projectDir / "model/bundles" includeOnly "i18n")
        .select(config.projectDir / "model/bundles" includeOnly "project")
        .select(config.projectDir / "model/lib/userlib")

    for {
      root <- newHeadlessComponent(getClasspathURLs.toArray, getClass.getClassLoader)
      _ <- projectDef ~> root
    } yield ()
  }

  def project(implicit config: ProjectConfig, logger: Logger): Description = {
    val appRootInclude: List[String] =
      List("scala-library", "com.dravivo.container-support", "org.osgi.osgi.cmpn")

    val platformPublicInclude: List[String] =
      List(
        "com.dravivo.public-api",
        "com.dravivo.logging-api",
        "com.dravivo.m2ee-api",
        "com.dravivo.json",
        "javax.servlet",
        "javax.websocket"
      )

    // Every name already given to the app root or the public component is left out of the private
    // selection, so that no bundle lands in two components. For example, "javax.servlet" is picked
    // for the public component, so the private one skips it.
    val platformPrivateExclude: List[String] =
      (platformPublicInclude ::: appRootInclude) :+ "org.osgi."

    val appRootSelection =
      config.installationDir / "runtime/bundles" includeOnly (appRootInclude: _*)

    val platformPublicDef =
      Component(Roots.PlatformPublic.name)
        .select(config.installationDir / "runtime/bundles" includeOnly (platformPublicInclude: _*))

    val projectDef =
      Component(Roots.ProjectUserLib.name)
        .select(config.projectDir / "model/bundles" includeOnly "project")
        .select(config.projectDir / "model/lib/userlib")

    val platformPrivateDef =
      Component("platform-private")
        .select(Resource(config.projectDir /? "model/i18n"))
        .select(config.projectDir / "model/bundles" includeOnly "i18n")
        .select(config.installationDir / "runtime/bundles" exclude (platformPrivateExclude: _*))

    // Each step uses a component yielded by an earlier one, so the root comes first, then the
    // public component, then the two components that hang off it.
    for {
      appRoot        <- newSystemComponent(Roots.AppRoot, toURLs(appRootSelection, Roots.AppRoot.name), None)
      topRoot        <- SystemComponent(Roots.TopRoot) <~ appRoot
      _              <- SystemComponent(Roots.PhoenixRoot) ~> topRoot
      platformPublic <- platformPublicDef ~> appRoot
      _              <- projectDef ~> platformPublic
      _              <- platformPrivateDef ~> platformPublic
    } yield ()
  }
}
