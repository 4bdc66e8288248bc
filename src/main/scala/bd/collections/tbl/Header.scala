/*
 * Keeps column names and their formats as two parallel sequences; appending a column returns a new
 * Header and leaves this one unchanged.
 */
package bd.collections.tbl

import bd.collections.primitive.Format

/**
 * The names and types of a table's columns.
 */
class Header(val names: IndexedSeq[String], val dataTypes: IndexedSeq[Format]) {
  def :+(column: (String, Format)): Header = new Header(names :+ column._1, dataTypes :+ column._2)
}

object Header {
  def create(names: Seq[String], dataTypes: Seq[Format]): Header = new Header(names.toIndexedSeq, dataTypes.toIndexedSeq)
}
