package com.dravivo.connectionbus

import java.sql.{Connection, SQLFeatureNotSupportedException}
import java.util.UUID
import java.util.concurrent.{ConcurrentHashMap, ThreadPoolExecutor, TimeUnit, TimeoutException}

import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants
import com.dravivo.datastorage.model.Model

import scala.util.Using

/**
 * Reserves blocks of object numbers per entity in the entity identifier system table, so that ids
 * stay unique across pools (and restarts) on the same database. A block is reserved on the pool's
 * threads; a reservation that takes longer than maxWait milliseconds fails.
 */
class IdentifierPoolImpl(pool: ThreadPoolExecutor, store: JdbcDataStore, model: Model, maxWait: Int,
                         useNetworkTimeout: Boolean) extends IdentifierPool {

  private val mc = new MappingConstants(store.getMapper)
  private val table = quote(mc.getEntityIdentifier)
  private val shortId = quote(mc.getEntityIdentifierShortId)
  private val nextId = quote(mc.getEntityIdentifierNextId)

  private class Block(var next: Long = 0L, var end: Long = 0L)
  private val blocks = new ConcurrentHashMap[Short, Block]()

  private val idsByUUID: Map[UUID, Short] = withConnection { connection =>
    Using.resource(connection.createStatement().executeQuery(
      s"SELECT ${quote(mc.getEntityIdentifierId)}, $shortId FROM $table")) { rows =>
      Iterator.continually(rows).takeWhile(_.next()).map(row => UUID.fromString(row.getString(1)) -> row.getShort(2)).toMap
    }
  }

  private val namesById: Map[Short, String] =
    model.entityTypesByName.values.flatMap(entity => idsByUUID.get(entity.id).map(_ -> entity.name)).toMap

  override def entityNamesById(): Map[Short, String] = namesById

  override def entityIdsByUUID(): Map[UUID, Short] = idsByUUID

  override def newIdentifier(entityId: Short): Long = {
    val block = blocks.computeIfAbsent(entityId, _ => new Block())
    block.synchronized {
      if (block.next >= block.end) {
        block.end = reserve(entityId)
        block.next = block.end - IdentifierPoolImpl.BlockSize
      }
      val number = block.next
      block.next += 1
      (entityId.toLong << IdentifierPoolImpl.EntityIdShift) | number
    }
  }

  /** Takes the next block of the entity; returns the number after it. */
  private def reserve(entityId: Short): Long = {
    val reservation = pool.submit(() => withConnection { connection =>
      connection.setAutoCommit(false)
      try {
        Using.resource(connection.prepareStatement(s"UPDATE $table SET $nextId = COALESCE($nextId, 1) + ? WHERE $shortId = ?")) { update =>
          update.setLong(1, IdentifierPoolImpl.BlockSize)
          update.setInt(2, entityId)
          if (update.executeUpdate() != 1) throw new ConnectionBusRuntimeException(s"Unknown entity id $entityId")
        }
        val end = Using.resource(connection.prepareStatement(s"SELECT $nextId FROM $table WHERE $shortId = ?")) { select =>
          select.setInt(1, entityId)
          Using.resource(select.executeQuery()) { row => row.next(); row.getLong(1) }
        }
        connection.commit()
        end
      } catch {
        case e: Exception => connection.rollback(); throw e
      } finally connection.setAutoCommit(true)
    })
    try reservation.get(maxWait, TimeUnit.MILLISECONDS)
    catch {
      case _: TimeoutException =>
        reservation.cancel(true)
        throw new ConnectionBusRuntimeException(s"No new identifiers for entity id $entityId within $maxWait ms")
      case e: java.util.concurrent.ExecutionException => throw new ConnectionBusRuntimeException(e.getCause)
    }
  }

  private def withConnection[T](work: Connection => T): T = Using.resource(store.getConnection) { connection =>
    // A database in the same process (HSQLDB) has no network to time out
    if (useNetworkTimeout) try connection.setNetworkTimeout(pool, maxWait) catch { case _: SQLFeatureNotSupportedException => }
    work(connection)
  }

  private def quote(name: String): String = "\"" + name + "\""
}

object IdentifierPoolImpl {
  /** Object numbers reserved at a time per entity. */
  val BlockSize: Long = 100

  /** The entity's short id sits above the object number, as DravivoIdentifier reads it. */
  val EntityIdShift: Int = 48
}
