package com.dravivo.container.componentregistry.internal

import java.io.{File, FileFilter, FileInputStream, InputStream}
import java.util.jar.JarFile

import com.dravivo.container.deployment.Dsl.UName
import com.dravivo.container.deployment.Model.Description
import com.dravivo.container.deployment.Runners.{Loader, runClassloadersHierarchyBuilder}
import cats.implicits._
import com.dravivo.container.componentregistry.InjectionTypes._
import com.dravivo.container.componentregistry.{Component, ComponentData, DependencyInfo}
import com.dravivo.container.logging.Logger
import java.net.{URI, URL}
import javax.xml.parsers.SAXParserFactory

import scala.language.postfixOps
import scala.util.{Failure, Success}
import scala.xml.{Elem, NodeSeq, XML}

/**
  * Reads the OSGI service components from the class path of a deployment's classloader hierarchy.
  */
private[componentregistry]
object ClassloaderComponentReader {

  /**
    * Builds the classloader hierarchy of the deployment model and loads the components
    * found in the loaders that are marked for component scanning.
    *
    * @param model the deployment model
    * @param logger the logger
    * @return in case of errors, the corresponding throwable; in case of success a tuple of
    *         the top classloader of the hierarchy and the components that could be loaded
    */
  def read(model: Description)(implicit logger: Logger): Either[Throwable, (ClassLoader, List[Component])] = {
    def readComponentsFromSelectedHierarchies(cls: ClassLoader, nameToLoader: Map[UName, Loader]) = {
      val hierarchy = nameToLoader.values.toList
      // Only loaders marked for scanning are read, but the top classloader is returned regardless
      // of which loaders were scanned.
      val toScanOnly = hierarchy.filter(_.scanComponents)
      cls -> toScanOnly.flatMap { classLoader =>
        val components = readComponents(classLoader)
        components
      }
    }

    buildHierarchy(model)
      .flatMap { case (cls, nameToLoader) =>
        Either.catchNonFatal(readComponentsFromSelectedHierarchies(cls, nameToLoader))
      }
  }

  private def readComponents(classLoader: Loader)(implicit logger: Logger): List[Component] = {
    parse(classLoader)
  }

  private def parse(loader: Loader)(implicit logger: Logger): List[Component] = {
    loader.urls.toList.flatMap { url =>
      def findComponents(): Option[List[String]] = {
        // Any other URL is treated as a directory whose OSGI-INF folder is listed.
        if (url.getPath.endsWith("jar")) {
          // Entries are trimmed after splitting, and used both as jar entry names and for
          // reading.
          readManifestAttribute("Service-Component", url).map(_.split(",").toList.map(_.trim))
        }
        else {
          //here we have to find the component XML file names by ourselves.
          readOsgiFiles(url.getPath)
        }
      }

      val maybeComponents = findComponents()

      maybeComponents.toList.flatMap { componentList =>
        val componentsData = componentList.map { xmlFile =>
          val componentData = parseOsgiComponentXml(url, xmlFile, loader.classLoader)
          (xmlFile, componentData)
        }

        // A class that fails to load only drops that component; the other components from the same
        // URL are still returned.
        componentsData.flatMap { case (_, componentData) =>
          loadComponent(url, componentData, loader.classLoader)
        }
      }
    }
  }

  private def loadComponent(url: URL, cd: ComponentData, classLoader: ClassLoader)(implicit logger: Logger): Option[Component] = {
    logger.verbose(s"Trying to load class ${cd.className} from ${url.getPath} in classloader $classLoader ...")
    Component.load(cd, classLoader) match {
      case Success(x) =>
        logger.verbose(s"... class ${cd.className} loaded (and detected as component).")
        Some(x)

      case Failure(ex) =>
        logger.verbose(s"... class ${cd.className} not loaded and skipped as component: [${ex.getClass.getSimpleName}] ${ex.getMessage}")
        None
    }
  }

