/*
 * Pairs a table with a list of its columns and a flag marking the association as simple.
 * InheritanceInfo keeps these as its association entries. The list is stored and returned as
 * given, so later changes by the caller show through getColumns.
 */
package com.dravivo.connectionbus.modelsynchronization.changeinfo;

import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;

import java.util.List;

public class InheritanceAssociationInfo {
	
	private final Table table;
	private final List<Column> columns;
	private final boolean isSimpleAssociation;
	
	public InheritanceAssociationInfo(Table table, List<Column> columns, boolean isSimpleAssociation) {
		this.columns = columns;
		this.table = table;
		this.isSimpleAssociation = isSimpleAssociation;
	}
	
	public Table getTable() {
		return table;
	}
	
	public List<Column> getColumns() {
		return this.columns;
	}
	
	public boolean isSimpleAssociation() {
		return this.isSimpleAssociation;
	}
}
