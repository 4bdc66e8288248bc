/*
 * Keeps region lists in a tree of nested maps inside the system data store, addressed by region
 * source, folder path elements and name, and reads uploaded tab-separated region files. The
 * reading path runs tabbedHeader to fix the columns, then readTabbedStream to check each row's
 * chromosome and coordinates against the organism, then mappedIterator to turn a trailing Event
 * text column into an integer code. The loading path runs regionFilesForKey or allRegionLists,
 * which fetch a stored map and hand each entry to the recursive parseRegion to build RegionFolder
 * and RegionFile objects.
 */
package bd.domainentities.newregions

import java.io.BufferedReader

import scala.collection.JavaConversions._
import bd.collections.genome.GenomeData
import bd.collections.primitive.IntFormat
import bd.collections.primitive.StringFormat
import bd.collections.tbl._
import bd.collections.tbl.io.TabbedTblIO
import bd.domainentities.core.NexusUser
import legacy.bd.util.DataCheckException
import legacy.bd.cgh.model.OrganismInfo
import bd.dbentities.io.UserInputException
import bd.dbentities.core.LPath
import bd.dbentities.core.DataStore

/**
 * Base of stored region entries; each instance works on the data store subtree at
 * regionSource/pathElems.../name.
 */
abstract class RegionList(
    val regionSource: String,
    systemDataStore: DataStore,
    val pathElems: IndexedSeq[String],
    val name: String,
    val description: String) {

  /**
   * This substore is keyed by RegionList.path, so exists only looks for a DATA entry beneath this
   * entry's own node.
   */
  protected val data = systemDataStore
    .subDataStore(RegionList.path(regionSource, pathElems, name))

  def exists() = data(RegionList.DATA).isDefined

  def fullName() = pathElems.mkString("/") + "/" + name
  /**
   * Drops the first path element, so it needs at least one; for example pathElems ["b","a"] with
   * name "x" gives "a/x".
   */
  def fullNameFromBuild() = pathElems.subList(1, pathElems.size).mkString("/") + "/" + name
}

object RegionList {
  def ATTRIBUTES = "attributes"
  def SOURCE = "src"
  def VERSION = "version"
  def VALIDATION_LIST = "vld"
  val DESCRIPTION = "description"
  def DATA = "data"

  val REGION = "region";
  val BDI_REGION = "bdi-region";
  val CUSTOM_REGION = "custom-region";

  val EVENT = "Event";
  val LOSS = "Loss";
  val GAIN = "Gain";
  val AOH = "AOH";
  val MUTATION = "Mutation";

  val ANNOT_IDX = 0;
  val COLOR_IDX = 1;
  val LINK_IDX = 2;
  val EVENT_IDX = 3;

  val INT_LOSS = -1;
  val INT_GAIN = 1;
  val INT_AOH = -2;
  val INT_MUTATION = 2;

  val ANNOTATION = "Annotation";
  val COLOR = "Color"
  val LINK = "URL";

  /**
   * Gives the positions of the four optional columns, indexed by the *_IDX constants; indexOf
   * yields -1 for a missing column, so a header without Color has result(1) == -1.
   */
  def columnOrders(header: Header) = {
    val headerNames = header.names
    val result = Array.ofDim[Int](4)
    result(ANNOT_IDX) = headerNames.indexOf(ANNOTATION)
    result(COLOR_IDX) = headerNames.indexOf(COLOR)
    result(LINK_IDX) = headerNames.indexOf(LINK)
    result(EVENT_IDX) = headerNames.indexOf(EVENT)
    result
  }

  /**
   * A null name yields the folder path itself, which addSubFolder and the listing methods use to
   * reach a folder's contents.
   */
  def path(regionSource: String, fullPath: IndexedSeq[String], name: String) = {
    if (name == null) {
      new LPath(regionSource +: fullPath)
    } else {
      new LPath((regionSource +: fullPath) :+ name)
    }
  }
  
