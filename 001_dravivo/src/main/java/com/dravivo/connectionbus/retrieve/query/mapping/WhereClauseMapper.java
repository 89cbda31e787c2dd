/*
 * Rewrites the where-clause tree of an OQL select query into its mapped form. It walks clauses and
 * terms, maps the attribute path on one side of each term to a mapped location with its join
 * element, and converts the value on the other side. The conversion uses that location's primitive
 * type or the query's predefined parameters. Range and collection parameters can expand one term
 * into AND/OR sub-clauses, and a missing parameter either drops the term or becomes a null value,
 * depending on mustHandleMissing. Subqueries are mapped through a child mapper request that
 * inherits the parent's parameters and security flags. Separately, handleSecurity prepends
 * object-access restrictions to an already mapped clause.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.requests.ResultType;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive.PrimitiveType;
import com.dravivo.connectionbus.retrieve.InternalGetRequest;
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema;
import com.dravivo.connectionbus.retrieve.parameters.ParameterType;
import com.dravivo.connectionbus.retrieve.parameters.ParameterValueInfo;
import com.dravivo.connectionbus.retrieve.query.QueryInstance;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr.WhenClause;
import com.dravivo.connectionbus.retrieve.query.oql.ColumnPathLocationSplitter;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.Location;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnGroup;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SlashLocationSplitter;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.Value;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueDate;
import com.dravivo.connectionbus.retrieve.query.oql.ValueDecimal;
import com.dravivo.connectionbus.retrieve.query.oql.ValueFloat;
import com.dravivo.connectionbus.retrieve.query.oql.ValueIdentifier;
import com.dravivo.connectionbus.retrieve.query.oql.ValueInt;
import com.dravivo.connectionbus.retrieve.query.oql.ValueNull;
import com.dravivo.connectionbus.retrieve.query.oql.ValueSequence;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm.WhereTermOperatorType;
import com.dravivo.connectionbus.retrieve.requests.InternalOqlGetRequest;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.internal.ICore;
import com.dravivo.core.objectmanagement.SecurityRuntimeException;
import com.dravivo.logging.ILogNode;
import com.dravivo.shared.util.ArrayUtils;
import com.dravivo.shared.util.DateUtils;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.ISession;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * One instance is bound to one query mapper store and keeps mutable state across calls. Every
 * mapped location overwrites lastAddedJoinElement and joinsAdded, so the getters report only the
 * most recently mapped location, not an accumulation over the clause.
 */
public class WhereClauseMapper {

    private final IContext context;
    private final IQueryMapperStore queryMapperStore;
    /**
     * Written only through addJoinElement, once per mapped location; earlier join elements are not
     * kept here, only the last one.
     */
    private JoinClauseElement lastAddedJoinElement;
    /**
     * Reset to false at the start of each map(WhereClause) call, then assigned (not OR-ed) from
     * each mapped location's definition. A later location that added no joins therefore sets it
     * back to false.
     */
    private boolean joinsAdded;
    /**
     * Boxed so that null means "no override"; isDoNotCheckSecurity then falls back to the flag on
     * the store's mapper request.
     */
    private Boolean doNotCheckSecurity;

    private final ILogNode logger;
    private final ICore core;

    /**
     * Context, core and logger are all pulled from the store once, so the store must already hold
     * a core and context when the mapper is built.
     */
    public WhereClauseMapper(IQueryMapperStore queryMapperStore) {
        this.queryMapperStore = queryMapperStore;
        this.context = queryMapperStore.getContext();
        this.core = queryMapperStore.getCore();
        this.logger = this.core.getLogger("ConnectionBus_Mapping");
    }

    /**
     * Dispatches on the runtime type: anything that is not a WhereClause is cast to WhereTerm. The
     * result may be null when every item, or the single term, is dropped for a missing parameter.
     */
    public WhereClauseItem map(WhereClauseItem whereClauseItem, boolean mustHandleMissing) {
        if (whereClauseItem instanceof WhereClause) {
            return map((WhereClause) whereClauseItem, mustHandleMissing);
        }
        return handleWhereTerm((WhereTerm) whereClauseItem, mustHandleMissing);
    }

    public WhereClause map(WhereClause whereClause, boolean mustHandleMissing) {
        // Cleared per clause; nested clauses call back into this method and reset it again, so
        // after a nested clause it reflects only locations mapped since that reset.
        joinsAdded = false;

        // A fresh clause keeps the operator and deny flag, but the items placed into it are the
        // original term objects, mutated in place by handleWhereTerm.
        WhereClause whereClauseToReturn = new WhereClause(whereClause.getWhereClauseOperatorType());
        whereClauseToReturn.setDeny(whereClause.mustDeny());

        for (WhereClauseItem item : whereClause.getItems()) {
            if (item instanceof WhereClause) {
                WhereClause subWhereClause = map((WhereClause) item, mustHandleMissing);
                // A nested clause whose items were all dropped comes back as null and is skipped
                // entirely, so it contributes nothing to the parent.
                if (subWhereClause == null) {
                    continue;
                }

                // A nested clause with a single item is flattened into its parent. The deny flags
                // are combined with XOR so negations compose: NOT(NOT a) becomes a with deny
                // false, NOT(a) becomes a with deny true, and a plain (NOT a) keeps deny true.
                if (subWhereClause.getItems().size() == 1) {
                    WhereClauseItem firstItem = subWhereClause.getItems().get(0);

                    firstItem.setDeny(firstItem.mustDeny() ^ subWhereClause.mustDeny());
                    whereClauseToReturn.addItem(firstItem);
                } else {
                    whereClauseToReturn.addItem(subWhereClause);
                }
            } else if (item instanceof WhereTerm) {
                // Null when the term was dropped because a parameter was missing and
                // mustHandleMissing was true.
                WhereClauseItem whereTerm = handleWhereTerm((WhereTerm) item, mustHandleMissing);
                if (whereTerm != null) {
                    whereClauseToReturn.addItem(whereTerm);
                }
            }
        }

        // An empty result becomes null so the caller, or a parent clause, drops it rather than
        // emitting an empty group.
        if (whereClauseToReturn.getItems().size() == 0) {
            whereClauseToReturn = null;
        }

        return whereClauseToReturn;
    }

    /**
     * Decides which side of the term is the attribute ("involved") side and which is the value
     * side, then maps both. The involved side is prehandled first so that the value side can read
     * its primitive type, id flag and column definition. Its joins are registered afterwards. The
     * value side may then ask, through its handling result, for the term to be replaced by another
     * item or dropped.
     */
    private WhereClauseItem handleWhereTerm(WhereTerm wt, boolean mustHandleMissing) {
        WhereClauseItem whereClauseItemToReturn = null;
        boolean mustHandle = true;

        WhereTermSideFactory wtSideFactory = new WhereTermSideFactory(wt);
        WhereTermSide leftSide = wtSideFactory.getLeftSide();
        WhereTermSide rightSide = wtSideFactory.getRightSide();

        WhereTermSide involvedSide = null;
        // The left side is tried first as the attribute side; prehandle returns true for any
        // selector location, even one that could not be mapped yet.
        boolean handledLeftSide = prehandleWhereTermSide(leftSide);

        if (handledLeftSide) {
            involvedSide = leftSide;
            handleWhereTermSide(rightSide, mustHandleMissing);
        } else {
            // The variable is reused: from here on it records whether the right side turned out to
            // be the attribute side.
            handledLeftSide = prehandleWhereTermSide(rightSide);

            // The left side is handled as a value only after the right side was prehandled,
            // because value handling reads the other side's isIdTerm and
            // selectorLocationDefinition that prehandling sets.
            handleWhereTermSide(leftSide, mustHandleMissing);
            if (handledLeftSide) {
                involvedSide = rightSide;
            } else {
                // Neither side is an attribute or date side: both are mapped plainly, and
                // involvedSide stays null, so no replacement item is taken from either side.
                handleWhereTermSide(rightSide, mustHandleMissing);
            }
        }

        // The handling result is read only from the value side paired with the involved side;
        // without an involved side it is null.
        RightWhereTermHandlingResult handlingResult = (involvedSide == null)  ? null :
            (involvedSide.otherSide == null) ? null : involvedSide.otherSide.handlingResult;

        if (handlingResult != null) {
            mustHandle = mustHandle && handlingResult.mustHandle;
        }

        //Handle JoinClauseElement of the prehandled side
        if (handledLeftSide) {
            // Runs after the value side has been converted, registering the involved side's join
            // and swapping its field for the mapped location. Value conversion therefore saw the
            // unmapped field, but the type information from the definition.
            posthandleWhereTermSide(involvedSide);
        }

        // The term survives only if the value side did not ask to drop it and the left side's own
        // result, if any, does not say drop. The left side is checked separately because when
        // neither side is an attribute, only the left result is consulted.
        if (mustHandle && (leftSide.handlingResult == null || leftSide.handlingResult.mustHandle)) {
            if (handlingResult != null && handlingResult.getWhereClauseItemToReplaceWith() != null) {
                whereClauseItemToReturn = handlingResult.getWhereClauseItemToReplaceWith();
                // Replacement items were cloned from the term before posthandling, so every
                // non-value side in them is overwritten with the term's now-mapped side to pick up
                // the mapped location.
                replaceNonValueSidesWithMappedSides(whereClauseItemToReturn, wt);
            } else {
                whereClauseItemToReturn = wt;
            }
        }

        // Parameterisation is applied to whatever is returned, including a replacement clause; a
        // null item passes through as null.
        return ValueParameterizer.parameterize(whereClauseItemToReturn);
    }

    /**
     * Walks a replacement item recursively; within each term only sides that are not Values are
     * copied, so the converted parameter values in the replacement are kept.
     */
    private void replaceNonValueSidesWithMappedSides(WhereClauseItem whereClauseItemToReturn, WhereTerm whereTerm) {
        if (whereClauseItemToReturn  instanceof WhereTerm){
            WhereTerm whereTermToReturn = (WhereTerm)whereClauseItemToReturn;
            if(!(whereTerm.getLeftElementField() instanceof Value)){
                whereTermToReturn.setLeftElementField(whereTerm.getLeftElementField());
            }
            if(!(whereTerm.getRightElementField() instanceof Value)){
                whereTermToReturn.setRightElementField(whereTerm.getRightElementField());
            }
        } else if (whereClauseItemToReturn  instanceof WhereClause) {
            WhereClause whereClause = (WhereClause)whereClauseItemToReturn;
            for (WhereClauseItem item : whereClause.getItems()) {
                replaceNonValueSidesWithMappedSides(item, whereTerm);
            }
        }
    }

