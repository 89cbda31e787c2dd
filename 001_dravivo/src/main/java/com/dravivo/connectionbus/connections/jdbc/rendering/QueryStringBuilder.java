/*
 * Builds the SQL text for one query and keeps two things beside it: the values to bind to
 * prepared-statement parameters, and an int result set position that callers set and read. Pieces
 * are joined with append and prepend. Both copy only the text of another builder, so its parameter
 * values and position stay behind.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering;

import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects SQL pieces, keeps track of resultsetposition
 * and stores the parameters that are to be set in a preparedStatment
 */
public class QueryStringBuilder {

    private StringBuilder stringBuilder;
    /**
     * Kept in the order the values were added.
     */
    private List<ValueUnknown> parameterValues;
    private int resultSetPosition;

    public QueryStringBuilder() {
        stringBuilder = new StringBuilder();
        parameterValues = new ArrayList<>();
    }

    public List<ValueUnknown> getParameterValues() {
        return parameterValues;
    }

    public void addParameterValue(ValueUnknown value) {
        parameterValues.add(value);
    }

    public int getResultSetPosition() {
        return resultSetPosition;
    }

    public void setResultSetPosition(int resultSetPosition) {
        this.resultSetPosition = resultSetPosition;
    }

    /**
     * Puts the other builder's text in front of the current text, for example when a prefix is
     * known only after the body is rendered.
     */
    public QueryStringBuilder prepend(QueryStringBuilder part) {
        stringBuilder.insert(0, part.stringBuilder);
        return this;
    }

    public QueryStringBuilder append(QueryStringBuilder part) {
        stringBuilder.append(part.stringBuilder);
        return this;
    }

    public QueryStringBuilder append(char c) {
        stringBuilder.append(c);
        return this;
    }

    public QueryStringBuilder append(long l) {
        stringBuilder.append(l);
        return this;
    }

    public QueryStringBuilder append(int n) {
        stringBuilder.append(n);
        return this;
    }

    /**
     * A null object adds nothing here, where StringBuilder would have written the text "null".
     */
    public QueryStringBuilder append(Object obj) {
        if (null != obj) {
            stringBuilder.append(obj);
        }
        return this;
    }

    /**
     * Only the text is reset; the parameter values and the result set position keep their
     * contents.
     */
    public void clear() {
        stringBuilder = new StringBuilder();
    }

    @Override
    public String toString() {
        return stringBuilder.toString();
    }

}
