/*
 * A column schema that also gives the column's IMetaPrimitive, on top of IDataColumnSchema.
 */
package com.dravivo.basis.connectionbus.data;

import com.dravivo.systemwideinterfaces.connectionbus.data.IDataColumnSchema;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public interface DataColumnSchema extends IDataColumnSchema {
    IMetaPrimitive getMetaPrimitive();
}