    /**
     * Returns true when this side should be treated as the attribute side. Any selector location
     * counts, even when its mapping failed (isHandled false), in which case posthandling retries
     * and throws. A string literal counts only when handleValue yields a DateTime value.
     */
    private boolean prehandleWhereTermSide(WhereTermSide whereTermSide) {
        SelectColumn selectColumn = whereTermSide.getField();
        if (selectColumn instanceof SelectorLocation) {
            // For EXISTS the path is split on slashes and replaced by a subquery built by
            // ExistsLocationMapper. No column definition is stored, so isIdTerm stays false and no
            // join is registered later.
            if (WhereTermOperatorType.EXIST ==
                    whereTermSide.getWhereTerm().getWhereTermOperatorType()) {
                SelectorLocation loc = (SelectorLocation)selectColumn;
                loc.setLocationSplitter(new SlashLocationSplitter());
                selectColumn = ExistsLocationMapper.createExistsLocationSubQuery(queryMapperStore, loc);
                whereTermSide.setField(selectColumn);
                whereTermSide.isHandled = true;
            } else {
                SelectorLocation location = (SelectorLocation)selectColumn;
                // Other operators map the path as a column path with inner joins; the definition
                // carries the mapped location, its join element and whether it points at an object
                // id.
                location.setLocationSplitter(new ColumnPathLocationSplitter(queryMapperStore.getCore()));
                whereTermSide.selectorLocationDefinition = QueryColumnItemHandler.handleQueryWhereTermLocation(
                    queryMapperStore, location, JoinOperator.JoinOperatorType.INNER);

                if (whereTermSide.selectorLocationDefinition == null) {
                    //may be null if part of location cannot be mapped
                    whereTermSide.isIdTerm = true;
                    // With no definition the value side is still converted as identifiers
                    // (isIdTerm true), and posthandling tries the mapping once more before
                    // failing.
                    whereTermSide.isHandled = false;
                } else {
                    whereTermSide.isIdTerm = whereTermSide.selectorLocationDefinition.isIdLocation();
                    whereTermSide.isHandled = true;
                }
            }
            // True is returned even when the mapping failed, so the caller still treats this side
            // as the attribute side.
            return true;
        } else if (selectColumn instanceof ValueString) {
            // The string literal is run through token resolution and parameterisation first; only
            // a DateTime result replaces the field, and other strings fall through with isHandled
            // still false.
            Value column = handleValue((ValueString) selectColumn, false);
            if (column.getPrimitiveType() != null) {
                if (column.getPrimitiveType() == PrimitiveType.DateTime) {
                    whereTermSide.setField(column);
                    whereTermSide.isHandled = true;
                }
            }
        }
        return whereTermSide.isHandled;
    }

    /**
     * Finishes the attribute side: it maps the location again if prehandling could not, and throws
     * when it still cannot. It then registers any dependent join, records the join element and
     * joinsAdded flag, and replaces the side with the mapped location.
     */
    private void posthandleWhereTermSide(WhereTermSide whereTermSideInfo) {
        SelectColumn selectColumn = whereTermSideInfo.getField();
        if (!whereTermSideInfo.isHandled) {
            whereTermSideInfo.selectorLocationDefinition = QueryColumnItemHandler.handleQueryWhereTermLocation(
                queryMapperStore, (SelectorLocation)selectColumn, JoinOperator.JoinOperatorType.INNER);

            if (whereTermSideInfo.selectorLocationDefinition == null) {
                throw new ConnectionBusRuntimeException(
                          "Error on creating column definition for location '" + selectColumn + "'.");
            }
        }

        if (whereTermSideInfo.selectorLocationDefinition != null) {
            // A dependent join is registered with the definition's own mapper store when it has
            // one, otherwise with this mapper's store.
            if (whereTermSideInfo.selectorLocationDefinition.getDependentJoinElementName() != null) {
                IQueryMapperStore mapperStore = whereTermSideInfo.selectorLocationDefinition.getQueryMapperStore();
                if (mapperStore != null) {
                    mapperStore.getDependentJoinCollection().addDependentJoinElement(
                        whereTermSideInfo.selectorLocationDefinition.getDependentJoinElementName(),
                        whereTermSideInfo.selectorLocationDefinition.getJoinElement());
                } else {
                    queryMapperStore.getDependentJoinCollection().addDependentJoinElement(
                        whereTermSideInfo.selectorLocationDefinition.getDependentJoinElementName(),
                        whereTermSideInfo.selectorLocationDefinition.getJoinElement());
                }
            }
            addJoinElement(whereTermSideInfo.selectorLocationDefinition.getJoinElement());
            // Overwrites rather than accumulates, so the flag reflects only this location.
            this.joinsAdded = whereTermSideInfo.selectorLocationDefinition.joinsAdded();
            whereTermSideInfo.setField(whereTermSideInfo.selectorLocationDefinition.getLocation());
        }
    }