  /**
    * Builds the classloader hierarchy described by the model.
    *
    * @param model the model description
    * @return either a throwable, or
    *         - the top classloader of the hierarchy
    *         - the map of the loaders, indexed by their unique name
    */
  private def buildHierarchy(model: Description)(implicit logger: Logger): Either[Throwable, (ClassLoader, Map[UName, Loader])] = {
    // The original throwable is kept as the cause, so readManifestAttribute-style root-cause
    // logging can still reach it.
    runClassloadersHierarchyBuilder(model)
      .leftMap(t => new RuntimeException(s"Failed to create classloader hierarchy:${t.getMessage}", t))
  }

  /**
    * Parses the OSGI component from this XML file.
    * Throws if the file cannot be read or parsed.
    *
    * @param url         the url of the jar file or directory that contains the XML file
    * @param xmlFile     the file name to parse
    * @param classLoader the class loader to use for loading classes from
    * @return the result of the unmarshalling
    */
  private def parseOsgiComponentXml(url: URL, xmlFile: String, classLoader: ClassLoader)(implicit logger: Logger): ComponentData = {
    logger.verbose(s"Parsing service component XML in url ${url.toString}")
    if (url.getPath.endsWith(".jar")) {
      using(new JarFile(urlToFile(url))) { jarFile =>
        using(jarFile.getInputStream(jarFile.getEntry(xmlFile)))(unmarshall(classLoader, _))
      }
    }
    else {
      using(new FileInputStream(new File(url.getPath, xmlFile)))(unmarshall(classLoader, _))
    }
  }

  /**
    * Unmarshalls the data from the given input stream.
    */
  private[internal] def unmarshall(classLoader: ClassLoader, inputStream: InputStream)(implicit logger: Logger): ComponentData = {
    // external entities are not resolved while parsing the component XML
    val parserFactory = SAXParserFactory.newInstance()
    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    // The features above must be set on the factory before newSAXParser, because they only apply
    // to parsers created afterwards.
    val serviceXML: Elem = XML.withSAXParser(parserFactory.newSAXParser()).load(inputStream)

    val activate = asOption((serviceXML \ "@activate").text)

    val implementationClass = (serviceXML \ "implementation" \ "@class").text

    // A non-integer init value throws NumberFormatException out of this method.
    val init = asOption(serviceXML \ "@init")
      .map(_.text.toInt)

    val services = (serviceXML \ "service" \ "provide")
      .toList
      .map(_ \ "@interface" text)

    val requiredDeps = (serviceXML \ "reference").toList.map { reference =>

      val referenceName = reference \ "@name" text
      val cardinality = reference \ "@cardinality" text
      val ifaceName = reference \ "@interface" text

      lazy val methodBind = asOption(reference \ "@bind")
        .map(_.text)
        .map(MethodBind)
      lazy val constructorParam = asOption(reference \ "@parameter")
        .map(_.text.toInt)
        .map(ConstructorParameter)
      lazy val fieldBind = asOption(reference \ "@field")
        .map(_.text)
        .map(Field)

      // The precedence is bind, then parameter, then field. Because they are lazy, a later
      // attribute is only parsed when the earlier ones are absent, so a non-numeric parameter is
      // ignored if bind is present. If none is present the error is logged and the reference is
      // kept as Invalid instead of failing the whole component.
      val injectionType = (methodBind
        orElse constructorParam
        orElse fieldBind)
        .fold[InjectionType](
        ifEmpty = {
          logger.error(new IllegalArgumentException(s"Invalid injection type for reference '$referenceName' in '${reference.toString}'"))
          Invalid
        }
      )(identity)

      new DependencyInfo(injectionType, ifaceName, classLoader, referenceName, cardinality)
    }

    val eventTopics = asOption(serviceXML \ "property" filter (node => (node \ "@name").text == "event.topics"))
      .map { eventTopicsNode =>
        asOption(eventTopicsNode \ "@value")
          .map(_.text)
          .map(List(_))
          .getOrElse {
            // Without a value attribute the topics come from the element body, one per line, each
            // trimmed; for example "a/b\n  c/d" gives List("a/b", "c/d").
            eventTopicsNode.text.trim.split("\\n").toList.map(_.trim)
          }
      }
      .getOrElse(List.empty)

    ComponentData(
      implementationClass,
      services,
      activate,
      requiredDeps,
      eventTopics,
      init)
  }

