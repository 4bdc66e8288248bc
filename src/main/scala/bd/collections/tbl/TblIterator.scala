package bd.collections.tbl

/**
 * The rows of a table, read one at a time.
 */
class TblIterator(val header: Header, val iter: Iterator[Tuple]) {
  def filter(p: Tuple => Boolean): TblIterator = new TblIterator(header, iter.filter(p))
}