  /**
   * Chromosome, Start and End are required and a UserInputException is thrown if any is missing;
   * optional columns are appended in the fixed order Annotation, Color, URL, Event whatever their
   * order in the file, and the result is always Some when the method returns.
   */
  def tabbedHeader(columns: Array[String]): Option[Header] = {
    var header = GenomeData.locationHeader("Chromosome", "Start", "End")
    if (!header.names.forall { columns contains _ }) {
      throw new UserInputException("Header must contain columns Chromosome, Start, and End");
    }
    if (columns contains ANNOTATION) {
      header = header :+ (ANNOTATION, new StringFormat)
    }
    if (columns contains COLOR) {
      header = header :+ (COLOR, new StringFormat)
    }
    if (columns contains LINK) {
      header = header :+ (LINK, new StringFormat)
    }
    if (columns contains EVENT) {
      header = header :+ (EVENT, new StringFormat)
    }
    return Some(header)
  }

  @throws(classOf[DataCheckException])
  private def readTabbedStream(reader: BufferedReader, organism: OrganismInfo) = {
    // An empty stream has no columns.
    val columns = Option(reader.readLine()).getOrElse("").split("\t")
    val source = tabbedHeader(columns) match {
      case Some(hdr) => TabbedTblIO.read(hdr, columns, reader)
      case other     => throw new RuntimeException("RegionSet")
    }
    def checkedSource = {
      // The counter advances once per data row checked, skipped rows included, so it does not
      // count the header line.
      var lineno = 0
      // Rows on unknown "chr..." chromosomes are skipped; other unknown chromosomes
      // and coordinates outside the chromosome's range are rejected
      def checkBound(tuple: Tuple): Boolean = {
        lineno += 1
        def line = tuple.take(3).mkString(", ")
        val chromosomeInfo = organism.getChromosome(tuple(0).toString)
        // For a chromosome the organism does not know, names starting with "chr" are filtered out
        // quietly and any other name aborts the read.
        if (chromosomeInfo == null) {
          if (!tuple(0).toString.startsWith("chr"))
            throw new DataCheckException("Line " + lineno + ": " + line + ": invalid chromosome: " + tuple(0).toString)
          return false;
        }
        try {
          def parseInt(str: String): Integer = {
            val value = Integer.parseInt(str);
            // Start and end are each checked against the inclusive range minStart..maxEnd.
            if (value < chromosomeInfo.minStart || value > chromosomeInfo.maxEnd) {
              throw new DataCheckException("Line " + lineno + ": " + line + ": " + value + " out of range in " +
                chromosomeInfo.name + ". Valid range in " +
                organism.build + " is " +
                chromosomeInfo.minStart + ".." + chromosomeInfo.maxEnd);
            } else value
          }
          parseInt(tuple(1).toString);
          parseInt(tuple(2).toString);
        } catch {
          // Range errors propagate unchanged; other runtime failures, such as a
          // NumberFormatException from a non-numeric coordinate, are rewrapped as
          // DataCheckException carrying the first three fields of the row.
          case ex: DataCheckException => throw ex
          case ex: RuntimeException =>
            throw new DataCheckException("parsing of line '" + line + "'\n caused " + ex.getClass().getName() + " with message " + ex.getMessage());
        }
        return true;
      }
      source.filter { tuple => checkBound(tuple) }
    }
    checkedSource
  }

  /**
   * Matching is exact and case-sensitive, so "gain" or any other unknown text maps to 0.
   */
  private def mapEventToInt(event: String): Integer = if (GAIN == event) INT_GAIN
    else if (LOSS == event) INT_LOSS
    else if (AOH == event) INT_AOH
    else if (MUTATION == event) INT_MUTATION
    else 0

  @throws(classOf[DataCheckException])
  def mappedIterator(reader: BufferedReader, organism: OrganismInfo) = {
    val sourceIterator = readTabbedStream(reader, organism)
    // Checking only the last name works because tabbedHeader always appends Event after every
    // other column.
    if (sourceIterator.header.names.last != EVENT) {
      sourceIterator
    } else {
      // The header keeps its names, and only the last data type is replaced, with IntFormat, to
      // match the converted values.
      val withoutEventType = sourceIterator.header.dataTypes dropRight 1
      val withIntEvent = withoutEventType ++ Array(new IntFormat)
      val iter = new Iterator[Tuple] {
        def hasNext = sourceIterator.iter.hasNext
        def next = {
          val sourceTuple = sourceIterator.iter.next
          val intEvent = mapEventToInt(sourceTuple.last.toString)
          // For example, a row (chr1, 100, 200, "Loss") comes out as (chr1, 100, 200, -1).
          Tuple.fromSeq(sourceTuple.dropRight(1) ++ Array(intEvent))
        }
      }
      new TblIterator(Header.create(sourceIterator.header.names, withIntEvent), iter)
    }
  }

