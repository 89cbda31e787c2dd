/*
 * Renders queries as SAP HANA SQL by overriding the base OQL renderer's hooks, and every method
 * appends its text in place to the QueryStringBuilder it is given. renderNonUnionQuery sets the
 * clause order, so the order of its calls is the order of the SQL text. Union parts that carry
 * ordering or paging are wrapped as SELECT * FROM (...), and the union-wide ORDER BY and LIMIT
 * come from renderUnionMainPart. Order-by terms whose field is a SubQuery are dropped before use,
 * and for DISTINCT queries the order-by fields are added to the select list. Date-part and
 * date-difference functions pass each column through renderTimeZoneSpecificDate, which converts it
 * from UTC unless the zone is "UTC".
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.saphana

import java.util.ListIterator

import com.dravivo.basis.connectionbus.requests.AggregateFunction
import com.dravivo.basis.connectionbus.requests.types.GetRequest
import com.dravivo.connectionbus.ConnectionBusRuntimeException

import scala.jdk.CollectionConverters._
import com.dravivo.connectionbus.connections.jdbc.rendering.{InvalidQueryException, OqlRenderer, QueryStringBuilder}
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.connectionbus.util.SqlWriter
import com.dravivo.logging.ILogNode

/**
 * Passes the double-quote character to OqlRenderer as both the opening and the closing identifier
 * quote.
 */
