/*
 * Interprets the deployment DSL instructions into four independent State programs through natural
 * transformations, each threading only its own state. Dot gathers graph edge lines, ClassLoaders
 * maps component names to Loaders whose classloaders are parented by the loader of the component
 * they depend on, ComponentInfo records each component's jars and the components depending on it,
 * and ProjectClasspath collects the user-lib and public-platform jars. For ClassLoaders, the
 * AppRoot instruction without a target must run before any dependency that points at it, because a
 * dependency looks up its target's loader in the state.
 */
package com.dravivo.container.deployment.internal

import java.io.File
import java.net.{URL, URLClassLoader}
import java.nio.file.Files

import cats.Eval
import cats.data.{State, StateT}
import cats.~>
import com.dravivo.container.deployment.Dsl._
import com.dravivo.container.deployment.Dsl.Roots._
import com.dravivo.container.deployment.Runners.Loader

private[deployment] object Interpreters {
  type DelegationState[A] = State[Map[String, Any], A]

  /**
   * Edges are prepended, so the finished list holds the newest edge first.
   */
  type DotInstructions[A] = State[List[String], A]

  object Dot extends (DeploymentModelA ~> DotInstructions) {
    /**
     * Replaces hyphens with underscores, e.g. "user-lib" becomes "user_lib", because unquoted DOT
     * identifiers cannot contain hyphens.
     */
    private def sanitize[A](a: A) =
      a.toString.replaceAll("-", "_")
    override def apply[A](fa: DeploymentModelA[A]): DotInstructions[A] =
      fa match {
        // A component without a target adds no edge and only yields its root name.
        case NewSystemComponent(root, _, None, _) =>
          for {
            dotInstructions <- State.modify[List[String]](dotInstructions => dotInstructions)
          } yield root.name
        case NewSystemComponent(root, _, Some(to), isReverse) =>
          // isReverse flips the edge direction: for root "a" and target "b" it emits " b -> a;"
          // instead of " a -> b;".
          val (from, toName) = if (isReverse) (to, root.name) else (root.name, to)
          for {
            dotInstructions <- State.modify[List[String]] { dotInstructions =>
              s" ${sanitize(from)} -> ${sanitize(toName)};" :: dotInstructions
            }
          } yield root.name
        // The edge runs from the component's id to the name of the component it depends on.
        case NewDependency(from, to) if from != null =>
          for {
            dotInstructions <- State.modify[List[String]] { dotInstructions =>
              s" ${sanitize(from.id)} -> ${sanitize(to)};" :: dotInstructions
            }
          } yield from.id
        // The edge runs from the headless root to the classloader's toString.
        case NewHeadlessComponent(urls, classLoader) =>
          val name = HeadlessRoot.name
          val to   = classLoader.toString
          for {
            dotInstructions <- State.modify[List[String]] { dotInstructions =>
              s" ${sanitize(name)} -> ${sanitize(to)};" :: dotInstructions
            }
          } yield name
      }
  }

  /**
   * State maps each component name to the Loader holding its URLs and classloader.
   */
  type Classloaders[A] = State[Map[String, Loader], A]

  object ClassLoaders extends (DeploymentModelA ~> Classloaders) {
    /**
     * Builds a named URL classloader over libs whose parent is cl, mixed with native-library
     * copying into a directory created for this component.
     */
    private[internal] def createClassloader(uName: UName, libs: Array[URL], cl: ClassLoader): URLClassLoader = {
      def delete(f: File): Unit = {
        // Children are deleted first because Files.delete fails on a non-empty directory.
        if (f.isDirectory) f.listFiles().foreach(delete)
        Files.delete(f.toPath)
      }

      new NamedURLClassLoader(uName.toString, libs, cl) with NativeCopyClassLoader {
        // Fresh temp directory for native libraries; stale ones with the same prefix are removed
        override val config: NativeCopyConfig = {
          // For uName "foo" the prefix is "foo___", and createTempDirectory appends a generated
          // suffix to it.
          val prefix = s"${uName}___"
          val created = Files.createTempDirectory(prefix).toFile
          // Every other sibling in the temp directory that shares the prefix is removed
          // recursively, so only the freshly created directory remains for this name.
          val tmpDir = created.getParentFile
          val toDelete = tmpDir
            .listFiles()
            .filterNot(_ == created)
            .filter(_.getName.startsWith(prefix))
          toDelete.foreach(delete)
          NativeCopyConfig(created)
        }
      }
    }

    // The app classloader delegates to the parent of the loader of this class
    private def setupClassLoaders(urls: Array[URL]) = {
      val phoenixClassLoader = getClass.getClassLoader
      // Because the app loader's parent is the parent of this class's loader, classes visible only
      // to this class's loader cannot be reached through the app loader.
      val topClassLoader     = phoenixClassLoader.getParent
      val appClassLoader     = new NamedURLClassLoader(AppRoot.name, urls, topClassLoader)
      (appClassLoader, topClassLoader, phoenixClassLoader)
    }

    /**
     * Loaders that are not URLClassLoaders report no URLs.
     */
    private def getURLs(classLoader: ClassLoader) = classLoader match {
      case u: URLClassLoader => u.getURLs
      case _                 => Array.empty[URL]
    }

    override def apply[A](fa: DeploymentModelA[A]): Classloaders[A] = fa match {
      // Only AppRoot without a target builds loaders; AppRoot with a target falls through to the
      // next case.
      case NewSystemComponent(AppRoot, urls, None, _) =>
        newSystemComponent(AppRoot, urls)

      case NewSystemComponent(root @ (AppRoot | PhoenixRoot | TopRoot | ProjectUserLib | PlatformPublic), _, _, _) =>
        // These projects are already created and stored in state
        returnName(root)

      case NewDependency(from: Component, to) =>
        newDependency(from.id, from.urls, to)

      case NewHeadlessComponent(urls, classLoader) =>
        newHeadlessComponent(urls, classLoader)
    }

    /**
     * The given classloader is stored unchanged under the headless root name and marked for
     * component scanning.
     */
    private def newHeadlessComponent[A](urls: Array[URL], classLoader: ClassLoader): StateT[Eval, Map[String, Loader], UName] = {
      val rootName = HeadlessRoot.name
      for {
        _ <- State.modify[Map[String, Loader]] { m: Map[String, Loader] =>
          m.updated(rootName, Loader(urls, classLoader, scanComponents = true))
        }
      } yield rootName
    }

    private def newDependency[A](name: UName, urls: Array[URL], to: UName): StateT[Eval, Map[String, Loader], UName] =
      for {
        _ <- State.modify[Map[String, Loader]] { m: Map[String, Loader] =>
          // Throws NoSuchElementException if the target has no stored loader yet, which is why
          // targets must be registered first.
          val targetClassloader = m(to)
          val from              = createClassloader(name, urls, targetClassloader.classLoader)
          m.updated(name,
            Loader(urls = urls, classLoader = from, scanComponents = true)
          )
        }
      } yield name

    /**
     * The app, top and phoenix loaders are all stored with scanComponents false.
     */
    private def newSystemComponent[A](appRoot: AppRoot.type, urls: Array[URL]): StateT[Eval, Map[String, Loader], UName] = {
      val appRootName = appRoot.name
      val (appCl, topCl, phoenixCl) = setupClassLoaders(urls)
      for {
        _ <- State.modify[Map[String, Loader]] { m: Map[String, Loader] =>
          m.updated(AppRoot.name, Loader(urls = urls, classLoader = appCl, scanComponents = false))
            .updated(TopRoot.name, Loader(getURLs(topCl), topCl, scanComponents = false))
            .updated(
              PhoenixRoot.name,
              Loader(getURLs(phoenixCl), phoenixCl, scanComponents = false)
            )
        }
      } yield appRootName
    }

    /**
     * Leaves the map unchanged and yields the root's name.
     */
    private def returnName[A](root: ProjectRoot) =
      State
        .modify[Map[String, Loader]] { m =>
          m
        }
        .map(_ => root.name)
  }

  /**
   * isDependencyOf lists the names of components that depend on key.
   */
  private[deployment] case class Dependencies(key: UName, jars: Array[URL], isDependencyOf: List[UName])

  type ComponentInfo[A] = State[Map[UName, Dependencies], A]

  object ComponentInfo extends (DeploymentModelA ~> ComponentInfo) {
    override def apply[A](fa: DeploymentModelA[A]): ComponentInfo[A] = fa match {
      case NewSystemComponent(root, urls, None, _) =>
        newSystemComponent(root, urls)

      case NewSystemComponent(root, urls, Some(to), isReverse) =>
        newSystemComponent(root, urls, to, isReverse)

      case NewDependency(from: Component, to) =>
        newDependency(from.id, from.urls, to)

      case NewHeadlessComponent(urls, _) =>
        newHeadlessComponent(urls)
    }

    /**
     * Replaces any existing entry for the root, resetting its dependents to empty.
     */
    private def newSystemComponent[A](root: ProjectRoot, urls: Array[URL]): StateT[Eval, Map[UName, Dependencies], UName] = {
      val name = root.name

      for {
        _ <- State.modify[Map[UName, Dependencies]] { m =>
          m.updated(name, Dependencies(name, urls, isDependencyOf = List.empty))
        }
      } yield name
    }

    private def newSystemComponent[A](root: ProjectRoot, urls: Array[URL], to: UName, isReverse: Boolean): StateT[Eval, Map[UName, Dependencies], UName] = {
      val name           = root.name
      // In reverse mode the roles swap: the target becomes the dependent and the root becomes the
      // target.
      val (from, toName) = if (isReverse) (to, name) else (name, to)

      for {
        _ <- State.modify[Map[UName, Dependencies]] { m =>
          // Filtering on the key and taking headOption amounts to looking up the entry for to.
          val toDependency = m.filter { case (k: UName, _: Dependencies) => k == to }
          toDependency.values.headOption match {
            // Reverse mode leaves the target's entry untouched and writes the root's entry with
            // the target as its only dependent.
            case Some(_) if isReverse =>
              m.updated(toName, Dependencies(toName, urls, isDependencyOf = List(from)))
            case Some(dep) =>
              // Forward example: root "x" with existing target "y" appends "x" to y's dependents
              // and stores "x" with no dependents.
              m.updated(toName, dep.copy(isDependencyOf = dep.isDependencyOf :+ from))
                .updated(from, Dependencies(from, urls, isDependencyOf = List.empty))
            case None =>
              // target component is unknown: state stays unchanged
              m
          }
        }
      } yield name
    }

    private def newDependency[A](name: UName, urls: Array[URL], to: UName): StateT[Eval, Map[UName, Dependencies], UName] =
      for {
        _ <- State.modify[Map[UName, Dependencies]] { m =>
          val toDependency = m.filter { case (k: UName, _: Dependencies) => k == to }
          toDependency.values.headOption match {
            case Some(dep)      =>
              // Repeating the same dependency appends the name again, and the component's own
              // entry is reset to no dependents each time.
              m.updated(to, dep.copy(isDependencyOf = dep.isDependencyOf :+ name))
                .updated(name, Dependencies(name, urls, isDependencyOf = List.empty))
            case None =>
              // target component is unknown: state stays unchanged
              m
          }
        }
      } yield name

    private def newHeadlessComponent[A](urls: Array[URL]): StateT[Eval, Map[UName, Dependencies], UName] = {
      val rootName = HeadlessRoot.name
      for {
        _ <- State.modify[Map[UName, Dependencies]] { m =>
          m.updated(rootName, Dependencies(rootName, urls, isDependencyOf = List.empty))
        }
      } yield rootName
    }
  }

  /**
   * State is the accumulated project classpath.
   */
  type ProjectClasspath[A] = State[Array[URL], A]

  object ProjectClasspath extends (DeploymentModelA ~> ProjectClasspath) {
    override def apply[A](fa: DeploymentModelA[A]): ProjectClasspath[A] = fa match {
      case NewSystemComponent(root, _, _, _) =>
        for {
          paths <- State.modify[Array[URL]](paths => paths)
        } yield root.name

      case NewDependency(from: Component, _) =>
        val name = from.id
        val urls = from.urls
        for {
          paths <- State.modify[Array[URL]](paths =>
            if (name == ProjectUserLib.name || name == PlatformPublic.name) {
              urls ++ paths
            } else paths)
        } yield name

      // Headless components leave the classpath unchanged.
      case NewHeadlessComponent(_, _) =>
        for {
          paths <- State.modify[Array[URL]](paths => paths)
        } yield HeadlessRoot.name
    }
  }
}
