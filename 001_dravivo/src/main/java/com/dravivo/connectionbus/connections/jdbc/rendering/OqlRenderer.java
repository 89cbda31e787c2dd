package com.dravivo.connectionbus.connections.jdbc.rendering;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.rendering.rendersnippets.ISelectorLocationRenderer;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.DataType;
import com.dravivo.connectionbus.retrieve.query.oql.DatePartType;
import com.dravivo.connectionbus.retrieve.query.oql.DeleteQuery;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.InsertQuery;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.Location;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnGroup;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerms;
import com.dravivo.connectionbus.retrieve.query.oql.Value;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueDate;
import com.dravivo.connectionbus.retrieve.query.oql.ValueIdentifier;
import com.dravivo.connectionbus.retrieve.query.oql.ValueNull;
import com.dravivo.connectionbus.retrieve.query.oql.ValueSequence;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import scala.collection.JavaConverters;

/**
 * A renderer class that contains generic OQL rendering functions
 */
public abstract class OqlRenderer extends OqlRendererBase implements IOqlRenderer, ILikeWorkaround
{
	/**
	 * Rendered SQL uses the platform line separator, so the output text differs between operating
	 * systems.
	 */
	protected final String newline = System.lineSeparator();
	/**
	 * Concatenation operator placed between string operands in column groups; it can be replaced
	 * through setStringOperatorType.
	 */
	private String stringOperatorType = "||";
	protected char identifierOpeningQuote;
	protected char identifierClosingQuote;
	private Mapper mapper;
	/**
	 * When set, LIKE terms are first offered to applyUpperOnExpr and applyUpperOnValue.
	 */
	protected boolean useILikeWorkaround = false;

	/**
	 * Main Constructor.
	 *
	 * @param identifierOpeningQuote - The character used to open an identifier
	 * @param identifierClosingQuote - The character used to close an identifier
	 * @param mapper - The mapper to use for rendering cast
	 */
	public OqlRenderer( char identifierOpeningQuote, char identifierClosingQuote, Mapper mapper )
	{
		this.identifierOpeningQuote = identifierOpeningQuote;
		this.identifierClosingQuote = identifierClosingQuote;
		this.mapper = mapper;
	}

	@Override
	public QueryStringBuilder render( SelectQuery query ) throws InvalidQueryException
	{
		QueryStringBuilder querySB = new QueryStringBuilder();
		this.renderSelectQuery( querySB, query );
		return querySB;
	}

	@Override
	public QueryStringBuilder render( UpdateQuery query )
	{
		QueryStringBuilder result = new QueryStringBuilder();

		// Unlike the other render overloads, an InvalidQueryException from an update is rethrown
		// unchecked as ConnectionBusRuntimeException.
		try
		{
			result = this.renderUpdateStatement( query );
		}
		catch( InvalidQueryException e )
		{
			throw new ConnectionBusRuntimeException( e );
		}
		return result;
	}

	@Override
	public QueryStringBuilder render( InsertQuery query ) throws InvalidQueryException
	{
		return this.renderInsertStatement( query );
	}

	@Override
	public QueryStringBuilder render( DeleteQuery query ) throws InvalidQueryException
	{
		return this.renderDeleteStatement( query );
	}

	@Override
	public QueryStringBuilder render( SelectColumn column )
	{
		QueryStringBuilder result = new QueryStringBuilder();
		this.renderExpression( result, column );
		return result;
	}

	/**
	 * Render the union item.
	 *
	 * @param sb
	 *        the string builder
	 * @param query
	 * 		  the select query object
	 * @throws InvalidQueryException
	 */
	protected void renderUnionQuery( QueryStringBuilder sb, SelectQuery query ) throws InvalidQueryException
	{
		// Each part is parenthesized. ALL comes from the flag of the part after the UNION keyword,
		// so the first part's flag is never read.
		boolean firstInUnion = true;
		for( SelectQuery sq : query.getSelectQueries() )
		{
			if( firstInUnion )
			{
				firstInUnion = false;
			}
			else
			{
				sb.append( this.newline ).append( "UNION" );
				if( sq.isUnionAll() )
				{
					sb.append( " ALL" );
				}
				sb.append( this.newline );
			}
			sb.append( "(" );
			this.renderUnionQueryPart( sb, sq );
			sb.append( ")" );
		}
	}

	/**
	 * Render a select query object and appends the newly rendered query to the end of existing \c querySB.
	 *
	 * @param querySB - The query string builder
	 * @param query - The query object to render
	 * @throws InvalidQueryException
	 */
	protected void renderSelectQuery( QueryStringBuilder querySB, SelectQuery query ) throws InvalidQueryException
	{
		if( query.isUnion() )
		{
			// All union parts are written first; the main part is appended after the last closing
			// parenthesis.
			this.renderUnionQuery( querySB, query );

			this.renderUnionMainPart( querySB, query );
		}
		else
		{
			this.renderNonUnionQuery( querySB, query );
		}
	}

	/**
	 * Render the non union query part.
	 *
	 * @param sb
	 *        the string builder
	 * @param query
	 * 		  the select query object
	 * @throws InvalidQueryException
	 */
	public abstract void renderNonUnionQuery( QueryStringBuilder sb, SelectQuery query ) throws InvalidQueryException;

	/**
	 * Render the main union query part.
	 *
	 * @param sb
	 *        the string builder
	 * @param query
	 * 		  the select query object
	 * @throws InvalidQueryException
	 */
	public abstract void renderUnionMainPart( QueryStringBuilder sb, SelectQuery query ) throws InvalidQueryException;

	/**
	 * Render the one of the parts of the union query part.
	 *
	 * @param sb
	 *        the string builder
	 * @param query
	 * 		  the select query object
	 * @throws InvalidQueryException
	 */
	public abstract void renderUnionQueryPart( QueryStringBuilder sb, SelectQuery query )
			throws InvalidQueryException;

	/**
	 * Render the select term.
	 *
	 * @param sb
	 * 		  the string builder
	 * @param distinct
	 * 		  the distinct
	 */
	protected void renderSelect( QueryStringBuilder sb, boolean distinct )
	{
		sb.append( "SELECT " );
		if( distinct )
		{
			sb.append( "DISTINCT " );
		}
	}

	protected void renderSelectColumns( QueryStringBuilder sb, SelectColumns selectColumns )
			throws InvalidQueryException
	{
		this.renderSelectColumns( sb, selectColumns, false );
	}

	/**
	 * Render select columns.
	 *
	 * @param sb
	 * 		  the string builder
	 * @param selectColumns
	 * 		  the select columns
	 * @param useAlias
	 * 	      flag indicating that alias should be rendered
	 * @throws InvalidQueryException
	 */
	protected void renderSelectColumns( QueryStringBuilder sb, SelectColumns selectColumns, boolean useAlias )
			throws InvalidQueryException
	{
		// A null or empty column list renders nothing. The flag decides whether AS precedes each
		// alias.
		if( selectColumns != null && selectColumns.size() > 0 )
		{

			this.renderSelectColumn( sb, selectColumns.get( 0 ), useAlias );
			for( int i = 1; i < selectColumns.size(); ++ i )
			{
				this.renderComa( sb );
				this.renderSelectColumn( sb, selectColumns.get( i ), useAlias );
			}
		}
	}

	protected void renderSelectColumn( QueryStringBuilder sb, SelectColumn selectColumn ) throws InvalidQueryException
	{
		this.renderSelectColumn( sb, selectColumn, false );
	}

