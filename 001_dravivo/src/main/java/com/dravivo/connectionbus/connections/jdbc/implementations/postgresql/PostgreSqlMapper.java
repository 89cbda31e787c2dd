/*
 * Translates JDBC type codes into PostgreSQL column types and supplies PostgreSQL-specific limits,
 * minimum version and SQLSTATE codes for classifying errors. getSqlColumnDefinition(Column) builds
 * on the int overload and adds a size suffix only for NVARCHAR and DECIMAL columns.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.mapping.SqlState;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;

import java.sql.Types;

import scala.Option;
import scala.Some;

public class PostgreSqlMapper extends PostgreSqlMapperBase {

	public static final int MAX_DATABASE_OBJECT_NAME_LENGTH = 63;
	/**
	 * (?s) lets . span line breaks in a multi-line error message. The greedy prefix makes group 1
	 * the last double-quoted name that starts with uniq_, so a message ending in constraint
	 * "uniq_name" yields uniq_name.
	 */
	private final String ucNamePattern = "(?s).*\"(uniq_[^\"]+)\".*";
	
	@Override
	public String getSqlColumnDefinition(Column column) {
		StringBuilder sb = new StringBuilder();
		
		sb.append( getSqlColumnDefinition(column.getType()) );
		
		if (column.getType() == Types.NVARCHAR) {
			// A length of zero or less leaves a bare varchar, so NVARCHAR(200) renders
			// varchar(200) and NVARCHAR(0) renders varchar; VARCHAR columns never get a length
			// here.
			if (column.getLength() > 0){
				sb.append('(');
				sb.append(column.getLength());
				sb.append(')');
			}
		} else if (column.getType() == Types.DECIMAL) {
			// Precision and scale are always emitted, so precision 28 and scale 8 give decimal(28,
			// 8).
			sb.append('(').append(column.getPrecision()).append(", ").append(column.getScale()).append(')');
		}
		
		return sb.toString();
	}

	@Override
	public String getSqlColumnDefinition(final int sqlType) {
		String type;
		
		// Several JDBC codes collapse onto one PostgreSQL type, with FLOAT and REAL both becoming
		// float4. Any unlisted code throws instead of falling back to a default type.
		switch (sqlType) {
		case Types.VARCHAR: 	type = "varchar"; 	break;
		case Types.NVARCHAR:	type = "varchar"; 	break;
		case Types.BINARY: 		type = "bytea"; 	break;
		case Types.VARBINARY: 	type = "bytea";		break;
		case Types.LONGVARBINARY: 
							type = "bytea"; 	break;
		case Types.INTEGER: 	type = "int4"; 		break;
		case Types.SMALLINT: 	type = "int2"; 		break;
		case Types.BIGINT: 		type = "int8";		break;
		case Types.DECIMAL: 	type = "decimal";	break;
		case Types.TIMESTAMP: 	type = "timestamp";	break;
		case Types.REAL: 		type = "float4";	break;
		case Types.FLOAT: 		type = "float4";	break;
		case Types.DOUBLE: 		type = "float8";	break;
		case Types.LONGVARCHAR: type = "text";		break;
		case Types.LONGNVARCHAR:type = "text";		break;
		case Types.BIT: 		type = "bool";		break;
		case Types.BOOLEAN: 	type = "bool";		break;

		default: throw new ConnectionBusRuntimeException("SQL type '" + sqlType + "' isn't valid.");
		}
		
		return type;
	}

	@Override
	public int getMaxDatabaseObjectNameLength() {
		return MAX_DATABASE_OBJECT_NAME_LENGTH;
	}

	@Override
	public SqlState connectionErrorState() {
		return new SqlState(0, "08004");
	}
	
	@Override
	public SqlState connectionTimeoutState() {
		return new SqlState(0, "08001");
	}
	
	@Override
	public SqlState dataStoreNotExistState() {
		//Database does not exist - 3D000 invalid_catalog_name 
		return new SqlState(0, "3D000");
	}
	
	@Override
	public SqlState uniqueConstraintViolationState() {
		return new SqlState(0, "23505");
	}

	/**
	 * Together with the minor version, this makes 8.2 the lowest accepted server version.
	 */
	@Override
	public int getMinimumMajorVersion(){
		return 8;
	}

	@Override
	public int getMinimumMinorVersion(){
		return 2;
	}

	@Override
	public Option<String> uniqueConstraintNamePattern(){
		return new Some<String>(ucNamePattern);
	}
}