    /**
     * Converts one side of a term in place. Parameters are resolved from the original query's
     * predefined values and literals are converted to the other side's type. When one term cannot
     * express the result, a replacement item or a drop request is stored in handlingResult
     * instead. A null result field leaves the side unchanged.
     */
    private void handleWhereTermSide(WhereTermSide whereTermSide, boolean mustHandleMissing) {
        SelectColumn selectColumn = whereTermSide.getField();
        if (selectColumn == null) { // e.g. for operations without arguments.
            return;
        }

        SelectColumn whereTermSideField = null;
        boolean handled = false;
        // Reached for an EXISTS side that was not prehandled, such as a right-hand location when
        // the left side was already the attribute side.
        if (selectColumn instanceof SelectorLocation &&
                WhereTermOperatorType.EXIST ==
                    whereTermSide.getWhereTerm().getWhereTermOperatorType()) {

            SelectorLocation loc = (SelectorLocation)selectColumn;
            loc.setLocationSplitter(new SlashLocationSplitter());
            whereTermSideField = ExistsLocationMapper.createExistsLocationSubQuery(queryMapperStore, loc);
            handled = true;

        } else if (selectColumn instanceof ExtendedFunction) {
            ExtendedFunction function = (ExtendedFunction) selectColumn;
            // RANGEBEGIN and RANGEEND wrap a single parameter whose first argument is cast to
            // ValueUnknown; the function needs a range or collection-of-ranges parameter.
            if (ExtendedFunction.FunctionType.RANGEBEGIN.equals(function.getFunctionType())
                    || ExtendedFunction.FunctionType.RANGEEND.equals(function.getFunctionType())) {
                handled = true;
                ValueUnknown valueUnknown = (ValueUnknown) function.getSelectColumnsIterator().next();
                whereTermSideField = valueUnknown;
                ParameterValueInfo pvi = queryMapperStore.getOriginalQuery().getPreDefinedParameterValue(valueUnknown.getParameterName());
                if (pvi == null) {
                    if (mustHandleMissing) {
                        //missing param - do not handle (not include in result) whereterm usually
                        whereTermSide.handlingResult = new RightWhereTermHandlingResult(false);
                    } else {
                        //use null value instead of removing the where term
                        whereTermSideField = ValueNull.getInstance();
                    }
                } else {
                    // Only range-typed parameters make sense here, so a common parameter throws; a
                    // collection must hold two-element ranges.
                    switch(pvi.getParameterType()){
                        case COMMON:
                            throw new ConnectionBusRuntimeException(
                                        "The parameter '"
                                        + valueUnknown.getParameterName()
                                        + "' must be of range type."
                                    );
                        case RANGE:
                            Object rangeValue1 = null;
                            Object rangeValue2 = null;
                            // Only one bound is taken: RANGEBEGIN uses the start, RANGEEND the
                            // end. Because the side is a function, getRangeSideTerm keeps the
                            // original operator. For example, col > RANGEBEGIN($r) with range [10,
                            // 20] becomes col > 10.
                            if (ExtendedFunction.FunctionType.RANGEBEGIN.equals(function.getFunctionType())) {
                                rangeValue1 = pvi.getRangeValue1();
                            } else {
                                rangeValue2 = pvi.getRangeValue2();
                            }
                            // Null means the chosen bound is absent or an open sentinel; the term
                            // is then dropped rather than compared against nothing.
                            WhereClauseItem whereClauseItemToReplaceWith = mapRangeParameter(whereTermSide, rangeValue1, rangeValue2);
                            if (whereClauseItemToReplaceWith != null) {
                                whereTermSide.handlingResult = new RightWhereTermHandlingResult(whereClauseItemToReplaceWith);
                            } else {
                                whereTermSide.handlingResult = new RightWhereTermHandlingResult(false);
                            }
                            break;
                        case COLLECTION:
                            // Each collection entry must be an Object[] of exactly two bounds;
                            // each yields one term, and the terms are OR-ed together.
                            List<Object> values = pvi.getCollectionValues();
                            WhereClause newOr = new WhereClause(WhereClause.WhereClauseOperatorType.OR);
                            for (Object value : values) {
                                if (!(value instanceof Object[])) {
                                    throw new ConnectionBusRuntimeException(
                                        "Collection parameter '" + valueUnknown.getParameterName() + "' doesn't contain correct collection range parameter."
                                    );
                                }
                                Object[] rangeArray = (Object[]) value;
                                if (rangeArray.length != 2) {
                                    throw new ConnectionBusRuntimeException(
                                        "Collection parameter '" + valueUnknown.getParameterName() + "' doesn't contain correct collection range parameter."
                                    );
                                }
                                rangeValue1 = null;
                                rangeValue2 = null;
                                if (ExtendedFunction.FunctionType.RANGEBEGIN.equals(function.getFunctionType())) {
                                    rangeValue1 = rangeArray[0];
                                } else {
                                    rangeValue2 = rangeArray[1];
                                }
                                WhereClauseItem whereClauseItemToAdd = mapRangeParameter(whereTermSide, rangeValue1, rangeValue2);
                                // This break leaves the for loop, not the switch, so an entry with
                                // no usable bound stops processing of the remaining entries; terms
                                // gathered so far are kept.
                                if (whereClauseItemToAdd == null) {
                                    break;
                                }
                                newOr.addItem(whereClauseItemToAdd);
                            }
                            // An empty OR, for example from an empty collection, drops the term
                            // instead of emitting an empty group.
                            if (newOr.getItems().size() > 0) {
                                whereTermSide.handlingResult = new RightWhereTermHandlingResult(newOr);
                            } else {
                                whereTermSide.handlingResult = new RightWhereTermHandlingResult(false);
                            }
                            break;
                    }
                }
            }
        } else if (selectColumn instanceof Value) {
            handled = true;

            // When the other side points at an object id, the value is converted into numeric
            // identifiers instead of being typed by primitive type.
            if (whereTermSide.getOtherSide().isIdTerm) {
                whereTermSideField = handleWhereTermSideIdentifierValue(whereTermSide, (Value)selectColumn, mustHandleMissing);
            } else {
                if (selectColumn instanceof ValueUnknown) {
                    whereTermSideField = selectColumn;
                    ValueUnknown valueUnknown = (ValueUnknown) selectColumn;

                    // A named parameter is looked up in the predefined values; an unnamed
                    // ValueUnknown already carries its value and is only type-converted below.
                    if (valueUnknown.getParameterName() != null) {
                        ParameterValueInfo pvi = queryMapperStore.getOriginalQuery().getPreDefinedParameterValue(valueUnknown.getParameterName());

                        if (pvi == null) {
                            if (mustHandleMissing) {
                                //missing param - do not handle (not include in result) whereterm usually
                                whereTermSide.handlingResult = new RightWhereTermHandlingResult(false);
                            } else {
                                //use null value instead of removing the where term
                                whereTermSideField = ValueNull.getInstance();
                            }
                        } else {
                            switch(pvi.getParameterType()){
                                case COMMON:
                                    Object commonValue = pvi.getValue();
                                    // A null parameter value becomes a SQL-style null literal;
                                    // arrays are rejected because a single comparison cannot hold
                                    // them.
                                    if (commonValue == null) {
                                        whereTermSideField = ValueNull.getInstance();
                                    } else if (ArrayUtils.isArray(commonValue)){
                                        throw new ConnectionBusRuntimeException(
                                                "Common parameter '" + valueUnknown.getParameterName() + "' is of type Array which is not supported."
                                            );
                                    } else {
                                        // Dates become Timestamps; a Long compared with a date
                                        // attribute is read as epoch milliseconds, so 86400000L
                                        // becomes the Timestamp one day after the epoch.
                                        if (commonValue instanceof Date) {
                                            commonValue = new Timestamp(((Date)commonValue).getTime());
                                        } else if (whereTermSide.getOtherSide().selectorLocationDefinition != null
                                                && whereTermSide.getOtherSide().selectorLocationDefinition.isDate()
                                                && commonValue instanceof Long) {
                                            commonValue = new Timestamp(((Long)commonValue).longValue());
                                        }
                                        valueUnknown.setParameterValue(commonValue);
                                        // The stored value is further converted to the other
                                        // side's primitive type; a null result keeps the
                                        // ValueUnknown as set above.
                                        SelectColumn selectedColumn = inferReplacementColumn(whereTermSide, mustHandleMissing, valueUnknown);
                                        if (selectedColumn != null) {
                                            whereTermSideField = selectedColumn;
                                        }
                                    }
                                    // A single common value cannot form a list, so IN is rewritten
                                    // to EQUAL.
                                    if (WhereTermOperatorType.IN.equals(
                                            whereTermSide.getWhereTerm().getWhereTermOperatorType())) {

                                        whereTermSide.getWhereTerm()
                                            .setWhereTermOperatorType(WhereTermOperatorType.EQUAL);
                                    }
                                    break;

                                case RANGE:
                                    // Both bounds give a half-open interval: [10, 20] becomes col
                                    // >= 10 AND col < 20. A Long.MIN_VALUE start or Long.MAX_VALUE
                                    // end counts as open and is left out, so [Long.MIN_VALUE, 20]
                                    // gives col < 20 only.
                                    Object rangeValue1 = pvi.getRangeValue1();
                                    Object rangeValue2 = pvi.getRangeValue2();
                                    WhereClauseItem whereClauseItemToReplaceWith = mapRangeParameter(whereTermSide, rangeValue1, rangeValue2);

                                    if (whereClauseItemToReplaceWith != null) {
                                        whereTermSide.handlingResult = new RightWhereTermHandlingResult(whereClauseItemToReplaceWith);
                                    } else {
                                        whereTermSide.handlingResult = new RightWhereTermHandlingResult(false);
                                    }
                                    break;

                                case COLLECTION:
                                    // A collection parameter holds either plain values or
                                    // two-element ranges; any array entry switches the whole
                                    // collection to range handling. In both forms a null entry
                                    // adds an IS NULL alternative.
                                    boolean addNullExpression = false;

                                    List<Object> values = pvi.getCollectionValues();

                                    if (values.stream().anyMatch(ArrayUtils::isArray)) {
                                        WhereClause collectionWhereClause = new WhereClause(WhereClause.WhereClauseOperatorType.OR);
                                        for (Object value : values) {
                                            if (!(value instanceof Object[])) {
                                                if (value == null) {
                                                    addNullExpression = true;
                                                    continue;
                                                }
                                                throw new ConnectionBusRuntimeException(
                                                    "Collection parameter '" + valueUnknown.getParameterName() + "' doesn't contain correct collection range parameter."
                                                );
                                            }


                                            Object[] rangeArray = (Object[]) value;
                                            if (rangeArray.length != 2) {
                                                throw new ConnectionBusRuntimeException(
                                                    "Collection parameter '" + valueUnknown.getParameterName() + "' doesn't contain correct collection range parameter."
                                                );
                                            }

                                            WhereClauseItem rangeItem = mapRangeParameter(whereTermSide, rangeArray[0], rangeArray[1]);
                                            if (rangeItem == null) {
                                                // Leaves the for loop, not the switch, so entries
                                                // after one that yields no bound are not turned into
                                                // terms.
                                                break;
                                            }
                                            collectionWhereClause.addItem(rangeItem);
                                        }

                                        if (addNullExpression) {
                                            // A null entry in the collection additionally matches null values
                                            // of the other side.

                                            collectionWhereClause.addItem(new WhereTerm(
                                                WhereTermOperatorType.IS,
                                                whereTermSide.getOtherSide().getField(),
                                                ValueNull.getInstance()
                                            ));
                                        }
                                        if (collectionWhereClause.getItems().size() > 0) {
                                            whereTermSide.handlingResult = new RightWhereTermHandlingResult(collectionWhereClause);
                                        } else {
                                            whereTermSide.handlingResult = new RightWhereTermHandlingResult(false);
                                        }
                                    } else {
                                        // Plain values are normalised to Timestamps the same way
                                        // as common values and wrapped as parameter values in one
                                        // sequence.
                                        ValueSequence<Value> simpleValues = new ValueSequence<>(values.size());

                                        for (Object value : values) {
                                            if (value == null) {
                                                addNullExpression = true;
                                                continue;
                                            }
                                            if (value instanceof Date) {
                                                value = new Timestamp(((Date)value).getTime());
                                            } else if (whereTermSide.getOtherSide().selectorLocationDefinition != null
                                                    && whereTermSide.getOtherSide().selectorLocationDefinition.isDate()
                                                    && value instanceof Long) {
                                                value =  new Timestamp(((Long) value).longValue());
                                            }
                                            simpleValues.addValue(ValueUnknown.getInstanceWithValue(value));
                                        }

                                        // Two or more values switch the term to IN; with a single
                                        // value the original operator is kept.
                                        if (simpleValues.size() > 1) {
                                            whereTermSide.getWhereTerm().setWhereTermOperatorType(WhereTermOperatorType.IN);
                                        }

                                        // Because a list comparison cannot match null, a null
                                        // entry splits the term into an OR: [1, null, 3] becomes
                                        // col IN (1, 3) OR col IS NULL, and [null] alone becomes
                                        // just col IS NULL. The clone is taken after the operator
                                        // switch and then forced to IS.
                                        if (addNullExpression) {
                                            WhereTerm originalWT = whereTermSide.getWhereTerm();
                                            WhereClause collectionWhereClause = new WhereClause(WhereClause.WhereClauseOperatorType.OR);

                                            WhereTerm cloneWT = originalWT.clone();

                                            if (whereTermSide.useRightSide()) {
                                                originalWT.setRightElementField(simpleValues);
                                                cloneWT.setRightElementField(ValueNull.getInstance());
                                            } else {
                                                originalWT.setLeftElementField(simpleValues);
                                                cloneWT.setLeftElementField(ValueNull.getInstance());
                                            }

                                            cloneWT.setWhereTermOperatorType(WhereTermOperatorType.IS);

                                            if (simpleValues.size() > 0) {
                                                collectionWhereClause.addItem(originalWT);
                                            }

                                            collectionWhereClause.addItem(cloneWT);
                                            whereTermSide.handlingResult = new RightWhereTermHandlingResult(collectionWhereClause);
                                            // The field stays null so the side is not overwritten;
                                            // the whole term is replaced through the handling
                                            // result instead.
                                            whereTermSideField = null;
                                        } else {
                                            whereTermSideField = simpleValues;
                                        }
                                    }
                                    break;
                            }
                        }
                    } else{
                        // An unnamed ValueUnknown already has its value and only needs converting
                        // to the other side's type.
                        SelectColumn selectedColumn = inferReplacementColumn(whereTermSide, mustHandleMissing, valueUnknown);
                        if (selectedColumn != null) {
                            whereTermSideField = selectedColumn;
                        }
                    }
                } else {
                    // Literals such as strings or numbers are converted to the other side's
                    // primitive type; when no conversion applies the field is left as it was.
                    SelectColumn selectedColumn = inferReplacementColumn(whereTermSide, mustHandleMissing, selectColumn);
                    if (selectedColumn != null) {
                        whereTermSideField = selectedColumn;
                    }
                }
            }
        }

        // The source column's operator type is copied onto the replacement so that information
        // carried on the original value is not lost.
        if (handled) {
            if (whereTermSideField != null && selectColumn.getOperatorType() != null) {
                whereTermSideField.setOperatorType(selectColumn.getOperatorType());
            }
        } else {
            // Sides not covered above, such as locations, aggregates, non-range functions, case
            // expressions and subqueries, go through the general dispatcher.
            whereTermSideField = handleSelectColumn(whereTermSide.getWhereTerm(), selectColumn, mustHandleMissing);
        }

        if (whereTermSideField != null) {
            whereTermSide.setField(whereTermSideField);
        }
    }

