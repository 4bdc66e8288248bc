package bd.domainentities

import java.io.{BufferedReader, StringReader}

import scala.collection.JavaConverters._

/** Region files for the tests, and lists made from them as the program makes them. */
object RegionFiles {
  val hg19 = Array("Human", "hg19")

  def reader(lines: String*) = new BufferedReader(new StringReader(lines.mkString("\n")))

  /** Stores a list of three regions, two on chr1 and one on chr2. */
  def createList(source: String, pathElems: Array[String], name: String, attributes: (String, String)*): Unit = {
    val list = regions.RegionList(source, pathElems, name)
    list.setAttributes(attributes.toMap.asJava)
    list.loadTabbedData(reader("Chromosome\tStart\tEnd", "chr1\t100\t200", "chr2\t5\t10", "chr1\t300\t400"))
    list.create()
  }
}
