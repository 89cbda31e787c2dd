package com.dravivo.container.documentation

import cats.implicits._

import com.dravivo.container.componentregistry.{ComponentData, DependencyInfo}
import com.dravivo.container.logging.{LogLevels, Logger}
import com.dravivo.container.config.LoggerConfig
import com.dravivo.container.util.PathSupport

import Dot._

import java.io.Writer
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}

/**
  * Generates a `.dot` file, as well as a `.png` from the resulting .dot
  * file. The dot file uses the `dot` language description, as defined in
  * [[Dot]].
  */
object DependencyDiagramDot {

  type DocumentationError = Throwable
  type DocumentationResult[T] = Either[DocumentationError, T]

  /**
    * System command alias to highlight and clarify what is to be inserted
    */
  type Command = Array[String]

  val DiagramName = "runtime-component-diagram"

  /**
    * Generate a dependency diagram for the given components. The diagram will be written to two files:
    * - a `.dot` file which describes the topology in `dot` language;
    * - and a `.png` diagram
    * Return a runtime error otherwise.
    */
  def generate(
    components:  => List[ComponentData])(
    implicit logger: Logger): DocumentationResult[Unit] = {
    logger.info("Generating runtime component dependency diagram")

    implicit val settings = DiagramSettings.defaultSettings()

    val dotPath = PathSupport.getPath(s"${ DiagramName }.dot")
    val pngPath = PathSupport.getPath(s"${ DiagramName }.png")

    generate(components, dotPath, pngPath)
  }

  /**
    * Generate a dependency diagram for the given components and write two files:
    * - one file to the given `dotPath`;
    * - and a `.png` diagram to `pngPath`.
    * Return a runtime error otherwise.
    */
  private[documentation] def generate(
    components:  List[ComponentData],
    dotPath:     Path,
    pngPath:     Path
  )(implicit
    logger:   Logger,
    settings: DiagramSettings
   ): Either[DocumentationError, Unit] = for {
    _ <- generateDot(components, dotPath)
    _ <- {
      // `toRealPath` requires the file to exist. It resolves to the file that `generateDot` has
      // just written.
      logger.info("Wrote runtime component diagram to " + dotPath.toRealPath())
      ().asRight
    }
    _ <- if (settings.generatePng) {
      logger.info("Writing runtime component diagram to " + pngPath.toAbsolutePath())
      generatePng(dotPath, pngPath)
    } else ().asRight
    // Removal runs last because `generatePng` reads the `.dot` file.
    _ <- if (settings.keepDot) ().asRight else removeDotFile(dotPath)
  } yield ()

  /** Execute command given as separate arguments, so none of them is split on whitespace. */
  private def exec(command: Command)(implicit logger: Logger): Either[Throwable, Int] = {
    logger.verbose(s"Executing '${ command.mkString(" ") }'")
    Either.catchNonFatal(
      Runtime.getRuntime.exec(command).waitFor()
    )
  }

  private def generateDot(
    components:  List[ComponentData],
    dotPath:     Path
  )(implicit
    logger:   Logger,
    settings: DiagramSettings
  ): DocumentationResult[Unit] = Either
    .catchNonFatal {
      val writer = Files.newBufferedWriter(dotPath, UTF_8)
      generateDot(components, writer)
      // Closing flushes the buffered writer. The file must be complete before `toRealPath` and the
      // `dot` conversion read it.
      writer.close()
    }.leftMap { // Customize some error messages:
      case e: Exception =>
        new Exception(s"Failed writing to ${dotPath.toAbsolutePath()}: ${e.getMessage}", e)
    }

  /**
    * Generate a dependency diagram for the :List[ComponentData] and write the result to the given writer.
    * Typically, this will write the dot file for [[DependencyDiagramDot.generate]], above.
    */
  private[documentation] def generateDot(
    components: List[ComponentData],
    writer:     Writer
  )(implicit
    logger:   Logger,
    settings: DiagramSettings
  ): Unit = {
    val statements: List[Statement] = readStatements(components)
    writeStatements(statements, writer)
  }

