package com.dravivo.queryparser.xpath

import com.dravivo.basis.connectionbus.requests.AggregateFunction
import com.dravivo.datastorage.xpath._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

/**
 * Parses XPath text into the syntax tree of com.dravivo.datastorage.xpath.
 *
 * A query is "//" followed by steps separated by '/', optionally wrapped in an aggregate such as
 * count(...). A step is a name (names may contain dots) with any number of predicates "[...]".
 * Predicates hold or/and, comparisons, + - * div mod, unary minus, parentheses, function calls,
 * $variables, string and number literals, "empty" and relative paths. "and" and "or" group to the
 * right, arithmetic groups to the left.
 */
class MxPathASTBuilder {
  def buildMxPathQueryAST(xpath: String): MxPathQuery = new MxPathParser(xpath).query()

  /** Parses a constraint, that is predicates only, such as "[a = 1][b/c = $x]". */
  def buildMxPathConstraintAST(constraint: String): List[Expr] = new MxPathParser(constraint).constraint()
}

private class MxPathParser(text: String) {
  private var pos = 0

  def query(): MxPathQuery = {
    skipSpace()
    val start = pos
    val aggregate =
      if (isNameStart(peek)) {
        val name = readName()
        skipSpace()
        if (peek == '(') {
          pos += 1
          Some(aggregateFunction(name))
        } else {
          pos = start
          None
        }
      } else None
    expect("//")
    val path = relativePath()
    if (aggregate.isDefined) expect(")")
    expectEnd()
    MxPathQuery(path, aggregate)
  }

  def constraint(): List[Expr] = {
    skipSpace()
    val result = predicates()
    expectEnd()
    result
  }

  private def aggregateFunction(name: String): AggregateFunction =
    AggregateFunction.values().find(_.name.equalsIgnoreCase(name)).getOrElse(fail("unknown aggregate function '" + name + "'"))

  private def relativePath(): PathExpr = {
    skipSpace()
    if (!isNameStart(peek)) fail("step name expected")
    val identifier = readName()
    val stepPredicates = predicates()
    skipSpace()
    val subpath =
      if (peek == '/' && peekAt(1) != '/') {
        pos += 1
        Some(relativePath())
      } else None
    PathExpr(identifier, stepPredicates, subpath)
  }

  private def predicates(): List[Expr] = {
    val result = List.newBuilder[Expr]
    skipSpace()
    while (peek == '[') {
      pos += 1
      result += orExpr()
      expect("]")
      skipSpace()
    }
    result.result()
  }

  private def orExpr(): Expr = {
    val lhs = andExpr()
    if (acceptWord("or")) BinaryExpr(lhs, "or", orExpr()) else lhs
  }

  private def andExpr(): Expr = {
    val lhs = comparison()
    if (acceptWord("and")) BinaryExpr(lhs, "and", andExpr()) else lhs
  }

  private def comparison(): Expr = {
    val lhs = additive()
    skipSpace()
    val operator = Seq("!=", "<=", ">=", "=", "<", ">").find(text.startsWith(_, pos))
    operator match {
      case Some(op) =>
        pos += op.length
        BinaryExpr(lhs, op, additive())
      case None => lhs
    }
  }

  private def additive(): Expr = {
    var result = multiplicative()
    skipSpace()
    while (peek == '+' || peek == '-') {
      val op = peek.toString
      pos += 1
      result = BinaryExpr(result, op, multiplicative())
      skipSpace()
    }
    result
  }

  private def multiplicative(): Expr = {
    var result = unary()
    var op = multiplicativeOperator()
    while (op.isDefined) {
      result = BinaryExpr(result, op.get, unary())
      op = multiplicativeOperator()
    }
    result
  }

  private def multiplicativeOperator(): Option[String] = {
    skipSpace()
    if (peek == '*') {
      pos += 1
      Some("*")
    } else if (acceptWord("div")) Some("div")
    else if (acceptWord("mod")) Some("mod")
    else None
  }

