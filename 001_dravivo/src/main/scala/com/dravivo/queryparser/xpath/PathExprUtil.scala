package com.dravivo.queryparser.xpath

import com.dravivo.datastorage.xpath._

object PathExprUtil {
  /**
   * True when the expression reaches through a path of more than one step, which the converter
   * turns into joins.
   */
  def hasMoreSteps(expr: Expr): Boolean = expr match {
    case path: PathExpr => path.subpath.isDefined || path.predicates.exists(hasMoreSteps)
    case BinaryExpr(lhs, _, rhs) => hasMoreSteps(lhs) || hasMoreSteps(rhs)
    case UnaryExpr(operand) => hasMoreSteps(operand)
    case FunctionCallExpr(_, parameters) => parameters.exists(hasMoreSteps)
    case _ => false
  }

  /** True when some predicate of this step reaches through a path of more than one step. */
  def havePredicatesMoreSteps(step: PathExpr): Boolean = step.predicates.exists(hasMoreSteps)
}
