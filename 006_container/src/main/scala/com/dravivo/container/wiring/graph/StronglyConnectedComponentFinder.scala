package com.dravivo.container.wiring.graph

import collection.mutable
import collection.mutable.{HashSet, HashMap}

/**
 * Finds strongly connected components in a graph (Tarjan's algorithm).
 *
 * @tparam T The type of the value in the graph vertex.
 * @param graph The graph to find strongly connected components in.
 */
final class StronglyConnectedComponentFinder[T](graph: DirectedGraph[T]) {

  private type Node = Vertex[T]
  private type StronglyConnectedComponent = List[Node]

  private val vertexIndex: mutable.Map[Node, Int] = HashMap.empty[Node, Int]
  private val lowestSeenIndex: mutable.Map[Node, Int] = HashMap.empty[Node, Int]
  private val stackedVertices: mutable.Set[Node] = HashSet.empty[Node]

  private var index = 0
  private var stack = List.empty[Node]
  private var stronglyConnectedComponents = List.empty[StronglyConnectedComponent]

  /**
   * Find strongly connected components in the graph.
   *
   * @return The strongly connected components found in the graph.
   */
  def find(): List[DirectedGraph[T]] = {
    for {
      v <- graph.vertices
      if !vertexIndex.contains(v)
    } connect(v)

    // Single-vertex components are dropped, so a lone vertex with an edge to itself is not
    // reported as a cycle.
    stronglyConnectedComponents.filter(_.size > 1).map(x => new DirectedGraph(x))
  }

  private def connect(v: Node) {
    vertexIndex(v) = index
    lowestSeenIndex(v) = index
    index += 1

    stack = v :: stack
    stackedVertices.add(v)

    for (w <- v.successors) {
      if (!vertexIndex.contains(w)) {
        // Recursion depth grows with the longest unvisited path followed, one frame per vertex.
        connect(w)
        lowestSeenIndex(v) = lowestSeenIndex(v) min lowestSeenIndex(w)
      }
      else if (stackedVertices.contains(w))
        // A visited vertex still on the stack lies in the current component; one already popped
        // belongs to a finished component and is ignored.
        lowestSeenIndex(v) = lowestSeenIndex(v) min vertexIndex(w)
    }

    // v is the root of a component: everything above it on the stack is popped with it.
    if (lowestSeenIndex(v) == vertexIndex(v)) {
      var stronglyConnectedComponent = List.empty[Node]

      do {
        val w = stack.head
        stack = stack.tail
        stackedVertices.remove(w)

        stronglyConnectedComponent = w :: stronglyConnectedComponent
      } while (stronglyConnectedComponent.head != v)

      stronglyConnectedComponents = stronglyConnectedComponent :: stronglyConnectedComponents
    }
  }
}
