/*
 * Checks the HSQLDB and PostgreSQL mappers on how model names become database names and back. Long
 * table names must fit the mapper's length limit yet stay distinct, stable and reversible. Column
 * names that clash once lowered must get a suffix, and a unique constraint name must fit the limit
 * and lead back to its key.
 */
package com.dravivo.connectionbus.mapping

import com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb.HsqldbMapper
import com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.PostgreSqlMapper
import org.junit.jupiter.api.Assertions.{assertEquals, assertNotEquals, assertTrue}
import org.junit.jupiter.api.Test

import java.util.UUID

class MapperNamesTest {

  @Test
  def longAndClashingNamesGetUniqueDatabaseNamesWithinTheLimitAndMapBack(): Unit = {
    for (mapper <- Seq[Mapper](new HsqldbMapper, new PostgreSqlMapper)) {
      val limit = mapper.getMaxDatabaseObjectNameLength
      // Each name is 174 characters (6 + 160 + 8), and the two differ only in the last one, so
      // shortening must still keep them apart.
      val long1 = "Sales." + "Customer" * 20 + "Address1"
      val long2 = "Sales." + "Customer" * 20 + "Address2"
      val t1 = mapper.getTableName(long1)
      val t2 = mapper.getTableName(long2)
      assertTrue(t1.length <= limit && t2.length <= limit, s"$t1 / $t2")
      assertNotEquals(t1, t2)
      // Mapping the same name a second time must give the same database name.
      assertEquals(t1, mapper.getTableName(long1))
      assertEquals(long2, mapper.getModelObjectName(t2))
      // A short name is lowered and its dot becomes $.
      assertEquals("sales$invoice", mapper.getTableName("Sales.Invoice"))

      // "Name" and "NAME" clash once lowered; the second gets a suffix, and both map back.
      val entity = UUID.randomUUID()
      val c1 = mapper.getColumnName(entity, "Sales.Invoice", "Name")
      val c2 = mapper.getOrCreateColumnName(entity, "Sales.Invoice", "NAME")
      assertEquals("name", c1)
      assertEquals("name_2", c2)
      // Mapping a column back takes the table's database name, sales$invoice, not the model name.
      assertEquals("NAME", mapper.getModelColumnName("sales$invoice", c2))

      // Two 40-character column names; the lookup by the resulting name must give the key that
      // MapperBase.getUniqueConstraintKey computes from the same table and columns.
      val uc = mapper.getOrCreateUniqueConstraintName(t1, scala.List("a" * 40, "b" * 40))
      assertTrue(uc.startsWith("uniq_") && uc.length <= limit, uc)
      assertEquals(MapperBase.getUniqueConstraintKey(t1, scala.List("a" * 40, "b" * 40)), mapper.getUniqueConstraintKeyByName(uc))
    }
  }
}