    /**
     * This will convert a value to a value with correct data type according to the meta type of the other side.
     */
    private SelectColumn inferReplacementColumn(WhereTermSide whereTermSide, boolean mustHandleMissing,
            SelectColumn selectColumn) {

        SelectColumn     selectedColumn = null;
        // The type comes from the other side, preferring the mapped location's meta primitive. A
        // null type means no conversion, and the method then returns null.
        PrimitiveType    primitiveType = whereTermSide.getOtherSide().getPrimitiveType();

        if (null != primitiveType) {
            switch (primitiveType) {
            case DateTime:
                // Date targets accept date literals, integers and numeric strings as epoch
                // milliseconds, and date text parsed in the session time zone. An existing
                // ValueUnknown is updated in place rather than replaced.
                Value selColumnToParse = parseTokens((Value) selectColumn);
                Timestamp timestamp = parseDateWhereTerm(selColumnToParse);
                if (timestamp != null)  {
                    ValueUnknown u = null;
                    if (selectColumn instanceof ValueUnknown) {
                        u = (ValueUnknown) selectColumn;
                        u.setParameterValue(timestamp);
                    } else {
                        u = ValueUnknown.getInstanceWithValue(timestamp);
                    }
                    selectedColumn = u;
                }
                break;
            case Currency:
            case Decimal:
            case Float:
            case Integer:
            case Long:
            case AutoNumber:
                // All numeric targets share one path that parses strings and string parameters
                // into the matching number kind.
                selectedColumn = handleNumericValue(selectColumn, primitiveType);
                break;
            // Strings use Boolean.parseBoolean, so only "true" in any letter case gives true and
            // every other text gives false. Integers and numeric parameters are true when greater
            // than zero: 1 gives true, 0 and -1 give false. Other inputs return null and stay
            // unchanged.
            case Boolean:
                if (selectColumn instanceof ValueString) {
                    selectedColumn = ValueBoolean.getInstance(Boolean.parseBoolean(((ValueString) selectColumn).getValue()));
                } else if (selectColumn instanceof ValueInt){
                    selectedColumn = ValueBoolean.getInstance(((ValueInt)selectColumn).getValue() > 0);
                } else if (selectColumn instanceof ValueUnknown) {
                    ValueUnknown u = (ValueUnknown) selectColumn;
                    Object o = u.getParameterValue();
                    if (o instanceof String) {
                        selectedColumn = u.setParameterValue(Boolean.parseBoolean((String) o));
                    } else if (o instanceof Number) {
                        selectedColumn = u.setParameterValue(((Number) o).doubleValue() > 0);
                    }
                }
                break;
            default:
                // Remaining types only get token resolution and parameter lookup via handleValue.
                selectedColumn = handleValue((Value) selectColumn, mustHandleMissing);
                break;
            }
        }
        return selectedColumn;
    }

    /**
     * Tokens are resolved first. A string literal is parsed into a number value, and a
     * ValueUnknown holding a string has its parameter value replaced by the parsed number. Other
     * forms, such as existing numbers, come back as resolved.
     */
    private SelectColumn handleNumericValue(SelectColumn selectColumn, PrimitiveType type) {
        Value selColumnToParse = parseTokens((Value) selectColumn);
        SelectColumn selectedColumn = selColumnToParse;
        if (selColumnToParse instanceof ValueString) {
            selectedColumn = selectColumnWithHandledValue(type, ((ValueString) selColumnToParse).getValue());
        } else if (selColumnToParse instanceof ValueUnknown) {
            ValueUnknown u = (ValueUnknown) selColumnToParse;
            Object o = u.getParameterValue();
            if (o instanceof String) {
                SelectColumn parsedValue = selectColumnWithHandledValue(type, (String)o);
                // An empty string parameter becomes a null literal, and an unparseable one keeps
                // its original string value.
                if (parsedValue instanceof ValueNull) {
                    selectedColumn = ValueNull.getInstance();
                } else  if (parsedValue instanceof ValueUnknown) {
                    u.setParameterValue(((ValueUnknown)parsedValue).getParameterValue());
                    selectedColumn = u;
                } else if (parsedValue instanceof Value){
                    // The parsed number is unwrapped to its raw Long, Double or BigDecimal before
                    // being stored as the parameter value.
                    selectedColumn = u.setParameterValue(extractNumericValue((Value) parsedValue));
                }
            }
        }
        return selectedColumn;
    }

    private SelectColumn selectColumnWithHandledValue(PrimitiveType type, String value) {
        if (logger.isDebugEnabled()) {
            logger.debug("The query compares an attribute of type " + type + " with a string. This string ("
                + value + ") will be converted to a " + type + " type.");
        }

        // Null or empty text means "no value", so it maps to a null literal instead of failing to
        // parse.
        if (value == null || value.length() == 0) {
            return ValueNull.getInstance();
        }
        try {
            return parseNumberToValue(value, type);
        } catch (NumberFormatException e) {
            return ValueUnknown.getInstanceWithValue(value);
        }
    }

    /**
     * Currency is parsed as a double like Float, while Decimal keeps exact BigDecimal precision:
     * "12.50" gives ValueFloat 12.5 for Currency and ValueDecimal 12.50 for Decimal. Integer, Long
     * and AutoNumber share Long.parseLong.
     */
    private Value parseNumberToValue(String value, PrimitiveType type) {
        switch (type) {
        case Currency:
        case Float:
            return new ValueFloat(Double.parseDouble(value));
        case Decimal:
            return new ValueDecimal(new BigDecimal(value));
        case Integer:
        case Long:
        case AutoNumber:
            return new ValueInt(Long.parseLong(value));
        default:
            // Only the numeric types listed above can be parsed; any other type throws.
            throw new ConnectionBusRuntimeException(
                    type
                            + " could not be parsed to a number.");
        }
    }

    /**
     * A ValueUnknown is returned as the object itself, not its inner value; other value kinds
     * throw.
     */
    private Object extractNumericValue(Value newValue) {
        if (newValue instanceof ValueInt) {
            return ((ValueInt) newValue).getValue();
        }
        if (newValue instanceof ValueFloat) {
            return ((ValueFloat) newValue).getValue();
        }
        if (newValue instanceof ValueDecimal) {
            return ((ValueDecimal) newValue).value();
        }
        if (newValue instanceof ValueUnknown) {
            return newValue;
        }
        throw new ConnectionBusRuntimeException(
                newValue.getPrimitiveType() + " could not be parsed to a number.");
    }

    /**
     * Builds a half-open interval from the two bounds: start gives >=, end gives <. For example,
     * (5, null) gives col >= 5, (5, 9) gives col >= 5 AND col < 9, and (null, null) or two open
     * sentinels return null.
     */
    private WhereClauseItem mapRangeParameter(WhereTermSide rightSideInfo, Object rangeValue1, Object rangeValue2) {
        WhereTerm startWhereTerm = null;
        WhereTerm endWhereTerm = null;

        if (rangeValue1 != null && isValidStartParameterValue(rangeValue1)) {
            startWhereTerm = getRangeSideTerm(rightSideInfo, rangeValue1, WhereTermOperatorType.GREATER_OR_EQUAL);
        }

        if (rangeValue2 != null && isValidEndParameterValue(rangeValue2)) {
            endWhereTerm = getRangeSideTerm(rightSideInfo, rangeValue2, WhereTermOperatorType.LESS);
        }

        WhereClauseItem whereClauseItem = null;

        if (startWhereTerm != null) {
            if (endWhereTerm != null) {
                WhereClause newWhereClause = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
                newWhereClause.addItem(startWhereTerm);
                newWhereClause.addItem(endWhereTerm);
                whereClauseItem = newWhereClause;
            } else {
                whereClauseItem = startWhereTerm;
            }
        } else {
            if (endWhereTerm != null) {
                whereClauseItem = endWhereTerm;
            }
        }
        return whereClauseItem;
    }
    /**
     * Makes a clone of the where term with the parameter value set on the given side.
     * The operator is only replaced if the side is not a function; a function side is replaced by its parameter.
     * @param parameterSide side of where clause
     * @param paramValue param value for this side of where clause
     * @param newOperator operator used
     * @return cloned instance of WhereTerm
     */
    private WhereTerm getRangeSideTerm(WhereTermSide parameterSide, Object paramValue, WhereTermOperatorType newOperator) {

        // The same Date and epoch-Long normalisation as for common parameters is applied to each
        // bound.
        if (paramValue instanceof Date) {
            paramValue = new Timestamp(((Date)paramValue).getTime());
        } else if (parameterSide.getOtherSide().selectorLocationDefinition != null
                && parameterSide.getOtherSide().selectorLocationDefinition.isDate()
                && paramValue instanceof Long) {
            paramValue = new Timestamp(((Long)paramValue).longValue());
        }

        // Each bound gets its own clone so the start and end terms do not share the original
        // term's operator or fields.
        WhereTerm whereTermClone = parameterSide.getWhereTerm().clone();

        if (!(parameterSide.getField() instanceof ExtendedFunction)) {
            whereTermClone.setWhereTermOperatorType(newOperator);
        }

        ValueUnknown valueUnknown = null;
        // The value side must be a ValueUnknown or a range function wrapping one; the function is
        // unwrapped so the clone compares directly against the parameter value.
        if (parameterSide.useRightSide()) {
            if (whereTermClone.getRightElementField() instanceof ExtendedFunction) {
                valueUnknown = (ValueUnknown) ((ExtendedFunction) whereTermClone.getRightElementField()).getSelectColumnsIterator().next();
                whereTermClone.setRightElementField(valueUnknown);
            } else {
                valueUnknown = (ValueUnknown) whereTermClone.getRightElementField();
            }
        } else {
            if (whereTermClone.getLeftElementField() instanceof ExtendedFunction) {
                valueUnknown = (ValueUnknown) ((ExtendedFunction) whereTermClone.getLeftElementField()).getSelectColumnsIterator().next();
                whereTermClone.setLeftElementField(valueUnknown);
            } else {
                valueUnknown = (ValueUnknown) whereTermClone.getLeftElementField();
            }
        }
        valueUnknown.setParameterValue(paramValue);
        return whereTermClone;
    }

    /**
     * The smallest representable value of each numeric kind acts as an "open start" marker.
     * Long.MIN_VALUE, Double.NEGATIVE_INFINITY, or a BigDecimal whose longValue() equals
     * Long.MIN_VALUE make the start bound be left out.
     */
    private boolean isValidStartParameterValue(Object parameterValue){
        if(parameterValue instanceof Long){
            if(parameterValue.equals(Long.MIN_VALUE)){
                return false;
            }
        } else if(parameterValue instanceof Double){
            if(parameterValue.equals(Double.NEGATIVE_INFINITY)){
                return false;
            }
        } else if(parameterValue instanceof BigDecimal){
            if(((BigDecimal)parameterValue).longValue() == Long.MIN_VALUE){
                return false;
            }
        }
        return true;
    }

