/*
 * Describes a database sequence tied to one column, holding its name, configured start value, the
 * current value read from the database, and an optional actual start value. The column link is
 * fixed, while the other values can be replaced after construction.
 */
package com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation;

import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil;

import scala.Option;
import scala.Some;

/**
 * Represents a sequence in a database.
 */
public class Sequence {

    private final Column column;
    private String name;
    private long startValue;
    private long currentDbValue;
    /**
     * Starts empty and becomes Some only after setActualStartValue, so callers must handle the
     * empty case for sequences where it was never set.
     */
    private Option<Long> actualStartValue = Option.empty();

    public Sequence(Column column, String name, long startValue, long currentDbValue) {
        this.column = column;
        this.name = name;
        this.startValue = startValue;
        this.currentDbValue = currentDbValue;
    }

    public Column getColumn() {
        return column;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getStartValue() {
        return startValue;
    }

    public void setStartValue(long startValue) {
        this.startValue = startValue;
    }

    public void setCurrentDbValue(long value) {
        currentDbValue = value;
    }

    public long getCurrentDbValue() {
        return currentDbValue;
    }

    public void setActualStartValue(long actualStartValue) {
        this.actualStartValue = new Some<>(actualStartValue);
    }

    public Option<Long> getActualStartValue() {
        return actualStartValue;
    }

    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * Only the name and start value are printed; the current and actual start values are left out.
     */
    public String toString(int space) {
        StringBuilder text = new StringBuilder();
        WhiteSpaceUtil.addTabs(text, space).append("SEQUENCE");
        space++;
        WhiteSpaceUtil.addNewLineWithTabs(text, space).append("name: ").append(getName());
        WhiteSpaceUtil.addNewLineWithTabs(text, space).append("start value: ").append(getStartValue());
        return text.toString();
    }

}
