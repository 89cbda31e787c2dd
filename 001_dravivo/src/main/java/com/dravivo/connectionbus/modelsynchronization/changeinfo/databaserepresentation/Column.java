/*
 * Holds the definition of one table column (name, type code, length, precision, scale, default
 * value, auto-number and required flags), plus a back-reference to its owning Table and an
 * optional Sequence. Every setter except setSequence returns the column itself, so calls can be
 * chained; Table.clone relies on this when it re-parents cloned columns. Index membership is not
 * stored here but is found by scanning the owning table's indices.
 */
package com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation;

import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Represents a column in a database table.
 */
public class Column implements Cloneable {

    /**
     * Back-reference to the owning table; getIndices dereferences it, so it must be set before
     * that call.
     */
    private Table table;
    private String columnName;
    private int type;
    private int length;
    private int precision;
    private int scale;
    private String defaultValue;
    private boolean autoNumber;
    private boolean required;
    /**
     * Null unless setSequence is called, because the constructor does not take it; toString prints
     * it only when it is present.
     */
    private Sequence sequence;

    /**
     * @param table the {@link Table} to which the {@link Column} belongs.
     * @param columnName the name of the database column.
     * @param type the type code of this column.
     * @param length the length of the table column.
     * @param precision the precision of the table column.
     * @param scale the scale of the table column.
     * @param defaultValue the default value of the table column.
     * @param autoNumber whether this column is an autonumber column.
     * @param required whether this column is required.
     */
    public Column(Table table, String columnName, int type, int length, int precision, int scale,
            String defaultValue, boolean autoNumber, boolean required) {
        this.table = table;
        this.columnName = columnName;
        this.type = type;
        this.length = length;
        this.precision = precision;
        this.scale = scale;
        this.defaultValue = defaultValue;
        this.autoNumber = autoNumber;
        this.required = required;
    }

    public Table getTable() {
        return table;
    }

    public String getColumnName() {
        return columnName;
    }

    public int getType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isAutoNumber() {
        return autoNumber;
    }

    public boolean isRequired() {
        return required;
    }

    public Column setTable(Table table) {
        this.table = table;
        return this;
    }

    public Column setColumnName(String columnName) {
        this.columnName = columnName;
        return this;
    }

    public Column setType(int type) {
        this.type = type;
        return this;
    }

    public Column setLength(int length) {
        this.length = length;
        return this;
    }

    public Column setPrecision(int precision) {
        this.precision = precision;
        return this;
    }

    public Column setScale(int scale) {
        this.scale = scale;
        return this;
    }

    public Column setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public Column setAutoNumber(boolean autoNumber) {
        this.autoNumber = autoNumber;
        return this;
    }

    public Column setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public void setSequence(Sequence sequence) {
        this.sequence = sequence;
    }

    public Sequence getSequence() {
        return sequence;
    }

    /**
     * Scans every index of the owning table and collects each index that has an index column whose
     * name equals this column's name, keeping the table's index order. Matching is by name, not by
     * object identity. For example, with indices I1 on (A, B) and I2 on (C), calling this on
     * column B returns [I1]. A new list is built on each call, so changing it does not affect the
     * table.
     */
    public Collection<Index> getIndices() {
        List<Index> indices = new ArrayList<>();
        for (Index index : getTable().getIndices()) {
            for (IndexColumn indexedColumn : index.getColumns()) {
                if (indexedColumn.getColumn().getColumnName().equals(getColumnName())) {
                    indices.add(index);
                }
            }
        }
        return indices;
    }

    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * Renders a COLUMN header at the given tab depth, then one field per line indented one tab
     * deeper; toString(1) puts the header after one tab and each field after two.
     */
    public String toString(int space) {
        StringBuilder text = new StringBuilder();
        WhiteSpaceUtil.addTabs(text, space).append("COLUMN");
        space++;
        WhiteSpaceUtil.addNewLineWithTabs(text, space).append("column name: ").append(getColumnName());
        WhiteSpaceUtil.addNewLineWithTabs(text, space).append("type: ").append(getType());
        WhiteSpaceUtil.addNewLineWithTabs(text, space).append("length: ").append(getLength());
        WhiteSpaceUtil.addNewLineWithTabs(text, space).append("precision: ").append(getPrecision());
        WhiteSpaceUtil.addNewLineWithTabs(text, space).append("scale: ").append(getScale());
        WhiteSpaceUtil.addNewLineWithTabs(text, space).append("default value: ").append(getDefaultValue());
        WhiteSpaceUtil.addNewLineWithTabs(text, space).append("is autonumber: ").append(isAutoNumber());
        WhiteSpaceUtil.addNewLineWithTabs(text, space).append("is required: ").append(isRequired());
        // The sequence is rendered at the deeper indent and appended directly after the last field
        // line.
        if (getSequence() != null) {
            text.append(getSequence().toString(space));
        }
        return text.toString();
    }

    /**
     * Object.clone copies every field first, so the clone still refers to the original's table and
     * Sequence object until the caller changes them; Table.clone calls setTable on each cloned
     * column for this reason.
     */
    @Override
    public Column clone() {
        final Column clone;
        try {
            clone = (Column) super.clone();
        } catch (CloneNotSupportedException e) {
            // Column implements Cloneable, so super.clone cannot throw here; the catch only
            // satisfies the checked exception.
            throw new InternalError(e.getLocalizedMessage());
        }

        clone.columnName = this.columnName;
        clone.type = this.type;
        clone.length = this.length;
        clone.precision = this.precision;
        clone.scale = this.scale;
        clone.defaultValue = this.defaultValue;
        clone.autoNumber = this.autoNumber;
        clone.required = this.required;

        return clone;
    }
}
