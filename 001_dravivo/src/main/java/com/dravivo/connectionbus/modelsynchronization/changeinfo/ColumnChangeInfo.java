/*
 * Records, for one column pair, which schema changes a synchronization step has chosen. It pairs
 * the column as found in the database with the column from the model, either of which may be null.
 * It also links back to the TableChangeInfo that created it. The boolean flags for column and
 * sequence operations all start false and change only through their setters. Two optional
 * temporary names, one for the column and one for its sequence, stay null until set.
 */
package com.dravivo.connectionbus.modelsynchronization.changeinfo;

import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;

public class ColumnChangeInfo {
	
	/**
	 * May be null; getOrCreateColumnChangeInfo accepts a null on either side of the pair.
	 */
	private final Column dbColumn;
	private final Column modelColumn;
	/**
	 * Each flag is stored independently; this class does not check combinations, so callers decide
	 * which ones apply together.
	 */
	private boolean createColumn;
	private boolean dropColumn;
	private boolean alterColumnName;
	private boolean alterColumnType;
	
	/**
	 * Sequence flags are kept apart from the column flags, so a column can keep its definition
	 * while only its sequence changes.
	 */
	private boolean alterSequenceStartValue;
	private boolean alterSequenceName;
	private boolean createSequence;
	private boolean deleteSequence;
	
	// Temporary name of the dbColumn
	private String tempName = null;
	/**
	 * Null until setTemporarySequenceName is called, like tempName.
	 */
	private String temporarySequenceName;
	
	/**
	 * Owning table record; getOrCreateColumnChangeInfo passes itself here, so every record points
	 * back to the table that caches it.
	 */
	private final TableChangeInfo tableChangeInfo;
	
	public ColumnChangeInfo(TableChangeInfo tableChangeInfo, Column dbColumn, Column modelColumn) {
		this.dbColumn = dbColumn;
		this.modelColumn = modelColumn;
		this.tableChangeInfo = tableChangeInfo;
	}
	
	public Column getDbColumn() {
		return dbColumn;
	}

	public Column getModelColumn() {
		return modelColumn;
	}

	public void setCreateColumn(boolean createColumn) {
		this.createColumn = createColumn;
	}
	
	public boolean shouldCreateColumn() {
		return this.createColumn;
	}
	
	public void setDropColumn(boolean dropColumn) {
		this.dropColumn = dropColumn;
	}
	
	public boolean shouldDropColumn() {
		return this.dropColumn;
	}
	
	public void setAlterColumnName(boolean alterColumnName) {
		this.alterColumnName = alterColumnName;
	}
	
	public boolean shouldAlterColumnName() {
		return this.alterColumnName;
	}
	
	public void setAlterColumnType(boolean alterColumnType) {
		this.alterColumnType = alterColumnType;
	}
	
	public boolean shouldAlterColumnType() {
		return this.alterColumnType;
	}
	
	public void setAlterSequenceStartValue(boolean alterSequenceStartValue) {
		this.alterSequenceStartValue = alterSequenceStartValue;
	}
	
	public boolean shouldAlterSequenceStartValue() {
		return this.alterSequenceStartValue;
	}
	
	public void setCreateSequence(boolean createSequence) {
		this.createSequence = createSequence;
	}
	
	public boolean shouldCreateSequence() {
		return this.createSequence;
	}
	
	public void setDeleteSequence(boolean deleteSequence) {
		this.deleteSequence = deleteSequence;
	}
	
	public boolean shouldDeleteSequence() {
		return this.deleteSequence;
	}
	
	public void setAlterSequenceName(boolean alterSequenceName) {
		this.alterSequenceName = alterSequenceName;
	}
	
	public boolean shouldAlterSequenceName() {
		return this.alterSequenceName;
	}
	
	public void setTemporarySequenceName(String temporarySequenceName) {
		this.temporarySequenceName = temporarySequenceName;
	}
	
	public String getTemporarySequenceName() {
		return this.temporarySequenceName;
	}

	public TableChangeInfo getTableChangeInfo() {
		return tableChangeInfo;
	}
	
	public void setTemporaryName(String tempName) {
		this.tempName = tempName;
	}
	
	public String getTemporaryName() {
		return this.tempName;
	}
}
