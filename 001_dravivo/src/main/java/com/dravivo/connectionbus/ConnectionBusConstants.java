/*
 * Holds shared constants for identifiers, decimal sizing, auto-number and optimistic locking
 * names.
 */
package com.dravivo.connectionbus;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.datastorage.model.Model$;

public class ConnectionBusConstants {
    public static final IMetaPrimitive.PrimitiveType ID_TYPE = IMetaPrimitive.PrimitiveType.Long;
    public static final String ID = Model$.MODULE$.IdAttributeName();
    /**
     * Each value here is fixed text, except ID, which is read from the Scala Model object when the
     * class loads.
     */
    public static final String SUBMETAOBJECT_NAME = "submetaobjectname";
    public static final String NEXT_AUTO_NUMBER_FUNCTION = "nextvalue";
    
    /**
     * Precision 28 with scale 8 leaves 20 digits before the decimal point.
     */
    public static final int DECIMAL_PRECISION = 28;
    public static final int DECIMAL_SCALE = 8;
    
    /**
     * Together with the next mask it splits a long identifier into the top 16 bits and the low 48
     * bits.
     */
    public static final long IDENTIFIER_ENTITY_ID_BITMASK = 0xFFFF000000000000L;
    public static final long IDENTIFIER_OBJECT_SEQUENCE_NUMBER_BITMASK = 0x0000FFFFFFFFFFFFL;
    
    public static final String OPTIMISTIC_LOCK_VERSION = "MxObjectVersion";
}
