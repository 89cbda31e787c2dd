/*
 * Maps the OQL data types to and from the platform's primitive types. Several primitive types fold
 * into one OQL type, so a round trip can change the type: Currency becomes FLOAT and comes back as
 * Float.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

/**
 * Data types known by OQL
 */
public enum DataType {
	BINARY, BOOLEAN, DATETIME, DECIMAL, FLOAT, INTEGER, LONG, STRING;

	public static DataType parse(IMetaPrimitive.PrimitiveType primitiveType) {
		// A null argument throws NullPointerException, because switching on a null enum does that.
		switch (primitiveType) {
			case Binary:
				return BINARY;
			case Boolean:
				return BOOLEAN;
			case DateTime:
				return DATETIME;
			case Integer:
				return INTEGER;
			case AutoNumber:
			case Long:
				return LONG;
			case Decimal:
				return DECIMAL;
			case Currency:
			case Float:
				return FLOAT;
			case Enum:
			case HashString:
			case String:
				return STRING;
			default:
				// Any primitive type without a case above, such as one added later to the enum, is
				// rejected here.
				throw new ConnectionBusRuntimeException("No known OQL data type for primitive type " + primitiveType);
		}
	}

	public IMetaPrimitive.PrimitiveType toPrimitiveType() {
		switch (this) {
			case BINARY:
				return IMetaPrimitive.PrimitiveType.Binary;
			case BOOLEAN:
				return IMetaPrimitive.PrimitiveType.Boolean;
			case DATETIME:
				return IMetaPrimitive.PrimitiveType.DateTime;
			case DECIMAL:
				return IMetaPrimitive.PrimitiveType.Decimal;
			case FLOAT:
				return IMetaPrimitive.PrimitiveType.Float;
			case INTEGER:
				return IMetaPrimitive.PrimitiveType.Integer;
			case LONG:
				return IMetaPrimitive.PrimitiveType.Long;
			case STRING:
				return IMetaPrimitive.PrimitiveType.String;
			// Every constant has a case above, so this is reached only if a constant is added
			// without one.
			default:
				throw new ConnectionBusRuntimeException("This type cannot be converted to a PrimitiveType: '" + this + "'");
		}
	}
}
