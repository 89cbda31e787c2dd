package com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb;

import com.dravivo.connectionbus.mapping.Mapper;

/**
 * HSQLDB takes the generic naming of Mapper as it is.
 */
public abstract class HsqldbMapperBase extends Mapper {
}
