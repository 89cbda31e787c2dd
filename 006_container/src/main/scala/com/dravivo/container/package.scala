/*
 * Supplies the implicit adjacency rule for wiring tasks, so a graph of tasks has an edge from each
 * task to every task it depends on.
 */
package com.dravivo.container

import com.dravivo.container.wiring.WiringTask
import com.dravivo.container.wiring.graph.AdjacencyPredicate

package object wiring {

  final implicit val wiringTaskAdjacencyPredicate: AdjacencyPredicate[WiringTask] = new AdjacencyPredicate[WiringTask] {
    override def isAdjacent(from: WiringTask, to: WiringTask): Boolean = from.dependsOn(to)
  }
}