  private def readStatements(components: List[ComponentData]): List[Statement] =
    components.flatMap(component => toStatements(component, component.dependencies))

  private def toStatements(component: ComponentData, dependencies: List[DependencyInfo]): List[Statement] =
    dependencies match {
      // A component without dependencies would otherwise produce no statement at all. Emitting a
      // bare node keeps it in the diagram. Otherwise its edges introduce it.
      case Nil =>
        Node(component.className) :: Nil

      case _ =>
        dependencies
          .map(dep => Edge(component.className, dep.interface))
    }

  /**
    * This is the place to filter certain dependencies we do not want to see in the diagram
    */
  private def writeStatements(statements: List[Statement], writer: Writer)(
    implicit
    logger:   Logger,
    settings: DiagramSettings
  ): Unit = {

    def convert(stmt: Statement): Statement = {

      // Shortens a qualified name to its last two segments, or to its last three
      // when the second-to-last segment is `internal`.
      def convertName(name: String): String = {
        // For example, `com.example.Foo` becomes `example.Foo` and `com.example.internal.Foo`
        // becomes `example.internal.Foo`. A name without dots is returned unchanged.
        val xs = name.split('.')
        if (xs.length < 2) name
        else {
          val two = xs.takeRight(2)
          val packages =
            if (two.headOption.contains("internal")) {
              // This guard keeps `internal.Foo` as is, since there is no third segment to take.
              if (xs.length < 3) two else xs.takeRight(3)
            } else two
          packages.mkString(".")
        }
      }

      stmt match {
        // The positional `copy` replaces only the first two fields and keeps the remaining one.
        case edge @ Edge(a, b, _)       => edge.copy(convertName(a), convertName(b))
        case decl @ Node(a, _)          => decl.copy(convertName(a))
        case assignment: Assignment     => assignment
        case rawStatement: RawStatement => rawStatement
      }
    }

    val converted = statements.map(convert)
    // Settings are applied after names are shortened, so they see the shortened names.
    val stmtsSettingsApplied: Seq[Statement] = settings.run(converted)

    val content = Digraph("runtime_components", stmtsSettingsApplied).show

    logger.verbose("*" * 45)
    logger.verbose("*" * 5 + " start Dependency Diagram runtime " + "*" * 5)
    logger.verbose("*" * 45)
    logger.verbose(content)
    logger.verbose("*" * 45)
    logger.verbose("*" * 5 + "  end  Dependency Diagram runtime " + "*" * 5)
    logger.verbose("*" * 45)

    writer.write(content)
  }

  private def generatePng(dotPath: Path, pngPath: Path)(
    implicit
    logger: Logger
  ): DocumentationResult[Unit] =
      (for {
        dotFileName <- Either.catchNonFatal(dotPath.toRealPath())
        pngFileName = pngPath.toAbsolutePath().toString
        dotCommand  = s"dot -Tpng $dotFileName -o $pngFileName"
        // `waitFor` blocks until `dot` exits. Any exit code other than 0 is turned into an error
        // below.
        result     <- exec(Array("dot", "-Tpng", dotFileName.toString, "-o", pngFileName))
        _          <- if (result == 0) ().asRight
                      else Left(new RuntimeException(
                        s"Conversion from `.dot` to `png` failed. Return code for command '${ dotCommand }' was: ${ result }. To debug, find and run command at log level 'verbose'."
                      ))
      } yield ()).leftMap(t =>
          new Exception(
            s"Could not generate png from dot file: ${ t.getMessage }",
            t
          )
      )

  private def removeDotFile(dotPath: Path)(
    implicit logger: Logger
  ): DocumentationResult[Unit] = Right {
    val logLevel = LoggerConfig.default.logLevel
    // The `.dot` file is deleted only when the default logger configuration is not at verbose
    // level. This keeps the file on disk so the `dot` command logged at verbose level can be rerun
    // by hand.
    if (logLevel != LogLevels.Verbose) Files.delete(dotPath)
  }

}
