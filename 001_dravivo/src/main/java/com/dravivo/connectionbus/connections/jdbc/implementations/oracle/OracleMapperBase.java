package com.dravivo.connectionbus.connections.jdbc.implementations.oracle;

import com.dravivo.connectionbus.mapping.Mapper;

/**
 * Oracle takes the generic naming of Mapper as it is; OracleMapper upper-cases the names.
 */
public abstract class OracleMapperBase extends Mapper {
}
