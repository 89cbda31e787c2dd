/*
 * Forms a node in an inheritance tree of tables: an entity name, its table, an optional parent
 * link, child links and association entries. Parent and child links are set by separate calls, so
 * a caller must make both to keep the two directions consistent. getHighestSuperInheritanceInfo
 * walks parent links up to the root.
 */
package com.dravivo.connectionbus.modelsynchronization.changeinfo;

import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;

import java.util.ArrayList;
import java.util.List;

public class InheritanceInfo {
	
	private final String entityName;
	private final Table table;
	
	/**
	 * Null means this node is a root; getHighestSuperInheritanceInfo stops at the first such node.
	 */
	private InheritanceInfo superInheritanceInfo;
	private List<InheritanceInfo> subInheritanceInfoList;
	
	private List<InheritanceAssociationInfo> associationInfos;
	
	public InheritanceInfo(String entityName, Table table) {
		this.entityName = entityName;
		this.table = table;
		this.subInheritanceInfoList = new ArrayList<>();
		this.associationInfos = new ArrayList<>();
	}
	
	/**
	 * Appends to the entries already held; duplicates are kept and the given list is not retained.
	 */
	public void addAssociationInfos(List<InheritanceAssociationInfo> associationInfos) {
		this.associationInfos.addAll(associationInfos);
	}
	
	public List<InheritanceAssociationInfo> getAssociationInfos() {
		return this.associationInfos;
	}
	
	public Table getTable() {
		return table;
	}
	
	public void setSuperInheritanceInfo(InheritanceInfo superInheritanceInfo) {
		this.superInheritanceInfo = superInheritanceInfo;
	}
	
	public InheritanceInfo getSuperInheritanceInfo() {
		return this.superInheritanceInfo;
	}
	
	/**
	 * Does not set the child's parent link; setSuperInheritanceInfo must be called on the child as
	 * well.
	 */
	public void addSubInheritanceInfo(InheritanceInfo subInheritanceInfo) {
		this.subInheritanceInfoList.add(subInheritanceInfo);
	}
	
	public List<InheritanceInfo> getSubInheritanceInfoList() {
		return this.subInheritanceInfoList;
	}
	
	public String getEntityName() {
		return entityName;
	}
	
	public InheritanceInfo getHighestSuperInheritanceInfo() {
		// Returns the InheritanceInfo object (wrapping a table)
		// which has no superInheritance.
		InheritanceInfo inheritanceInfo = this;
		
		// For a chain C to B to A, starting at C returns A; a node without a parent returns
		// itself. Parent links must not form a cycle, or this loop never ends.
		while (inheritanceInfo.getSuperInheritanceInfo() != null) {
			inheritanceInfo = inheritanceInfo.getSuperInheritanceInfo();
		}
		
		return inheritanceInfo;
	}
}
