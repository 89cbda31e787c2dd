/*
 * Turns OQL query objects into DB2 SQL text by overriding hooks of OqlRenderer. A non-union query
 * is built in a fixed order: select list, FROM, joins, WHERE, GROUP BY, HAVING, ORDER BY with
 * subquery terms dropped, OFFSET/FETCH FIRST, then an optional FOR UPDATE. In a union, each part
 * is a full query in parentheses, and ordering and limits for the whole union come once from the
 * main part. Booleans become the literals 1 and 0 and are wrapped in CASE wherever a condition
 * stands in a value position. Date part and date difference functions pass their columns through a
 * schema-qualified conversion function built from schemaName.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.db2

import com.dravivo.basis.connectionbus.requests.types.GetRequest
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.connections.jdbc.implementations.db2.DB2DdlRenderer.ToLocalDateTimeFunctionName
import com.dravivo.connectionbus.connections.jdbc.rendering.rendersnippets.ISelectorLocationRenderer
import com.dravivo.connectionbus.connections.jdbc.rendering.{OqlRenderer, QueryStringBuilder}
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.retrieve.query.oql.DatePartType._
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm.WhereTermOperatorType
import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.connectionbus.util.SqlWriter
import com.dravivo.logging.ILogNode

import java.text.SimpleDateFormat
import scala.jdk.CollectionConverters._

class DB2Renderer(mapper: Mapper, schemaName: => String, logNode: ILogNode) extends OqlRenderer('\"', '\"', mapper) with SqlWriter {

  import DB2Renderer._

  useILikeWorkaround = true

  /**
   * Both identifier quote strings come from the double quote characters passed to OqlRenderer.
   */
  override val idCloseChar: String = identifierClosingQuote.toString
  override val idOpenChar: String = identifierOpeningQuote.toString

  /**
   * The order-by terms are filtered once, and the same filtered object feeds both the keyword and
   * the term rendering, so the two always agree. The lock clause is appended last, after
   * OFFSET/FETCH.
   */
  override def renderNonUnionQuery(builder: QueryStringBuilder, query: SelectQuery): Unit = {
    val validOrderByTerms = filterOrderByTerms(query.getOrderByTerms)
    renderCleanQuery(query, builder)
    renderOrderBy(builder, validOrderByTerms)
    renderOrderByTerms(builder, validOrderByTerms)
    renderLimitClause(builder, query)
    renderForUpdate(builder, query.getLockType)
  }

  private def renderCleanQuery(query: SelectQuery, selectBuilder: QueryStringBuilder): Unit = {
    renderSelect(selectBuilder, query.isDistinct)

    // if query have (order by associated attribute) and (distinct),
    // add associated attributes(order by part) to select statement.
    val allSelectColumns = getSelectColumns(query)
    // The select list may hold extra order-by columns from getSelectColumns when the query is
    // DISTINCT.
    renderSelectColumns(selectBuilder, allSelectColumns, true)
    renderFromClause(selectBuilder, query.getFrom)
    renderJoinClause(selectBuilder, query.getJoin)
    renderWhere(selectBuilder, query.getWhere)
    renderWhereClause(selectBuilder, query.getWhere)
    renderGroupBy(selectBuilder, query.getGroupColumns)
    renderGroupByTerms(selectBuilder, query.getGroupColumns)
    renderHaving(selectBuilder, query.getHaving)
    renderWhereClause(selectBuilder, query.getHaving)
  }

  /**
   * OFFSET is emitted only for a positive offset, and FETCH FIRST only for a positive limit. With
   * a positive offset and no usable limit, the limit becomes Long.MaxValue minus the offset. For
   * example, offset 20 with a null limit renders OFFSET 20 ROWS FETCH FIRST 9223372036854775787
   * ROWS ONLY. With neither value, nothing is appended. OFFSET always comes before FETCH FIRST.
   */
  private def renderLimitClause(sb: QueryStringBuilder, query: SelectQuery): Unit = {
    val mayBeOffset = Option(query.getOffset).filter(_ > 0)
    val mayBeLimit = Option(query.getLimit).filter(_ > 0).orElse {
      def calculateLimit(offset: Long): Long = Long.MaxValue - offset

      mayBeOffset.map(calculateLimit)
    }
    mayBeOffset.foreach { offset =>
      sb.append(" OFFSET ")
      super.renderExpression(sb, ValueUnknown.getInstanceWithValue(offset))
      sb.append(" ROWS")
    }
    mayBeLimit
      .foreach { limit =>
        sb.append(" FETCH FIRST ")
        super.renderExpression(sb, ValueUnknown.getInstanceWithValue(limit))
        sb.append(" ROWS ONLY")
      }
  }

  /**
   * Returns the query's own SelectColumns object when nothing needs adding. Otherwise it builds a
   * new SelectColumns with the original columns followed by the extra ones, keeping the original
   * distinct flag.
   */
  private def getSelectColumns(query: SelectQuery): SelectColumns = {
    val originalSelectColumns: SelectColumns = query.getSelectColumns
    val moreSelectColumns = columnsToAdd(query)
    // add additional select columns to original select statement, if there exists
    moreSelectColumns.map(a => new SelectColumns((originalSelectColumns.asScala.toList ++ a): _*).setDistinct(originalSelectColumns.isDistinct)).getOrElse(originalSelectColumns)
  }

  /**
   * Extra columns are needed only for a DISTINCT query with order-by terms. It reads the
   * unfiltered order-by terms, so it skips SubQuery fields itself, and it skips fields the select
   * list already contains by equality. It yields None rather than an empty list, so the caller can
   * reuse the original list.
   */
  private def columnsToAdd(query: SelectQuery): Option[List[SelectColumn]] = {
    val orderByTerms: List[OrderByTerm] = Option(query.getOrderByTerms).map(_.asScala.toList).getOrElse(List.empty)
    if (!query.isDistinct || orderByTerms.isEmpty) {
      // no additional select statements are needed
      None
    } else {
      val selectColumns = query.getSelectColumns
      val columnsToAdd = orderByTerms.map(_.getField).filterNot(_.isInstanceOf[SubQuery]).filterNot(selectColumns.contains(_))
      if (columnsToAdd.nonEmpty) Some(columnsToAdd) else None
    }
  }

  /**
   * Unknown-value select items of String, Long, Decimal or Float type are wrapped in a CAST to
   * give the column a concrete DB2 type. Every other column uses the parent rendering.
   */
  override protected def renderSelectColumn(builder: QueryStringBuilder, col: SelectColumn, useAS: Boolean): Unit = {
    def renderCastValueUnknown(vu: ValueUnknown, castType: String): Unit = {
      builder.append("CAST(")
      renderExpression(builder, vu)
      builder.append(s" AS $castType)")
    }

    val primitiveType = col.getPrimitiveType
    col match {
      case vu: ValueUnknown if PrimitiveType.String.equals(primitiveType) => renderCastValueUnknown(vu, "VARCHAR")
      case vu: ValueUnknown if PrimitiveType.Long.equals(primitiveType) => renderCastValueUnknown(vu, "BIGINT")
      case vu: ValueUnknown if PrimitiveType.Decimal.equals(primitiveType) =>
        val bigDecimalValue = vu.getParameterValue.asInstanceOf[java.math.BigDecimal]
        if (bigDecimalValue == null) renderCastValueUnknown(vu, "DECIMAL")
        else {
          // The precision counts the integer digits, clamped at 0, plus the non-negative scale.
          // For 123.45 (precision 5, scale 2) this gives DECIMAL(5, 2), for 0.001 (precision 1,
          // scale 3) DECIMAL(3, 3), and for 1.2E+3 (precision 2, scale -2) DECIMAL(4, 0).
          val scale = math.max(bigDecimalValue.scale(), 0)
          renderCastValueUnknown(vu, s"DECIMAL(${math.max(bigDecimalValue.precision() - bigDecimalValue.scale(), 0) + scale}, $scale)")
        }
      case vu: ValueUnknown if PrimitiveType.Float.equals(primitiveType) => renderCastValueUnknown(vu, "FLOAT")
      case _ => super.renderSelectColumn(builder, col, useAS)
    }
  }

  /**
   * Only ordering and limits are rendered here; no lock clause follows a union.
   */
  override def renderUnionMainPart(queryStringBuilder: QueryStringBuilder, query: SelectQuery): Unit = {
    val validOrderByTerms = filterOrderByTerms(query.getOrderByTerms)
    renderOrderBy(queryStringBuilder, validOrderByTerms)
    renderOrderByTerms(queryStringBuilder, validOrderByTerms)
    renderLimitClause(queryStringBuilder, query)
  }

  /**
   * Each part goes through renderNonUnionQuery, so a part keeps its own ORDER BY, limit and lock
   * clause inside the parentheses.
   */
  override def renderUnionQueryPart(queryStringBuilder: QueryStringBuilder, query: SelectQuery): Unit = {
    queryStringBuilder.append('(')
    renderNonUnionQuery(queryStringBuilder, query)
    queryStringBuilder.append(')')
  }

  override def renderFromClause(builder: QueryStringBuilder, fromClause: FromClause): Unit = {
    // DB2 requires a FROM clause, even if selecting simple expressions, because oql allows not to add a from clause, five value from db expressions
    // FROM SYSIBM.SYSDUMMY1 - special one-row, one-column table
    Option(fromClause) match {
      case Some(a) => super.renderFromClause(builder, a)
      case None => builder.append(" FROM SYSIBM.SYSDUMMY1")
    }
  }

  /**
   * A null input is returned as null. Terms ordering by a SubQuery are logged and dropped. The
   * remaining terms are folded, in their original order, into a new OrderByTerms, so the caller's
   * object is not mutated.
   */
  private def filterOrderByTerms(orderByTerms: OrderByTerms): OrderByTerms = {
    def warn(sc: OrderByTerm): Unit = logNode.warn(
      "Ordering by associated attribute is not supported by DB2. " +
        s"Skipping order by ${sc.getField.toString} associated attribute."
    )

    if (orderByTerms == null) {
      return null
    }

    val (invalid, valid) = orderByTerms.asScala.partition(_.getField.isInstanceOf[SubQuery])

    invalid.foreach(warn)

    valid.foldLeft(new OrderByTerms) { (x, y) => x.addTerm(y) }
  }

  /**
   * The anonymous renderer checks each order-by field before it is written out.
   */
  override def renderOrderByTerms(builder: QueryStringBuilder, orderByTerms: OrderByTerms, reversed: Boolean): Unit = {
    val selectorLocationRenderer = new ISelectorLocationRenderer() {
      override def renderOrderByTermField(builder: QueryStringBuilder, selectColumn: SelectColumn): Unit = {
        // A meta length of 0, or one above DB2Mapper.MaxVarcharLength, counts as unlimited. A
        // selector with no meta primitive skips the check.
        def isNClob(a: Int) = a == 0 || a > DB2Mapper.MaxVarcharLength

        selectColumn match {
          case sl: SelectorLocation if PrimitiveType.String == sl.getPrimitiveType
            && Option(sl.getMetaPrimitive).map(_.getLength).exists(isNClob) =>
            throw new ConnectionBusRuntimeException(s"Sorting on the following unlimited string expression is unsupported: $selectColumn")

          case _ => // ok
        }
        // An aliased column is ordered by its quoted alias, and any other column by its full
        // expression.
        Option(selectColumn.getAlias) match {
          case Some(alias) => renderIdentifier(builder, alias)
          case _ => renderExpression(builder, selectColumn)
        }
      }
    }
    renderOrderByTerms(builder, selectorLocationRenderer, orderByTerms, reversed)
  }

  /**
   * Only a nextvalue call with exactly one ValueString argument becomes NEXT VALUE FOR the
   * sequence. Any other name or argument shape falls back to the parent.
   */
  override def renderExtendedFunction(builder: QueryStringBuilder, expr: ExtendedFunction): Unit = (expr.getFunctionName, expr.asScala.toList) match {
    case ("nextvalue", List(sequenceName: ValueString)) =>
      builder.append(sql"NEXT VALUE FOR `${sequenceName.getValue}")
    case _ => super.renderExtendedFunction(builder, expr)
  }

  override protected[db2] def renderCastFunction(builder: QueryStringBuilder, expr: ExtendedFunction): Unit = {
    expr.asScala.toList match {
      // Only a DateTime selector cast to a String type gets VARCHAR_FORMAT with a microsecond
      // pattern. Every other cast uses the parent rendering.
      case List(location: SelectorLocation, dataType: DataType) if PrimitiveType.DateTime == location.getPrimitiveType
        && PrimitiveType.String == dataType.toPrimitiveType =>
        builder.append("VARCHAR_FORMAT(")
        renderExpression(builder, location)
        builder.append(", 'YYYY-MM-DD HH24:MI:SS.NNNNNN')")

      case _ => super.renderCastFunction(builder, expr)
    }
  }

  /**
   * Exactly two arguments are required, and any other count throws. The second argument is cast to
   * INTEGER, so DB2 receives an integer rounding precision.
   */
  override protected[db2] def renderRoundFunction(builder: QueryStringBuilder, expr: ExtendedFunction): Unit = {
    expr.getSelectColumnsIterator.asScala.toList match {
      case List(sc, vu) =>
        builder.append("ROUND(")
        renderExpression(builder, sc)
        builder.append(", CAST(")
        renderExpression(builder, vu)
        builder.append(" AS INTEGER))")
      case _ => throw new ConnectionBusRuntimeException("Invalid parameters for round function!")
    }
  }

  /**
   * Because schemaName is by-name and this val is lazy, the schema is read on first use and the
   * result is kept for the renderer's lifetime.
   */
  lazy val qualifiedToLocalDateTimeFunctionName: String = sql"`$schemaName.`$ToLocalDateTimeFunctionName"

  /**
   * The column is first converted with the qualified function and the literal timeZoneId. For
   * MONTH with UTC this renders EXTRACT(MONTH FROM <qualified name>(col, 'UTC')). WEEK uses the
   * WEEK( function instead of EXTRACT, and the final two parentheses close both calls. DAYOFYEAR
   * maps to DOY and WEEKDAY to DOW. Any other type throws.
   */
  override def renderDatePartFunction(builder: QueryStringBuilder, datePartType: DatePartType, selectColumn: SelectColumn, timeZoneId: String): Unit = {
    def extractFunction(dp: String): QueryStringBuilder = {
      def partialExtractFunction(dp: String) = dp match {
        case "WEEK" => dp + "("
        case _ => s"EXTRACT($dp FROM "
      }

      builder.append(partialExtractFunction(dp))
      builder.append(s"$qualifiedToLocalDateTimeFunctionName(")
      renderExpression(builder, selectColumn)
      builder.append(s", '$timeZoneId'))")
    }

    datePartType match {
      case YEAR => extractFunction(datePartType.toString)
      case QUARTER => extractFunction(datePartType.toString)
      case MONTH => extractFunction(datePartType.toString)
      case WEEK => extractFunction(datePartType.toString)
      case DAY => extractFunction(datePartType.toString)
      case HOUR => extractFunction(datePartType.toString)
      case MINUTE => extractFunction(datePartType.toString)
      case SECOND => extractFunction(datePartType.toString)
      case MILLISECOND => extractFunction(datePartType.toString)

      case DAYOFYEAR => extractFunction("DOY")
      case WEEKDAY => extractFunction("DOW")

      case t => throw new ConnectionBusRuntimeException(s"Unknown date part type $t")
    }
  }

  override def renderDateDiffFunction(builder: QueryStringBuilder,
                                      datePartType: DatePartType,
                                      start: SelectColumn,
                                      end: SelectColumn,
                                      timeZoneId: String): Unit = {
    // Each call appends the column's parameter values to the outer builder again. Calls must
    // therefore happen in the same order as the text they produce, so placeholders and values stay
    // aligned.
    def withTZ(column: SelectColumn): String = {
      // render the column separately and carry its parameter values over to the outer builder
      val localBuilder = new QueryStringBuilder
      renderExpression(localBuilder, column)
      localBuilder.getParameterValues.asScala.foreach(builder.addParameterValue)
      sql"$qualifiedToLocalDateTimeFunctionName($localBuilder, '$timeZoneId')"
    }

    def absBetweenDiff(datePartType: DatePartType): String = {
      // Builds the DB2 name by suffixing S_BETWEEN, for example YEAR gives YEARS_BETWEEN. ABS
      // makes the result independent of argument order.
      sql"ABS(${datePartType}S_BETWEEN(${withTZ(start)}, ${withTZ(end)}))"
    }

    def absMilliSecondDiff: String = {
      // Adding 1000000 before MOD keeps the argument non-negative. For start at .250000 seconds
      // and end at .750000 with start not earlier, MOD(250000 - 750000 + 1000000, 1000000) =
      // 500000, and dividing by 1000 gives 500. Interpolation evaluates withTZ left to right,
      // matching the text order.
      sql"(CASE WHEN ${withTZ(start)} >= ${withTZ(end)} THEN MOD(MICROSECOND(${withTZ(start)}) - MICROSECOND(${withTZ(end)}) + 1000000, 1000000) ELSE MOD(MICROSECOND(${withTZ(end)}) - MICROSECOND(${withTZ(start)}) + 1000000, 1000000) END) / 1000"
    }

    def renderDateDiff: String = {
      datePartType match {
        // Quarters are counted in months and divided later. WEEKDAY, DAYOFYEAR and DAY all count
        // days.
        case QUARTER =>
          absBetweenDiff(MONTH)
        case WEEKDAY | DAYOFYEAR | DAY =>
          absBetweenDiff(DAY)
        case t => absBetweenDiff(t)
      }
    }

    def floor(expression: String): String = {
      s"FLOOR($expression)"
    }

    def castToBigInt(value: String): String = {
      s"(CAST($value AS BIGINT) * 1000)"
    }

    datePartType match {
      case YEAR | WEEK | WEEKDAY | DAYOFYEAR | DAY | HOUR | MINUTE | SECOND =>
        builder.append(renderDateDiff)

      case MONTH =>
        builder.append(floor(renderDateDiff))

      case QUARTER =>
        // The floored month count is divided by 3 as appended text, with no second FLOOR.
        builder.append(floor(renderDateDiff)).append(" / 3")

      case MILLISECOND =>
        // The whole-second difference times 1000 is rendered first, so its parameters come before
        // those of the sub-second part.
        builder
          .append(castToBigInt(absBetweenDiff(SECOND)))
          .append(" + ")
          .append(absMilliSecondDiff)

      case t => throw new ConnectionBusRuntimeException(s"Unknown date part type $t")
    }
  }

  override protected[db2] def renderCaseExpr(builder: QueryStringBuilder, expr: CaseExpr): Unit = {
    def renderPrefixWithExpression(prefix: String, col: SelectColumn): Unit = {
      builder.append(prefix)
      renderExpression(builder, col)
    }

    // A literal boolean condition is rewritten as an equality with true, which renders as a
    // comparison of 1/0 literals.
    def renderWhenClause(when: CaseExpr#WhenClause): Unit = {
      val whenExprForDB2 = when.getWhenExpr match {
        //CASE WHEN TRUE ... is not allowed, only CASE WHEN 0..1 = 1 or CASE WHEN 1 = 0..1 etc
        case b: ValueBoolean =>
          new WhereTerm(WhereTermOperatorType.EQUAL, b, ValueBoolean.getInstanceTrue)
        case other => other
      }

      renderPrefixWithExpression(prefix = " WHEN ", whenExprForDB2)
      renderPrefixWithExpression(prefix = " THEN ", when.getThenExpr)
    }

    builder.append("CASE")
    // Switch and else expressions are optional; a null one is skipped, giving a searched CASE or a
    // CASE without ELSE.
    Option(expr.getSwitchExpr).foreach(renderPrefixWithExpression(prefix = " ", _))
    expr.getWhenClauses.asScala.foreach(renderWhenClause)
    Option(expr.getElseExpr).foreach(renderPrefixWithExpression(prefix = " ELSE ", _))
    builder.append(" END")
  }

  override protected[db2] def renderExpression(builder: QueryStringBuilder, expr: ValueBoolean): Unit = {
    // Booleans render as the numeric literals 1 and 0, matching the constants used by the CASE
    // wrapping below.
    builder.append(if (expr.getValue) TrueString else FalseString)
  }

  override protected[db2] def renderExpression(builder: QueryStringBuilder, expr: ValueDate): Unit = {
    // - Since SimpleDateFormat is NOT thread safe and this method is called rather frequently, it is ok to create an inst here
    val renderedDate = "'%s'".format(new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss").format(expr.getValue))
    builder.append(renderedDate)
  }

  override protected def renderWhereTermLeftExpression(builder: QueryStringBuilder, term: WhereTerm): Boolean = {
    // A condition used as a comparison operand becomes CASE WHEN cond THEN 1 ELSE 0 END, so it
    // compares as a value. The parent's boolean result is passed back unchanged.
    val wrapInCaseExpression = term.getLeftElementField.isInstanceOf[WhereClauseItem]
    if (wrapInCaseExpression) {
      builder.append("(CASE WHEN ")
    }
    val result = super.renderWhereTermLeftExpression(builder, term)
    if (wrapInCaseExpression) {
      builder.append(s" THEN $TrueString ELSE $FalseString END)")
    }
    result
  }

  override protected def renderWhereTermRightExpression(builder: QueryStringBuilder, term: WhereTerm): Unit = {
    // This mirrors the left-hand wrapping, so a condition on either side of a term compares as 1
    // or 0.
    val wrapInCaseExpression = term.getRightElementField.isInstanceOf[WhereClauseItem]
    if (wrapInCaseExpression) {
      builder.append("(CASE WHEN ")
    }
    super.renderWhereTermRightExpression(builder, term)
    if (wrapInCaseExpression) {
      builder.append(s" THEN $TrueString ELSE $FalseString END)")
    }
  }

  private def renderForUpdate(builder: QueryStringBuilder, lockType: GetRequest.LockType): Unit = {
    // Only SkipLocksIfPossible emits FOR UPDATE; every other lock type adds nothing.
    if (lockType == GetRequest.SkipLocksIfPossible) {
      builder.append(" FOR UPDATE")
    }
  }
}

/**
 * Shared literals for rendered booleans; the CASE wrapping and boolean rendering both rely on
 * these two values.
 */
private object DB2Renderer {
  val TrueString = "1"
  val FalseString = "0"
}
