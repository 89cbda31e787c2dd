/*
 * A single SQL statement with its bound parameters, an execution type and an optional description.
 * It is also a container node that can hold child containers, for example SqlDescription entries.
 * Parameters can come from a QueryStringBuilder, in the order it reports them, or be added one by
 * one.
 */
package com.dravivo.connectionbus.modelsynchronization;

import com.dravivo.basis.connectionbus.modelsynchronization.ExecutionType;
import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.basis.connectionbus.modelsynchronization.SharedConnection$;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;

import java.util.ArrayList;
import java.util.List;

import scala.collection.JavaConverters;

public class SqlCommandImpl implements ISqlContainer, SQLCommand {
    private String value;
    private List<Object> parameters = new ArrayList<Object>();
    private List<ISqlContainer> childs = new ArrayList<ISqlContainer>();
    private ExecutionType executionType;
    private String description;

    public SqlCommandImpl(String sql) {
        // The default execution type is the SharedConnection Scala object singleton.
        this.executionType = SharedConnection$.MODULE$;
        this.value = sql;
    }

    public SqlCommandImpl(String sql, String description) {
        this(sql);
        this.description = description;
    }

    /**
     * The SQL text comes from toString, and the parameters come from the builder's unknown values
     * in the same order.
     */
    public SqlCommandImpl(QueryStringBuilder queryString) {
        this(queryString.toString());

        for (ValueUnknown unknown : queryString.getParameterValues()) {
            parameters.add(unknown.getParameterValue());
        }
    }

    public String getValue() {
        return value;
    }

    /**
     * Each call copies the list into a new immutable Scala list, so later addParameter calls do
     * not change a list already returned.
     */
    public scala.collection.immutable.List<Object> getParameters() {
        return JavaConverters.asScalaBuffer(parameters).toList();
    }

    /**
     * This replaces the list itself, so later addParameter calls append to the caller's list.
     */
    public void setParameters(List<Object> parameters) {
        this.parameters = parameters;
    }

    public void addParameter(Object parameter) {
        parameters.add(parameter);
    }

    public ExecutionType executionType() {
        return executionType;
    }

    public void setExecutionType(ExecutionType executionType) {
        this.executionType = executionType;
    }

    public void addChild(ISqlContainer command) {
        childs.add(command);
    }

    public List<ISqlContainer> getChilds() {
        return childs;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return value;
    }
}
