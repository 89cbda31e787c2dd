/*
 * Models a single comparison between two columns, such as a left value compared with a right value
 * using one operator, with optional negation. toString renders it as query text, adding
 * parentheses around nested condition items and around the right side of IN (unless that side is a
 * SubQuery) and EXISTS. clone copies both sides through cloneField, so that nested clauses, terms
 * and subqueries receive the source and clone queries. The parse and toString methods of the
 * operator enum map symbols and keywords in both directions. Two more values, the constraints flag
 * and the access-id set, are carried by clone but are not part of equals or hashCode.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * WhereTerm be used to compare SelectColumns with eachother, such as checking whether leftElementField is larger than
 * the rightElementField.
 */
public class WhereTerm extends WhereClauseItem implements Cloneable {

    /**
     * Either side can be null; toString, equals, hashCode, clone and getSecurityColumnNames each
     * check for null before using it.
     */
    private SelectColumn leftElementField;
    private SelectColumn rightElementField;
    private boolean deny;
    private WhereTermOperatorType operatorType;
    /**
     * These two fields are copied by clone but are ignored by equals and hashCode, so terms that
     * differ only here compare as equal.
     */
    private boolean isConstraintsQueryTerm;
    private Set<UUID> metaobjectAccessIds;
    
    public WhereTerm(){
        this(WhereTermOperatorType.EQUAL);
    }
    
    public WhereTerm(WhereTermOperatorType whereTermOperator) {
        this.operatorType = whereTermOperator;
    }

    public WhereTerm(WhereTermOperatorType whereTermOperator, SelectColumn leftElement, SelectColumn rightElement) {
        this.operatorType = whereTermOperator;
        this.leftElementField = leftElement;
        this.rightElementField = rightElement;
    }

    public SelectColumn getLeftElementField() {
        return leftElementField;
    }

    public SelectColumn getRightElementField() {
        return rightElementField;
    }

    public WhereTerm setLeftElementField(SelectColumn leftElement) {
        this.leftElementField = leftElement;
        return this;
    }

    public WhereTerm setRightElementField(SelectColumn rightElement) {
        this.rightElementField = rightElement;
        return this;
    }

    public WhereTermOperatorType getWhereTermOperatorType() {
        return operatorType;
    }

    public WhereTerm setWhereTermOperatorType(WhereTermOperatorType whereTermOperator) {
        this.operatorType = whereTermOperator;
        return this;
    }

    @Override
    public boolean mustDeny() {
        return this.deny;
    }

    @Override
    public WhereTerm setDeny(boolean deny) {
        this.deny = deny;
        return this;
    }

    /**
     * Pieces are built in this order: optional "NOT ", the left side, the operator, then the right
     * side. For example, EQUAL with columns a and b gives "a = b", and with deny set it gives "NOT
     * a = b".
     */
    @Override
    public String toString() {
        boolean leftElementFieldIsWhereClauseItem = this.getLeftElementField() instanceof WhereClauseItem;
        boolean rightElementFieldIsWhereClauseItem = this.getRightElementField() instanceof WhereClauseItem;
        
        boolean hasLeft = true;
        StringBuilder result = new StringBuilder();
        
        if (this.mustDeny()){
            result.append("NOT ");
        }
        
        if (this.getLeftElementField() != null) {
            if(leftElementFieldIsWhereClauseItem){
                result.append("(");
            }
            result.append(this.getLeftElementField().toString());
        }else{
            hasLeft = false;
        }

        WhereTermOperatorType actualOperator = this.getWhereTermOperatorType();
        if (actualOperator != null){

            // IN with a list and EXISTS always wrap the right side, even when it is not a
            // WhereClauseItem: "a IN (1, 2)" or "EXISTS (sub)". An IN whose right side is a
            // SubQuery is not wrapped here.
            if(
                (actualOperator.equals(WhereTermOperatorType.IN) && !(this.getRightElementField() instanceof SubQuery )) || 
                actualOperator.equals(WhereTermOperatorType.EXIST)
            ){
                rightElementFieldIsWhereClauseItem = true;
            }
            
            // With no left side there is no leading space, so an EXISTS term starts with "EXISTS"
            // and not " EXISTS".
            if(hasLeft){
                if(leftElementFieldIsWhereClauseItem){
                    result.append(")");
                }
                result.append(" ");
            }
            
            result.append(actualOperator.toString());
            result.append(" ");
        }else if(hasLeft && leftElementFieldIsWhereClauseItem){
            result.append(")");
        }

        // The right side's parentheses are emitted even when the right side is null, so EXISTS
        // with nothing on the right renders as "EXISTS ()".
        if(rightElementFieldIsWhereClauseItem){
                result.append("(");
        }
        
        if (this.getRightElementField() != null) {
            result.append(this.getRightElementField().toString());
        }

        if(rightElementFieldIsWhereClauseItem){
                result.append(")");
        }
        
        return result.toString();
    }