	/**
	 * Render select column.
	 *
	 * @param sb
	 * 		  the string builder
	 * @param selectColumn
	 * 		  the select column
	 * @param useAs
	 * 	 	  use AS keyword in select column alias clause
	 * @throws InvalidQueryException
	 */
	protected void renderSelectColumn( QueryStringBuilder sb, SelectColumn selectColumn, boolean useAs )
			throws InvalidQueryException
	{
		this.renderExpression( sb, selectColumn );
		String alias = selectColumn.getAlias();
		if( alias != null && !alias.equals( "" ) )
		{
			sb.append( " " );
			if( useAs )
			{
				sb.append( "AS " );
			}
			this.renderIdentifier( sb, selectColumn.getAlias() );
		}
	}

	/**
	 * Render comma.
	 *
	 * @param sb
	 * 		  the string builder
	 */
	protected void renderComa( QueryStringBuilder sb )
	{
		// Separator for select, group-by, order-by, update, insert and constant lists: a comma
		// plus a line break. FROM elements use plain ", " instead.
		sb.append( ", " + this.newline );
	}

	/**
	 * Render from.
	 *
	 * @param sb
	 * 		  the string builder
	 */
	protected void renderFrom( QueryStringBuilder sb )
	{
		sb.append( this.newline + " FROM " );
	}

	/**
	 * Render from clause element.
	 *
	 * @param sb
	 * 		  the string builder
	 * @param fromElement
	 * 		  the from element
	 * @throws InvalidQueryException
	 */
	protected void renderFrom( QueryStringBuilder sb, FromClauseElement fromElement ) throws InvalidQueryException
	{
		String alias;
		if( fromElement instanceof Location )
		{
			Location l = (Location)fromElement;
			this.renderIdentifier( sb, l.getName() );
			alias = l.getAlias();
		}
		else if( fromElement instanceof SubQuery )
		{
			SubQuery subquery = (SubQuery)fromElement;

			// A sub-query in FROM is parenthesized, and its alias follows the closing parenthesis.
			sb.append( '(' );
			this.renderSelectQuery( sb, subquery.getQuery() );
			sb.append( ')' );

			alias = subquery.getAlias();
		}
		else
		{
			throw new InvalidQueryException(
					"Unknown from expression type: " + FromClauseElement.class.toString() );
		}

		// The alias is written only when non-empty, through renderQualifierAlias, which subclasses
		// may override.
		if( alias != null && !alias.equals( "" ) )
		{
			sb.append( " " );
			this.renderQualifierAlias( sb, alias );
		}
	}

	/**
	 * Render the qualifier alias.
	 *
	 * @param sb
	 *        the string builder
	 * @param namespace
	 * 		  the alias to render
	 */
	protected void renderQualifierAlias( QueryStringBuilder sb, String namespace )
	{
		this.renderIdentifier( sb, namespace );
	}

	/**
	 * Render from clause.
	 *
	 * @param sb
	 * 		  the string builder
	 * @param fromClause
	 * 		  the from clause
	 * @throws InvalidQueryException
	 */
	protected void renderFromClause( QueryStringBuilder sb, FromClause fromClause ) throws InvalidQueryException
	{
		if( fromClause != null )
		{
			this.renderFrom( sb );
			boolean firstInFrom = true;
			for( FromClauseElement fki : fromClause.getElements() )
			{
				if( firstInFrom )
				{
					firstInFrom = false;
				}
				else
				{
					sb.append( ", " );
				}
				this.renderFrom( sb, fki );
			}
		}
	}

	protected void renderJoinClause( QueryStringBuilder sb, JoinClause joinClause ) throws InvalidQueryException
	{
		if( joinClause != null )
		{
			for( JoinClauseElement join : joinClause.getElements() )
			{
				// The join keyword text comes from the operator's toString. ON is written only
				// when a condition exists.
				sb.append( this.newline + ' ' + join.getOperator().toString() + ' ' );
				this.renderFrom( sb, join.getFromLocation() );
				if( join.getWhereClause() != null )
				{
					sb.append( " ON " );
					this.renderWhereClause( sb, join.getWhereClause() );
				}
			}
		}
	}

	/**
	 * Render the namespace.
	 *
	 * @param sb
	 *        the string builder
	 * @param namespace
	 * 		  the namespace to render
	 */
	protected void renderNameSpace( QueryStringBuilder sb, String namespace )
	{
		// The namespace is appended unquoted, followed by a dot.
		sb.append( namespace + '.' );
	}

	/**
	 * Render where.
	 *
	 * @param sb
	 * 		  the string builder
	 */
	protected void renderWhere( QueryStringBuilder sb, WhereClause whereClause )
	{
		// Same emptiness test as renderWhereClause, so the keyword appears exactly when a body
		// follows. Callers write the keyword first and then call renderWhereClause.
		if( ( whereClause == null ) || ( whereClause.getItems() == null )
				|| ( whereClause.getItems().size() == 0 ) )
		{
			return;
		}

		sb.append( this.newline + " WHERE " );
	}

	protected void renderHaving( QueryStringBuilder sb, WhereClause whereClause )
	{
		// Same emptiness rule as renderWhere, for the HAVING keyword.
		if( ( whereClause == null ) || ( whereClause.getItems() == null )
				|| ( whereClause.getItems().size() == 0 ) )
		{
			return;
		}

		sb.append( this.newline + " HAVING " );
	}

	private void renderWhereClauseItem( QueryStringBuilder sb, WhereClauseItem whereClauseItem )
			throws InvalidQueryException
	{
		if( whereClauseItem instanceof WhereClause )
		{
			this.renderWhereClause( sb, (WhereClause)whereClauseItem );
		}
		else
		{
			// Any item that is not a WhereClause is treated as a WhereTerm. A nested clause gets
			// no parentheses of its own on this path.
			this.renderWhereTerm( sb, (WhereTerm)whereClauseItem );
		}
	}

	/**
	 * Render where clause.
	 *
	 * @param sb
	 * 		  the string builder
	 * @param whereClause
	 * 		  the where clause
	 * @throws InvalidQueryException
	 */
	public void renderWhereClause( QueryStringBuilder sb, WhereClause whereClause ) throws InvalidQueryException
	{
		if( whereClause == null )
		{
			return;
		}

		List< WhereClauseItem > whereClauseItems = whereClause.getItems();

		// This is allowed because the where clause can be recursive, thus the where clause become
		// a where clause item, which is null in our implementation of the where clause
		if( ( whereClauseItems == null ) || ( whereClauseItems.size() == 0 ) )
		{
			return;
		}

		// NOT applies to the whole clause. Parentheses are added only with more than one item, so
		// a single term reads "NOT a = b".
		if( whereClause.mustDeny() )
		{
			sb.append( "NOT " );
			if( whereClauseItems.size() > 1 )
			{
				sb.append( '(' );
			}
		}

		boolean first = true;
		for( WhereClauseItem whereClauseItem : whereClauseItems )
		{
			if( !first )
			{
				this.renderRelationshipOperator( sb, whereClause.getWhereClauseOperatorType() );
			}
			else
			{
				first = false;
			}
			if( whereClauseItem instanceof WhereClause )
			{
				// Render parenthesis for embedded where clauses
				sb.append( '(' );
				this.renderWhereClause( sb, (WhereClause)whereClauseItem );
				sb.append( ')' );
			}
			else if( whereClauseItem instanceof WhereTerm )
			{
				this.renderWhereTerm( sb, (WhereTerm)whereClauseItem );
			}
		}

		if( whereClause.mustDeny() )
		{
			if( whereClauseItems.size() > 1 )
			{
				sb.append( ')' );
			}
		}
	}