class SapHanaDmlRenderer(mapper: Mapper, logNode: ILogNode)
        extends OqlRenderer('"', '"', mapper)
                with SqlWriter {
    useILikeWorkaround = true
    /**
     * Both overrides give the same double-quote character as a String, taken from the quotes
     * passed to OqlRenderer.
     */
    override val idCloseChar: String = identifierClosingQuote.toString
    override val idOpenChar: String = identifierOpeningQuote.toString

    /**
     * Each clause is written as a keyword call followed by a body call, and HAVING reuses
     * renderWhereClause for its condition. The select list comes from getSelectColumns, so a
     * DISTINCT query may gain extra columns for its order-by fields.
     */
    override def renderNonUnionQuery(builder: QueryStringBuilder, query: SelectQuery): Unit = {
        renderSelect(builder, query.isDistinct)
        renderSelectColumns(builder, getSelectColumns(query), true)
        renderFromClause(builder, query.getFrom)
        renderJoinClause(builder, query.getJoin)
        renderWhere(builder, query.getWhere)
        renderWhereClause(builder, query.getWhere)
        renderGroupBy(builder, query.getGroupColumns)
        renderGroupByTerms(builder, query.getGroupColumns)
        renderHaving(builder, query.getHaving)
        renderWhereClause(builder, query.getHaving)

        // Filtered once and reused, so the ORDER BY keyword and its terms are rendered from the
        // same list, with SubQuery terms removed and a warning logged for each.
        val orderByTerms = filterOrderByTerms(query.getOrderByTerms)
        renderOrderBy(builder, orderByTerms)
        renderOrderByTerms(builder, orderByTerms)
        renderLimitOffset(builder, query.getLimit, query.getOffset)
        // The lock clause comes last, after LIMIT and OFFSET.
        renderForUpdate(builder, query.getLockType)
    }

    /**
     * Writes only the tail clauses that apply to the union as a whole; the individual parts are
     * rendered by renderUnionQueryPart.
     */
    override def renderUnionMainPart(builder: QueryStringBuilder, query: SelectQuery): Unit = {
        val validOrderByTerms = filterOrderByTerms(query.getOrderByTerms)
        renderOrderBy(builder, validOrderByTerms)
        renderOrderByTerms(builder, validOrderByTerms)
        renderLimitOffset(builder, query.getLimit, query.getOffset)
    }

    override def renderUnionQueryPart(builder: QueryStringBuilder, query: SelectQuery): Unit = {

        // Warnings are off here because renderNonUnionQuery filters the same terms again with
        // warnings on, so each skipped term is logged once. Option also absorbs a null result when
        // the query has no order-by terms.
        val orderBy = Option(filterOrderByTerms(query.getOrderByTerms, doWarn = false)).filter(_.size() > 0)
        // Zero or negative limit and offset count as absent, the same rule renderLimitOffset uses.
        val limit = Option(query.getLimit).filter(_ > 0)
        val offset = Option(query.getOffset).filter(_ > 0)

        // Union parts that have order by, limit or offset clauses are rendered
        // as SELECT * FROM (<subquery with these clauses>).
        if (orderBy.orElse(limit).orElse(offset).isDefined) {
            builder.append("SELECT * FROM (")
            // Inside the wrapper the part is rendered in full, so its ORDER BY, LIMIT and OFFSET
            // stay local to the subquery.
            this.renderNonUnionQuery(builder, query)
            builder.append(")")
        } else {
            renderNonUnionQuery(builder, query)
        }
    }

    /**
     * Example: SELECT DISTINCT a ORDER BY b gives the select list a, b. Order-by fields go after
     * the original columns in order, and fields that selectColumns.contains reports as present are
     * skipped. If nothing is added, the original SelectColumns object is returned unchanged.
     */
    private def getSelectColumns(query: SelectQuery): SelectColumns = {
        val originalSelectColumns = query.getSelectColumns

        def addToOriginalSelectColumns(a: List[SelectColumn]) =
            // Builds a new SelectColumns from the original columns plus the added ones and copies
            // the original distinct flag onto it.
            new SelectColumns(originalSelectColumns.asScala.toList ++ a: _*).setDistinct(originalSelectColumns.isDistinct)

        def additionalSelectColumns(query: SelectQuery): Option[List[SelectColumn]] = {
            val orderByTerms: List[OrderByTerm] = Option(query.getOrderByTerms).map((obt: OrderByTerms) => obt.asScala.toList).getOrElse(Nil)
            if (query.isDistinct && orderByTerms.nonEmpty) {
                val selectColumns: SelectColumns = query.getSelectColumns
                val columnsToAdd = orderByTerms.map(_.getField) filterNot selectColumns.contains
                if (columnsToAdd.nonEmpty) {
                    Some(columnsToAdd)
                } else {
                    None
                }
            } else {
                None
            }
        }

        additionalSelectColumns(query).map(addToOriginalSelectColumns).getOrElse(originalSelectColumns)
    }

    /**
     * Returns a new OrderByTerms that keeps, in their order, the terms whose field is not a
     * SubQuery, and returns null for null input. Example: the terms [name, SubQuery x] give
     * [name], with one warning for x when doWarn is true.
     */
    private def filterOrderByTerms(orderByTerms: OrderByTerms, doWarn: Boolean = true): OrderByTerms = {
        @inline def warn(sc: OrderByTerm) =
            logNode.warn("Ordering by associated attribute is not supported by SAP HANA. Skipping order by " + sc.getField + " associated attribute.")

        @inline def cloneAndFilter(obt: OrderByTerms) = {
            val (invalid, valid) = obt.asScala.partition(term => term.getField.isInstanceOf[SubQuery])
            if (doWarn) {
                invalid.foreach(warn)
            }
            // Folds the kept terms into a fresh OrderByTerms, so the caller's object is left
            // unmodified.
            valid.foldLeft(new OrderByTerms)(_ addTerm _)
        }

        Option(orderByTerms).map(cloneAndFilter).orNull
    }

    override protected def renderExpression(builder: QueryStringBuilder, expr: AggregateExpr): Unit = {
        expr match {
            // Applies only to MIN or MAX over a Boolean-typed expression. Example: MAX(flag)
            // becomes MAX(CAST(flag AS TINYINT)), so the aggregate works on a number. Every other
            // aggregate goes to the base renderer.
            case _ if (expr.getAggregateFunction == AggregateFunction.MIN || expr.getAggregateFunction == AggregateFunction.MAX) && PrimitiveType.Boolean == expr.getExpr.getPrimitiveType =>
                builder.append(expr.getAggregateFunction.toString)
                builder.append("(CAST(")
                super.renderExpression(builder, expr.getExpr)
                builder.append(" AS TINYINT))")

            case _ => super.renderExpression(builder, expr)
        }
    }

    /**
      * Wraps the left element of the where term in a CASE expression when it is a where clause item,
      * so that it is rendered as a boolean value:
      *
      * (CASE WHEN <where clause item> THEN TRUE ELSE FALSE END)
      *
      * @return the result of the parent rendering of the left expression
      */
    override protected def renderWhereTermLeftExpression(builder: QueryStringBuilder, term: WhereTerm): Boolean = {
        // Only a WhereClauseItem on the left is wrapped. A plain field or value is rendered as the
        // base renderer writes it.
        val wrapInCaseExpression = term.getLeftElementField.isInstanceOf[WhereClauseItem]
        if (wrapInCaseExpression) {
            builder.append("(CASE WHEN ")
        }

        val result = super.renderWhereTermLeftExpression(builder, term)

        if (wrapInCaseExpression) {
            builder.append(" THEN TRUE ELSE FALSE END)")
        }

        result
    }

    /**
     * Mirrors the left-hand wrapping for the right element and adds the same CASE text around the
     * base rendering.
     */
    override protected def renderWhereTermRightExpression(builder: QueryStringBuilder, term: WhereTerm): Unit = {
        val wrapInCaseExpression = term.getRightElementField.isInstanceOf[WhereClauseItem]
        if (wrapInCaseExpression) {
            builder.append("(CASE WHEN ")
        }

        super.renderWhereTermRightExpression(builder, term)

        if (wrapInCaseExpression) {
            builder.append(" THEN TRUE ELSE FALSE END)")
        }
    }

    /**
     * Example: limit 10 and offset 0 give " LIMIT 10". Limit 0 and offset 20 give " LIMIT
     * 9223372036854775807 OFFSET 20", because here an OFFSET is always written after a LIMIT. With
     * both zero or less, nothing is appended.
     */
    private def renderLimitOffset(builder: QueryStringBuilder, limit: Long, offset: Long): Unit = {
        if (limit > 0) {
            builder.append(" LIMIT " + limit)
        } else if (offset > 0) {
            builder.append(" LIMIT " + java.lang.Long.MAX_VALUE)
        }

        if (offset > 0) {
            builder.append(" OFFSET " + offset)
        }
    }

    /**
     * Matches only "nextvalue" with exactly one ValueString argument. Other argument shapes and
     * other functions go to the base renderer.
     */
    override def renderExtendedFunction(builder: QueryStringBuilder, expr: ExtendedFunction): Unit = {
        (expr.getFunctionName, expr.asScala.toList) match {
            case ("nextvalue", (sequenceName: ValueString) :: Nil) =>
                // Text ending in "SELECT " means the sequence call is the first select item, so
                // FROM DUMMY is added to give the statement a table. Example: SELECT "seq".nextval
                // FROM DUMMY, with the name quoted by the sql interpolator.
                if (builder.toString().endsWith("SELECT ")) {
                    builder.append(sql"`${sequenceName.getValue}.nextval FROM DUMMY")
                } else {
                    builder.append(sql"`${sequenceName.getValue}.nextval")
                }
            case _ =>
                super.renderExtendedFunction(builder, expr)
        }
    }

    @throws[InvalidQueryException]
    override def renderLeftFunction(builder: QueryStringBuilder, expr: ExtendedFunction): Unit = {
        // Writes LEFT(column,length) from the first two select columns of the function.
        // ListIterator.next throws NoSuchElementException if fewer than two are present.
        builder.append("LEFT(")
        val selectColumnsIterator: ListIterator[SelectColumn] = expr.getSelectColumnsIterator
        val column: SelectColumn = selectColumnsIterator.next
        val length: SelectColumn = selectColumnsIterator.next
        this.renderExpression(builder, column)
        builder.append(",")
        this.renderExpression(builder, length)
        builder.append(')')
    }

    override def renderCastFunction(builder: QueryStringBuilder, expr: ExtendedFunction): Unit = {
        val selectColumns = expr.asScala.toList
        selectColumns match {
            // Applies only to a cast of a single unknown-typed parameter holding a BigDecimal,
            // Double or Float, followed by a DataType. The value is written using its toString
            // form.
            case (selectColumn: ValueUnknown) :: (castDataType: DataType) :: Nil if selectColumn.getParameterValue.isInstanceOf[java.math.BigDecimal] || selectColumn.getParameterValue.isInstanceOf[java.lang.Double] || selectColumn.getParameterValue.isInstanceOf[java.lang.Float] =>
                // Decimal literals are written into the cast directly instead of as a parameter
                builder.append("CAST(" + selectColumn.getParameterValue + " AS ")
                // The data type is rendered without quotes
                super.renderCastDataType(builder, castDataType)
                builder.append(')')
            // Casts of any other shape, including integer parameters, go to the base renderer.
            case _ => super.renderCastFunction(builder, expr)
        }
    }

    /**
     * A CASE with a switch expression goes to the base renderer unchanged. Only the searched form,
     * CASE WHEN ..., is rewritten here.
     */
    override def renderCaseExpr(builder: QueryStringBuilder, expr: CaseExpr): Unit = {
        if (expr.getSwitchExpr != null) {
            super.renderCaseExpr(builder, expr)
        } else {
            // Turns a boolean when-expression into a comparison against TRUE that keeps the
            // when-expression's operator type, so the WHEN condition renders as a predicate.
            def toWhereTerm(whenExpr: SelectColumn): WhereTerm = {
                val whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL)
                whereTerm.setOperatorType(whenExpr.getOperatorType)
                whereTerm.setLeftElementField(whenExpr)
                whereTerm.setRightElementField(ValueBoolean.getInstanceTrue)
                whereTerm
            }

            def transformBooleanCaseWhenExpr(expr: CaseExpr) =
                expr.getWhenClauses.asScala map ((clause: CaseExpr#WhenClause) => {
                    val whenThenPair: (SelectColumn, SelectColumn) =
                        // Only ValueBoolean when-expressions are converted. Other conditions are
                        // passed through as they are.
                        if (clause.getWhenExpr.isInstanceOf[ValueBoolean]) {
                            val whereTerm = toWhereTerm(clause.getWhenExpr)
                            (whereTerm, clause.getThenExpr)
                        } else {
                            (clause.getWhenExpr, clause.getThenExpr)
                        }
                    whenThenPair
                })

            builder.append("CASE")
            transformBooleanCaseWhenExpr(expr) foreach {
                case (whenExpr, thenExpr) =>
                    // builder.append returns the builder, so the keyword is written before the
                    // expression on the same builder.
                    renderExpression(builder.append(" WHEN "), whenExpr)
                    renderExpression(builder.append(" THEN "), thenExpr)
            }
            // ELSE is written only when an else expression exists. Without one, the CASE closes
            // straight after the last THEN.
            Option(expr.getElseExpr) foreach {x => renderExpression(builder.append(" ELSE "), x)}
            builder.append(" END")
        }
    }

    @throws[InvalidQueryException]
    override def renderDatePartFunction(builder: QueryStringBuilder, datePartType: DatePartType, selectColumn: SelectColumn, timeZoneId: String): Unit = {
        // YEAR, MONTH, DAY, HOUR, MINUTE and SECOND use EXTRACT. The other supported parts use a
        // HANA function of the same name, or a wrapper around one. An unlisted type throws
        // ConnectionBusRuntimeException.
        datePartType match {
            case DatePartType.YEAR | DatePartType.MONTH | DatePartType.DAY =>
                renderExtract(builder, datePartType, selectColumn, timeZoneId)
            case DatePartType.DAYOFYEAR =>
                renderWithExtractWithFunction(builder, "DAYOFYEAR", selectColumn, timeZoneId)
            case DatePartType.WEEK =>
                renderWithExtractWithFunction(builder, "WEEK", selectColumn, timeZoneId)
            case DatePartType.QUARTER =>
                renderQuarter(builder, selectColumn, timeZoneId)
            case DatePartType.WEEKDAY =>
                renderDayOfWeek(builder, selectColumn, timeZoneId)
            case DatePartType.HOUR | DatePartType.MINUTE | DatePartType.SECOND =>
                renderExtract(builder, datePartType, selectColumn, timeZoneId)
            case DatePartType.MILLISECOND =>
                // Milliseconds come from formatting the date with the "FF3" pattern and casting
                // the text to INTEGER.
                appendDateToChar(builder, "FF3", selectColumn, timeZoneId)
            case _ =>
                throw new ConnectionBusRuntimeException("Unknown date part type " + datePartType)
        }
    }

    def renderDayOfWeek(builder: QueryStringBuilder, selectColumn: SelectColumn, timeZoneId: String): Unit = {
        builder.append("(MOD(")
        renderWithExtractWithFunction(builder, "WEEKDAY", selectColumn, timeZoneId)
        // WEEKDAY runs from Monday 0 to Sunday 6. Adding 1 modulo 7, then 1, maps Monday 0 to 2,
        // Sunday 6 to 1 and Saturday 5 to 7.
        builder.append(" + 1, 7) + 1)")
    }

    /**
     * Takes the last character of the QUARTER(...) result and casts it to INTEGER, so the quarter
     * comes out as a number.
     */
    def renderQuarter(builder: QueryStringBuilder, selectColumn: SelectColumn, timeZoneId: String): Unit = {
        builder.append("CAST(RIGHT(")
        renderWithExtractWithFunction(builder, "QUARTER", selectColumn, timeZoneId)
        builder.append(",1) AS INTEGER)")
    }

    /**
     * The format string goes through getRenderedValue, the same way renderTimeZoneSpecificDate
     * renders its zone and "platform" arguments.
     */
    def appendDateToChar(builder: QueryStringBuilder, format: String, selectColumn: SelectColumn, timeZoneId: String): Unit = {
        builder.append("CAST(")
        builder.append("TO_NVARCHAR(")
        renderTimeZoneSpecificDate(builder, selectColumn, timeZoneId)
        builder.append(", " + this.getRenderedValue(format) + ") AS INTEGER)")
    }

    def renderExtract(builder: QueryStringBuilder, datePartType: DatePartType, selectColumn: SelectColumn, timeZoneId: String): Unit = {
        // Uses the enum's name as the SQL keyword, so DatePartType.YEAR renders as EXTRACT(YEAR
        // FROM column).
        builder.append("EXTRACT(" + datePartType + " FROM ")
        renderTimeZoneSpecificDate(builder, selectColumn, timeZoneId)
        builder.append(')')
    }

    def renderWithExtractWithFunction(builder: QueryStringBuilder, function: String, selectColumn: SelectColumn, timeZoneId: String): Unit = {
        builder.append(function + "(")
        renderTimeZoneSpecificDate(builder, selectColumn, timeZoneId)
        builder.append(')')
    }

    // Converts the column from UTC to the given time zone, unless that time zone is UTC
    def renderTimeZoneSpecificDate(builder: QueryStringBuilder, selectColumn: SelectColumn, timeZoneId: String): Unit = {
        // This is an exact, case-sensitive string comparison. Any other spelling of the zone goes
        // through UTCTOLOCAL.
        if (timeZoneId != "UTC") {
            // The leading space keeps UTCTOLOCAL apart from any text the caller has already
            // appended.
            builder.append(" UTCTOLOCAL(")
            this.renderExpression(builder, selectColumn)
            builder.append(", " + this.getRenderedValue(timeZoneId) + ", " + this.getRenderedValue("platform") + ")")
        } else {
            this.renderExpression(builder, selectColumn)
        }
    }
    
    /**
     * DAY, WEEKDAY and DAYOFYEAR are all counted as whole days between the dates. HOUR, MINUTE,
     * WEEK, QUARTER and MILLISECOND are derived from a smaller unit. Unlisted types throw.
     */
    override def renderDateDiffFunction(builder: QueryStringBuilder, datePartType: DatePartType, start: SelectColumn, end: SelectColumn, timeZoneId: String): Unit =
        datePartType match {
            case DatePartType.DAY | DatePartType.WEEKDAY | DatePartType.DAYOFYEAR =>
                renderDateDiffWithFunction(builder, "DAYS_BETWEEN", start, end, timeZoneId)
            case DatePartType.MONTH =>
                renderDateDiffWithFunction(builder, "MONTHS_BETWEEN", start, end, timeZoneId)
            case DatePartType.SECOND =>
                renderDateDiffWithFunction(builder, "SECONDS_BETWEEN", start, end, timeZoneId)
            case DatePartType.YEAR =>
                renderDateDiffWithFunction(builder, "YEARS_BETWEEN", start, end, timeZoneId)
            case DatePartType.HOUR =>
                renderHourDiff(builder, start, end, timeZoneId)
            case DatePartType.MINUTE =>
                renderMinuteDiff(builder, start, end, timeZoneId)
            case DatePartType.WEEK =>
                renderWeekDiff(builder, start, end, timeZoneId)
            case DatePartType.QUARTER =>
                renderQuarterDiff(builder, start, end, timeZoneId)
            case DatePartType.MILLISECOND =>
                renderMillisDiff(builder, start, end, timeZoneId)
            case _ =>
                throw new ConnectionBusRuntimeException("Unknown date part type " + datePartType)
        }

    /**
     * Writes start before end, so the result is positive when end is later, and converts both
     * dates to the same zone first.
     */
    def renderDateDiffWithFunction(builder: QueryStringBuilder, function: String, start: SelectColumn, end: SelectColumn, timeZoneId: String) : Unit = {
        builder.append( function+"(")
        renderTimeZoneSpecificDate(builder, start, timeZoneId)
        builder.append(",")
        renderTimeZoneSpecificDate(builder, end, timeZoneId)
        builder.append(")")
    }

    /**
     * Example: a start month of 3 and an end month of 5 give (EXTRACT(MONTH FROM
     * end)-EXTRACT(MONTH FROM start)), which is 2.
     */
    def renderDateDiffWithDatePartSubtract(builder: QueryStringBuilder, datePartType: DatePartType, start: SelectColumn, end: SelectColumn, timeZoneId: String) : Unit = {
        builder.append("(")
        renderDatePartFunction(builder, datePartType, end, timeZoneId);
        builder.append("-")
        renderDatePartFunction(builder, datePartType, start, timeZoneId)
        builder.append(")")
    }

    /**
     * Whole hours from seconds. Example: 7199 seconds gives FLOOR(7199 / 3600), which is 1.
     */
    private def renderHourDiff(builder:QueryStringBuilder, start:SelectColumn, end:SelectColumn, timeZoneId: String) = {
        builder.append("FLOOR(")
        renderDateDiffWithFunction(builder, "SECONDS_BETWEEN", start, end, timeZoneId)
        builder.append(" / 3600)")
    }

    /**
     * Whole minutes from seconds. Example: 150 seconds gives 2.
     */
    private def renderMinuteDiff(builder:QueryStringBuilder, start:SelectColumn, end:SelectColumn, timeZoneId: String) = {
        builder.append("FLOOR(")
        renderDateDiffWithFunction(builder, "SECONDS_BETWEEN", start, end, timeZoneId)
        builder.append(" / 60)")
    }

    private def renderWeekDiff(builder:QueryStringBuilder, start:SelectColumn, end:SelectColumn, timeZoneId: String) = {
        builder.append("FLOOR(")
        renderDateDiffWithFunction(builder, "DAYS_BETWEEN", start, end, timeZoneId)
        // Whole weeks, e.g. 13 days gives 1.
        builder.append(" / 7)")
    }

    /**
     * Whole quarters from months. Example: 8 months gives FLOOR(8 / 3), which is 2.
     */
    private def renderQuarterDiff(builder:QueryStringBuilder, start:SelectColumn, end:SelectColumn, timeZoneId: String) = {
        builder.append("FLOOR(")
        renderDateDiffWithFunction(builder, "MONTHS_BETWEEN", start, end, timeZoneId)
        builder.append(" / 3)")
    }

    /**
     * NANO100_BETWEEN counts 100-nanosecond units, and 10000 of them make one millisecond. Unlike
     * the other conversions, no FLOOR is applied here.
     */
    private def renderMillisDiff(builder:QueryStringBuilder, start:SelectColumn, end:SelectColumn, timeZoneId: String) = {
        builder.append("(")
        renderDateDiffWithFunction(builder, "NANO100_BETWEEN", start, end, timeZoneId)
        builder.append(" / 10000)")
    }

    /**
     * FOR UPDATE is appended only for SkipLocksIfPossible. Every other lock type appends nothing.
     */
    private def renderForUpdate(builder: QueryStringBuilder, lockType: GetRequest.LockType): Unit = {
        if (lockType == GetRequest.SkipLocksIfPossible) {
            builder.append(" FOR UPDATE")
        }
    }
}
