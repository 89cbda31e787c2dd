/*
 * Models a group of filter conditions that are joined by one logical operator and can be negated
 * as a whole; the items can be nested groups or single comparison terms. Items are added with
 * addItems or the varargs constructor, which uses AND. toString renders the group as query text,
 * wrapping nested groups in parentheses. clone copies the tree and, when given two queries, moves
 * the source query's dependent term reference onto the matching copied term.
 * getSecurityColumnNames merges the column sets of all items, returning null as soon as any item
 * returns null.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * WhereClause has a list of associated elements (items). These elements are themself WhereClause, WhereTerm or any
 * other SelectColumn implementation. One of the mayor functionalities of WhereClause is an encapsulation of and clause.
 * The whereClauseOperatorType defines whether the items should be grouped with an AND operator or an OR operator.
 */
public class WhereClause extends WhereClauseItem implements Cloneable {

    private WhereClauseOperatorType operatorType;
    /**
     * Keeps insertion order, which is also the order of the rendered text and of the merged column
     * names; it may hold the same item more than once.
     */
    private List<WhereClauseItem> items;
    /**
     * When true, toString puts "NOT " in front and clone copies the flag; equals and hashCode
     * compare it.
     */
    private boolean deny;
    
    public WhereClause(){
        this(WhereClauseOperatorType.AND);
    }
    
    public WhereClause(WhereClauseOperatorType whereClauseOperatorType) {
        this.items = new ArrayList<>();
        this.operatorType = whereClauseOperatorType;
    }
    
    /**
     * Items are added to a new AND group, so new WhereClause(a, b) renders as "a AND b".
     */
    public WhereClause(WhereClauseItem ... whereClauseItems){
        this();
        addItems(whereClauseItems);
    }

    public WhereClause addItem(WhereClauseItem selectColumn) {
        this.items.add(selectColumn);
        return this;
    }
    
    public WhereClause addItems(WhereClauseItem ... columns){
        for (WhereClauseItem column : columns){
            this.items.add(column);
        }
        return this;
    }
    
    public WhereClauseOperatorType getWhereClauseOperatorType() {
        return operatorType;
    }

    public WhereClause setWhereClauseOperatorType(WhereClauseOperatorType whereClauseOperatorType) {
        this.operatorType = whereClauseOperatorType;
        return this;
    }

    /**
     * Returns the live list, so adding or removing through it changes this clause, its equality
     * and its hash.
     */
    public List<WhereClauseItem> getItems() {
        return items;
    }
    
    /**
     * Only direct items are searched, so a term inside a nested WhereClause is never returned; the
     * result is null if there are no direct terms.
     */
    public WhereTerm getFirstWhereTerm(){
        for (WhereClauseItem item : items) {
            if (item instanceof WhereTerm) {
                return (WhereTerm) item;
            }
        }
        return null;
    }

   

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false; the hash covers
        // the same three fields that equals compares.
        result = prime * result + (deny ? 1231 : 1237);
        result = prime * result + ((this.items == null) ? 0 : this.items.hashCode());
        result = prime * result + ((operatorType == null) ? 0 : operatorType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        WhereClause other = (WhereClause) obj;
        if (deny != other.deny)
            return false;
        if (items == null) {
            if (other.items != null)
                return false;
        } else if (!items.equals(other.items))
            return false;
        // Enum constants are singletons, so comparing them by reference is enough.
        if (this.operatorType != other.operatorType)
            return false;
        return true;
    }
    
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        boolean isFirst = true;
        
        if(this.mustDeny()){
            result.append("NOT ");
            // Parentheses are added only for more than one item, so that NOT covers the whole
            // group: with deny set, OR and items a, b the text is "NOT (a OR b)"; one item gives
            // "NOT a".
            if(this.items.size() > 1){
                result.append('(');
            }
        }
        
        for (WhereClauseItem item : items) {
            if (!isFirst) { // not the first item
                result.append(' ')
                        .append(this.operatorType.toString())
                        .append(' ');
            }else{
                isFirst = false;
            }
            // A nested group is wrapped so its own operator keeps precedence, for example "x AND
            // (y OR z)".
            if (item instanceof WhereClause) {
                result.append('(').append(item.toString()).append(')');
            } else {
                result.append(item);
            }
        }

        if(this.mustDeny() && this.items.size() > 1){
            result.append(')');
        }
        
        return result.toString();
    }

    @Override
    public boolean mustDeny() {
        return this.deny;
    }

    @Override
    public WhereClause setDeny(boolean deny) {
        this.deny = deny;
        return this;
    }
    

    @Override
    public WhereClause clone() {
        return clone(null, null);
    }

    /**
     * Builds a new clause with the same operator and deny flag, and copies each WhereTerm and
     * nested WhereClause recursively. Both queries are passed down so that dependent terms at any
     * depth are handled. When baseQuery is non-null, clone must also be non-null.
     */
    public WhereClause clone(SelectQuery baseQuery, SelectQuery clone) {
        WhereClause result = new WhereClause();
        result.operatorType = this.operatorType;
        result.deny = this.deny;

        for (WhereClauseItem item : items) {
            if (item instanceof WhereTerm) {
                WhereTerm whereTrem = (WhereTerm)item;
                WhereTerm newWhereTerm = whereTrem.clone(baseQuery, clone);
                result.items.add(newWhereTerm);
                // Matching uses equals, so a value-equal term also matches; the clone query then
                // points to its own copy rather than to the source's term.
                if(baseQuery!=null && whereTrem.equals(baseQuery.getDependentWhereTerm())){
                    clone.setDependentWhereTerm(newWhereTerm);
                }
            } else if (item instanceof WhereClause) {
                WhereClause whereClause = (WhereClause) item;
                result.items.add(whereClause.clone(baseQuery, clone));
            }
        }

        return result;
    }
    
    
    public enum WhereClauseOperatorType {
        AND, OR;

        /**
         * Case-insensitive: "or" becomes OR. Upper-casing uses the English locale so that the
         * result does not depend on the default locale. Unknown text makes valueOf throw
         * IllegalArgumentException, and a null value throws NullPointerException.
         */
        public static WhereClauseOperatorType parse(String value){
            return valueOf(value.toUpperCase(Locale.ENGLISH));
        }
        
        @Override
        public String toString(){
            final String result;
            
            if(this == AND){
                result = "AND";
            }else if(this == OR){
                result = "OR";
            }else{
                result = "";
            }
            
            return result;
        }
    }
    
    /**
     * A LinkedHashSet drops duplicate names and keeps the order in which items report them; an
     * empty clause gives an empty set.
     */
    @Override
    public Set<SelectColumnInfo> getSecurityColumnNames() {
        Set<SelectColumnInfo> names = new LinkedHashSet<>();
        for (WhereClauseItem item : this.items) {
            Set<SelectColumnInfo> tempNames = item.getSecurityColumnNames();
            // A null from any item makes the whole result null, and later items are not asked.
            if (tempNames == null)
            {
                return null;
            }
            names.addAll(tempNames);
        }
        return names;
    }

}
