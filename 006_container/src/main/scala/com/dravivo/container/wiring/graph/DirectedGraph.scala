/*
 * Builds a directed graph from values through an implicit AdjacencyPredicate and finds its
 * shortest cycle by breadth-first search. The companion drops duplicate values and tests each new
 * vertex against every earlier one in both directions and against itself. Edges are stored as
 * successors on the vertices. findShortestCycle starts one path per vertex and extends all paths
 * level by level. It stops at the first path that returns to its root, and throws if none does.
 */
package com.dravivo.container.wiring.graph

import scala.annotation.tailrec
import scala.collection.mutable

/** Represents a graph with directed edges
  *
  * @param vertices The vertices of the graph
  * @tparam T The type of value stored in the graph nodes
  */
final class DirectedGraph[T] private[graph] (val vertices: List[Vertex[T]]) {
  private type Node = Vertex[T]

  private case class Path[+A](elements: List[A], root: A) {
    def head: A = elements.head
    def ::[B >: A](head: B) = Path(head :: elements, root)
  }
  private object Path {
    def from[A](root: A) = Path(List(root), root)
  }

  def findShortestCycle(): List[T] = {
    val nodes = mutable.Queue(vertices.map(Path.from(_)): _*)
    // Paths grow by prepending, so reversing gives root-first order with the root repeated at the
    // end; a two-step loop A to B to A yields A, B, A.
    bfs(nodes).elements.reverseIterator.map(_.value).toList
  }

  @tailrec
  private def bfs(queue: mutable.Queue[Path[Node]]): Path[Node] = {
    if (queue.isEmpty) {
      throw new RuntimeException("Expected to detect a loop, but could not find any.")
    }

    val path          = queue.dequeue()
    val node          = path.head
    var nextInLoop    = Option.empty[Path[Node]]
    val successorIter = node.successors.iterator

    while (nextInLoop.isEmpty && successorIter.hasNext) {
      val next = successorIter.next()
      if (path.root == next) {
        nextInLoop = Some(next :: path)
      } else {
        queue.enqueue(next :: path)
      }
    }

    nextInLoop match {
      case Some(p) => p
      case None    => bfs(queue)
    }
  }

  override def toString: String = {
    s"DirectedGraph(${vertices.mkString(", ")})"
  }
}

object DirectedGraph {
  def of[T](nodes: T*)(implicit ap: AdjacencyPredicate[T]): DirectedGraph[T] = apply(nodes)

  def apply[T](nodes: Iterable[T])(implicit ap: AdjacencyPredicate[T]): DirectedGraph[T] = {
    val vertices = mutable.LinkedHashSet.empty[Vertex[T]]
    nodes.foreach { n =>
      val v = Vertex(n)
      if (!vertices.contains(v)) {
        vertices.foreach { w =>
          if (ap.isAdjacent(v, w)) v.addSuccessor(w)
          if (ap.isAdjacent(w, v)) w.addSuccessor(v)
        }
        if (ap.isAdjacent(v, v)) v.addSuccessor(v)
        vertices += v
      }
    }

    new DirectedGraph(vertices.toList)
  }
}
