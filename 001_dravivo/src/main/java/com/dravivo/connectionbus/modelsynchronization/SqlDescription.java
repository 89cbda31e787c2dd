/*
 * A description-only container node that groups child SQL containers under a text label. It holds
 * no SQL.
 */
package com.dravivo.connectionbus.modelsynchronization;

import java.util.ArrayList;
import java.util.List;

public class SqlDescription implements ISqlContainer {
    private String description;
    /**
     * Children are kept in the order they were added.
     */
    private List<ISqlContainer> childs = new ArrayList<ISqlContainer>();

    public SqlDescription(String description) {
        this.description = description;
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
}
