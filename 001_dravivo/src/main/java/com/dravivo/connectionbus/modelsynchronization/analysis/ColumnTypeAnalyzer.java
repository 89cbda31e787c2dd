package com.dravivo.connectionbus.modelsynchronization.analysis;

import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Attribute;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.ColumnChangeInfo;

import java.sql.Types;
import java.util.Arrays;
import java.util.List;

/**
 * Decides how a column follows a changed attribute type: numbers convert among each other and
 * anything but binary data converts to a string in place; other changes drop the column and create
 * it again.
 */
public class ColumnTypeAnalyzer {

	private static final List<Integer> NUMERIC_TYPES = Arrays.asList(Types.INTEGER, Types.BIGINT, Types.DECIMAL, Types.DOUBLE);

	/**
	 * Returns whether the type, length, precision or scale changed.
	 */
	public static boolean setColumnChanges(Attribute modelAttribute, Attribute dbAttribute, ColumnChangeInfo columnChangeInfo,
			RepresentationConverter converter) {
		int modelType = converter.getColumnType(modelAttribute);
		int dbType = converter.getColumnType(dbAttribute);
		boolean sizeChanged = modelType == Types.NVARCHAR && modelAttribute.getLength() != dbAttribute.getLength()
			|| modelType == Types.DECIMAL && (modelAttribute.getPrecision() != dbAttribute.getPrecision()
				|| modelAttribute.getScale() != dbAttribute.getScale());
		if (modelType == dbType && !sizeChanged) {
			return false;
		}
		if (modelType == dbType || NUMERIC_TYPES.contains(modelType) && NUMERIC_TYPES.contains(dbType)
			|| modelType == Types.NVARCHAR && dbType != Types.LONGVARBINARY) {
			columnChangeInfo.setAlterColumnType(true);
		} else {
			columnChangeInfo.setDropColumn(true);
			columnChangeInfo.setCreateColumn(true);
		}
		return true;
	}
}