	/**
	 * Render where term left expression.
	 *
	 * @param sb
	 *        the string builder
	 * @param whereTerm
	 * 		  the where term
	 * @throws InvalidQueryException
	 */
	protected boolean renderWhereTermLeftExpression( QueryStringBuilder sb, WhereTerm whereTerm )
			throws InvalidQueryException
	{
		// With the LIKE workaround on, applyUpperOnExpr gets the first chance to render the left
		// side. If it writes nothing, the normal path runs. The return value tells the caller
		// whether any left text was written.
		if( this.useILikeWorkaround && this.isLike( whereTerm ) )
		{
			if( this.applyUpperOnExpr( sb, whereTerm.getLeftElementField() ) )
			{
				return true;
			}
		}

		if( whereTerm.getLeftElementField() != null )
		{
			this.renderExpression( sb, whereTerm.getLeftElementField() );
			return true;
		}

		return false;
	}

	/**
	 * Render where term right expression.
	 *
	 * @param sb
	 *        the string builder
	 * @param whereTerm
	 * 		  the where term
	 * @throws InvalidQueryException
	 */
	protected void renderWhereTermRightExpression( QueryStringBuilder sb, WhereTerm whereTerm )
			throws InvalidQueryException
	{
		if( this.useILikeWorkaround && this.isLike( whereTerm ) )
		{
			if( this.applyUpperOnValue( sb, whereTerm.getRightElementField() ) )
			{
				return;
			}
		}

		if( whereTerm.getRightElementField() != null )
		{
			SelectColumn selectColumn = whereTerm.getRightElementField();

			if( selectColumn instanceof Value )
			{
				// The minus sign is written here because the value is then rendered through the
				// Value overload of renderExpression, which does not write the operator itself.
				if( SelectColumn.OperatorType.SUBTRACTION.equals( selectColumn.getOperatorType() ) )
				{
					sb.append( selectColumn.getOperatorType() );
				}

				// BETWEEN takes its bounds from a ValueSequence and renders "low AND high" from
				// the first two entries only. A sequence shorter than two fails in List.get.
				if( WhereTerm.WhereTermOperatorType.BETWEEN.equals( whereTerm.getWhereTermOperatorType() ) )
				{
					if( selectColumn instanceof ValueSequence )
					{
						ValueSequence vs = (ValueSequence)selectColumn;
						List< Value > list = vs.getValues();

						this.renderExpression( sb, list.get( 0 ) );

						sb.append( " AND " );

						this.renderExpression( sb, list.get( 1 ) );
					}
					else
					{
						throw new ConnectionBusRuntimeException( "Unknown count of parameters for operator BETWEEN: " + whereTerm );
					}
				}
				else if( this.isLike( whereTerm ) && ( selectColumn instanceof ValueUnknown ) )
				{
					this.renderLikeExpression( sb, (ValueUnknown)selectColumn );
				}
				else
				{
					this.renderExpression( sb, (Value)selectColumn );
				}
			}
			else
			{
				this.renderExpression( sb, selectColumn );
			}
		}
		else
		{
			// A term with no right side is completed with the TRUE literal.
			this.renderExpression( sb, ValueBoolean.getInstanceTrue() );
		}
	}

	/**
	 * Render where term.
	 *
	 * @param sb
	 * 		  the string builder
	 * @param whereTerm
	 * 		  the where term
	 * @throws InvalidQueryException
	 */
	protected void renderWhereTerm( QueryStringBuilder sb, WhereTerm whereTerm ) throws InvalidQueryException
	{
		if( !this.prerenderWhereTerm( sb, whereTerm ) )
		{
			this.internalRenderWhereTerm( sb, whereTerm );
		}
	}