  def systemData = NexusUser.user.systemStore.systemData

  def addSubFolder(
    regionSource: String,
    pathElements: Array[String],
    name: String): Unit = {
    // Creates an empty map under the parent folder only when no entry by that name exists yet.
    systemData.subDataStore(path(regionSource, pathElements, null))
    .setPathIfNotExists(LPath.toLPath(name), Map())
  }

  def deleteFolder(
    regionSource: String,
    folderPath: Array[String],
    folderName: String): Unit = {
    // Removes the folder node, and all of its contents with it, from the system store.
    systemData.remove(path(regionSource, folderPath, folderName))
  }

  /**
   * Results are ordered by source: standard regions first, then the bdi and custom ones.
   */
  def allRegionFiles(pathElems: Array[String]) = {
    val fromReg = regionFilesForKey(REGION, pathElems)
    val fromBdi = regionFilesForKey(BDI_REGION, pathElems)
    val fromSite = regionFilesForKey(CUSTOM_REGION, pathElems)
    Array.concat(fromReg, fromBdi, fromSite)
  }

  def regionFilesForKey(regionSource: String, pathElems: Array[String]) = {
    val start = System.currentTimeMillis()
    // The folder's stored map is read directly; a missing folder gives None and an empty result.
    val map = systemData.getMap(LPath.toPath(path(regionSource, pathElems, null)))

    val allFiles = new scala.collection.mutable.ArrayBuffer[RegionFile]()

    map match {
      // The mapped result is discarded; files are gathered only through parseRegion appending to
      // allFiles, which flattens files from every nesting level.
      case Some(map) => map.map(ent => parseRegion(regionSource, pathElems, ent._1, ent._2.asInstanceOf[Map[String, Any]], allFiles))
      case None      => Array()
    }
    val end = System.currentTimeMillis()
    System.err.println("allRegionFiles elapsed " + (end - start) + "ms");
    allFiles.toArray
  }

  def allRegionLists(regionSource: String, pathElems: Array[String]) = {
    val start = System.currentTimeMillis()
    val map = systemData.getMap(LPath.toPath(path(regionSource, pathElems, null)))

    val result = map match {
      // Passing null for allFiles turns off the flattening, so only the folder's direct entries
      // come back, with nested content inside RegionFolder objects.
      case Some(map) => map.map(ent => parseRegion(regionSource, pathElems, ent._1, ent._2.asInstanceOf[Map[String, Any]], null)).toArray
      case None      => Array[RegionList]()
    }
    val end = System.currentTimeMillis()
    System.err.println("new.allRegionLists elapsed " + (end - start) + "ms");
    result
  }

  def parseRegion(regionSource: String, pathElems: Array[String], name: String, content: Map[String, Any], allFiles: scala.collection.mutable.ArrayBuffer[RegionFile]): RegionList = {
    // An entry holding an ATTRIBUTES key is a file and gets the parent's path elements; any other
    // entry is a folder whose children are each parsed recursively.
    if (content contains ATTRIBUTES) {
      val attrs = content.get(ATTRIBUTES) match {
        case Some(map) => map.asInstanceOf[Map[String, String]]
        case None      => Map.empty[String, String]
      }
      val file = new RegionFile(systemData, pathElems, name, regionSource, attrs)
      if (allFiles != null) allFiles += file
      file
    } else {
      // Children are placed under this folder's own path, so a file found two levels down gets
      // pathElems extended by both folder names.
      val me = pathElems :+ name
      val files = new scala.collection.mutable.ArrayBuffer[RegionFile]()
      val folders = new scala.collection.mutable.ArrayBuffer[RegionFolder]()
      content.map { ent =>
        parseRegion(regionSource, me, ent._1, ent._2.asInstanceOf[Map[String, Any]], allFiles) match {
          case folder: RegionFolder => folders += folder
          case file: RegionFile     => files += file
        }
      }
      new RegionFolder(systemData, pathElems, name, regionSource,
        folders.toArray, files.toArray)
    }
  }
}
