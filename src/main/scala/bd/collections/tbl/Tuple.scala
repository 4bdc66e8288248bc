/*
 * Wraps a row's values as an IndexedSeq, so a row compares equal to a plain Seq holding the same
 * values.
 */
package bd.collections.tbl

/**
 * One row of a table.
 */
class Tuple(values: IndexedSeq[Any]) extends IndexedSeq[Any] {
  def apply(index: Int): Any = values(index)

  def length: Int = values.length
}

object Tuple {
  def fromSeq(values: Seq[Any]): Tuple = new Tuple(values.toIndexedSeq)
}
