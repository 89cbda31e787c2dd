/*
 * Builds deployment models as free-monad programs. The smart constructors only lift
 * NewSystemComponent, NewHeadlessComponent and NewDependency instructions into DeploymentModel
 * values, and nothing is executed here. SystemComponent and Component add arrow operators that
 * emit those instructions, and Component.select grows its URL array from a Support.Selection.
 * Roots keeps a mutable list of root names, which fills as each root object is first initialized.
 * Support resolves a PathFilter to jar URLs: it lists a directory, applies overrides from the
 * ProjectConfig, and has Eviction keep the most recent version of each artifact name, logging what
 * it dropped.
 */
package com.dravivo.container.deployment

import java.io.File
import java.net.URL
import java.nio.file.Path

import cats.free.Free
import cats.free.Free.liftF
import com.dravivo.container.config.ProjectConfig
import com.dravivo.container.logging.Logger

import scala.collection.mutable

private[container] object Dsl {

  type UName = String

  /**
   * Free over the instruction set, so declarations chain in for-comprehensions and run only when
   * something interprets them.
   */
  type DeploymentModel[A] = Free[DeploymentModelA, A]

  def newSystemComponent(root: Roots.ProjectRoot, urls: Array[URL], dependsOn: Option[UName], isReverse: Boolean): DeploymentModel[UName] =
    liftF[DeploymentModelA, UName](NewSystemComponent(root, urls, dependsOn, isReverse))

  private[deployment] case class NewSystemComponent(root: Roots.ProjectRoot,
                                                    urls: Array[URL],
                                                    dependsOn: Option[UName],
                                                    isReverse: Boolean) extends DeploymentModelA[UName]

  /**
   * Same as the four-argument form, with isReverse set to false.
   */
  def newSystemComponent(root: Roots.ProjectRoot, urls: Array[URL], dependsOn: Option[UName]): DeploymentModel[UName] =
    liftF[DeploymentModelA, UName](NewSystemComponent(root, urls, dependsOn, false))

  def newHeadlessComponent(urls: Array[URL], classLoader: ClassLoader): DeploymentModel[UName] =
    liftF[DeploymentModelA, UName](NewHeadlessComponent(urls, classLoader))

  private[deployment] case class NewHeadlessComponent(urls: Array[URL], classLoader: ClassLoader) extends DeploymentModelA[UName]

  def newDependency(from: Component, to: UName): DeploymentModel[UName] =
    liftF[DeploymentModelA, UName](NewDependency(from, to))

  private[deployment] case class NewDependency(from: Component, to: UName) extends DeploymentModelA[UName]

  /**
    * A DSL for declaring deployment models.
    *
    * This DSL is only about the deployment part.
    * Or to put it in terms of a compiler, this is the intermediate representation which another compiler can process.
    */
  sealed trait DeploymentModelA[A]

  /**
    * A component can be a system component or a plain component.
    */
  sealed trait DeploymentComponent

  /**
    * A system component is a platform-supportable application component.
    * Requires creation using [[SystemComponent.apply]] instead.
    *
    * @param root The root of the component.
    * @param urls The set of URLs which references the component's files.
    *             When empty, the component is empty.
    */
  case class SystemComponent private(root: Roots.ProjectRoot, urls: Array[URL]) extends DeploymentComponent {

    /**
     * Emits a system-component instruction for this root with to as its dependency; the URLs
     * gathered on this component travel with it.
     */
    def ~>(to: UName): Free[DeploymentModelA, UName] = dependsOn(root, to, isReverse = false)

    /**
     * Emits the same kind of instruction with isReverse set to true, leaving the direction to
     * whatever reads the flag.
     */
    def <~(from: UName): Free[DeploymentModelA, UName] = dependsOn(root, from, isReverse = true)

    def dependsOn(from: Roots.ProjectRoot, to: UName, isReverse: Boolean): Free[DeploymentModelA, UName] =
      newSystemComponent(from, urls, Some(to), isReverse)
  }

  object SystemComponent {
    /**
      * Creates a new system component with the given root.
      * Nothing more, nothing less.
      *
      * @param root The root to create the system component for.
      * @return An empty system component.
      */
    def apply(root: Roots.ProjectRoot): SystemComponent = new SystemComponent(root, Array.empty[URL])
  }

  /**
   * Plain component identified by id; its URLs start empty through the companion apply and grow
   * only through select.
   */
  case class Component private(id: UName, urls: Array[URL]) extends DeploymentComponent {

    def ~>(to: UName): Free[DeploymentModelA, UName] = dependsOn(to)

    def dependsOn(to: UName): Free[DeploymentModelA, UName] = newDependency(this, to)

    /**
     * Returns a copy whose URLs are the old ones followed by those resolved from s; resolving
     * lists the file system and may log evictions under this id.
     */
    def select(s: Support.Selection)(implicit logger: Logger): Component = copy(urls = urls ++ toURLs(s))

    private def toURLs(selection: Support.Selection)(implicit logger: Logger) =
      Support.toURLs(selection, id)
  }

  object Roots {
    /**
     * A root's name is added only when its object is first initialized, so exists returns false
     * for roots not yet touched.
     */
    private val enums = mutable.ListBuffer[UName]()

    def exists(name: UName): Boolean = enums.contains(name)

    /**
     * Registers e and returns it; require throws IllegalArgumentException when the name is already
     * present, so two roots cannot share a name.
     */
    private def newEnumVal(e: UName, r: Root): UName = {
      require(!exists(e))
      enums += e
      e
    }

    sealed trait Root {
      val name: UName
    }

    sealed trait ProjectRoot extends Root

    object HeadlessRoot extends Root {
      override val name: UName = newEnumVal("headless", HeadlessRoot)
    }

    object AppRoot extends ProjectRoot {
      override val name: UName = newEnumVal("app", AppRoot)
    }

    object ProjectUserLib extends ProjectRoot {
      override val name: UName = newEnumVal("project-userlib", ProjectUserLib)
    }

    object PhoenixRoot extends ProjectRoot {
      override val name: UName = newEnumVal("phoenix", PhoenixRoot)
    }

    object TopRoot extends ProjectRoot {
      override val name: UName = newEnumVal("top", TopRoot)
    }

    object PlatformPublic extends ProjectRoot {
      override val name: UName = newEnumVal("platform-public", PlatformPublic)
    }

  }

  object Component {
    def apply(id: UName): Component = new Component(id, Array.empty[URL])
  }

  object Support {

    sealed trait Selection

    case class PathFilter private[Support] (base: Path, config: ProjectConfig, p: Path => Boolean) extends Selection {
      /**
       * Keeps the old predicate and adds one that rejects file names containing any of ss, so
       * exclude("a", "b") drops names with either substring; with no arguments the filter is
       * unchanged.
       */
      def exclude(ss: String*): PathFilter = {
        val predicateList = ss.map {
          s => p: Path => !p.getFileName.toString.contains(s)
        }
        val pred: Path => Boolean = { path: Path =>
          p(path) && predicateList.foldRight(true)((f, b) => b && f(path))
        }
        copy(p = pred)
      }

      /**
       * Keeps files that the old predicate accepts and whose name contains at least one of ss;
       * folding from false means a call with no arguments accepts nothing, and chained calls must
       * all hold.
       */
      def includeOnly(ss: String*): PathFilter = {
        val predicateList = ss.map {
          s => p: Path => p.getFileName.toString.contains(s)
        }
        val pred: Path => Boolean = { path: Path =>
          p(path) && predicateList.foldRight(false)((f, b) => b || f(path))
        }
        copy(p = pred)
      }

      // The filter name is not used; an unchanged copy is returned.
      def name(filterName: String): PathFilter = copy()
    }

    object PathFilter {

      /**
        * Creates a filter that accepts every file in the given path.
        *
        * @param base The path to the libraries.
        */
      def apply(base: Path, config: ProjectConfig): PathFilter = new PathFilter(base, config, _ => true)
    }

    case class Resource(path: Path) extends Selection {
      def toUrl = path.toFile.toURI.toURL
    }

    /**
     * Lets a bare Path stand where a Selection is expected, giving a filter that accepts every jar
     * under it with the implicit config.
     */
    implicit def toSelection(path: Path)(implicit config: ProjectConfig): PathFilter = PathFilter(path, config, _ => true)

    def toURLs(selection: Selection, id: UName)(implicit logger: Logger): Array[URL] = {
      // Collects the jars in the root, replacing those that have an override configured
      def collectJars(root: Path, config: ProjectConfig, p: Path => Boolean) = {
        val overrides = config.overrideInstructions

        // Only .jar entries are kept and the filter sees their original paths; afterwards a jar
        // whose name starts with an override key is swapped for that key's path, and the first
        // matching key in map order wins.
        root.toFile.listFiles().collect {
          case f: File if f.getName.endsWith(".jar") =>
            f.toPath
        } filter p map { path =>
          overrides.keys.find(k => path.getFileName.toString.startsWith(k)) match {
            case Some(overridePath) => overrides(overridePath)
            case None => path
          }
        }
      }

      selection match {
        case s: PathFilter =>
          val jars = collectJars(s.base, s.config, s.p)
          // Returns the kept paths plus a map from each dropped jar to the jar that replaced it.
          val (cUrls, evicteds) = Eviction.partition(jars)
          if (evicteds.nonEmpty) {
            // All evictions go out as one message, at info level for the project user library and
            // verbose for every other id.
            projectOnlyLog(id).apply(evicteds.map { case (evicted, evictedBy) => s"Evicted $evicted by $evictedBy." }
              .mkString(s"Evictions for component '$id':\n", "\n", ""))
          }
          cUrls.map(_.toUri.toURL)
        // A Resource skips listing and eviction and yields exactly one URL.
        case r: Resource => Array(r.toUrl)
      }
    }

    /**
     * Returns the logging method itself rather than calling it, so the caller applies it to the
     * message.
     */
    private[deployment] def projectOnlyLog(id: UName)(implicit logger: Logger) = {
      if (id == Roots.ProjectUserLib.name) {
        logger.info _
      } else {
        logger.verbose _
      }
    }

    object Eviction {
      private[Support] type Evicted = Path
      private[Support] type EvictedBy = Path
      private[Support] type EvictedMapping = Map[Evicted, EvictedBy]

      private[Eviction] type ComponentSelector = (VersionedComponent, VersionedComponent) => Boolean

      /**
       * Groups jars by artifact name, selects the most recent in each group and maps every other
       * member to it. For example, foo-1.0.jar and foo-1.2.jar give Array(foo-1.2.jar) and
       * Map(foo-1.0.jar -> foo-1.2.jar). The result follows groupBy's order, not the input order.
       */
      private[deployment] val partition: Array[Path] => (Array[Path], EvictedMapping) = xs => {
        val withVersions: Array[VersionedComponent] = xs.map(toVersioned)
        val groupedByName: Iterable[Array[VersionedComponent]] = withVersions.groupBy(_.name).values

        val selectAndGroupEvictions: Iterable[(Path, EvictedMapping)] = groupedByName.map { versions =>
          val selected: VersionedComponent = selectComponent(versions, mostRecentSelector)
          // Case class equality compares path, name and versions, so this drops only entries equal
          // to the selected one.
          val notSelectedVersions: Array[VersionedComponent] = versions.filterNot(_ == selected)
          val fill: List[VersionedComponent] = List.fill(notSelectedVersions.length)(selected)
          val mapping: Map[VersionedComponent, VersionedComponent] = notSelectedVersions.zip(fill).toMap
          (selected.originalPath, mapping.map { case (x, y) => (x.originalPath, y.originalPath) })
        }
        val (selecteds, evictions) = selectAndGroupEvictions.unzip
        (selecteds.toArray, evictions.foldLeft(Map.empty[Evicted, EvictedBy])(_ ++ _))
      }

      /**
       * True when vc1 is at least as recent as vc2. The first differing element decides, and equal
       * lists give true. The shorter list is padded with Int.MinValue, so for 1.2 against 1.2.3,
       * MinValue meets 3 and 1.2.3 wins.
       */
      private[deployment] val mostRecentSelector: ComponentSelector = (vc1, vc2) => {
        val zipped = vc1.versions.zipAll(vc2.versions, Int.MinValue.toLong, Int.MinValue.toLong)
        def isMoreRecent(xs: List[(Long, Long)]): Boolean = xs match {
          case (x1, x2) :: rest if x1 == x2 => isMoreRecent(rest)
          case (x1, x2) :: _ => x1 > x2
          case _ => true
        }
        isMoreRecent(zipped.toList)
      }

      /**
       * sortWith uses the selector as its ordering, so the most recent component comes first;
       * groups from groupBy are never empty, so head always has an element.
       */
      private[deployment] val selectComponent: (Array[VersionedComponent], ComponentSelector) => VersionedComponent = (components, selector) => {
        components.sortWith(selector).head
      }

      private[deployment] val toVersioned: Path => VersionedComponent = path => {
        // floor(log10(Long.MaxValue)) is 18, so digit strings longer than 18 characters are
        // dropped before toLong.
        def numberOfDigitsOf(x: Long) = Math.log10(x).toInt
        def isTooBigNumber(s: String) = s.size > numberOfDigitsOf(Long.MaxValue)

        val jarName = path.getFileName.toString
        require(jarName.endsWith(".jar"))

        val nameNoExt = jarName.dropRight(".jar".length)

        def getVersionPartAndName(nameNoExt: String): (Array[String], String) = {
          // Splits on '.', '_', '-' and 'v' and keeps the trailing run of all-digit pieces; empty
          // pieces pass as digits here and are filtered out later.
          val versionPart = nameNoExt.split("(\\.|_|-|v)").reverse.takeWhile(c => c.forall(_.isDigit)).reverse

          // Removes one separator plus each piece from the end. For cats-core_2.12-1.6.0 the
          // pieces are 2, 12, 1, 6 and 0; ".2.12.1.6.0" has 11 characters, which leaves cats-core.
          val name = if (versionPart.nonEmpty)
            nameNoExt.dropRight(versionPart.mkString(".", ".", "").length)
          else nameNoExt

          val tailOfName_ScalaVersion = List("10", "11", "12")

          def containsScalaVersion(first: String, second: String) =
            first == "2" && tailOfName_ScalaVersion.contains(second) && nameNoExt.contains(s"_2.$second")

          // When the leading pieces are a Scala binary version that also appears as _2.x in the
          // file name, they move back into the name. The example becomes cats-core_2.12 with
          // versions 1, 6, 0, so builds for different Scala versions land in separate groups.
          versionPart match {
            // Special handling of artifacts whose name carries a Scala version suffix (e.g. _2.12).
            case Array(first, suffixVersionAfter_, _*) if containsScalaVersion(first, suffixVersionAfter_) =>
              (versionPart.drop(2), s"${name}_2.$suffixVersionAfter_")
            case _ =>
              (versionPart, name)
          }
        }

        val (versionPart, name) = getVersionPartAndName(nameNoExt)

        // Drops empty and oversized pieces, so a jar without a usable version gets an empty list,
        // and padding ranks any version above it.
        val validVersionNumbers = versionPart.filter(_.nonEmpty) filterNot isTooBigNumber

        val versions = validVersionNumbers.map(_.toLong).toSeq
        VersionedComponent(path, name, versions: _*)
      }

      /**
       * The name is the grouping key and versions give the ordering; originalPath is what reaches
       * the result and the eviction map.
       */
      private[deployment] case class VersionedComponent(originalPath: Path, name: String, versions: Long*)
    }
  }

}
