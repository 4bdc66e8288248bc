package bd.collections.genome

import bd.collections.primitive.StringFormat
import bd.collections.tbl.{Header, Tbl, TblIterator}

/**
 * Regions by chromosome: a table for each.
 */
class GenomeData(header: Header, val chroms: Map[String, Tbl]) {
  def size: Int = chroms.values.map(_.rows.size).sum
}

object GenomeData {
  /** Groups the rows by chromosome, the first column. */
  def create(tbl: TblIterator): GenomeData = new GenomeData(tbl.header,
    tbl.iter.toIndexedSeq.groupBy(_(0).toString).map { case (chrom, rows) => chrom -> Tbl(tbl.header, rows) })

  /** The columns are read as text; a reader checks the positions. */
  def locationHeader(chromosome: String, start: String, end: String): Header =
    Header.create(Seq(chromosome, start, end), Seq(new StringFormat, new StringFormat, new StringFormat))
}
