/*
 * Holds a whole table in memory: its header and every row.
 */
package bd.collections.tbl

case class Tbl(header: Header, rows: IndexedSeq[Tuple])
