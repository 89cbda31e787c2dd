/*
 * Models a value type used to check runtime values and to parse string literals. A type comes from
 * one of three sources: a DSL type string, explicit parts, or the primitive attribute of an
 * entity's meta object. checkTypeForValue builds a second DataType from a runtime value with
 * getTypeOfValue and compares the two with equals. parseValueFromString turns text into a Java
 * value of the current type. Equality and hashing use only the list flag, the object type and the
 * type enum.
 */
package com.dravivo.basis.util;

import com.google.common.collect.Lists;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.shared.util.DateUtils;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class DataType implements IDataType {

	/**
	 * Allowed enumeration value identifiers. They are filled only when the type is Enumeration,
	 * and parseValueFromString checks literals against them.
	 */
	private final List<String> enumIds = Lists.newArrayList();
	/**
	 * Raw type string given to the string constructor, brackets included. It stays null for the
	 * other two constructors.
	 */
	private String dslType;
	private DataTypeEnum type;
	private String objectType;
	private boolean isList;
	private IMetaEnumeration enumeration;

	/**
	 * Worked example: "[Integer]" gives isList true and type Long, because parseTypeString removes
	 * the brackets and then rewrites Integer.
	 */
	public DataType(LocalComponent arg, String firstArgument) {
		dslType = firstArgument;
		this.objectType = null;
		this.isList = false;
		parseTypeString(arg, firstArgument);
	}

	/**
	 * Enumeration and dslType stay null and enumIds stays empty. getTypeOfValue uses this form.
	 */
	public DataType(DataTypeEnum type, String objectType, boolean isList) {
		this.type = type;
		this.objectType = objectType;
		this.isList = isList;
	}


	/**
	 * The type is taken from the attribute's meta primitive, and isList and objectType keep their
	 * defaults. A primitive type with no case here leaves type null.
	 */
	public DataType(LocalComponent componentOps, String entityName,
			String attrName) {
		IMetaObject metaObject = componentOps.core().getMetaObject(entityName);
		IMetaPrimitive primitive = metaObject.getMetaPrimitive(attrName);
		IMetaPrimitive.PrimitiveType primType = primitive.getType();

		// switch over all types to obtain the type
		switch (primType) {
			case AutoNumber:
				type = DataTypeEnum.AutoNumber;
				break;

			case Binary:
				type = DataTypeEnum.Binary;
				break;

			case Boolean:
				type = DataTypeEnum.Boolean;
				break;

			case DateTime:
				type = DataTypeEnum.Datetime;
				break;

			case Enum:
				// Enum is the only case that also fills enumeration and enumIds, both read from
				// the primitive.
				parseEnumType(primitive);

				break;

			case Decimal:
				type = DataTypeEnum.Decimal;
				break;
			case HashString:
				type = DataTypeEnum.HashString;
				break;
			case Integer:
				type = DataTypeEnum.Integer;
				break;
			case Long:
				type = DataTypeEnum.Long;
				break;
			case String:
				type = DataTypeEnum.String;
				break;
			default:
				break;

		}

	}

	private void parseEnumType(IMetaPrimitive primitive) {
		type = DataTypeEnum.Enumeration;
		enumeration = primitive.getEnumeration();
		// getEnumValues is cast through a raw Collection so it can be iterated as IMetaEnumValue.
		for (IMetaEnumValue value : (Collection<IMetaEnumValue>) (Collection) primitive.getEnumValues()) {
		    enumIds.add(value.getIdentifier());
		}
	}

	private void parseTypeString(LocalComponent arg, String firstArgument) {
		// remove the brackets if present, indicating a list type
		if(firstArgument.startsWith("[") && firstArgument.endsWith("]")){
		    isList = true;
		    firstArgument = firstArgument.substring(1, firstArgument.length() - 1);
		}

		// The test is case-sensitive, so only "Integer" becomes Long. A lowercase "integer" still
		// reaches the Integer branch in setDataTypeEnum.
		if ("Integer".equals(firstArgument)) {
		    // use Long instead of Integer
		    firstArgument = "Long";
		}

		// parse the first argument for datatypes if present
		setDataTypeEnum(arg, firstArgument);
	}

	private void setDataTypeEnum(LocalComponent arg, String firstArgument) {

	    String firstArgLower = firstArgument.toLowerCase();
		// The order of the tests matters. A leading '#' is checked first, so "#A.B" is an
		// enumeration and not an object. Any remaining text with a dot is an object type, and all
		// other names are matched case-insensitively.
		if(firstArgument.startsWith("#")){
		    // enumeration
		    type = DataTypeEnum.Enumeration;

		    // The enumeration name is the text after '#'. The keys of its value map become the
		    // allowed identifiers.
		    enumeration = arg.schemeManager().getEnumeration(firstArgument.substring(1));
		    enumIds.addAll(enumeration.getEnumValues().keySet());
		}
		else if(firstArgument.contains(".")){
		    // mendixobject
		    type = DataTypeEnum.Object;
		    // Keeps the full dotted name as written, e.g. "Mod.Entity".
		    objectType = firstArgument;
		}
		else if("integer".equals(firstArgLower))
			type = DataTypeEnum.Integer;
		else if("long".equals(firstArgLower))
			type = DataTypeEnum.Long;
		else if("boolean".equals(firstArgLower))
			type = DataTypeEnum.Boolean;
		else if("decimal".equals(firstArgLower))
			type = DataTypeEnum.Decimal;
		else if("datetime".equals(firstArgLower))
			type = DataTypeEnum.Datetime;
		else if("string".equals(firstArgLower))
			type = DataTypeEnum.String;
		else if("hashstring".equals(firstArgLower))
		    type = DataTypeEnum.HashString;
		else if("autonumber".equals(firstArgLower))
		    type = DataTypeEnum.AutoNumber;
		else if("binary".equals(firstArgLower))
		    type = DataTypeEnum.Binary;
		else if("nothing".equals(firstArgLower))
		    type = DataTypeEnum.Nothing;
		else 
		    if("void".equals(firstArgLower)) { // allow void types
		        // "void" is accepted as another spelling of "nothing".
		        type = DataTypeEnum.Nothing;
		    }
		    else
		        type = DataTypeEnum.Unknown;
	}

	@Override
	public DataTypeEnum getType() {
		return type;
	}

	@Override
	public String getObjectType() {
		return objectType;
	}

	/**
	 * Because equals also compares the list flag and object type, a single value never matches a
	 * list type. An Integer value also fails against the string type "Integer", because that
	 * string was stored as Long.
	 */
	public boolean checkTypeForValue(Object value) {
		IDataType inputType = getTypeOfValue(value);
		return this.equals(inputType);
	}

	@Override
	public boolean isList() {
		return isList;
	}

	@Override
	public boolean isDravivoObject() {
		return getType() == DataTypeEnum.Object;
	}
	
	@Override
	public boolean isNothing() {
	    return getType() == DataTypeEnum.Nothing;
	}

	/**
	 * For a list, only the first element decides the element type. An empty list therefore gives
	 * "List of Unknown", and null gives Unknown.
	 */
	public IDataType getTypeOfValue(Object value) {

		String provenObjectType = null;
		boolean isList = false;

		if(value instanceof List<?>){
		    // input has to be a list and types in a list have to be uniform
		    isList = true;
		    List<?> l = (List<?>) value;
		    if(l.size() > 0)
		        value = l.get(0);
		}

		DataTypeEnum pType;

		if(value instanceof Boolean)
			pType = DataTypeEnum.Boolean;
		else if(value instanceof Date)
			pType = DataTypeEnum.Datetime;
		else if(value instanceof Integer)
			pType = DataTypeEnum.Integer;
		else if(value instanceof BigDecimal)
			pType = DataTypeEnum.Decimal;
		else if(value instanceof Long)
			pType = DataTypeEnum.Long;
		else if(value instanceof String)
			pType = DataTypeEnum.String;
		else if(value instanceof IDravivoObject) {
			pType = DataTypeEnum.Object;

			IDravivoObject object = (IDravivoObject) value;

			// For objects, the object type comes from the value itself, so equality also requires
			// the same entity name.
			provenObjectType = object.getType();

		} else
			pType = DataTypeEnum.Unknown;

		return new DataType(pType, provenObjectType, isList);
	}

	/**
	 * Boolean accepts true or false in any case, or "1" and "0". Anything else, null included,
	 * throws IllegalArgumentException. Number parsing lets NumberFormatException through. Unknown
	 * has no case and returns null.
	 */
	public Object parseValueFromString(String firstArgument){
		Object value = null;

		// parse a string value and return Object for this type

		switch(type){

			case Boolean:
				if(firstArgument != null) {
					if(firstArgument.equalsIgnoreCase("true") || firstArgument.equals("1"))
						value = true;
					else if(firstArgument.equalsIgnoreCase("false") || firstArgument.equals("0"))
						value = false;
				}

				if(value == null)
					throw new IllegalArgumentException("boolean value should be true or false");

				break;

			case Integer:
				value = Integer.parseInt(firstArgument);
				break;

			case AutoNumber:
			case Long:
				value = Long.parseLong(firstArgument);
				break;

			case Decimal:
				value = new BigDecimal(firstArgument);
				break;

			case Datetime:
				value = DateUtils.parseDate(firstArgument);
				break;

			case String:
			case HashString:
				value = firstArgument;
				break;

			case Enumeration:
			    // Membership is an exact, case-sensitive match against enumIds.
			    if(enumIds.contains(firstArgument))
			        value = firstArgument;
				else
				    throw new IllegalArgumentException("'" +firstArgument + "' is not a valid enumeration value");
				break;

			case Binary:
				value = parseBinary(firstArgument);
				break;

			case Object:
			case Nothing:
				// impossible to parse a string to a non-primitive type
				value = null;
				break;
		}

		return value;
	}

	private InputStream parseBinary(String firstArgument) {
		// The text is Base64-decoded from its default-charset bytes and wrapped in an in-memory
		// stream.
		byte[] data = Base64.decodeBase64(firstArgument.getBytes());
		return new ByteArrayInputStream(data);
	}
	
	public String getDSLType(){
	    return dslType;
	}

	/**
	 * The fields used match those in equals, so equal types hash the same.
	 */
	@Override
    public int hashCode() {

        final int prime = 31;
        int result = 1;
        result = prime * result + (isList ? 1231 : 1237);
        result = prime * result
                + ((objectType == null) ? 0 : objectType.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;

    }

    /**
     * enumIds, enumeration and dslType are not compared. Two Enumeration types built from
     * different enumerations are therefore equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof DataType))
            return false;
        DataType other = (DataType) obj;
        if (isList != other.isList)
            return false;
        if (objectType == null) {
            if (other.objectType != null)
                return false;
        } else if (!objectType.equals(other.objectType))
            return false;
        if (type == null) {
            if (other.type != null)
                return false;
        } else if (!type.equals(other.type))
            return false;
        return true;
    }

    @Override
    public IMetaEnumeration getEnumeration() {
        return enumeration;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if(isList)
            builder.append("List of ");
        
        if(isDravivoObject())
            builder.append(objectType);
        else
            builder.append(type);
        
        return builder.toString();
    }
}
