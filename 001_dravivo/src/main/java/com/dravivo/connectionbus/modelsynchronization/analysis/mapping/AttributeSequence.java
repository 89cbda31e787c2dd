/*
 * Holds one sequence attached to an attribute: its name, a fixed start value and a current
 * database value. The current value may be absent and can be filled in after construction, while
 * the other fields stay as given. toString renders the fields as an indented block headed
 * ATTRIBUTESEQUENCE.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping;

import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil;

public class AttributeSequence {
	// The wrapping Attribute.
	private final Attribute attribute;
	private String name;
	private final long startValue;
	// The current DB value
	private Long currentDbValue;
	
	/**
	 * Leaves the current database value null; toString then prints "null" for it until
	 * setCurrentDbValue is called.
	 */
	public AttributeSequence(Attribute attribute, String name, long startValue) {
		this(attribute, name, startValue, null);
	}
	
	public AttributeSequence(Attribute attribute, String name, long startValue, Long currentDbValue) {
		this.attribute = attribute;
		this.name = name;
		this.startValue = startValue;
		this.currentDbValue = currentDbValue;
	}
	
	public Attribute getAttribute() {
		return attribute;
	}
	
	public String getName() {
		return this.name;
	}
	
	public long getStartValue() {
		return this.startValue;
	}
	
	public Long getCurrentDbValue() {
		return this.currentDbValue;
	}
	
	public void setCurrentDbValue(Long currentDbValue) {
		this.currentDbValue = currentDbValue;
	}
	
	@Override
	public String toString() {
		return toString(0);
	}
	
	/**
	 * The header is written at indent level ind and each field one level deeper. For example,
	 * toString(1) puts the header at level 1 and the three field lines at level 2, so a caller
	 * nesting this block keeps levels consistent.
	 */
	public String toString(int ind) {
		StringBuilder result = new StringBuilder();
		
		WhiteSpaceUtil.addTabs(result, ind).append("ATTRIBUTESEQUENCE");
		
		ind = ind + 1;
		
		WhiteSpaceUtil.addNewLineWithTabs(result, ind).append("name: ").append(getName());
		WhiteSpaceUtil.addNewLineWithTabs(result, ind).append("start value: ").append(getStartValue());
		WhiteSpaceUtil.addNewLineWithTabs(result, ind).append("current value: ").append(getCurrentDbValue());
		
		return result.toString();
	}
}