    /**
     * Mirrors the start check with Long.MAX_VALUE, Double.POSITIVE_INFINITY, or a BigDecimal whose
     * longValue() equals Long.MAX_VALUE as "open end" markers.
     */
    private boolean isValidEndParameterValue(Object parameterValue){
        if(parameterValue instanceof Long){
            if(parameterValue.equals(Long.MAX_VALUE)){
                return false;
            }
        } else if(parameterValue instanceof Double){
            if(parameterValue.equals(Double.POSITIVE_INFINITY)){
                return false;
            }
        } else if(parameterValue instanceof BigDecimal){
            if(((BigDecimal)parameterValue).longValue() == Long.MAX_VALUE){
                return false;
            }
        }
        return true;
    }

    /**
     * Converts a value compared against an object id into numeric identifiers, subqueries or null.
     * It also records the object type of the first identifier seen, which is used to name a "?"
     * from-location and to fill in security metaobjects.
     */
    private SelectColumn handleWhereTermSideIdentifierValue(
            WhereTermSide whereTermSide, Value identifierValue, boolean mustHandleMissing) {

        String objectTypeOfFirstValue = null;
        SelectColumn selectedColumn = identifierValue;

        // A literal list is parsed element by element; any element that is not a valid identifier
        // throws, and an empty list keeps the original value.
        if (identifierValue instanceof ValueSequence) {
            List<IDravivoIdentifier> dravivoIdentifierList = getDravivoIdentifiers((ValueSequence)identifierValue);
            if (dravivoIdentifierList.size() > 0) {
                ValueSequence<ValueInt> values = new ValueSequence<ValueInt>(dravivoIdentifierList.size());
                boolean first = true;
                for (IDravivoIdentifier identifier : dravivoIdentifierList) {
                    if (first) {
                        objectTypeOfFirstValue = identifier.getObjectType();
                        first = false;
                    }
                    ValueInt v = new ValueInt(identifier.toLong());
                    values.addValue(v);
                }
                selectedColumn = values;
            }
        } else if (identifierValue instanceof ValueUnknown) {
            ValueUnknown u = (ValueUnknown) identifierValue;
            if (u.getParameterName() != null) {
                ParameterValueInfo pvi = queryMapperStore.getOriginalQuery().getPreDefinedParameterValue(u.getParameterName());
                if(pvi == null){
                    if (mustHandleMissing) {
                        //missing param - do not handle (not include in result) whereterm usually
                        whereTermSide.handlingResult = new RightWhereTermHandlingResult(false);
                    } else {
                        //use null value instead of removing the where term
                        selectedColumn = ValueNull.getInstance();
                    }
                } else {
                    // A collection can mix identifiers, nested get requests and nulls. Identifiers
                    // are gathered into one term, each get request becomes its own IN subquery
                    // term, and nulls add one IS NULL term, all combined with OR.
                    if (pvi.getParameterType().equals(ParameterType.COLLECTION)) {
                        boolean addNullExpression = false;
                        List<Object> values = pvi.getCollectionValues();
                        ValueSequence<ValueUnknown> unknownValues = new ValueSequence<ValueUnknown>(values.size());
                        List<SubQuery> subQueryList = new ArrayList<SubQuery>();
                        boolean first = true;
                        for (Object value : values) {
                            if (value == null) {
                                addNullExpression = true;
                                continue;
                            }
                            if (value instanceof InternalGetRequest) {
                                InternalGetRequest internalGetRequest = (InternalGetRequest) value;
                                try {
                                    InternalOqlGetRequest request = internalGetRequest.getSuitableRequest(context);
                                    request.setExecutionContext(internalGetRequest.getExecutionContext());
                                    // The select query is read from the converted request; the
                                    // supplier passed in throws a DravivoRuntimeException if
                                    // getSelectQuery ever invokes it.
                                    SelectQuery selectQuery = request.getQuery().getSelectQuery(()-> {
                                        throw new DravivoRuntimeException("Should not get here");
                                    });
                                    SubQuery subQuery = new SubQuery(selectQuery);
                                    // The subquery is mapped through the general dispatcher with
                                    // mustHandleMissing false, which routes it to handleSubQuery
                                    // and a child mapping.
                                    subQueryList.add((SubQuery) handleSelectColumn(whereTermSide.getWhereTerm(), subQuery, false));
                                    continue;
                                } catch (ConnectionBusException e) {
                                    throw new ConnectionBusRuntimeException(e);
                                }
                            } else if (value instanceof IDravivoIdentifier) {
                                IDravivoIdentifier identifier = (IDravivoIdentifier)value;
                                if (first) {
                                    objectTypeOfFirstValue = identifier.getObjectType();
                                    first = false;
                                }
                                ValueUnknown ivInt = ValueUnknown.getInstanceWithValue(identifier.toLong());
                                unknownValues.addValue(ivInt);
                            } else {
                                throw new ConnectionBusRuntimeException("Unknown ID parameter must be of type IDravivoIdentifier, not '" + value.getClass() + "'.");
                            }
                        }
                        WhereClause newOr = new WhereClause(WhereClause.WhereClauseOperatorType.OR);
                        // All plain identifiers share one cloned term whose value side is the
                        // whole sequence, keeping the original operator.
                        if (unknownValues.size() > 0) {
                            WhereTerm newTerm = whereTermSide.getWhereTerm().clone();
                            newOr.addItem(newTerm);
                            if (whereTermSide.useRightSide()) {
                                newTerm.setRightElementField(unknownValues);
                            } else {
                                newTerm.setLeftElementField(unknownValues);
                            }
                        }

                        if (subQueryList.size() > 0) {
                            for (SubQuery subQuery : subQueryList) {
                                WhereTerm newTerm = whereTermSide.getWhereTerm().clone();
                                newOr.addItem(newTerm);
                                if (whereTermSide.useRightSide()) {
                                    newTerm.setRightElementField(subQuery);
                                } else {
                                    newTerm.setLeftElementField(subQuery);
                                }
                                newTerm.setWhereTermOperatorType(WhereTermOperatorType.IN);
                            }
                        }

                        if (addNullExpression) {
                            WhereTerm newTerm = whereTermSide.getWhereTerm().clone();
                            newOr.addItem(newTerm);
                            if (whereTermSide.useRightSide()) {
                                newTerm.setRightElementField(ValueNull.getInstance());
                            } else {
                                newTerm.setLeftElementField(ValueNull.getInstance());
                            }
                            newTerm.setWhereTermOperatorType(WhereTermOperatorType.IS);
                        }

                        // With only one alternative no OR is needed. The original term takes that
                        // alternative's operator, and when this is the right side its field is
                        // taken from the alternative. On the left side the original value is kept.
                        if (newOr.getItems().size() == 1) {
                            WhereTerm firstWhereTerm = newOr.getFirstWhereTerm();
                            whereTermSide.getWhereTerm().setWhereTermOperatorType(firstWhereTerm.getWhereTermOperatorType());

                            if (whereTermSide.useRightSide()) {
                                selectedColumn = whereTermSide.useRightSide() ?
                                    firstWhereTerm.getRightElementField() : firstWhereTerm.getLeftElementField();
                            }
                        } else {
                            // Several alternatives replace the whole term through the handling
                            // result, and the side itself is left untouched.
                            whereTermSide.handlingResult = new RightWhereTermHandlingResult(newOr);
                            selectedColumn = null;
                        }
                    } else {
                        Object value = pvi.getValue();

                        // A single get request becomes an IN subquery.
                        if (value instanceof InternalGetRequest){
                            InternalGetRequest internalGetRequest = (InternalGetRequest) value;
                            try {
                                InternalOqlGetRequest request = internalGetRequest.getSuitableRequest(context);
                                SelectQuery selectQuery = request.getQuery().getSelectQuery(()-> {
                                    throw new DravivoRuntimeException("Should not get here");
                                });
                                SubQuery subQuery = new SubQuery(selectQuery);
                                selectedColumn = (SubQuery)handleSelectColumn(whereTermSide.getWhereTerm(), subQuery, false);
                                whereTermSide.getWhereTerm().setWhereTermOperatorType(WhereTermOperatorType.IN);
                            } catch (ConnectionBusException e) {
                                throw new ConnectionBusRuntimeException(e);
                            }
                        } else if (value == null) {
                            selectedColumn = ValueNull.getInstance();
                        } else if (value instanceof IDravivoIdentifier) {
                            IDravivoIdentifier identifier = (IDravivoIdentifier)value;
                            objectTypeOfFirstValue = identifier.getObjectType();
                            // The parameter is rewritten in place to the identifier's numeric
                            // form, so the side keeps the same ValueUnknown object.
                            u.setParameterValue(identifier.toLong());
                        } else {
                            throw new ConnectionBusRuntimeException("Unknown ID parameter must be of type IDravivoIdentifier, not '" + value.getClass() + "'.");
                        }
                    }
                }
            }
        } else if (identifierValue instanceof ValueNull){
            selectedColumn = identifierValue;
        } else {
            // A literal string may carry an "ID_" prefix or surrounding '%' characters, which
            // getDravivoIdentifier strips.
            Value selColumnToParse  = parseTokens(identifierValue);
            // The literal is resolved and stripped, then parsed into an identifier; unsupported
            // values throw inside getDravivoIdentifier.
            IDravivoIdentifier identifier = getDravivoIdentifier(selColumnToParse);
            objectTypeOfFirstValue = identifier.getObjectType();
            selectedColumn = new ValueInt(identifier.toLong());
        }
        if (objectTypeOfFirstValue != null) {
            FromClause from = queryMapperStore.getOriginalQuery().getFrom();
            if (from.getElements().size() > 0) {
                Location l = (Location) from.getElements().get(0);
                // A first from-location named "?" is a placeholder resolved from the identifier's
                // object type. If the object type is T, the location is renamed to T, and the
                // store's "?" entry is removed and re-added under T.
                if (l.getUniqueName().equals("?")) {
                    l.setName(objectTypeOfFirstValue);
                    Map<String, MetaObjectInfo> originalQueryFromLocations = queryMapperStore.getOriginalQueryFromLocations();
                    FromLocation fl = originalQueryFromLocations.get("?").getFromLocation();
                    fl.setName(objectTypeOfFirstValue);
                    originalQueryFromLocations.remove("?");
                    queryMapperStore.putOriginalQueryFromLocation(objectTypeOfFirstValue, fl);
                }
            }
            // Security columns are taken from the mapped location when there is one, otherwise
            // from the raw other-side field.
            ColumnDefinition selectorLocationDefinition = whereTermSide.getOtherSide().selectorLocationDefinition;
            if (selectorLocationDefinition != null && selectorLocationDefinition.getLocation() != null){
                setSecuredAssociatedMetaobject(selectorLocationDefinition.getLocation(), objectTypeOfFirstValue);
            }
            else {
                SelectColumn otherSide = whereTermSide.getOtherSide().getField();
                if(otherSide != null){
                    setSecuredAssociatedMetaobject(otherSide, objectTypeOfFirstValue);
                }
            }
        }
        return selectedColumn;
    }

