package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql;

import com.dravivo.connectionbus.mapping.Mapper;

/**
 * PostgreSQL takes the generic naming of Mapper as it is.
 */
public abstract class PostgreSqlMapperBase extends Mapper {
}
