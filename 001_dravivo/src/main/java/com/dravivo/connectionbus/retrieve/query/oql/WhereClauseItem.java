package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

/**
 * A WhereClause must be containing WhereClauseItems, in order to differentiate between SelectColumns and other
 * query objects in the WhereClause, and provide a generic return type for the abstract WhereClause methods.
 * The operator black box functionality found in SelectColumn is not used, and is overwriten.
 */
public abstract class WhereClauseItem implements SelectColumn {

    /**
     * Each item type returns its own type from clone, so copies of a clause keep their concrete
     * items.
     */
    @Override
    public abstract WhereClauseItem clone();
    
    /**
     * Sets that the WhereTerm item needs to be inverted. This functionality is required in order to provide the negate
     * functionality for methods which return true if the query applies in case a certain case is reached. This deny
     * functionality can then simply be applied by inverting the WhereTerm in such a way that the query applies in case
     * a certain case is not reached.
     * @param deny Whether the WhereItem needs to be inverted.
     * @return This WhereClauseItem for method chaining purposes.
     */
    public abstract WhereClauseItem setDeny(boolean deny);
    
    /**
     * Whether the current WhereClauseItem needs to be negated.
     * @return Whether the current WhereClauseItem needs to be negated.
     */
    public abstract boolean mustDeny();
    
    /**
     * WhereClause does not have an alias
     *
     * @return <null>
     */
    @Override
    public String getAlias() {
        return null;
    }

    /**
     * WhereClause does not have an operator
     *
     * @return <null>
     */
    @Override
    public OperatorType getOperatorType() {
        return null;
    }

    /**
     * WhereClause does not have a primitive type
     *
     * @return <null>
     */
    @Override
    public IMetaPrimitive.PrimitiveType getPrimitiveType() {
        return null;
    }

    /**
     * WhereClause does not have a unique name
     *
     * @return <null>
     */
    @Override
    public String getUniqueName() {
        return null;
    }

    /**
     * Aliases and operators do not apply to where items. These setters ignore the argument and
     * return null instead of this item, so they cannot be chained.
     */
    @Override
    public WhereClauseItem setAlias(String name) {
        return null;
    }
    
    @Override
    public WhereClauseItem setOperatorType(OperatorType operator) {
        return null;
    }
}
