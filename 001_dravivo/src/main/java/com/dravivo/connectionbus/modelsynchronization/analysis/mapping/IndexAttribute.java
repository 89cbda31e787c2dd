package com.dravivo.connectionbus.modelsynchronization.analysis.mapping;

import com.dravivo.connectionbus.modelsynchronization.analysis.SortDirection;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil;

import java.util.Optional;
import java.util.UUID;

// Either an Association or an attribute can be indexed. Hence, there are
// two ways of constructing an indexAttribute. But these should be
// mutually exclusive (either refer to an Association or to an Attribute).
public class IndexAttribute {

	private final UUID indexGuid;
	private final SortDirection sortDirection; // ASC = ascending
    private Attribute attribute;
    private Association association;
    
	/**
	 * Leaves association null; the column getters choose a branch by checking whether attribute is
	 * non-null.
	 */
	public IndexAttribute(UUID indexGuid, Attribute indexedAttribute, SortDirection sortDirection) {
		this.indexGuid = indexGuid;
		this.attribute = indexedAttribute;
		this.sortDirection = sortDirection;
	}
	
	/**
	 * Leaves attribute null, so every getter takes the association branch.
	 */
	public IndexAttribute(UUID indexGuid, Association indexedAssociation, SortDirection sortDirection) {
		this.indexGuid = indexGuid;
		this.association = indexedAssociation;
		this.sortDirection = sortDirection;
	}
	
	public Optional<Association> getAssociation() {
		return Optional.ofNullable(association);
	}

	public Optional<Attribute> getAttribute() {
		return Optional.ofNullable(attribute);
	}

	public UUID getIndexGuid() {
		return indexGuid;
	}
	
	public SortDirection getSortDirection() {
		return sortDirection;
	}
	
	/**
	 * Precondition for this and the next two getters: attribute or association must be non-null.
	 */
	public UUID getIndexColumnGuid() {
		if (attribute != null) {
			return attribute.getGuid();
		} else {
			return association.guid();
		}
	}
	
	public String getIndexColumnName() {
		if (attribute != null) {
			return attribute.getColumnName();
		} else {
			return association.childColumnName();
		}
	}
	
	/**
	 * Returns the 'indexUnmappedName': the attribute name followed by
	 * the sort direction, or the association name.
	 */
	public String getIndexUnmappedName() {
		if (attribute != null) {
			// E.g. attribute Name with ASC gives "Name_ASC". Associations carry no sort direction
			// in this name.
			return attribute.getAttributeName() + "_" + getSortDirection();
		} else {
			return association.associationName();
		}
	}
	
	@Override
	public String toString() {
		return toString(0);
	}

	public String toString(int ind) {

		StringBuilder result = new StringBuilder();
		WhiteSpaceUtil.addTabs(result, ind).append("INDEXATTRIBUTE");
		
		ind = ind + 1;
		WhiteSpaceUtil.addNewLineWithTabs(result, ind).append("column name: ").append(getIndexColumnName());
		WhiteSpaceUtil.addNewLineWithTabs(result, ind).append("sort direction: ").append(getSortDirection());
		
		return result.toString();
	}
}
