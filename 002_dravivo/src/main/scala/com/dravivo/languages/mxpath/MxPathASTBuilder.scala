package com.dravivo.languages.mxpath

import com.dravivo.languages.mxpath.ast.MxPathConstraint

/**
 * XPath constraints of access rules, parsed by the query parser's XPath parser.
 */
object MxPathASTBuilder {
  def buildMxPathConstraintAST(constraint: String): MxPathConstraint =
    MxPathConstraint(new com.dravivo.queryparser.xpath.MxPathASTBuilder().buildMxPathConstraintAST(constraint))
}
