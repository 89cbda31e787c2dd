/*
 * Counts created, updated and deleted entities in shared atomic counters, which are read through a
 * trait.
 */
package com.dravivo.databroker

import java.util.concurrent.atomic.AtomicLong

trait DataBrokerStatistics {
  def getEntitiesCreatedCount: Long
  def getEntitiesUpdatedCount: Long
  def getEntitiesDeletedCount: Long
}

object DataBrokerStatistics extends DataBrokerStatistics {
  /**
   * These start at zero and are public, so any thread can change them without locks; each getter
   * reads its own value independently.
   */
  val CountEntitiesCreated = new AtomicLong(0);
  val CountEntitiesUpdated = new AtomicLong(0);
  val CountEntitiesDeleted = new AtomicLong(0);

  override def getEntitiesCreatedCount: Long = CountEntitiesCreated.get()
  override def getEntitiesUpdatedCount: Long = CountEntitiesUpdated.get()
  override def getEntitiesDeletedCount: Long = CountEntitiesDeleted.get()
}
