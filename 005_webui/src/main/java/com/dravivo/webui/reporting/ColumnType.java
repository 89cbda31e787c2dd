package com.dravivo.webui.reporting;

import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.math.BigDecimal;
import java.util.Date;

/**
 * The type of a report column as the client shows it: a primitive type, with the values of an
 * enumeration or the format of a date.
 */
public class ColumnType {
	private final IMetaPrimitive.PrimitiveType primitiveType;
	private EnumType enumType;
	private DateTimeFormat columnFormat = DateTimeFormat.DEFAULT;

	public ColumnType(IMetaPrimitive.PrimitiveType primitiveType) {
		this.primitiveType = primitiveType;
	}

	public ColumnType(EnumType enumType) {
		this(IMetaPrimitive.PrimitiveType.Enum);
		this.enumType = enumType;
	}

	public ColumnType(DateTimeFormat columnFormat) {
		this(IMetaPrimitive.PrimitiveType.DateTime);
		this.columnFormat = columnFormat;
	}

	public ColumnType(IMetaPrimitive metaPrimitive) {
		this(metaPrimitive.getType());
		if (primitiveType == IMetaPrimitive.PrimitiveType.Enum) {
			enumType = new EnumType();
			for (IMetaEnumValue value : metaPrimitive.getEnumValues()) {
				enumType.addEnumConstants(new EnumConstant(value.getIdentifier(), value.getI18NCaptionKey()));
			}
		}
	}

	/**
	 * The type of the values of a Java class; null for a class that is no primitive type.
	 */
	public ColumnType(Class<?> valueClass) {
		this(Integer.class.equals(valueClass) ? IMetaPrimitive.PrimitiveType.Integer
			: Long.class.equals(valueClass) ? IMetaPrimitive.PrimitiveType.Long
			: BigDecimal.class.equals(valueClass) || Double.class.equals(valueClass) ? IMetaPrimitive.PrimitiveType.Decimal
			: Boolean.class.equals(valueClass) ? IMetaPrimitive.PrimitiveType.Boolean
			: Date.class.isAssignableFrom(valueClass) ? IMetaPrimitive.PrimitiveType.DateTime
			: String.class.equals(valueClass) ? IMetaPrimitive.PrimitiveType.String
			: null);
	}

	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		return primitiveType;
	}

	public EnumType getEnumType() {
		return enumType;
	}

	public DateTimeFormat getColumnFormat() {
		return columnFormat;
	}
}
