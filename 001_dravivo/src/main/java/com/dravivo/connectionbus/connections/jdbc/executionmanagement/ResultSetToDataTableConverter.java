package com.dravivo.connectionbus.connections.jdbc.executionmanagement;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.mapping.Mapper;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

/**
 * Reads one column of the current result set row as the Java value of its primitive type. Dates are
 * read in the given (UTC) calendar; binaries become streams that release the statement and
 * connection when they are closed.
 */
public class ResultSetToDataTableConverter {

    private final Mapper mapper;

    public ResultSetToDataTableConverter(Mapper mapper) {
        this.mapper = mapper;
    }

    /**
     * @param index the 0-based column index
     * @param type the column's primitive type; null when unknown (e.g. COUNT), then the driver's
     *        own type is kept
     */
    public Object getResultSetValue(ResultSet rs, Calendar calendar, int index, IMetaPrimitive.PrimitiveType type, ConnectionCloser connectionCloser) throws SQLException {
        int column = index + 1;
        if (type == null) {
            return mapper.getObjectOfUnknownType(rs, column);
        }

        Object value;
        switch (type) {
            case AutoNumber:
            case Long:
                value = rs.getLong(column);
                break;
            case Integer:
                value = rs.getInt(column);
                break;
            case Boolean:
                value = rs.getBoolean(column);
                break;
            case Decimal:
                value = rs.getBigDecimal(column);
                break;
            case Currency:
            case Float:
                value = rs.getDouble(column);
                break;
            case DateTime:
                Timestamp timestamp = rs.getTimestamp(column, calendar);
                value = timestamp == null ? null : new Date(timestamp.getTime());
                break;
            case Binary:
                return getBinaryStream(rs, column, connectionCloser);
            case String:
            case HashString:
            case Enum:
                value = rs.getString(column);
                break;
            default:
                value = mapper.getObjectOfUnknownType(rs, column);
        }
        return rs.wasNull() ? null : value;
    }

    /**
     * A null binary has nothing left to read, so the connection is released at once.
     */
    private InputStream getBinaryStream(ResultSet rs, int column, ConnectionCloser connectionCloser) throws SQLException {
        InputStream stream = rs.getBinaryStream(column);
        if (stream == null) {
            connectionCloser.close();
            return null;
        }
        return new FilterInputStream(stream) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    connectionCloser.close();
                }
            }
        };
    }
}
