/*
 * Holds the connection bus's decimal rounding mode and optimistic-locking switch.
 */
package com.dravivo.basis.connectionbus.requests

import java.math.RoundingMode

case class ConnectionBusConfig(decimalRoundingMode: RoundingMode, enableOptimisticLocking: Boolean)