  private def unary(): Expr = {
    skipSpace()
    if (peek == '-') {
      pos += 1
      UnaryExpr(unary())
    } else primary()
  }

  private def primary(): Expr = {
    skipSpace()
    val c = peek
    if (c == '(') {
      pos += 1
      val result = orExpr()
      expect(")")
      result
    } else if (c == '\'' || c == '"') {
      LiteralExpr(readString(c))
    } else if (c.isDigit) {
      readNumber()
    } else if (c == '$') {
      pos += 1
      if (!isNameStart(peek)) fail("variable name expected")
      VariableExpr(readName())
    } else if (isNameStart(c)) {
      val start = pos
      val name = readName()
      skipSpace()
      if (peek == '(') {
        pos += 1
        FunctionCallExpr(name, arguments())
      } else if (name == "empty" && peek != '/' && peek != '[') {
        LiteralExpr(null)
      } else {
        pos = start
        relativePath()
      }
    } else fail("expression expected")
  }

  private def arguments(): List[Expr] = {
    skipSpace()
    if (peek == ')') {
      pos += 1
      Nil
    } else {
      val result = List.newBuilder[Expr]
      result += orExpr()
      skipSpace()
      while (peek == ',') {
        pos += 1
        result += orExpr()
        skipSpace()
      }
      expect(")")
      result.result()
    }
  }

  private def readString(quote: Char): String = {
    val sb = new StringBuilder
    pos += 1
    var closed = false
    while (!closed) {
      if (pos >= text.length) fail("unterminated string")
      val c = text.charAt(pos)
      pos += 1
      if (c == quote) {
        if (peek == quote) {
          sb.append(quote)
          pos += 1
        } else closed = true
      } else sb.append(c)
    }
    sb.toString
  }

  private def readNumber(): Expr = {
    val start = pos
    while (peek.isDigit) pos += 1
    var decimal = false
    if (peek == '.' && peekAt(1).isDigit) {
      decimal = true
      pos += 1
      while (peek.isDigit) pos += 1
    }
    var exponent = false
    if ((peek == 'e' || peek == 'E') &&
      (peekAt(1).isDigit || ((peekAt(1) == '+' || peekAt(1) == '-') && peekAt(2).isDigit))) {
      exponent = true
      pos += 2
      while (peek.isDigit) pos += 1
    }
    val number = text.substring(start, pos)
    if (exponent) LiteralExpr(java.lang.Double.valueOf(number))
    else if (decimal) LiteralExpr(new java.math.BigDecimal(number))
    else LiteralExpr(java.lang.Long.valueOf(number))
  }

  private def readName(): String = {
    val start = pos
    pos += 1
    while (isNamePart(peek) || (peek == '-' && isNameStart(peekAt(1)))) pos += 1
    text.substring(start, pos)
  }

  /** Accepts the word only when it stands alone, so "order" is no "or" operator. */
  private def acceptWord(word: String): Boolean = {
    skipSpace()
    if (text.startsWith(word, pos) && !isNamePart(peekAt(word.length))) {
      pos += word.length
      true
    } else false
  }

  private def isNameStart(c: Char): Boolean = c.isLetter || c == '_'

  private def isNamePart(c: Char): Boolean = c.isLetterOrDigit || c == '_' || c == '.'

  private def peek: Char = peekAt(0)

  private def peekAt(offset: Int): Char = if (pos + offset < text.length) text.charAt(pos + offset) else '\u0000'

  private def skipSpace(): Unit = while (peek.isWhitespace) pos += 1

  private def expect(token: String): Unit = {
    skipSpace()
    if (!text.startsWith(token, pos)) fail("'" + token + "' expected")
    pos += token.length
  }

  private def expectEnd(): Unit = {
    skipSpace()
    if (pos < text.length) fail("unexpected '" + text.substring(pos) + "'")
  }

  private def fail(message: String): Nothing =
    throw new DravivoRuntimeException("Invalid XPath '" + text + "': " + message + " at position " + pos)
}