    /**
     * Uses the same mixing scheme as WhereClause, over deny, both sides and the operator; this
     * keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (deny ? 1231 : 1237);
        result = prime * result + ((this.leftElementField == null) ? 0 : this.leftElementField.hashCode());
        result = prime * result + ((operatorType == null) ? 0 : operatorType.hashCode());
        result = prime * result + ((this.rightElementField == null) ? 0 : this.rightElementField.hashCode());
        return result;
    }

    /**
     * Sides are compared with their own equals method, so the result depends on how each
     * SelectColumn implementation defines equality.
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj)
            return true;
        if(obj == null)
            return false;
        if(getClass() != obj.getClass())
            return false;
        WhereTerm other = (WhereTerm) obj;
        if(deny != other.deny)
            return false;
        if(this.leftElementField == null){
            if (other.leftElementField != null)
                return false;
        } else if (!this.leftElementField.equals(other.leftElementField))
            return false;
        if (this.operatorType != other.operatorType)
            return false;
        if (this.rightElementField == null) {
            if (other.rightElementField != null)
                return false;
        } else if (!this.rightElementField.equals(other.rightElementField))
            return false;
        return true;
    }
    
    
    @Override
    public WhereTerm clone() {
        return clone(null, null);
    }

    /**
     * Null sides stay null in the copy. Non-null sides are copied through cloneField so that
     * nested structures receive both queries.
     */
    public WhereTerm clone(SelectQuery baseQuery, SelectQuery clone) {
        WhereTerm result = new WhereTerm();
        if (this.leftElementField != null) {
            result.leftElementField = cloneField(this.leftElementField, baseQuery, clone);
        }
        if (this.rightElementField != null) {
            result.rightElementField = cloneField(this.rightElementField, baseQuery, clone);
        }
        result.operatorType = this.operatorType;
        result.deny = this.deny;
        result.isConstraintsQueryTerm = this.isConstraintsQueryTerm;
        // The same set instance is assigned and not copied, so changes made to it are visible
        // through both the original and the clone.
        result.metaobjectAccessIds = this.metaobjectAccessIds;
        return result;
    }
    
    /**
     * Dispatches to the query-aware clone methods of WhereClause, WhereTerm and SubQuery so the
     * dependent-term re-pointing reaches nested levels. Any other column uses its plain clone(),
     * which carries no query context.
     */
    private static SelectColumn cloneField(SelectColumn field, SelectQuery baseQuery, SelectQuery clone){
        SelectColumn result;
        if(field instanceof WhereClause){
            result = ((WhereClause)field).clone(baseQuery, clone);
        }else if(field instanceof WhereTerm){
            result = ((WhereTerm)field).clone(baseQuery, clone);
        }else if (field instanceof SubQuery){
            result = ((SubQuery)field).clone(baseQuery, clone);
        }else {
            result = field.clone();
        }
        return result;
    }
    
    public enum WhereTermOperatorType {
        EQUAL, NOT_EQUAL, LESS, GREATER, LESS_OR_EQUAL, GREATER_OR_EQUAL, IN, EXIST, LIKE, IS, BETWEEN;

