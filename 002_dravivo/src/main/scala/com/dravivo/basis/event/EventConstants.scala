package com.dravivo.basis.event

/**
 * The topics of the runtime's events and the keys of their data.
 */
object EventConstants {
  val ContainerStartedTopic = "com/dravivo/events/container/started"
  val ModelLoadedTopic = "com/dravivo/events/model/loaded"
  val SessionKilledTopic = "com/dravivo/events/session/killed"

  /**
   * The key of the user object in a session-killed event.
   */
  val User = "user"
}
