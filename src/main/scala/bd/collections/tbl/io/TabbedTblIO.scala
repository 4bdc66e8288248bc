package bd.collections.tbl.io

import java.io.BufferedReader

import bd.collections.tbl.{Header, TblIterator, Tuple}

object TabbedTblIO {
  /**
   * Reads the rest of the stream lazily, a Tuple of the tab-separated text fields of each line.
   * Each field is taken from the file's column (columns: its header line) of the same name,
   * whatever the file's column order; a field the line lacks is empty.
   */
  def read(header: Header, columns: Seq[String], reader: BufferedReader): TblIterator = new TblIterator(header,
    Iterator.continually(reader.readLine()).takeWhile(_ != null).map(_.split("\t", -1))
      .map(fields => Tuple.fromSeq(header.names.map(name => fields.lift(columns.indexOf(name)).getOrElse("")))))
}
