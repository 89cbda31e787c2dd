/*
 * Maps between Java/JDBC types and Oracle column types, and supplies Oracle-specific naming rules,
 * error states and version limits for the connection bus. Date and time values of unknown type are
 * read back through a UTC calendar, so they match how the rest of the mapper handles time.
 * Generated object names are uppercased and limited to 30 characters, and index, unique constraint
 * and sequence names get fixed prefixes or a suffix. Column definitions switch long or unbounded
 * NVARCHAR columns to nclob. A regular expression lets callers pull the unique constraint name out
 * of an error message.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.oracle;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.mapping.SqlState;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Locale;

import oracle.sql.DATE;
import oracle.sql.TIMESTAMP;

import scala.Option;
import scala.Some;

public class OracleMapper extends OracleMapperBase {

	// maximum length of database object names
	protected static final int MAX_DATABASE_OBJECT_NAME_LENGTH = 30;
	// maximum length of an nvarchar2 column
	public final static int MAX_NVARCHAR2_LENGTH = 2000;
	/**
	 * (?s) lets .* span newlines; group 1 captures a name starting with UNIQ_ inside parentheses
	 * after a dot, so "text (OWNER.UNIQ_ABC) more" yields UNIQ_ABC.
	 */
	private final String ucNamePattern = "(?s).*[(][^.]+[.](UNIQ_[^)]+)[)].*";

	public OracleMapper() {
		// Primary key indexes are created explicitly for Oracle instead of being left to the
		// database.
		setExplicitPrimaryKeyIndex(true);
	}

	@Override
	public Object getObjectOfUnknownType(ResultSet rs, int index) throws SQLException {
		Object value = rs.getObject(index);
		// Oracle TIMESTAMP and DATE values, which both carry a time of day, and JDBC Timestamps
		// are re-read as Timestamps through the UTC calendar; java.sql.Date is re-read as a date,
		// and any other value is returned as first fetched.
		if (value instanceof TIMESTAMP) {
			value = rs.getTimestamp(index, this.getUtcCalendar());
		} else if (value instanceof DATE) {
			value = rs.getTimestamp(index, this.getUtcCalendar());
		} else if (value instanceof Timestamp) {
			value = rs.getTimestamp(index, this.getUtcCalendar());
		} else if (value instanceof Date) {
			value = rs.getDate(index, this.getUtcCalendar());
		}
		return value;
	}

	@Override
	public String getDatabaseName(String name, int attempt, int maxAttempt) {
		// Names are uppercased with Locale.ENGLISH so the result does not depend on the JVM's
		// default locale's case rules.
		return super.getDatabaseName(name, attempt, maxAttempt).toUpperCase(Locale.ENGLISH);
	}

	@Override
	public String getSqlColumnDefinition(Column column) {
		StringBuilder result = new StringBuilder();
		if (column.getType() == Types.NVARCHAR) {
			// Only lengths from 1 to 2000 become nvarchar2(n); length 0 (unlimited) or e.g. 5000
			// falls through to nclob.
			if (column.getLength() > 0 && column.getLength() <= OracleMapper.MAX_NVARCHAR2_LENGTH) {
				result.append(getSqlColumnDefinition(column.getType()));
				result.append('(');
				result.append(column.getLength());
				result.append(')');
			} else { // unlimited or longer strings are stored as nclob
				result.append(getSqlColumnDefinition(Types.LONGNVARCHAR));
			}
		} else {
			result.append(getSqlColumnDefinition(column.getType()));
			if (column.getType() == Types.DECIMAL) {
				// DECIMAL columns carry their precision and scale, e.g. precision 18 and scale 4
				// give "number(18, 4)".
				result.append('(').append(column.getPrecision()).append(", ").append(column.getScale()).append(')');
			}
		}
		return result.toString();
	}

	@Override
	public String getSqlColumnDefinition(int type) {
		String standardDefinition;
		switch (type) {
		case Types.BIT:
		case Types.BOOLEAN:
			standardDefinition = "number(1)";
			break;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			standardDefinition = "blob";
			break;
		case Types.NVARCHAR:
		case Types.VARCHAR:
			standardDefinition = "nvarchar2";//native default charset is unicode
			break;
		case Types.LONGNVARCHAR:
		case Types.LONGVARCHAR:
			standardDefinition = "nclob";
			break;
		case Types.BIGINT:
			standardDefinition = "number(20)";
			break;
		case Types.FLOAT:
			standardDefinition = "binary_float";
			break;
		case Types.REAL:
			standardDefinition = "binary_float";
			break;
		case Types.DOUBLE:
			standardDefinition = "binary_double";
			break;
		case Types.INTEGER:
			standardDefinition = "number(10)";
			break;
		case Types.SMALLINT:
			standardDefinition = "number(5)";
			break;
		case Types.DECIMAL:
			standardDefinition = "number";
		    break;
		case Types.TIMESTAMP:
			standardDefinition = "TIMESTAMP(3)";
			break;
		// Any JDBC type not listed here, such as DATE or CHAR, throws instead of defaulting.
		default:
			throw new ConnectionBusRuntimeException("SQL type '" + type + "' isn't valid.");
		}
		return standardDefinition;
	}

	@Override
	public int getMaxDatabaseObjectNameLength() {
		return MAX_DATABASE_OBJECT_NAME_LENGTH;
	}

	@Override
	public SqlState connectionErrorState() {
		return new SqlState(17002, null);
	}

	@Override
	public SqlState connectionTimeoutState() {
		// Timeouts are reported with the same state as any other connection error, so callers
		// cannot tell them apart by state.
		return connectionErrorState();
	}

	@Override
	public SqlState dataStoreNotExistState() {
		return null;
	}

	@Override
	public SqlState uniqueConstraintViolationState() {
		return new SqlState(1,"23000");
	}

	@Override
	public int getMinimumMajorVersion() {
		// Together with minor version 2 below, this sets the minimum supported server version to
		// 10.2.
		return 10;
	}

	@Override
	public int getMinimumMinorVersion() {
		return 2;
	}

	@Override
	protected String getPkIndexPrefix() {
		// Prefixes are uppercased to match the uppercase names produced by getDatabaseName.
		return super.getPkIndexPrefix().toUpperCase();
	}
	
	@Override
	public String getUniqueConstraintPrefix() {
		return super.getUniqueConstraintPrefix().toUpperCase();
	}
	
	@Override
	protected String getIndexPrefix() {
		return "IDX_";
	}

	@Override
	protected String getSequenceSuffix() {
		return "_MXSEQ";
	}

	@Override
	public Option<String> uniqueConstraintNamePattern() {
		return new Some<>(ucNamePattern);
	}

}