    /**
     * Only security columns with an association but no associated metaobject yet are filled. They
     * are filled only when the identifier's type is a subclass of the association's parent or
     * child, so existing entries are not overwritten.
     */
    private void setSecuredAssociatedMetaobject(SelectColumn otherSide, String objectTypeOfFirstValue){
        Set<SelectColumnInfo> securityColumnNames = otherSide.getSecurityColumnNames();
        if(securityColumnNames != null){
            for( SelectColumnInfo securityColumn : securityColumnNames){
                if(securityColumn.getAssociation() != null && securityColumn.getAssociatedMetaobject() == null){
                    IMetaObject mo = queryMapperStore.getDomainModelUtil().getPersistableMetaObject(objectTypeOfFirstValue);
                    IMetaAssociation association = securityColumn.getAssociation();
                    if(mo.isSubClassOf(association.getParent()) || mo.isSubClassOf(association.getChild())){
                        securityColumn.setAssociatedMetaobject(mo);
                    }
                }
            }
        }
    }

    /**
     * General dispatcher for any column expression, used for term sides not handled specially and
     * for subquery values. Nested where items recurse into map, and values go through handleValue,
     * so the result can be null when a missing parameter must be dropped.
     */
    public SelectColumn handleSelectColumn(WhereTerm whereTerm, SelectColumn selectColumn, boolean mustHandleMissing){
        SelectColumn resultSelectColumn;
        if (selectColumn instanceof SelectorLocation) {
            resultSelectColumn = handleSelectorLocation((SelectorLocation)selectColumn);
        } else if (selectColumn instanceof AggregateExpr) {
            resultSelectColumn = handleAggregateExpr(whereTerm, (AggregateExpr)selectColumn);
        } else if (selectColumn instanceof SelectColumnGroup) {
            resultSelectColumn = handleSelectColumnGroup(whereTerm, (SelectColumnGroup)selectColumn, mustHandleMissing);
        } else if (selectColumn instanceof  ExtendedFunction) {
            resultSelectColumn = handleExtendedFunction(whereTerm, (ExtendedFunction)selectColumn, mustHandleMissing);
        } else if (selectColumn instanceof CaseExpr) {
            resultSelectColumn = handleCaseExpr(whereTerm, (CaseExpr)selectColumn);
        } else if (selectColumn instanceof WhereClauseItem) {
            resultSelectColumn = map((WhereClauseItem)selectColumn, mustHandleMissing);
        } else if (selectColumn instanceof SubQuery) {
            resultSelectColumn = handleSubQuery(whereTerm, (SubQuery)selectColumn);
        } else if (selectColumn instanceof Value) {
            resultSelectColumn = handleValue((Value)selectColumn, mustHandleMissing);
        } else {
            resultSelectColumn = selectColumn;
        }
        return resultSelectColumn;
    }

    /**
     * Maps each element in place; a null result removes the element from the list, so a function
     * or group loses an argument whose parameter was missing.
     */
    private void handleSelectColumnsIterator(WhereTerm whereTerm, ListIterator<SelectColumn> iterator, boolean mustHandleMissing) {
        while (iterator.hasNext()) {
            SelectColumn sc = iterator.next();
            SelectColumn tmp = handleSelectColumn(whereTerm, sc, mustHandleMissing);
            if(tmp != null){
                iterator.set(tmp);
            } else {
                iterator.remove();
            }
        }
    }

    /**
     * Same registration steps as posthandleWhereTermSide, for locations nested inside expressions
     * rather than directly on a term side.
     */
    private SelectColumn handleSelectorLocation(SelectorLocation location) {
        location.setLocationSplitter(new ColumnPathLocationSplitter(queryMapperStore.getCore()));
        ColumnDefinition columnDefinition = QueryColumnItemHandler.handleQueryWhereTermLocation(
            queryMapperStore, location, JoinOperator.JoinOperatorType.INNER);
        if (columnDefinition.getDependentJoinElementName() != null) {
            IQueryMapperStore mapperStore = columnDefinition.getQueryMapperStore();
            if (mapperStore != null){
                mapperStore.getDependentJoinCollection().addDependentJoinElement(columnDefinition.getDependentJoinElementName(), columnDefinition.getJoinElement());
            } else {
                queryMapperStore.getDependentJoinCollection().addDependentJoinElement(columnDefinition.getDependentJoinElementName(), columnDefinition.getJoinElement());
            }
        }
        addJoinElement(columnDefinition.getJoinElement());
        this.joinsAdded = columnDefinition.joinsAdded();
        return columnDefinition.getLocation();
    }

    private SelectColumn handleAggregateExpr(WhereTerm whereTerm, AggregateExpr selectColumn) {
        // Nested expressions are mapped with mustHandleMissing false, so a missing parameter
        // inside becomes a null literal instead of removing it.
        selectColumn.setExpr(handleSelectColumn(whereTerm, selectColumn.getExpr(), false));
        return selectColumn;
    }

    private SelectColumnGroup handleSelectColumnGroup(WhereTerm whereTerm, SelectColumnGroup selectColumn, boolean mustHandleMissing) {
        handleSelectColumnsIterator(whereTerm, selectColumn.getColumns().listIterator(), mustHandleMissing);
        return selectColumn;
    }

    private ExtendedFunction handleExtendedFunction(WhereTerm whereTerm, ExtendedFunction selectColumn, boolean mustHandleMissing) {
        // After the arguments are mapped, DATEPART and DATEDIFF get their first argument converted
        // to a Timestamp. The session time zone is then appended as an extra argument.
        handleSelectColumnsIterator(whereTerm, selectColumn.getSelectColumnsIterator(), mustHandleMissing);

        if (ExtendedFunction.FunctionType.DATEPART.equals(selectColumn.getFunctionType())
            || ExtendedFunction.FunctionType.DATEDIFF.equals(selectColumn.getFunctionType())) {
            ListIterator<SelectColumn> iterator = selectColumn.getSelectColumnsIterator();
            convertFirstParameterToDate(iterator);
            selectColumn.addItem(getSessionTimeZone());
        }
        return selectColumn;
    }

    /**
     * Only the first argument is touched: integers and numeric strings are read as epoch
     * milliseconds. A non-numeric string throws NumberFormatException, and other values are left
     * as they are.
     */
    private void convertFirstParameterToDate(ListIterator<SelectColumn> iterator) {
        if (iterator.hasNext()) {
            SelectColumn selectColumnFirst = iterator.next();
            if (selectColumnFirst instanceof Value) {
                if (selectColumnFirst instanceof ValueInt) {
                    ValueInt vi = (ValueInt)selectColumnFirst;
                    iterator.set(ValueUnknown.getInstanceWithValue(new Timestamp(vi.getValue())));
                } else if (selectColumnFirst instanceof ValueString){
                    long parseLong = Long.parseLong(((ValueString) selectColumnFirst).getValue());
                    iterator.set(ValueUnknown.getInstanceWithValue(new Timestamp(parseLong)));
                } else if (selectColumnFirst instanceof ValueUnknown) {
                    ValueUnknown u = (ValueUnknown) selectColumnFirst;
                    if (u.getParameterValue() instanceof Number) {
                        long parsedValue = ((Number) u.getParameterValue()).longValue();
                        // A new ValueUnknown with the same parameter name replaces the original
                        // rather than mutating it.
                        iterator.set(new ValueUnknown(u.getParameterName()).setParameterValue(new Timestamp(parsedValue)));
                    } else if (u.getParameterValue() instanceof String) {
                        long parseLong = Long.parseLong((String)u.getParameterValue());
                        iterator.set(new ValueUnknown(u.getParameterName()).setParameterValue(new Timestamp(parseLong)));
                    }
                }
            }
        }
    }

    /**
     * Each part of the case expression is mapped with mustHandleMissing false, so missing
     * parameters become null literals and no branch is removed.
     */
    private SelectColumn handleCaseExpr(WhereTerm whereTerm, CaseExpr caseExpr) {
        if (caseExpr.getSwitchExpr() != null) {
            caseExpr.setSwitchExpr(handleSelectColumn(whereTerm, caseExpr.getSwitchExpr(), false));
        }
        for (WhenClause whenClause : caseExpr.getWhenClauses()) {
            whenClause.setWhenExpr(handleSelectColumn(whereTerm, whenClause.getWhenExpr(), false));
            whenClause.setThenExpr(handleSelectColumn(whereTerm, whenClause.getThenExpr(), false));
        }
        if (caseExpr.getElseExpr() != null) {
            caseExpr.setElseExpr(handleSelectColumn(whereTerm, caseExpr.getElseExpr(), false));
        }
        return caseExpr;
    }

    /**
     * Maps a subquery through a full child mapping that returns raw results. The child inherits
     * the parent's predefined parameters, result-restriction flag and effective security setting,
     * and it skips object-access case expressions.
     */
    private SubQuery handleSubQuery(WhereTerm whereTerm, SubQuery subQuery) {
        SelectQuery parentQuery = queryMapperStore.getOriginalQuery();
        InternalRetrievalSchema retrievalSchema = new InternalRetrievalSchema();
        retrievalSchema.setAssociationDepth(-1);

        SelectQuery originalQuery = subQuery.getQuery();
        // The subquery shares the parent's predefined parameter values so parameters inside it
        // resolve to the same values.
        originalQuery.setPreDefinedParameterValues(parentQuery.getPreDefinedParameterValues());

        QueryMapperRequest childQueryMapperRequest = new QueryMapperRequest(queryMapperStore, originalQuery);
        childQueryMapperRequest.setRetrievalSchema(retrievalSchema);
        childQueryMapperRequest.setResultType(ResultType.RAW);
        childQueryMapperRequest.setParentQueryMapperStore(queryMapperStore);
        childQueryMapperRequest.setMustAddObjectAccessCaseExpressions(false);
        childQueryMapperRequest.setDoNotRestrictResultsBySecurity(queryMapperStore.getQueryMapperRequest().doNotRestrictResultsBySecurity());
        childQueryMapperRequest.setSecurityDisabled(isDoNotCheckSecurity());
        if(whereTerm != null){
            childQueryMapperRequest.setConstraintsQuery(whereTerm.isConstraintsQueryTerm());
        }
        QueryInstance queryInstances = QueryMapper.getQueryInstances(childQueryMapperRequest);

        // A null query instance is read as missing access rights to the subquery and aborts the
        // mapping.
        if (queryInstances == null) {
            throw new SecurityRuntimeException("No access rights for subquery [" + originalQuery + "]");
        }

        subQuery.setQuery(queryInstances.getQuery());

        // For constraint queries the term carries the metaobject access ids the child mapping
        // produced.
        if(whereTerm != null && whereTerm.isConstraintsQueryTerm()){
            whereTerm.setMetaobjectAccessIds(queryInstances.getMetaobjectAccessIds());
        }

        return subQuery;
    }

