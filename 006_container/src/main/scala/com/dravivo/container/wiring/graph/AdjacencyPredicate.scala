package com.dravivo.container.wiring.graph

/** Type class that defines whether two values are directly connected vertices in a
  * graph.
  *
  * @tparam A The type of value stored in the graph nodes
  *           <p/>
  * @note The method [[isAdjacent]] must satisfy the condition:
  *      ∀ u v: A ⇒ this.isAdjacent(u, v) ≡ this.isAdjacent(Vertex(u), Vertex(v))
  *
  * @note '''Warning:''' For directed graphs, this means the method [[isAdjacent]] is be interpreted in only one direction. (See example.)
  *       <p/>
  * @note '''Warning:''' For undirected graphs, you must therefore return true in both possible directions!
  *       <p/>
  * @example
  *          For graphs with [[Int]]-value nodes, return true in [[isAdjacent]] when the second is divisible by the first
  *
  *          {{{
  *          implicit val predicate: AdjacencyPredicate[Int] = _ isDivisibleBy _
  *          val graph = DirectedGraph.of(1, 2, 4, 8, 16, 32)
  *          }}}
  */
trait AdjacencyPredicate[A] {

  /** Checks whether two values are adjacent
    *
    * @param from Any value
    * @param to Another value
    *          <p/>
    * @return true if the two values should be adjacent in the graph, otherwise false.
    */
  def isAdjacent(from: A, to: A): Boolean

  /** Synonymous to [[isAdjacent(from, to)]] */
  final def isAdjacent(from: Vertex[A], to: Vertex[A]): Boolean =
    // Delegates to the value overload, so the documented equivalence holds by construction.
    // DirectedGraph.apply reads a true result as an edge from the first argument to the second, so
    // argument order sets the edge direction.
    isAdjacent(from.value, to.value)
}
