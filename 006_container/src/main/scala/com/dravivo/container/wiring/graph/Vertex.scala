package com.dravivo.container.wiring.graph

import collection.mutable
import collection.mutable.HashSet

/**
 * Represents a vertex in a graph.
 *
 * @tparam T The type of the value held in this Vertex.
 * @param value The value held in this Vertex.
 */
final class Vertex[T](val value: T) {
  /**
   * Held in a set, so adding the same successor twice leaves one edge.
   */
  val successors: mutable.Set[Vertex[T]] = HashSet.empty[Vertex[T]]

  /**
   * Checks if there is an edge between this Vertex and another.
   *
   * Note: the edge is one-directional: from this Vertex to the other.
   *
   * @param other The other Vertex to check for an edge.
   * @return True if there exists an edge, false otherwise.
   */
  def edge(other: Vertex[T]): Boolean = successors.contains(other)

  /**
   * Adds a successor to this Vertex. I.e., creates an '''outgoing''' edge
   * from this Vertex to the other.
   *
   * @param successor The successor to add.
   * @throws IllegalArgumentException If the successor is null.
   */
  def addSuccessor(successor: Vertex[T]): Unit = Option(successor) match {
    // Option(null) is None, which is how a null successor is rejected.
    case Some(vertex) => successors += vertex
    case None => throw new IllegalArgumentException(s"Attempted to add '$successor' as a successor, but is an invalid value.")
  }

  /**
   * Identity is the value alone, so two Vertex instances with equal values are one key in maps and
   * sets.
   */
  override def equals(obj: Any): Boolean = obj match {
    case other: Vertex[_] => value == other.value
    case _ => false
  }

  /**
   * Uses ## to match the == in equals; Vertex(1) and Vertex(1L) are equal and hash alike.
   */
  override def hashCode(): Int = value.##
  override def toString(): String = s"Vertex($value)"
}

/**
 * Companion object for Vertex.
 */
object Vertex {

  /**
   * Factory for creating Vertices.
   *
   * @param value The value of the created Vertex.
   * @tparam T The type of the value.
   * @return The created Vertex.
   */
  def apply[T](value: T) = new Vertex[T](value)
}