    /**
     * Resolves tokens, wraps string literals as parameter values, and converts date literals to
     * Timestamps. It looks up named parameters, turning Dates into Timestamps, and returns null
     * for a missing parameter when mustHandleMissing is true.
     */
    private Value handleValue(Value value, boolean mustHandleMissing) {
        Value valueToReturn = parseTokens(value);
        if (valueToReturn instanceof ValueString) {
            valueToReturn = ValueUnknown.getInstanceWithValue(((ValueString)valueToReturn).getValue());
        } else if (valueToReturn instanceof ValueDate) {
            Timestamp timestamp = parseDateWhereTerm(valueToReturn);
            if (timestamp != null)  {
                valueToReturn = ValueUnknown.getInstanceWithValue(timestamp);
            }
        } else if (valueToReturn instanceof ValueUnknown) {
            ValueUnknown u = (ValueUnknown) valueToReturn;
            if (u.getParameterName() != null) {
                ParameterValueInfo pvi = queryMapperStore.getOriginalQuery().getPreDefinedParameterValue(u.getParameterName());
                if (pvi == null) {
                    // A null return lets callers drop the item; handleSelectColumnsIterator
                    // removes it from its list.
                    if (mustHandleMissing) {
                        //missing param - do not handle (not include in result) whereterm usually
                        valueToReturn = null;
                    } else {
                        //use null value instead of removing the where term
                        valueToReturn = ValueNull.getInstance();
                    }
                } else {

                    Object paramValue = pvi.getValue();
                    if (paramValue instanceof Date) {
                        paramValue = new Timestamp(((Date)paramValue).getTime());
                    }
                    u.setParameterValue(paramValue);
                }
            }
        }

        if ((valueToReturn != null) && (value.getOperatorType() != null)) {
            valueToReturn.setOperatorType(value.getOperatorType());
        }
        return ValueParameterizer.parameterize(valueToReturn);
    }

    /**
     * Result of converting a value side. Either it carries an item to replace the whole term with,
     * and mustHandle is true, or it only carries a mustHandle flag. Within this class that flag is
     * only ever set to false, meaning drop the term.
     */
    private class RightWhereTermHandlingResult {
        private WhereClauseItem whereClauseItemToReplaceWith;
        boolean mustHandle;

        public RightWhereTermHandlingResult(boolean mustHandle) {
            this.mustHandle = mustHandle;
        }

        public RightWhereTermHandlingResult(WhereClauseItem whereClauseItemToReplaceWith) {
            this.whereClauseItemToReplaceWith = whereClauseItemToReplaceWith;
            this.mustHandle = true;
        }

        public final WhereClauseItem getWhereClauseItemToReplaceWith() {
            return whereClauseItemToReplaceWith;
        }

        @Override
        public String toString() {
            return whereClauseItemToReplaceWith != null ?
                whereClauseItemToReplaceWith.toString() : ("must-handle: " + this.mustHandle);
        }
    }

    /**
     * Method can parse ValueSequence and single values. If value should not be parsed returns original value.
     * @param selColumn value or sequence of values to resolve
     * @return parsed or original Value (if it shouldn't be parsed)
     */
    private Value parseTokens(Value selColumn) {
        // Sequences are resolved element by element into a new sequence; any other value is
        // resolved on its own.
        Value newValue = null;

        if (selColumn instanceof ValueSequence) {
            ValueSequence<?> vs = (ValueSequence<?>) selColumn;
            @SuppressWarnings({ "unchecked", "rawtypes" })
            ValueSequence<Value> tmpValueSequence = new ValueSequence(vs.size());
            for (Value v : vs.getValues()) {
                tmpValueSequence.addValue(resolveToken(v));
            }
            newValue = tmpValueSequence;

        } else  {
            newValue = resolveToken((Value) selColumn);
        }
        return newValue;
    }

    /**
     * Returns null for value kinds it cannot read as a point in time, so callers keep the original
     * value. Integers and longs are epoch milliseconds.
     */
    private Timestamp parseDateWhereTerm(Value  selColumnToParse) {
        Timestamp timestamp = null;

        if (selColumnToParse instanceof ValueDate) {
            timestamp = new Timestamp(((ValueDate)selColumnToParse).getValue().getTime());
        } else if (selColumnToParse instanceof ValueInt) {
            timestamp = new Timestamp(((ValueInt)selColumnToParse).getValue());
        } else if (selColumnToParse instanceof ValueString) {
            timestamp = parseToTimestamp(((ValueString)selColumnToParse).getValue());
        } else if (selColumnToParse instanceof ValueUnknown) {
            ValueUnknown u = (ValueUnknown) selColumnToParse;
            if (u.getParameterValue() instanceof String) {
                timestamp = parseToTimestamp((String)u.getParameterValue());
            } else if (u.getParameterValue() instanceof Integer) {
                timestamp = new Timestamp((Integer)u.getParameterValue());
            } else if (u.getParameterValue() instanceof Long) {
                timestamp = new Timestamp((Long)u.getParameterValue());
            } else if (u.getParameterValue() instanceof Date) {
                timestamp = new Timestamp(((Date)u.getParameterValue()).getTime());
            }
        }
        return timestamp;
    }

    private Timestamp parseToTimestamp(String theValue) {
        try {
            // A numeric string is tried first as epoch milliseconds, so "0" is the epoch start.
            // Other text is parsed as a date in the session time zone, and unparseable text
            // throws.
            return new Timestamp(Long.parseLong(theValue));
        } catch (NumberFormatException ex) {
            ZonedDateTime zonedDateTime = DateUtils.parseDateIntoZonedDateTime(theValue, getSessionTimeZone(context));
            if(zonedDateTime == null) {
                throw new ConnectionBusRuntimeException("The value '" + theValue + "' does not have a valid date time format.");
            } else {
                return Timestamp.from(zonedDateTime.toInstant());
            }
        }
    }

    /**
     * Static variant reading the session from a given context; without a session or session time
     * zone it falls back to UTC.
     */
    private static TimeZone getSessionTimeZone(IContext context) {
        ISession session = context.getSession();
        if (session != null) {
            TimeZone sessionTimeZone = session.getTimeZone();
            if (sessionTimeZone != null) {
                return sessionTimeZone;
            }
        }
        return TimeZone.getTimeZone("UTC");
    }

    /**
     * Resolves tokens in string values to dates, identifiers or strings.
     * Values that are no strings or don't resolve to one of these types are kept the same.
     * @param value Value that has to be parsed/resolved
     * @return parsed or original value
     */
    private Value resolveToken(Value value) {
        // Only string values are resolved, and a token result decides the new kind. A Calendar
        // becomes a date, a Dravivo object becomes its identifier, and a String becomes a new
        // string. Anything else, including a null result, keeps the original value.
        Value parsedValue = value;
        if (value instanceof ValueString) {
            Object temp = queryMapperStore.getTokenResolver().resolveToken(((ValueString) value).getValue());
            if (temp instanceof Calendar) {
                parsedValue = new ValueDate(((Calendar)temp));
            } else if (temp instanceof IDravivoObject) {
                parsedValue = new ValueIdentifier(((IDravivoObject)temp).getId());
            } else if (temp instanceof String) {
                parsedValue = new ValueString((String)temp);
            }
        }
        return parsedValue;
    }

    /**
     * Every element must parse; one invalid element fails the whole list.
     */
    private List<IDravivoIdentifier> getDravivoIdentifiers(ValueSequence<?> identifierVS) {
        List<IDravivoIdentifier> identifierlist = new ArrayList<IDravivoIdentifier>(identifierVS.size());
        for (Value identifier : identifierVS) {
            IDravivoIdentifier id = getDravivoIdentifier(identifier);
            if (id != null) {
                identifierlist.add(id);
            } else {
                throw new ConnectionBusRuntimeException("A valid identifier is expected. The value '"
                    + identifier
                    + "' isn't a valid identifier.");
            }
        }
        return identifierlist;
    }

    private IDravivoIdentifier getDravivoIdentifier(Value identifier) {
        IDravivoIdentifier id;
        try {
            if (identifier instanceof ValueIdentifier) {
                id = ((ValueIdentifier)identifier).getValue();
            } else if (identifier instanceof ValueString) {
                // Strip an 'ID_' prefix or surrounding '%' characters
                String idString = ((ValueString) identifier).getValue();

                // Only one form is stripped: "ID_42" becomes "42", "%42%" and "%42" become "42",
                // while "42%" is left as it is.
                if (idString.startsWith("ID_")) {
                    idString = idString.substring(3);
                } else if (idString.startsWith("%")) {
                    if (idString.endsWith("%")) {
                        idString = idString.substring(1, idString.length() - 1);
                    } else {
                        idString = idString.substring(1);
                    }
                }

                id = core.createDravivoIdentifier(idString);
            } else if (identifier instanceof ValueInt) {
                long idLong = ((ValueInt) identifier).getValue();
                id = core.createDravivoIdentifier(idLong);
            } else {
                throw new ConnectionBusRuntimeException(
                    "A valid identifier is expected. The value '" + identifier + "' isn't a valid identifier.");
            }
        } catch(CoreRuntimeException e) {
            throw new ConnectionBusRuntimeException(
                "A valid identifier is expected. The value '" + identifier + "' isn't a valid identifier.", e);
        }
        return id;
    }

    /**
     * Overwrites the previous element, so only the most recent join is kept.
     */
    private void addJoinElement(JoinClauseElement joinClauseElement) {
        this.lastAddedJoinElement = joinClauseElement;
    }

    public JoinClauseElement getLastAddedJoinElement() {
        return this.lastAddedJoinElement;
    }

    public boolean joinsAdded() {
        return this.joinsAdded;
    }

    /**
     * Creates the left and right side of a where term, each linked to the other side.
     */
    private class WhereTermSideFactory {
        WhereTermSide leftSide;
        WhereTermSide rightSide;

        public WhereTermSideFactory(WhereTerm whereTerm) {
            leftSide = new WhereTermSide(whereTerm, false);
            rightSide = new WhereTermSide(whereTerm, true);

            // Each side links to the other so that conversion of one side can read the other's
            // type, id flag and column definition.
            leftSide.otherSide = rightSide;
            rightSide.otherSide = leftSide;
        }

