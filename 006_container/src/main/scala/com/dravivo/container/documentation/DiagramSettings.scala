/*
 * Holds diagram options and rewrites a list of Dot statements. run first drops nodes, edges and
 * assignments whose ids match an exclude filter, and appends one red box that lists the filters;
 * it then puts the extra statements in front. The with-methods return copies with the new values
 * appended, and the companion's apply gives empty extras and filters with both flags true.
 */
package com.dravivo.container.documentation

import com.dravivo.container.documentation.Dot.{ _ }

case class DiagramSettings(
    extraStatements: Seq[Dot.Statement],
    excludeFilter:   Seq[String],
    keepDot:         Boolean,
    generatePng:     Boolean
) {

  private val removeExcluded = (statements: Seq[Statement]) => {
    val filtered     = statements.filterNot(excludeExists)
    val maybeExclude = if (excludeFilter.nonEmpty) {
      val excludes = excludeFilter.mkString("\n")
      Some(
        RawStatement(
          s""""excluded" [
             |    style="filled"
             |    shape=box
             |    color=red
             |    fillcolor=lightgray
             |    label="Excluded from diagram:\n\n${excludes}"
             |  ];"""
            .stripMargin
        )
      )
    } else
      None

    maybeExclude.fold(filtered)(filtered :+ _)
  }

  private val addExtras = (statements: Seq[Statement]) => {
    extraStatements ++ statements
  }

  def withExtraStatements(statements: Seq[Statement]): DiagramSettings =
    this.copy(extraStatements = this.extraStatements ++ statements)

  def withExcludes(excludes: Seq[String]): DiagramSettings =
    this.copy(excludeFilter = this.excludeFilter ++ excludes.map(_.toLowerCase))

  /**
   * compose runs removeExcluded first, so extra statements are never filtered and come before the
   * rest. For example, with excludes Seq("db"), Node("MyDb") is dropped and the box is added.
   */
  def run(statements: Seq[Dot.Statement]): Seq[Dot.Statement] = {
    (addExtras compose
      removeExcluded)(statements)
  }

  /**
   * Ids are lowercased before the substring test, and raw statements are always kept.
   */
  private def excludeExists(value: Dot.Statement): Boolean = excludeFilter.exists(f =>
    value match {
      case Node(id, _)          => id.toLowerCase.contains(f)
      case Edge(id1, id2, _)    => id1.toLowerCase.contains(f) || id2.toLowerCase.contains(f)
      case Assignment(id1, id2) => id1.toLowerCase.contains(f) || id2.toLowerCase.contains(f)
      case _: RawStatement      => false
    }
  )

}

object DiagramSettings {
  def defaultSettings(): DiagramSettings =
    DiagramSettings(extraStatements = Seq.empty, excludeFilter = Seq.empty, keepDot = true, generatePng = true)

  def apply(): DiagramSettings = defaultSettings()
}
