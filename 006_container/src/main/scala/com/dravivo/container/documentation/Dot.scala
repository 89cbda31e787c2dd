package com.dravivo.container.documentation

import cats.implicits._
import cats.{Show, data}

private[documentation] object Dot {

  /**
   * ID is one of the following:
   *  - Any string of alphabetic ([a-zA-Z\200-\377]) characters, underscores
   *    ('_') or digits ([0-9]), not beginning with a digit;
   *  - a numeral [-]?(.[0-9]+ | [0-9]+(.[0-9]* )? );
   *  - any double-quoted string ("...").
   *
   * An ID is just a string. It does not have any internal structure. For example,
   * 1.0 and 1.00 are two different IDs.
   */
  type Id = String

  sealed trait Dot

  /**
   * A statement is one of the following:
   *    * A node statement
   *    * An edge statement
   *    * An assignment
   *    * A raw statement
   */
  sealed trait Statement extends Dot

  final case class Attribute(key: Id, value: String)

  /**
   * A node statement declares an ID, which must be unique within the graph in
   * which it appears. A node statement may include attributes to be associated
   * with the node.
   */
  final case class Node(id: Id, attrs: Seq[Attribute]) extends Statement

  object Node {
    def apply(id: Id): Node = Node(id, Seq.empty)
  }

  /**
   * An edge statement connects two nodes. Attributes may be attached to edge
   * statements.
   */
  final case class Edge(id1: Id, id2: Id, attrs: Seq[Attribute]) extends Statement

  object Edge {
    def apply(id1: Id, id2: Id): Edge = Edge(id1, id2, Seq.empty)
  }

  /**
   * An assignments has the form ID1=ID2, with semantics that ID2 replaces ID1
   * as an attribute for all statements appearing after this assignment in the
   * current scope.
   */
  final case class Assignment(id1: Id, id2: Id) extends Statement

  final case class RawStatement(string: String) extends Statement

  final case class Digraph(id: Id, statements: Seq[Statement])

  implicit val showAttribute: Show[Attribute] = Show.show { attr =>
    s"${attr.key}=${attr.value};"
  }

  implicit val showNode: Show[Node] = Show.show { node =>
    val validId = Id.safe(node.id)
    s"$validId;"
  }
  implicit val showEdge: Show[Edge] = Show.show { edge =>
    val validId1 = Id.safe(edge.id1)
    val validId2 = Id.safe(edge.id2)
    s"${validId1.show} -> ${validId2.show};"
  }

  implicit val showIdAssignment: Show[Assignment] = Show.show {
    case Assignment(id1, id2) =>
      val validId1 = Id.safe(id1)
      val validId2 = Id.safe(id2)
      s"$validId1=$validId2;"
  }

  /**
   * Emitted verbatim with no id check, so the caller must supply complete DOT text, including any
   * trailing semicolon.
   */
  implicit val showIdRawAssignment: Show[RawStatement] = Show.show { stmt => stmt.string }

  implicit val showStatement: Show[Statement] = Show.show {
    case stmt: Node => stmt.show
    case stmt: Edge => stmt.show
    case stmt: Assignment => stmt.show
    case stmt: RawStatement => stmt.show
  }

  implicit val showDigraph: Show[Digraph] = Show.show { digraph =>
    val stmts = digraph.statements.map(_.show)
    // Node a, then b, render as `digraph "g" {`, then `a;`, `b;` and `}`, each on its own line.
    stmts.mkString(s"""digraph "${digraph.id}" {\n""", "\n", "\n}")
  }

  object Id {

    /**
     * Returns the id unchanged when it is a valid DOT ID, otherwise wraps it in quotes.
     */
    def safe(id: Id): Id = validate(id).fold(escape, identity)

    // An id is invalid only when every rule rejects it; the first rule's error is returned then.
    private[documentation] def validate(id: Id): Either[IdError, Id] = {
      val errors = allRules.map(_(id)).filter(_.isLeft)

      // Every rule is tried, so an id passing any single rule is kept as is. Only when all three
      // fail is the first error, always Rule1Error, used to quote the id.
      if (errors.size == NumberOfRules)
        errors.headOption.fold(id.asRight[IdError])(identity)
      else
        id.asRight
    }

    private val validateRule1: Id => Either[IdError, Id] = { id =>
      def startsWithDigit(s: String): Boolean = s.headOption.exists(x => x.isDigit)

      // Needed because forall is true on an empty string. An empty id fails every rule and is
      // rendered as two quotes.
      if (id.isEmpty) {
        Rule1Error(id).asLeft
      }
      else if (startsWithDigit(id)) {
        Rule1Error(id).asLeft
      }
      else {
        val isValid = id.forall { c =>
          c.isLetterOrDigit || c == '_'
        }

        if (isValid) id.asRight
        else {
          Rule1Error(id).asLeft
        }
      }
    }

    private val validateRule2: Id => Either[IdError, Id] = { id =>
      // Accepts "-1.5", ".5" and "3.", but rejects "1.2.3" and "-", which then get quoted.
      if (id.matches("""[-]?(\.[0-9]+|[0-9]+(\.[0-9]*)?)""")) id.asRight
      else Rule2Error(id).asLeft
    }

    private val validateRule3: Id => Either[IdError, Id] = { id =>
      // The length check keeps a lone quote character, which both starts and ends with a quote,
      // from counting as already quoted.
      if (id.startsWith("\"") && id.size > 2 && id.endsWith("\"")) id.asRight
      else Rule3Error(id).asLeft
    }

    private def allRules: data.NonEmptyList[Id => Either[IdError, Id]] = data.NonEmptyList.of(
      validateRule1,
      validateRule2,
      validateRule3
    )

    /**
     * Validate compares the error count with this number, so adding a rule to allRules keeps the
     * all-rules-failed test correct.
     */
    private val NumberOfRules = allRules.size

    private def escape(idError: IdError): Id = {
      def addQuotes: Id => Id = id => "\"" + id + "\""

      addQuotes(idError.id)
    }

    sealed trait IdError {
      val id: Id
    }

    private case class Rule1Error(override val id: Id) extends IdError

    private case class Rule2Error(override val id: Id) extends IdError

    private case class Rule3Error(override val id: Id) extends IdError
  }
}