  /**
    * Executes the function passing the given closable instance as input parameter.
    * the closable instance is guaranteed to be closed.
    */
  private def using[A <: AutoCloseable, B](resource: A)(f: A => B): B =
    try {
      f(resource)
    } finally {
      resource.close()
    }

  /**
    * Filter the string so empty strings are converted to none and nonempty to some
    */
  private def asOption(s: String): Option[String] =
    // A null string also becomes None.
    Option(s).filter(_.nonEmpty)

  /**
    * Filter the node sequence so empty sequences are converted to none and nonempty to some
    */
  private def asOption(ns: NodeSeq): Option[NodeSeq] =
    Option(ns).filter(_.nonEmpty)

  /**
    * Converts the url to a file; urls with an authority part are converted through their scheme specific part.
    */
  private def urlToFile: URL => File = url => {
    val uri: URI = url.toURI
    // new File(URI) rejects URIs with an authority part, so for those the scheme-specific part is
    // used as the path instead.
    Option(uri.getAuthority)
      .fold(new File(uri)) { _ =>
        new File(uri.getSchemeSpecificPart)
      }
  }

  /**
    * Reads the manifest of the jar located at the specified file location, and reads the value of the
    * attribute matching the attribute name passed as parameter.
    *
    * @param attrName     the name of the manifest attribute
    * @param maybeJarUrl the url of the jar
    * @return The attribute value, or None if not found
    */
  private[internal] def readManifestAttribute(attrName: String, maybeJarUrl: URL)(implicit logger: Logger): Option[String] = {

    val jar = {
      if (maybeJarUrl.getPath.endsWith(".jar")) {
        logger.verbose(s"Reading manifest attribute $attrName from $maybeJarUrl ...")
        Right(maybeJarUrl)
      } else {
        Left(new RuntimeException(s"${maybeJarUrl.toString} is not a jar file."))
      }
    }
    val file = jar.map(urlToFile)
    // A Right holding a directory or a missing path becomes a Left here, so JarFile is only opened
    // on an existing regular file.
    val existingFile = file.ensure (new RuntimeException(s"${maybeJarUrl.toString} is not an existing file.")){f =>
      !f.isDirectory && f.exists()
    }

    val value = for {
      file <- existingFile
      jarFile <- Either.catchNonFatal(new JarFile(file))
      attrValue <- Either.catchNonFatal {
        using(jarFile) { _ =>
          for {
            manifest <- Either.catchNonFatal(jarFile.getManifest)
            attrValueOption = for {
              m <- Option(manifest)
              attrValue <- Option(m.getMainAttributes.getValue(attrName))
            } yield attrValue
            // A jar without a manifest and a manifest without the attribute both end up as this same
            // Left.
            attrValue <- Either.fromOption(attrValueOption, new IllegalArgumentException(s"manifest attribute $attrName not found. Either missing manifest or attribute not present"))
          } yield attrValue
        }
      }.flatten
    } yield attrValue

    def getCause(t: Throwable): Throwable = {
      // This follows the cause chain to its deepest throwable. The log line adds that cause's
      // message only when it differs from the top-level error.
      Option(t.getCause).fold(t)(getCause)
    }

    value match {
      case Right(success) =>
        Some(success)
      case Left(t: Throwable) =>
        val rootCause = getCause(t)
        val causeMsg = if (rootCause == t) "" else s" Caused by ${rootCause.getMessage}."
        logger.verbose(s"Could not read attribute $attrName from ${maybeJarUrl.toString}: ${t.getMessage}.$causeMsg")
        None
    }
  }

  private val OSGI_DIR = "OSGI-INF"

  /**
    * @return List of names of xml files in OSGI-INF dir, relative to the parent directory,
    *         or None if the directory could not be read or has no xml files
    */
  def readOsgiFiles(path: String): Option[List[String]] = {
    val osgiDir = new File(path, OSGI_DIR)
    // listFiles returns null when the directory is missing or unreadable. That null and an empty
    // array both become None.
    Option(osgiDir.listFiles(((file: File) => file.getName.endsWith(".xml")): FileFilter))
      .filter(_.nonEmpty)
      .map(_.map(OSGI_DIR + "/" + _.getName).toList)
  }
}