        /**
         * Accepts either a symbol or a keyword, matched case-insensitively through English
         * upper-casing; for example "exists" gives EXIST. A null value throws
         * NullPointerException.
         */
        public static WhereTermOperatorType parse(String value){
            String actualValue = value.toUpperCase(Locale.ENGLISH);
            
            final WhereTermOperatorType result;
            
            if (actualValue.equals("=")){
                result = EQUAL;
            }else if(actualValue.equals("!=")){
                result = NOT_EQUAL;
            }else if(actualValue.equals("<")){
                result = LESS;
            }else if(actualValue.equals("<=")){
                result = LESS_OR_EQUAL;
            }else if(actualValue.equals(">")){
                result = GREATER;
            }else if(actualValue.equals(">=")){
                result = GREATER_OR_EQUAL;
            }else if(actualValue.equals("IN")){
                result = IN;
            }else if(actualValue.equals("EXISTS")){
                result = EXIST;
            }else if(actualValue.equals("LIKE")){
                result = LIKE;
            }else if(actualValue.equals("IS")){
                result = IS;
            }else if(actualValue.equals("BETWEEN")){
                result = BETWEEN;
            }else{
                // An unknown value gives null rather than an exception, unlike
                // WhereClauseOperatorType.parse, so callers have to check the result.
                result = null;
            }
            
            return result;
        }
        
        /**
         * Produces the same text that parse accepts, so for every constant parse(op.toString())
         * returns op; for example EXIST gives "EXISTS".
         */
        @Override
        public String toString(){
            final String result;
            
            if(this == EQUAL){
                result = "=";
            }else if(this == NOT_EQUAL){
                result = "!=";
            }else if(this == GREATER){
                result = ">";
            }else if(this == GREATER_OR_EQUAL){
                result = ">=";
            }else if(this == LESS){
                result = "<";
            }else if(this == LESS_OR_EQUAL){
                result = "<=";
            }else if(this == IN){
                result = "IN";
            }else if(this == EXIST){
                result = "EXISTS";
            }else if(this == LIKE){
                result = "LIKE";
            }else if(this == IS){
                result = "IS";
            }else if(this == BETWEEN){
                result = "BETWEEN";
            }else{
                result = "";
            }
            
            return result;
        }
    }

    /**
     * The left side's names are collected first, then the right side's; a null side adds nothing,
     * and a term with both sides null gives an empty set.
     */
    @Override
    public Set<SelectColumnInfo> getSecurityColumnNames() {
        Set<SelectColumnInfo> names = new LinkedHashSet<>();
        
        Set<SelectColumnInfo> tempNames;
        
        if (leftElementField != null) {
            tempNames = leftElementField.getSecurityColumnNames();
            // A null result from either side is passed on as the result for the whole term. If the
            // left side returns null, the right side is not asked.
            if (tempNames == null)
            {
                return null;
            }
            names.addAll(tempNames);
        }
        if (rightElementField != null) {
            tempNames = rightElementField.getSecurityColumnNames();
            if (tempNames == null)
            {
                return null;
            }
            names.addAll(tempNames);
        }
        return names;
    }

    /**
     * @return the isConstraintsQueryTerm
     */
    public final boolean isConstraintsQueryTerm() {
        return isConstraintsQueryTerm;
    }

    /**
     * @param isConstraintsQueryTerm the isConstraintsQueryTerm to set
     * @return this term, for method chaining
     */
    public final WhereTerm setConstraintsQueryTerm(boolean isConstraintsQueryTerm) {
        this.isConstraintsQueryTerm = isConstraintsQueryTerm;
        return this;
    }

    /**
     * @return the metaobjectAccessIds
     */
    public final Set<UUID> getMetaobjectAccessIds() {
        return metaobjectAccessIds;
    }

    /**
     * @param metaobjectAccessIds the metaobjectAccessIds to set
     * @return this term, for method chaining
     */
    public final WhereTerm setMetaobjectAccessIds(Set<UUID> metaobjectAccessIds) {
        this.metaobjectAccessIds = metaobjectAccessIds;
        return this;
    }
    
}