        public WhereTermSide getLeftSide() {
            return leftSide;
        }

        public WhereTermSide getRightSide() {
            return rightSide;
        }
    }

    /**
     * Contains info about side, it's replacement and link to other side
     *
     */
    private class WhereTermSide {
        /**
         * False means the term's left field, true the right field; getField and setField follow
         * this flag.
         */
        boolean useRightSide;
        WhereTerm whereTerm;
        WhereTermSide otherSide;

        /**
         * Set during prehandling when the mapped location is an id, or when mapping failed; it
         * makes the opposite value side be parsed as identifiers.
         */
        boolean isIdTerm;
        /**
         * True once the side has been mapped; posthandling maps again only when it is false.
         */
        boolean isHandled;

        /**
         * Column definition of the mapped location, set only for attribute sides; value sides read
         * it to get types and date handling.
         */
        ColumnDefinition selectorLocationDefinition;
        /**
         * Set only on value sides whose conversion needs to replace or drop the whole term; null
         * means keep the term as it is.
         */
        RightWhereTermHandlingResult handlingResult;

        public WhereTermSide(WhereTerm whereTerm, boolean useRightSide) {
            this.whereTerm = whereTerm;
            this.useRightSide = useRightSide;
        }

        SelectColumn getField() {
            return !useRightSide ?  whereTerm.getLeftElementField() :     whereTerm.getRightElementField();
        }

        /**
         * Prefers the meta primitive of the mapped location, returning null when that location has
         * none. Without a mapped location it asks the current field.
         */
        PrimitiveType getPrimitiveType() {

            //Prefer the primitive type of the mapped location
            if(selectorLocationDefinition != null
                    && selectorLocationDefinition.getLocation() != null
                    && selectorLocationDefinition.getLocation() instanceof SelectorLocation){

                SelectorLocation sl = (SelectorLocation) selectorLocationDefinition.getLocation();
                return sl.getMetaPrimitive() !=null ? sl.getMetaPrimitive().getType() : null;

            } else {
                return getField().getPrimitiveType();
            }
        }

        /**
         * Writes straight into the shared term, so changes are visible through the term object as
         * well.
         */
        void setField(SelectColumn newColumn) {
            if (!useRightSide) {
                whereTerm.setLeftElementField(newColumn);
            } else {
                whereTerm.setRightElementField(newColumn);
            }
        }

        WhereTermSide getOtherSide() {
            return otherSide;
        }

        WhereTerm getWhereTerm() {
            return whereTerm;
        }

        public boolean useRightSide() {
            return useRightSide;
        }

        @Override
        public String toString() {
            String whInfo = (handlingResult != null) ? "[handling=" + handlingResult + "]" : "[no-handling!]";
            return (useRightSide ? "RightOf" : "LeftOf") + "(" + whereTerm.toString() + ")" + whInfo;
        }
    }

    /**
     *
     * @param whereClause where clause which should be secured by resultAccess/objectAccesses
     * @param metaobjectAccessIds metaobject access ids take from resultAccess in whereClause
     */
    public void handleSecurity(WhereClause whereClause, Set<UUID> metaobjectAccessIds) {
        // A non-null result means the whole clause shares one access restriction. An AND clause
        // simply gets it as its first item; any other clause is wrapped so the restriction is
        // AND-ed in front.
        ObjectAccessWhereClauseResult objectAccessWhereClauseResult = getSecurityResult(whereClause, metaobjectAccessIds);

        if ((objectAccessWhereClauseResult != null) && (objectAccessWhereClauseResult.getWhereClauseItem() != null)) {
            if  (WhereClause.WhereClauseOperatorType.AND.equals(whereClause.getWhereClauseOperatorType())) {
                //Simple AND where clause - just add security part as first element
                whereClause.getItems().add(0, ValueParameterizer.parameterize(objectAccessWhereClauseResult.getWhereClauseItem()));
            }
            else {
                insertSecurityWhereClause(whereClause, ValueParameterizer.parameterize(objectAccessWhereClauseResult.getWhereClauseItem()));
            }
        }
    }

    private void insertSecurityWhereClause(WhereClause whereClause,
                                           WhereClauseItem objectAccessWhereClauseItem) {
        // Rewrites the clause in place as AND(access, copy-of-clause), so references to the clause
        // object stay valid: (a OR b) becomes access AND (a OR b).
        final WhereClause copy = new WhereClause(whereClause.getWhereClauseOperatorType());

        for (WhereClauseItem item : whereClause.getItems()) {
            copy.addItem(item);
        }

        whereClause.getItems().clear();
        whereClause.setWhereClauseOperatorType(WhereClause.WhereClauseOperatorType.AND);
        whereClause.addItem(objectAccessWhereClauseItem);
        whereClause.addItem(copy);

    }

    /**
     * Determines the security result of a where clause. If the first item has no result, or all items have the
     * same metaobject access ids, the result of the first item is returned for the whole clause. Otherwise the
     * security of the separate items is added to the where clause itself and null is returned.
     */
    private ObjectAccessWhereClauseResult getSecurityResult(WhereClause whereClause, Set<UUID> metaobjectAccessIds) {

        // Collects one access result per item, recursing into nested clauses. If all results match
        // the first by access ids, that shared result is returned for the caller to apply once.
        // Otherwise each item is secured here and null is returned.
        ObjectAccessWhereClauseResult objectAccessWhereClauseResult = null;
        List<ObjectAccessWhereClauseResult> objectAccessWhereClauseResults = new ArrayList<ObjectAccessWhereClauseResult>();

        boolean canSetObjectAccessesToWhereClause = true;
        final ListIterator<WhereClauseItem> iterator = whereClause.getItems().listIterator();
        WhereClauseItem item;
        while (iterator.hasNext()) {
            item = iterator.next();
            if (item instanceof WhereClause) {
                ObjectAccessWhereClauseResult subResult = getSecurityResult((WhereClause)item, metaobjectAccessIds);
                objectAccessWhereClauseResults.add(subResult);
            } else if (item instanceof WhereTerm) {
                final ObjectAccessWhereClauseResult result = getSecurityResult((WhereTerm)item, metaobjectAccessIds);

                objectAccessWhereClauseResults.add(result);
            }
        }
        // The first item's result is the reference; a single item, or a null first result, leaves
        // the flag true and returns that result as it is.
        ObjectAccessWhereClauseResult firstItem = objectAccessWhereClauseResults.get(0);
        if (objectAccessWhereClauseResults.size() > 1 && firstItem != null) {
            for(int i=1; i < objectAccessWhereClauseResults.size(); i++){
                ObjectAccessWhereClauseResult currentItem = objectAccessWhereClauseResults.get(i);
                if(currentItem == null || !Objects.equals(currentItem.getMetaObjectAccessIds(), firstItem.getMetaObjectAccessIds())){
                    canSetObjectAccessesToWhereClause = false;
                    break;
                }
            }
        }

        if(canSetObjectAccessesToWhereClause){
            objectAccessWhereClauseResult = firstItem;
        } else{
            // Items disagree, so security is pushed down into this clause and the caller receives
            // null and adds nothing further.
            setAndOptimizeWhereClauseItemsSecurity(whereClause, objectAccessWhereClauseResults);
        }

        return objectAccessWhereClauseResult;
    }

    private ObjectAccessWhereClauseResult getSecurityResult(WhereTerm whereTerm, Set<UUID> metaobjectAccessIds){
        boolean addAttributeRights = false;
        // Attribute rights are not added here; only object access restrictions for the term are
        // computed.
        ObjectAccessWhereClauseResult objectAccessWhereClauseResult = new ObjectAccessHandler(queryMapperStore, addAttributeRights).getObjectAccessInfo(whereTerm, metaobjectAccessIds);
        return objectAccessWhereClauseResult;
    }

    /**
     * Every item except the last is wrapped as AND(access, item) in place. The last item's access
     * is applied to the whole clause instead. For an OR clause with items [a, b, c] and accesses
     * [x, none, z], the result is z AND (AND(x, a) OR b OR c).
     */
    private void setAndOptimizeWhereClauseItemsSecurity(WhereClause whereClause, List<ObjectAccessWhereClauseResult> objectAccessWhereClauseResults){
        List<WhereClauseItem> whereClauseList = whereClause.getItems();

        int lastResult = objectAccessWhereClauseResults.size() - 1;

        if(objectAccessWhereClauseResults.size() > 1){
            for(int i=0; i < lastResult; i++){
                ObjectAccessWhereClauseResult current = objectAccessWhereClauseResults.get(i);
                WhereClauseItem access = current == null ? null : current.getWhereClauseItem();
                if(access != null){
                    WhereClause wcWithAccesses = new WhereClause(WhereClause.WhereClauseOperatorType.AND );
                    wcWithAccesses.addItem(access);
                    wcWithAccesses.addItem(whereClauseList.get(i));
                    whereClauseList.set(i, wcWithAccesses);
                }
            }
        }
        //need to set access to last where term of chain to the whole where clause
        ObjectAccessWhereClauseResult lastItem = objectAccessWhereClauseResults.get(lastResult);
        WhereClauseItem lastItemAccess = lastItem == null ? null : lastItem.getWhereClauseItem();
        if(lastItemAccess != null){
            insertSecurityWhereClause(whereClause, lastItemAccess);
        }
    }

    /**
     * Overrides the security setting of the mapper request.
     */
    public final void setDoNotCheckSecurity(boolean doNotCheckSecurity) {
        this.doNotCheckSecurity = doNotCheckSecurity;
    }

    public final boolean isDoNotCheckSecurity() {
        // A value set through setDoNotCheckSecurity wins over the request's flag, even when it is
        // false.
        if(doNotCheckSecurity != null){
            return doNotCheckSecurity;
        } else {
            return queryMapperStore.getQueryMapperRequest().isSecurityDisabled;
        }
    }

    /**
     * Same fallback as the static variant but reads the session through the store's context; used
     * for DATEPART and DATEDIFF arguments.
     */
    private TimeZone getSessionTimeZone() {
        ISession session = this.queryMapperStore.getContext().getSession();
        if (session != null) {
            TimeZone sessionTimeZone = session.getTimeZone();
            if (sessionTimeZone != null) {
                return sessionTimeZone;
            } else {
                return getUtcTimeZone();
            }
        }
        return getUtcTimeZone();
    }

    private static TimeZone getUtcTimeZone() {
        return TimeZone.getTimeZone("UTC");
    }

}
