package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver;

import com.dravivo.connectionbus.mapping.Mapper;

/**
 * SQL Server takes the generic naming of Mapper as it is.
 */
public abstract class SqlServerMapperBase extends Mapper {
}
