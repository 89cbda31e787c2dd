package com.dravivo.languages.mxpath.ast

import com.dravivo.datastorage.xpath.{BinaryExpr, Expr}

/**
 * The predicates of an XPath constraint, such as "[a = 1][b = 2]".
 */
case class MxPathConstraint(predicates: List[Expr]) {
  /**
   * Equal when both hold the same conditions in any order, whether written as separate predicates
   * or joined with "and".
   */
  def equalsIgnoreSequence(other: MxPathConstraint): Boolean =
    conditions.groupBy(identity).map { case (c, all) => c -> all.size } ==
      other.conditions.groupBy(identity).map { case (c, all) => c -> all.size }

  private def conditions: List[Expr] = predicates.flatMap(conjuncts)

  private def conjuncts(expr: Expr): List[Expr] = expr match {
    case BinaryExpr(lhs, operator, rhs) if operator.equalsIgnoreCase("and") => conjuncts(lhs) ++ conjuncts(rhs)
    case other => List(other)
  }
}
