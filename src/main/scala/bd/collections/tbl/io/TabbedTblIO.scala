package bd.collections.tbl.io

import java.io.BufferedReader

import bd.collections.tbl.{Header, TblIterator, Tuple}

object TabbedTblIO {
  /**
   * Reads the rest of the stream lazily, a Tuple of the tab-separated text fields of each line.
   */
  def read(header: Header, reader: BufferedReader): TblIterator = new TblIterator(header,
    Iterator.continually(reader.readLine()).takeWhile(_ != null).map(line => Tuple.fromSeq(line.split("\t", -1))))
}
