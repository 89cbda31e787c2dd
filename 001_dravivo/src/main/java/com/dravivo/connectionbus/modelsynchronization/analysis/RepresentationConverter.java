package com.dravivo.connectionbus.modelsynchronization.analysis;

import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Association;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Attribute;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Entity;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.EntityIndex;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Index;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;

/**
 * Turns the mapping model into the tables, columns and indexes of the database.
 */
public interface RepresentationConverter {

	Table convertToTable(Entity entity);

	Table convertToTable(Association association);

	Index convertToIndex(Table table, EntityIndex index);

	/**
	 * The java.sql.Types column type of an attribute.
	 */
	int getColumnType(Attribute attribute);
}
