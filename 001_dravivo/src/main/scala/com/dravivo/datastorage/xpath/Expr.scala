package com.dravivo.datastorage.xpath

import com.dravivo.basis.connectionbus.requests.AggregateFunction

import scala.jdk.CollectionConverters._

/**
 * Syntax tree of an XPath query. The toString of every node gives XPath text back.
 */
sealed trait Expr {
  /** True when the expression or a nested predicate or parameter uses + - * div or mod. */
  def containsMathExpr: Boolean
}

case class MxPathQuery(pathExpr: PathExpr, aggregateFunction: Option[AggregateFunction]) {
  override def toString: String = {
    val path = "//" + pathExpr
    aggregateFunction.fold(path)(function => function.name.toLowerCase + "(" + path + ")")
  }
}

/**
 * One step of a path with its predicates; the following steps hang off subpath.
 */
case class PathExpr(identifier: String, predicates: List[Expr], subpath: Option[PathExpr]) extends Expr {
  def getExpressions: java.util.List[Expr] = predicates.asJava

  override def containsMathExpr: Boolean =
    predicates.exists(_.containsMathExpr) || subpath.exists(_.containsMathExpr)

  override def toString: String =
    identifier + predicates.map("[" + _ + "]").mkString + subpath.fold("")("/" + _)
}

case class BinaryExpr(lhs: Expr, operator: String, rhs: Expr) extends Expr {
  override def containsMathExpr: Boolean =
    BinaryExpr.MathOperators.contains(operator) || lhs.containsMathExpr || rhs.containsMathExpr

  override def toString: String = operand(lhs) + " " + operator + " " + operand(rhs)

  private def operand(expr: Expr): String = expr match {
    case _: BinaryExpr => "(" + expr + ")"
    case _ => expr.toString
  }
}

object BinaryExpr {
  val MathOperators: Set[String] = Set("+", "-", "*", "div", "mod")
}

case class UnaryExpr(expr: Expr) extends Expr {
  override def containsMathExpr: Boolean = expr.containsMathExpr

  override def toString: String = expr match {
    case _: BinaryExpr => "-(" + expr + ")"
    case _ => "-" + expr
  }
}

case class FunctionCallExpr(functionName: String, parameters: List[Expr]) extends Expr {
  def getParameters: java.util.List[Expr] = parameters.asJava

  override def containsMathExpr: Boolean = parameters.exists(_.containsMathExpr)

  override def toString: String = functionName + parameters.mkString("(", ", ", ")")
}

/**
 * value is a String, Long, Double or java.math.BigDecimal, or null for "empty".
 */
case class LiteralExpr(value: Any) extends Expr {
  override def containsMathExpr: Boolean = false

  override def toString: String = value match {
    case null => "empty"
    case s: String => "'" + s.replace("'", "''") + "'"
    case d: java.math.BigDecimal => d.toPlainString
    case other => other.toString
  }
}

case class VariableExpr(variableName: String) extends Expr {
  override def containsMathExpr: Boolean = false

  override def toString: String = "$" + variableName
}