	/**
	 * For a "not equal" test (either <> or a negated =) between a column and a non-null value, the
	 * term is widened to "(term OR column IS NULL)". In SQL a comparison with NULL is never true,
	 * so rows whose column is NULL would otherwise drop out. Example: "Name" <> ? becomes ("Name"
	 * <> ? OR "Name" IS NULL). When it returns false nothing has been written, and the caller
	 * renders the term plainly.
	 */
	private boolean prerenderWhereTerm( QueryStringBuilder sb, WhereTerm whereTerm ) throws InvalidQueryException
	{
		boolean denyOperation = whereTerm.mustDeny();
		WhereTerm.WhereTermOperatorType operatorType = whereTerm.getWhereTermOperatorType();

		if( ( WhereTerm.WhereTermOperatorType.NOT_EQUAL.equals( operatorType ) && !denyOperation )
				|| ( WhereTerm.WhereTermOperatorType.EQUAL.equals( operatorType ) && denyOperation ) )
		{
			SelectorLocation sl = null;
			Value value = null;
			if( whereTerm.getLeftElementField() instanceof SelectorLocation )
			{
				if( whereTerm.getRightElementField() instanceof Value )
				{
					sl = (SelectorLocation)whereTerm.getLeftElementField();
					value = (Value)whereTerm.getRightElementField();
				}
				else
				{
					return false;
				}
			}
			else if( whereTerm.getRightElementField() instanceof SelectorLocation )
			{
				if( whereTerm.getLeftElementField() instanceof Value )
				{
					sl = (SelectorLocation)whereTerm.getRightElementField();
					value = (Value)whereTerm.getLeftElementField();
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}

			// A NULL on the other side is left to internalRenderWhereTerm, which turns the term
			// into an IS NULL test itself.
			if( value instanceof ValueNull )
			{
				return false;
			}

			sb.append( '(' );
			this.internalRenderWhereTerm( sb, whereTerm );
			this.renderRelationshipOperator( sb, WhereClause.WhereClauseOperatorType.OR );
			// The added IS NULL term is built fresh without the deny flag, so it is never negated,
			// even when the original term is.
			WhereTerm wt = new WhereTerm( WhereTerm.WhereTermOperatorType.IS, sl, ValueNull.getInstance() );
			this.internalRenderWhereTerm( sb, wt );
			sb.append( ')' );
			return true;
		}
		return false;
	}

	protected void internalRenderWhereTerm( QueryStringBuilder sb, WhereTerm whereTerm ) throws InvalidQueryException
	{
		boolean denyOperation = whereTerm.mustDeny();
		WhereTerm.WhereTermOperatorType operatorType = whereTerm.getWhereTermOperatorType();
		boolean isNullTerm = whereTerm.getRightElementField() instanceof ValueNull;

		// This mutates the caller's WhereTerm: a NULL on the left is swapped to the right, so the
		// term always reads "field IS NULL" and never "NULL IS field". The operator is kept and
		// rewritten below.
		if( !isNullTerm && whereTerm.getLeftElementField() instanceof ValueNull )
		{
			// Move field to the right side of the operator
			// Keep operator as is

			whereTerm.setLeftElementField( whereTerm.getRightElementField() );
			whereTerm.setRightElementField( ValueNull.getInstance() );

			isNullTerm = true;
		}

		if( isNullTerm )
		{
			// Render a null comparison

			if( WhereTerm.WhereTermOperatorType.EQUAL.equals( operatorType ) )
			{
				operatorType = WhereTerm.WhereTermOperatorType.IS;
			}
			else if( WhereTerm.WhereTermOperatorType.NOT_EQUAL.equals( operatorType ) )
			{
				// "x <> NULL" becomes "NOT x IS NULL": the operator turns into IS and the deny
				// flag flips. A negated <> against NULL therefore ends up as "x IS NULL" with no
				// NOT.
				operatorType = WhereTerm.WhereTermOperatorType.IS;
				denyOperation = !denyOperation;
			}
		}

		if( denyOperation )
		{
			sb.append( "NOT " );
		}

		// Nested clauses on either side are wrapped in parentheses so that their own AND/OR binds
		// before this operator.
		boolean bracketLeft = whereTerm.getLeftElementField() instanceof WhereClauseItem;
		boolean bracketRight = whereTerm.getRightElementField() instanceof WhereClauseItem;

		if( bracketLeft )
		{
			sb.append( "(" );
		}

		boolean bLeft = this.renderWhereTermLeftExpression( sb, whereTerm );

		if( bracketLeft )
		{
			sb.append( ")" );
		}

		if( operatorType != null )
		{
			// The space before the operator is written only if the left side rendered text. A term
			// without a left side starts directly with the operator.
			if( bLeft )
			{
				sb.append( " " );
			}

			this.renderOperator( sb, operatorType );

			sb.append( " " );
		}

		if( bracketRight )
		{
			sb.append( "(" );
		}

		this.renderWhereTermRightExpression( sb, whereTerm );

		if( bracketRight )
		{
			sb.append( ")" );
		}
	}

	/**
	 * Render select column without using formatting
	 *
	 * @param sb - The string builder
	 * @param selCol - The select column
	 * @throws InvalidQueryException
	 */
	protected void renderExpression( QueryStringBuilder sb, SelectColumn selCol ) throws InvalidQueryException
	{
		// A SUBTRACTION operator on a standalone column renders as a leading minus, e.g. -"Price".
		if( selCol != null && SelectColumn.OperatorType.SUBTRACTION.equals( selCol.getOperatorType() ) )
		{
			sb.append( selCol.getOperatorType() );
		}

		this.renderExpressionWithoutOperator( sb, selCol );
	}

	/**
	 * Render a selector location in the where clause
	 * @param sb - The query to append this selector location to
	 * @param selectorLocation - The selector location to render in the query
	 */
	protected void renderExpression( QueryStringBuilder sb, SelectorLocation selectorLocation )
	{
		// One element renders as a quoted name and two as qualifier.name. Any other size renders
		// nothing, with no error.
		switch( selectorLocation.size() )
		{
			case 1:
				this.renderIdentifier( sb, selectorLocation.get( 0 ) );
				break;
			case 2:
				this.renderQualifiedIdentifier( sb, selectorLocation.get( 0 ), selectorLocation.get( 1 ) );
				break;
			default:
				break;
		}
	}

	/**
	 * Render aggregated expression.
	 *
	 * @param sb the string builder
	 * @param agExpr
	 *        the agExpr
	 * @throws InvalidQueryException
	 */
	protected void renderExpression( QueryStringBuilder sb, AggregateExpr agExpr ) throws InvalidQueryException
	{
		sb.append( agExpr.getAggregateFunction().toString() );
		sb.append( '(' );
		if( agExpr.mustDistinctAggregate() )
		{
			sb.append( "DISTINCT " );
		}
		this.renderExpression( sb, agExpr.getExpr() );
		sb.append( ')' );
	}

	protected void renderExpression( QueryStringBuilder sb, Value value )
	{
		if( value instanceof ValueIdentifier )
		{
			// Identifiers are rendered inline as their numeric value
			sb.append( ( (ValueIdentifier)value ).getValue().toLong() );
		}
		else if( value instanceof ValueUnknown )
		{
			this.renderExpression( sb, (ValueUnknown)value );
		}
		else if( value instanceof ValueBoolean )
		{
			this.renderExpression( sb, (ValueBoolean)value );
		}
		else if( value instanceof ValueString )
		{
			// Strings are turned into ValueUnknown, so they are bound as parameters rather than
			// inlined.
			this.renderExpression( sb, ValueUnknown.getInstanceWithValue( ( (ValueString)value ).getValue() ) );
		}
		else if( value instanceof ValueDate )
		{
			this.renderExpression( sb, (ValueDate)value );
		}
		else if( value instanceof ValueSequence )
		{
			// A sequence renders as a parenthesized list such as (1, 2, 3). An empty sequence
			// gives "()".
			ValueSequence<?> vs = (ValueSequence<?>)value;
			sb.append( '(' );
			Iterator<?> iter = vs.iterator();
			if( iter.hasNext() )
			{
				this.renderExpression( sb, (Value)iter.next() );
				while( iter.hasNext() )
				{
					sb.append( ", " );
					this.renderExpression( sb, (Value)iter.next() );
				}
			}
			sb.append( ')' );
		}
		else if( !( value instanceof ValueString ) )
		{
			// Any other value type is inlined through toValueString, with no parameter.
			sb.append( value.toValueString() );
		}
	}

	protected void renderExpression( QueryStringBuilder sb, ValueBoolean bool )
	{
		sb.append( bool.toValueString() );
	}

	protected void renderExpression( QueryStringBuilder sb, ValueDate date )
	{
		// Dates are inlined as quoted literals in the pattern yyyyMMdd HH:mm:ss, in the JVM
		// default time zone. A new SimpleDateFormat per call avoids sharing one, as that class is
		// not thread-safe.
		String myDate = new SimpleDateFormat( "yyyyMMdd HH:mm:ss" ).format( date.getValue() );
		String target = String.format( "'%s'", myDate );
		sb.append( target );
	}

	protected void renderExpression( QueryStringBuilder sb, ValueUnknown unknown )
	{
		// The placeholder text and the queued parameter are added in the same call, so parameter
		// order follows text order. Rendering any part of a query out of its textual order would
		// misalign the bindings.
		sb.append( unknown.toValueString() );
		sb.addParameterValue( unknown );
	}

	/**
	 * Render select column group.
	 *
	 * @param sb
	 *        the string builder
	 * @param scGroup
	 * 		  the select column group
	 * @throws InvalidQueryException
	 */
	protected void renderExpression( QueryStringBuilder sb, SelectColumnGroup scGroup ) throws InvalidQueryException
	{
		boolean first = true;
		sb.append( '(' );

		boolean lastWasString = false;
		boolean canBeString;
		for( SelectColumn sc : scGroup )
		{
			canBeString = false;
			IMetaPrimitive.PrimitiveType type = sc.getPrimitiveType();

			if( type != null )
			{
				if( IMetaPrimitive.PrimitiveType.String.equals( type )
						|| IMetaPrimitive.PrimitiveType.Enum.equals( type )
						|| IMetaPrimitive.PrimitiveType.HashString.equals( type ) )
				{
					canBeString = true;
				}
			}

			// The string operator is only used if the current or
			// previous element is a string.
			boolean useStringOperator = lastWasString || canBeString;
			lastWasString = canBeString;

			this.renderSelectColumnGroupExpression( sb, sc, first, useStringOperator );
			if( first )
			{
				first = false;
			}
		}
		sb.append( ')' );
	}

	/**
	 * Render subquery.
	 *
	 * @param sb
	 *        the string builder
	 * @param subquery
	 * 		  the subquery
	 * @throws InvalidQueryException
	 */
	private void renderExpression( QueryStringBuilder sb, SubQuery subquery ) throws InvalidQueryException
	{
		this.renderSelectQuery( sb, subquery.getQuery() );
	}

	protected void renderExpressionWithoutOperator( QueryStringBuilder querySB, SelectColumn column )
			throws InvalidQueryException
	{
		if( column instanceof SelectorLocation )
		{
			this.renderExpression( querySB, (SelectorLocation)column );
		}
		else if( column instanceof AggregateExpr )
		{
			this.renderExpression( querySB, (AggregateExpr)column );
		}
		else if( column instanceof Value )
		{
			this.renderExpression( querySB, (Value)column );
		}
		else if( column instanceof SelectColumnGroup )
		{
			this.renderExpression( querySB, (SelectColumnGroup)column );
		}
		else if( column instanceof ExtendedFunction )
		{
			this.renderExtendedFunction( querySB, (ExtendedFunction)column );
		}
		else if( column instanceof CaseExpr )
		{
			this.renderCaseExpr( querySB, (CaseExpr)column );
		}
		else if( column instanceof WhereClauseItem )
		{
			this.renderWhereClauseItem( querySB, (WhereClauseItem)column );
		}
		else if( column instanceof SubQuery )
		{
			// A sub-query used as an expression is parenthesized here, since renderSelectQuery
			// adds none.
			querySB.append( '(' );
			this.renderExpression( querySB, (SubQuery)column );
			querySB.append( ')' );
		}
		else
		{
			// A null expression throws InvalidQueryException rather than rendering empty text.
			if( column == null )
			{
				throw new InvalidQueryException( "Unknown null expression." );
			}
			else
			{
				throw new InvalidQueryException( "Unknown expression type: " + column.getClass().toString() );
			}
		}
	}

	protected void renderSelectColumnGroupExpression( QueryStringBuilder sb, SelectColumn expr, boolean first,
			boolean renderStringOperator )
	{
		// The first element's operator is never written. For later elements, ADDITION becomes the
		// string operator when renderStringOperator is set, and every other operator is printed as
		// is.
		if( !first )
		{
			sb.append( ' ' );

			if( SelectColumn.OperatorType.ADDITION.equals( expr.getOperatorType() ) && renderStringOperator )
			{
				sb.append( this.stringOperatorType );
			}
			else
			{
				sb.append( expr.getOperatorType() );
			}
			sb.append( ' ' );
		}

		// The operator was already written above as the infix. renderExpression would put a second
		// minus in front of a SUBTRACTION element.
		this.renderExpressionWithoutOperator( sb, expr );
	}

	/**
	 * Render an extended function by calling the appropriate function rendering method
	 *
	 * @param sb - The query being built
	 * @param function - The function that must be rendered
	 * @throws InvalidQueryException
	 */
	protected void renderExtendedFunction( QueryStringBuilder sb, ExtendedFunction function )
			throws InvalidQueryException
	{
		if( function.getFunctionType() != null )
		{
			switch( function.getFunctionType() )
			{
				case DATEPART:
					this.renderDatePartFunction( sb, function );
					break;
				case DATEDIFF:
					this.renderDateDiffFunction( sb, function );
					break;
				case CAST:
					this.renderCastFunction( sb, function );
					break;
				case ROUND:
					this.renderRoundFunction( sb, function );
					break;
				case COALESCE:
					this.renderCoalesceFunction( sb, function );
					break;
				case LENGTH:
					this.renderLengthFunction( sb, function );
					break;
				case LEFT:
					this.renderLeftFunction( sb, function );
					break;
			}
		}
		else
		{
			// Default implementation where is function name unknown, but if all parameters are SelectColumns,
			// proper rendering will be applied by renderExpression( sb, selCol ).
			sb.append( function.getFunctionName() );
			sb.append( '(' );
			for( Object arg : function )
			{
				if( arg instanceof SelectColumn )
				{
					this.renderExpression( sb, (SelectColumn)arg );
				}
				else
				{
					sb.append( arg );
				}
			}
			sb.append( ')' );
		}
	}

	protected void renderLengthFunction( QueryStringBuilder sb, ExtendedFunction function )
			throws InvalidQueryException
	{
		this.renderLengthFunctionName( sb );
		sb.append( '(' );

		// Only the first column argument is rendered; any further ones are ignored.
		ListIterator< SelectColumn > it = function.getSelectColumnsIterator();

		// Select column
		this.renderExpression( sb, it.next() );

		sb.append( ')' );
	}

	protected void renderLengthFunctionName( QueryStringBuilder sb )
	{
		sb.append( "LENGTH" );
	}

	protected void renderCoalesceFunction( QueryStringBuilder sb, ExtendedFunction function )
			throws InvalidQueryException
	{
		// With no arguments this renders "COALESCE()".
		sb.append( "COALESCE(" );

		boolean first = true;

		for( final Iterator< SelectColumn > it = function.getSelectColumnsIterator(); it.hasNext(); )
		{
			if( first )
			{
				first = false;
			}
			else
			{
				sb.append( ", " );
			}

			// Select column
			this.renderExpression( sb, it.next() );
		}
		sb.append( ')' );
	}

	protected void renderLeftFunction( QueryStringBuilder sb, ExtendedFunction function )
			throws InvalidQueryException
	{
		// LEFT(s, n) is rendered as SUBSTRING(s FROM 1 FOR n). Both arguments are required: a
		// missing one makes it.next() throw NoSuchElementException.
		sb.append( "SUBSTRING(" );

		ListIterator< SelectColumn > it = function.getSelectColumnsIterator();

		// String expr
		SelectColumn strExpr = it.next();

		// Number of characters
		SelectColumn nrChars = it.next();

		this.renderExpression( sb, strExpr );
		sb.append( " FROM 1 FOR " );
		this.renderExpression( sb, nrChars );
		sb.append( ')' );
	}

	protected void renderRoundFunction( QueryStringBuilder sb, ExtendedFunction function )
			throws InvalidQueryException
	{
		sb.append( "ROUND(" );

		SelectColumn expr = null;
		SelectColumn scale = null;

		int i = 0;
		// The first SelectColumn is the value and any later one the scale, the last one winning.
		// Other arguments are ignored. A missing argument reaches renderExpression as null and
		// throws InvalidQueryException.
		for( Object arg : function )
		{
			if( arg instanceof SelectColumn )
			{
				if( i ++ == 0 )
				{
					expr = (SelectColumn)arg;
				}
				else
				{
					scale = (SelectColumn)arg;
				}
			}
		}

		// expr
		this.renderExpression( sb, expr );

		sb.append( ", " );

		// scale
		this.renderExpression( sb, scale );

		sb.append( ')' );
	}

	protected void renderCastFunction( QueryStringBuilder sb, ExtendedFunction function )
			throws InvalidQueryException
	{
		sb.append( "CAST(" );

		SelectColumn expr = null;
		DataType dataType = null;
		Integer length = null;
		Integer precision = null;
		Integer scale = null;

		for( Object arg : function )
		{
			if( arg instanceof SelectColumn )
			{
				expr = (SelectColumn)arg;
			}
			else if( arg instanceof DataType )
			{
				dataType = (DataType)arg;
			}
			else if( arg instanceof Integer )
			{
				// Integer arguments are read according to the DataType seen before them: for
				// STRING a length, for DECIMAL first precision and then scale. A DataType must
				// precede any Integer, because switching on a null enum throws
				// NullPointerException. Integers for other types are dropped, and a later
				// SelectColumn replaces an earlier one.
				switch( dataType )
				{
					case STRING:
						length = (Integer)arg;
						break;
					case DECIMAL:
						if( precision == null )
						{
							precision = (Integer)arg;
						}
						else
						{
							scale = (Integer)arg;
						}
						break;
				}
			}
		}

		// Select column
		this.renderExpression( sb, expr );

		sb.append( " AS " );
		this.renderCastDataType( sb, dataType, length, precision, scale );

		sb.append( ')' );
	}

	protected void renderCastDataType( QueryStringBuilder sb, DataType dataType )
	{
		this.renderCastDataType( sb, dataType, null, null, null );
	}

	protected void renderCastDataType( QueryStringBuilder sb, DataType dataType, Integer length,
			Integer precision, Integer scale )
	{
		// The base type name comes from the mapper, so its text depends on the dialect. The size
		// suffix below is appended to it.
		sb.append( this.mapper.getSqlColumnDefinition( Mapper.getSqlColumnType( dataType.toPrimitiveType() ) ) );

		switch( dataType )
		{
			case STRING:
				if( length != null )
				{
					sb.append( '(' ).append( length ).append( ')' );
				}
				break;
			case DECIMAL:
				if( precision != null )
				{
					sb.append( '(' ).append( precision );
					if( scale != null )
					{
						sb.append( ", " ).append( scale );
					}
					sb.append( ')' );
				}
				else
				{
					// A DECIMAL without precision gets the fixed default (28, 8). Precision
					// without scale renders just (p).
					sb.append( "(28, 8)" );
				}
				break;
		}
	}

	protected void renderCaseExpr( QueryStringBuilder sb, CaseExpr expr ) throws InvalidQueryException
	{
		sb.append( "CASE" );

		// A switch expression makes this a simple CASE; without one, each WHEN holds a condition.
		// ELSE is optional.
		if( expr.getSwitchExpr() != null )
		{
			this.renderExpression( sb.append( ' ' ), expr.getSwitchExpr() );
		}

		for( CaseExpr.WhenClause whenClause : expr.getWhenClauses() )
		{
			this.renderExpression( sb.append( " WHEN " ), whenClause.getWhenExpr() );
			this.renderExpression( sb.append( " THEN " ), whenClause.getThenExpr() );
		}

		if( expr.getElseExpr() != null )
		{
			this.renderExpression( sb.append( " ELSE " ), expr.getElseExpr() );
		}

		sb.append( " END" );
	}

	private void renderDatePartFunction( QueryStringBuilder sb, ExtendedFunction function )
			throws InvalidQueryException
	{
		DatePartType datePart = null;
		SelectColumn date = null;
		String timeZone = null;

		// Arguments are picked by type, and the last of each kind wins. Nothing at all is rendered
		// when no DatePartType is present.
		for( Object arg : function )
		{
			if( arg instanceof DatePartType )
			{
				datePart = (DatePartType)arg;
			}
			else if( arg instanceof SelectColumn )
			{
				date = (SelectColumn)arg;
			}
			else if( arg instanceof TimeZone )
			{
				timeZone = ( (TimeZone)arg ).getID();
			}
		}

		if( datePart != null )
		{
			renderDatePartFunction( sb, datePart, date, timeZone );
		}
	}

	protected abstract void renderDatePartFunction( QueryStringBuilder sb, DatePartType datePart, SelectColumn date,
			String timeZone ) throws InvalidQueryException;

	private void renderDateDiffFunction( QueryStringBuilder sb, ExtendedFunction function )
			throws InvalidQueryException
	{
		DatePartType datePart = null;
		SelectColumn date1 = null;
		SelectColumn date2 = null;
		String timeZone = null;

		for( Object arg : function )
		{
			if( arg instanceof DatePartType )
			{
				datePart = (DatePartType)arg;
			}
			else if( arg instanceof SelectColumn )
			{
				// The first date column becomes date1. Every later one overwrites date2.
				if( date1 == null )
				{
					date1 = (SelectColumn)arg;
				}
				else
				{
					date2 = (SelectColumn)arg;
				}
			}
			else if( arg instanceof TimeZone )
			{
				timeZone = ( (TimeZone)arg ).getID();
			}
		}

		if( datePart != null )
		{
			renderDateDiffFunction( sb, datePart, date1, date2, timeZone );
		}
	}

	protected abstract void renderDateDiffFunction( QueryStringBuilder sb, DatePartType datePart,
			SelectColumn date1, SelectColumn date2, String timeZone ) throws InvalidQueryException;

	/**
	 * Render a constant.
	 *
	 * @param sb
	 *        the string builder
	 * @param v
	 * 		  the v
	 */
	protected void renderConstant( QueryStringBuilder sb, Value v )
	{
		sb.append( v.toValueString() );
	}

	/**
	 * Render the operator.
	 *
	 * @param sb
	 *        the string builder
	 * @param operator
	 * 		  the operator
	 */
	protected void renderOperator( QueryStringBuilder sb, WhereTerm.WhereTermOperatorType operator )
	{
		sb.append( operator );
	}

	/**
	 * Render constant list.
	 *
	 * @param sb
	 *        the string builder
	 * @param list
	 * 		  the list
	 */
	protected void renderConstantList( QueryStringBuilder sb, ValueSequence< ? > list )
	{
		boolean first = true;
		for( Value t : list )
		{
			if( !first )
			{
				this.renderComa( sb );
			}
			else
			{
				first = false;
			}
			this.renderConstant( sb, t );
		}
	}

	/**
	 * Encode the value, so that it can be passed to the database all safe
	 * (more or less)
	 *
	 * @param source
	 * @return
	 */
	public String sqlEncode( String source )
	{
		// Doubles single quotes: it's becomes it''s. replaceAll takes a regex, but "'" has no
		// special meaning in one.
		return source.replaceAll( "'", "''" );
	}

	/**
	 * Render relationship operator.
	 *
	 * @param sb
	 *        the string builder
	 * @param relationshipOperator
	 * 		  the relationship operator
	 */
	protected void renderRelationshipOperator( QueryStringBuilder sb,
			WhereClause.WhereClauseOperatorType relationshipOperator )
	{
		sb.append( ' ' + relationshipOperator.toString() + ' ' );
	}

	/**
	 * Render GroupBy statement using a list of select columns - defined in SelectQuery.
	 *
	 * @param sb
	 *        the string builder
	 * @param groupByList
	 * 		  the group by list
	 */
	protected void renderGroupBy( QueryStringBuilder sb, SelectColumns groupByList )
	{
		// GROUP BY is written only for a non-empty list; the terms follow through
		// renderGroupByTerms.
		if( groupByList == null || groupByList.size() <= 0 )
		{
			return;
		}
		sb.append( this.newline + " GROUP BY " );
	}

	/**
	 * Render GroupBy list of select columns - defined in SelectQuery.
	 *
	 * @param sb
	 *        the string builder
	 * @param groupByList
	 * 		  the group by list
	 * @throws InvalidQueryException
	 */
	protected void renderGroupByTerms( QueryStringBuilder sb, SelectColumns groupByList )
			throws InvalidQueryException
	{
		if( groupByList != null )
		{
			boolean first = true;
			for( SelectColumn t : groupByList )
			{
				if( !first )
				{
					this.renderComa( sb );
				}
				else
				{
					first = false;
				}
				this.renderGroupByTerm( sb, t );
			}
		}
	}

	/**
	 * Render GroupBy term.
	 *
	 * @param sb
	 *        the string builder
	 * @param groupByTerm
	 * 		  the group by term
	 * @throws InvalidQueryException
	 */
	protected void renderGroupByTerm( QueryStringBuilder sb, SelectColumn groupByTerm )
			throws InvalidQueryException
	{
		this.renderExpression( sb, groupByTerm );
	}

	/**
	 * Render OrderBy statement.
	 *
	 * @param sb
	 *        the string builder
	 * @param orderByList
	 * 		  the order by list
	 */
	protected void renderOrderBy( QueryStringBuilder sb, OrderByTerms orderByList )
	{
		if( orderByList == null || orderByList.size() <= 0 )
		{
			return;
		}
		sb.append( this.newline + " ORDER BY " );
	}

	/**
	 * Render OrderBy list.
	 *
	 * @param sb the string builder
	 * @param orderByList the order by list
	 * @throws InvalidQueryException
	 */
	protected void renderOrderByTerms( QueryStringBuilder sb, OrderByTerms orderByList )
			throws InvalidQueryException
	{
		this.renderOrderByTerms( sb, orderByList, false );
	}

	/**
	 * Render OrderBy list.
	 *
	 * @param sb the string builder
	 * @param orderByList the order by list
	 * @param forceReverse flag indicating that order must be force reversed
	 * @throws InvalidQueryException
	 */
	protected void renderOrderByTerms( QueryStringBuilder sb, OrderByTerms orderByList, boolean forceReverse )
			throws InvalidQueryException
	{
		ISelectorLocationRenderer internalRenderer = null;

		internalRenderer = ( sb_i, sc ) ->
		{
			// A column with an alias is ordered by its quoted alias instead of by the expression.
			if( sc.getAlias() != null && !sc.getAlias().equals( "" ) )
			{
				this.renderIdentifier( sb_i, sc.getAlias() );
			}
			else
			{
				this.renderExpression( sb_i, (SelectColumn)sc );
			}
		};

		this.renderOrderByTerms( sb, internalRenderer, orderByList, forceReverse );
	}

	/**
	 * Render OrderBy list.
	 *
	 * @param sb the string builder
	 * @param renderer object for rendering order by term
	 * @param orderByList the order by list
	 * @param forceReverse flag indicating that order must be force reversed
	 * @throws InvalidQueryException
	 */
	protected void renderOrderByTerms( QueryStringBuilder sb, ISelectorLocationRenderer renderer,
			OrderByTerms orderByList, boolean forceReverse ) throws InvalidQueryException
	{
		if( orderByList != null )
		{
			boolean first = true;
			for( OrderByTerm t : orderByList )
			{
				if( !first )
				{
					this.renderComa( sb );
				}
				else
				{
					first = false;
				}
				this.renderOrderByTerm( sb, renderer, t, forceReverse );
			}
		}
	}

	/**
	 * Render OrderBy term.
	 *
	 * @param sb
	 *        the string builder
	 * @param renderer object for rendering order by term
	 * @param orderByTerm - The order by term
	 * @param forceReverse flag indicating that order must be force reversed
	 */
	protected void renderOrderByTerm( QueryStringBuilder sb, ISelectorLocationRenderer renderer, OrderByTerm orderByTerm,
			boolean forceReverse ) throws InvalidQueryException
	{
		String ascDesc;

		// Direction compared against forceReverse: ASCENDING gives ASC, or DESC when reversed. Any
		// other direction gives DESC, or ASC when reversed.
		if( ( orderByTerm.getDirection() == OrderByTerm.OrderByType.ASCENDING ) != forceReverse )
		{
			ascDesc = "ASC";
		}
		else
		{
			ascDesc = "DESC";
		}

		renderer.renderOrderByTermField( sb, orderByTerm.getField() );
		sb.append( " " + ascDesc );
	}

	/**
	 * Render an identifier (table, column, etc). Adds the escaping.
	 *
	 * @param sb
	 *        the string builder
	 * @param identifier
	 * 		  the identifier
	 */
	public void renderIdentifier( QueryStringBuilder sb, String identifier )
	{
		// "*" stays unquoted so that * and t.* work. Everything else is wrapped in the dialect's
		// quote characters, e.g. "Name" or [Name], depending on the constructor arguments.
		if( "*".equals( identifier ) )
		{
			sb.append( identifier );
		}
		else
		{
			sb.append( this.identifierOpeningQuote + identifier + this.identifierClosingQuote );
		}
	}

	/**
	 * Render a qualified identifier (e.g. tablename.columnname). Adds the escaping.
	 *
	 * @param sb
	 *        the string builder
	 * @param qualifier
	 * 		  the qualifier
	 * @param identifier
	 * 		  the identifier
	 */
	protected void renderQualifiedIdentifier( QueryStringBuilder sb, String qualifier, String identifier )
	{
		// A null qualifier renders just the identifier.
		if( qualifier != null )
		{
			this.renderIdentifier( sb, qualifier );
			sb.append( "." );
		}

		this.renderIdentifier( sb, identifier );
	}

	/**
	 * Render update.
	 *
	 * @param sb
	 *        the string builder
	 * @param location
	 * 		  the location
	 */
	protected void renderUpdate( QueryStringBuilder sb, Location location )
	{
		sb.append( "UPDATE " );
		this.renderIdentifier( sb, location.getName() );
		sb.append( this.newline + " SET " );
	}

	/**
	 * Render the update terms.
	 *
	 * @param sb
	 *        the string builder
	 * @param terms
	 * 		  the terms
	 * @throws InvalidQueryException
	 */
	protected void renderUpdateTerms( QueryStringBuilder sb, UpdateTerms terms ) throws InvalidQueryException
	{
		boolean firstInList = true;
		for( UpdateTerm ut : terms )
		{
			if( firstInList )
			{
				firstInList = false;
			}
			else
			{
				this.renderComa( sb );
			}
			this.renderUpdateTerm( sb, ut );
		}
	}

	/**
	 * Render the update term.
	 *
	 * @param sb
	 *        the string builder
	 * @param term
	 * 		  the term
	 * @throws InvalidQueryException
	 */
	protected void renderUpdateTerm( QueryStringBuilder sb, UpdateTerm term ) throws InvalidQueryException
	{
		this.renderExpression( sb, term.getLocation() );
		sb.append( " = " );
		this.renderExpression( sb, term.getValue() );
	}

	/**
	 * Render the update statement.
	 *
	 * @param update
	 * 		  the update
	 * @throws InvalidQueryException
	 */
	private QueryStringBuilder renderUpdateStatement( UpdateQuery update ) throws InvalidQueryException
	{
		QueryStringBuilder querySB = new QueryStringBuilder();
		this.renderUpdate( querySB, update.getLocation() );
		this.renderUpdateTerms( querySB, update.getUpdateTerms() );
		// With an empty or null where clause, neither WHERE nor a condition is written and the
		// update applies to every row.
		this.renderWhere( querySB, update.getWhereClause() );
		this.renderWhereClause( querySB, update.getWhereClause() );
		return querySB;
	}

	/**
	 * Render the beginning of the insert statement.
	 *
	 * @param sb
	 *        the string builder
	 * @param location
	 * 		  the location
	 */
	protected void renderInsert( QueryStringBuilder sb, Location location )
	{
		sb.append( "INSERT INTO " );
		this.renderIdentifier( sb, location.getName() );
		sb.append( " " );
	}

	/**
	 * Render the columns for an insert statement (the part between parentheses).
	 *
	 * @param sb
	 *        the string builder
	 * @param terms
	 * 		  the terms
	 */
	protected void renderInsertColumns( QueryStringBuilder sb, UpdateTerms terms )
	{
		boolean firstInList = true;
		for( UpdateTerm ut : terms )
		{
			if( firstInList )
			{
				firstInList = false;
			}
			else
			{
				this.renderComa( sb );
			}
			this.renderInsertColumn( sb, ut );
		}
	}

	/**
	 * Render a single column in an insert statement.
	 *
	 * @param sb
	 *        the string builder
	 * @param term
	 * 		  the term
	 */
	protected void renderInsertColumn( QueryStringBuilder sb, UpdateTerm term )
	{
		this.renderExpression( sb, term.getLocation() );
	}

	/**
	 * Render the values for an insert statement.
	 *
	 * @param sb
	 *        the string builder
	 * @param terms
	 * 		  the terms
	 * @throws InvalidQueryException
	 */
	protected void renderInsertValues( QueryStringBuilder sb, UpdateTerms terms ) throws InvalidQueryException
	{
		boolean firstInList = true;
		for( UpdateTerm ut : terms )
		{
			if( firstInList )
			{
				firstInList = false;
			}
			else
			{
				this.renderComa( sb );
			}
			this.renderInsertValue( sb, ut );
		}
	}

	/**
	 * Render a single value in an insert statement.
	 *
	 * @param sb
	 *        the string builder
	 * @param term
	 * 		  the term
	 * @throws InvalidQueryException
	 */
	protected void renderInsertValue( QueryStringBuilder sb, UpdateTerm term ) throws InvalidQueryException
	{
		this.renderExpression( sb, term.getValue() );
	}

	/**
	 * Renders the complete insert statement.
	 *
	 * @param ins
	 * @return
	 * @throws InvalidQueryException
	 */
	private QueryStringBuilder renderInsertStatement( InsertQuery ins ) throws InvalidQueryException
	{
		QueryStringBuilder querySB = new QueryStringBuilder();

		this.renderInsert( querySB, ins.getLocation() );
		// With no terms this emits INSERT INTO "T" DEFAULT VALUES.
		if( ins.getInsertTerms() == null || ins.getInsertTerms().size() <= 0 )
		{
			querySB.append( "DEFAULT VALUES" );
		}
		else
		{
			querySB.append( '(' );
			this.renderInsertColumns( querySB, ins.getInsertTerms() );
			querySB.append( ')' );
			querySB.append( this.newline );
			// With a select query, the column list is followed by that query and VALUES is
			// skipped. Columns and values both walk the same terms, which keeps their positions
			// aligned.
			if( ins.getInsertSelectQuery() != null )
			{
				this.renderSelectQuery( querySB, ins.getInsertSelectQuery() );
			}
			else
			{
				querySB.append( " VALUES (" );
				this.renderInsertValues( querySB, ins.getInsertTerms() );
				querySB.append( ")" );
			}
		}
		return querySB;
	}

	/**
	 * Render the beginning of the delete statement.
	 *
	 * @param sb
	 *        the string builder
	 * @param location
	 * 		  the location
	 */
	protected void renderDelete( QueryStringBuilder sb, Location location )
	{
		sb.append( "DELETE FROM " );
		this.renderIdentifier( sb, location.getName() );
		sb.append( " " );
	}

	/**
	 * Render the complete delete query.
	 *
	 * @param del
	 * 		  the del
	 * @return the string
	 * @throws InvalidQueryException
	 */
	private QueryStringBuilder renderDeleteStatement( DeleteQuery del ) throws InvalidQueryException
	{
		QueryStringBuilder querySB = new QueryStringBuilder();
		this.renderDelete( querySB, del.getLocation() );
		// With an empty or null where clause, the delete applies to every row of the table.
		this.renderWhere( querySB, del.getWhereClause() );
		this.renderWhereClause( querySB, del.getWhereClause() );
		return querySB;
	}

	@Override
	public List< String > getAllRenderedQueries( List< SQLCommand > sqlCommands )
	{
		List< String > retVal = new ArrayList<>();
		// One rendered string per command, in the same order as the commands.
		for( SQLCommand sqlCommand : sqlCommands )
		{
			retVal.add( this.getRenderedQuery( sqlCommand ) );
		}

		return retVal;
	}

	protected String getRenderedQuery( SQLCommand sqlCommand )
	{
		// Converts the Scala parameter sequence into a Java list view.
		List< ? > parameters = JavaConverters.seqAsJavaListConverter( sqlCommand.getParameters() ).asJava();
		String retVal;

		String value = sqlCommand.getValue();

		if( parameters == null || parameters.size() == 0 )
		{
			// No parameters to substitute, so the command text is used as is
			retVal = value;
		}
		else
		{
			StringBuffer sb = new StringBuffer();
			// Every "?" in the command text is taken as a placeholder and replaced, in order, by
			// the next parameter rendered as a literal. Extra placeholders stay "?" and extra
			// parameters are ignored. Example: "a = ? AND b = ?" with one parameter "x" gives "a =
			// 'x' AND b = ?;".
			Matcher matcher = Pattern.compile( "\\?" ).matcher( value );

			Iterator< ? > parameterIterator = parameters.iterator();

			while( matcher.find() )
			{
				String replacement = "";
				if( parameterIterator.hasNext() )
				{
					// Backslashes and dollar signs are escaped because Matcher.appendReplacement
					// reads them as escapes and group references. Unescaped, a value containing
					// "$1" would throw or be substituted.
					replacement = this.getRenderedValue( parameterIterator.next() ).replace( "\\", "\\\\" ).replace( "$", "\\$" );
				}
				else
				{
					replacement = "?";
				}

				matcher.appendReplacement( sb, replacement );
			}
			matcher.appendTail( sb );
			retVal = sb.toString();
		}

		// The result is trimmed and gets a trailing semicolon unless it already ends with one.
		// Null command text with no parameters is returned as null.
		if( retVal != null && !retVal.trim().endsWith( ";" ) )
		{
			retVal = retVal.trim() + ';';
		}
		return retVal;
	}

	@Override
	public String getRenderedValue( Object value )
	{
		String retVal;
		if( value instanceof String )
		{
			// Strings become quoted literals with single quotes doubled: it's becomes 'it''s'.
			// Dates and booleans reuse the expression renderers so they match inline literals.
			// Everything else uses toString.
			String replacement = ( (String)value ).replace( "'", "''" );
			retVal = String.format( "'%s'", replacement );
		}
		else if( value instanceof Date )
		{
			QueryStringBuilder sb = new QueryStringBuilder();
			this.renderExpression( sb, new ValueDate( (Date)value ) );
			retVal = sb.toString();
		}
		else if( value instanceof Boolean )
		{
			QueryStringBuilder sb = new QueryStringBuilder();
			this.renderExpression( sb, ValueBoolean.getInstance( ( (Boolean)value ).booleanValue() ) );
			retVal = sb.toString();
		}
		else
		{
			retVal = value.toString();
		}

		return retVal;
	}

	public final void setStringOperatorType( String stringOperatorType )
	{
		this.stringOperatorType = stringOperatorType;
	}

	public final Mapper getMapper()
	{
		return this.mapper;
	}
}
