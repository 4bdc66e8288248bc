/*
 * Stores, loads and archives region lists in a hierarchical data store, addressed by a source key,
 * a folder path and a list name. A RegionList wraps the sub-store at that address. It holds parsed
 * GenomeData and pending attributes in memory until create or edit writes them under the "data"
 * and "attributes" keys. The companion object builds these paths and walks the folder tree to find
 * lists, subfolders and versions. It also parses tab-separated region input and checks it against
 * an organism's chromosome bounds, either dropping or rejecting rows that fail.
 */
package bd.domainentities.regions

import java.io.BufferedReader
import java.util
import java.util.{List => JList}

import bd.collections.genome.GenomeData
import bd.collections.primitive.IntFormat
import bd.collections.primitive.StringFormat
import bd.collections.tbl.Header
import bd.collections.tbl.Tbl
import bd.collections.tbl.TblIterator
import bd.collections.tbl.Tuple
import bd.collections.tbl.io.TabbedTblIO
import bd.dbentities.core.DataStore
import bd.dbentities.core.DataStoreCache
import bd.dbentities.core.IData
import bd.dbentities.core.LPath
import bd.dbentities.io.UserInputException
import bd.domainentities.core.NexusUser
import bd.domainentities.core.SimpleOrganismInfo
import legacy.bd.cgh.model.OrganismInfo
import legacy.bd.util.DataCheckException

/**
 * A handle on one stored list: the store is not touched on construction, and genomeData is the
 * in-memory copy that loadTabbedData fills, create and edit persist, and retrieveGenomeDataData
 * may cache.
 */
class RegionList (val regionSource:String,
                  systemDataStore:DataStore,
                  val pathElems:IndexedSeq[String],
                  val name:String,
                  private var genomeData:Option[GenomeData] = None) {
  /**
   * All reads and writes of this instance go through this sub-store, so renaming must go through
   * RegionList.edit, which moves the stored subtree.
   */
  private val data = systemDataStore.subDataStore(RegionList.path(regionSource, pathElems, name))

  /**
   * Pending attributes: create writes them only when no attributes exist yet, while edit always
   * overwrites.
   */
  private var newAttributes:Map[String,String] = Map()

  def exists() = data(RegionList.DATA).isDefined

  def fullName() = pathElems.mkString("/") + "/" + name

  /**
   * Drops the first path element, so pathElems must be non-empty; e.g. pathElems ("a","b","c")
   * with name "x" gives "b/c/x".
   */
  def fullNameFromBuild() = {
    import scala.collection.JavaConversions._
    pathElems.subList(1, pathElems.size).mkString("/") + "/" + name
  }

  lazy val pathList : JList[String] = {
    import scala.collection.JavaConversions.seqAsJavaList
    pathElems :+ name
  }

  @throws (classOf[DataCheckException])
  /**
   * Needs genomeData already loaded, for example by loadTabbedData, and rejects a GenomeData of
   * size zero before anything is written.
   */
  def create() {
    val gd = genomeData.getOrElse(throw new IllegalArgumentException("GenomeData required to create region list."))
    if (gd.size > 0) {
      data.storeIData(RegionList.DATA, IData.toIData(Some(gd.chroms)))

      data.setPathIfNotExists(RegionList.ATTRIBUTES, newAttributes)
    } else {
      throw new DataCheckException("Empty region list cannot be created. Please check your input file.")
    }
  }

  /**
   * Only replaces the pending map; nothing reaches the store until create or edit.
   */
  def setAttributes(attributes: util.Map[String,String]) {
    import scala.collection.JavaConversions.mapAsScalaMap
    newAttributes = attributes.toMap
  }

  /**
   * Returns the pending attributes, not the stored ones; use retrieveAttributes for what is
   * persisted.
   */
  def getCachedAttributes(): util.Map[String,String] = {
    import scala.collection.JavaConversions.mapAsJavaMap
    newAttributes
  }

  def cleanGenomeDataCache = {
    genomeData = None
  }

  /**
   * Attributes are always overwritten, but the data is rewritten only when genomeData is held, so
   * an attribute-only edit keeps the stored regions.
   */
  def edit() {
    data(RegionList.ATTRIBUTES) = newAttributes

    for (gd <- getGenomeData) {
      data.storeIData(RegionList.DATA, IData.toIData(Some(gd.chroms)))
    }
  }

  import java.util.{Map => JMap}
  /**
   * Falls back to an empty map when the stored value is missing or does not normalize to a Map.
   */
  def retrieveAttributes() : JMap[String,String] = {
    val loadedAttribs : IData = data(RegionList.ATTRIBUTES)
    IData.normalize(loadedAttribs) match {
      case x : Map[_,_] => import scala.collection.JavaConversions.mapAsJavaMap; x.asInstanceOf[Map[String,String]]
      case _ => new util.HashMap[String, String]()
    }
  }

  /**
   * Copies the current data, and the timestamp if present, to history/<version>/data and
   * history/<version>/timestamp; with no data or no version attribute nothing is archived.
   */
  def archiveExistingVersion() {
    val dataRef : IData = data(RegionList.DATA)
    if (dataRef.isDefined) {
      val attributes = data(RegionList.ATTRIBUTES)
      val version = attributes.getString(RegionList.VERSION)

      if (version.isDefined && dataRef.isDefined) {
        val versionPath = LPath("history", version.get)
        data(versionPath ++ Seq(RegionList.DATA)) = dataRef
        val timestamp = attributes(RegionList.TIMESTAMP)
        if (timestamp.isDefined) {
          data(versionPath ++ Seq(RegionList.TIMESTAMP)) = timestamp
        }
      }
    }
  }

  /**
   * An already held genomeData wins over the store; otherwise the data is streamed through a
   * "regions" DataStoreCache and normalized, and with cache=true the result, even None, replaces
   * the held value.
   */
  def retrieveGenomeDataData(cache:Boolean) : Option[GenomeData] = {
    if (genomeData.isDefined) {
      return genomeData
    }
    val dsCache = new DataStoreCache("regions")
    val outputable = dsCache.stream(this.data, RegionList.DATA)
    val iData = this.data.streamToIData(outputable)
    val gData = IData.normalize(iData) match {
      case chroms:Map[String, Tbl] => {
        // Takes whichever entry the map yields first; its table header is used for the whole
        // GenomeData, and an empty map gives None.
        chroms find { x => true } match {
          case Some((_, tbl)) => Some(new GenomeData(tbl.header, chroms))
          case _ => None
        }
      }
      case _ => None
    }
    if (cache) {
      genomeData = gData
    }
    return gData
  }

  @throws(classOf[DataCheckException])
  def loadTabbedData(reader: BufferedReader, organism: OrganismInfo) = {
    // Replaces the held data only; call create or edit to persist it.
    genomeData = Some(GenomeData.create(RegionList.readTabbedStream(reader, organism)))
  }

  @throws(classOf[DataCheckException])
  def loadTabbedData(reader: BufferedReader) : Unit = {
    // The organism is looked up from the first two path elements, so pathElems needs at least two
    // entries here.
    loadTabbedData(reader, SimpleOrganismInfo.getOrganismInfo(pathElems(0), pathElems(1)))
  }

  def getGenomeData = genomeData

  /**
   * Removes the whole stored subtree, including any history entries.
   */
  def delete = systemDataStore.remove(RegionList.path(regionSource, pathElems, name))
}

object RegionList {
  def ATTRIBUTES = "attributes"
  def DESCRIPTION = "description"
  def SOURCE = "src"
  def VERSION = "version"
  def REVIEWED_VERSION = "reviewedVersion"
  def TIMESTAMP = "timestamp"
  def VALIDATION_LIST = "vld"
  def DATA = "data"

  val REGION = "region"
  val BDI_REGION = "bdi-" + REGION
  val CUSTOM_REGION = "custom-" + REGION

  val EVENT = "Event"

  val LOSS = "Loss"
  val GAIN = "Gain"

  val AOH = "AOH"

  val MUTATION = "Mutation"

  val ANNOT_IDX = 0
  val COLOR_IDX = 1
  val LINK_IDX = 2
  val EVENT_IDX = 3

  val INT_LOSS = -1
  val INT_GAIN = 1
  val INT_AOH = -2
  val INT_MUTATION = 2

  val ANNOTATION : String = "Annotation"
  val COLOR : String = "Color"
  val LINK : String = "URL"

  /**
   * Maps each optional column to its header position, -1 when absent; e.g. Chromosome, Start, End,
   * Color gives [-1, 3, -1, -1].
   */
  def columnOrders(header:Header) : Array[Int] = {
    val headerNames = header.names
    val result = new Array[Int](4)

    result(ANNOT_IDX) = headerNames.indexOf(ANNOTATION)
    result(COLOR_IDX) = headerNames.indexOf(COLOR)
    result(LINK_IDX) = headerNames.indexOf(LINK)
    result(EVENT_IDX) = headerNames.indexOf(EVENT)
    result
  }

  def systemData: DataStore = NexusUser.user.systemStore.systemData

  /**
   * A null name yields the folder path itself, which the folder listing methods rely on.
   */
  def path(regionSource:String, fullPath:IndexedSeq[String], name:String) =
    if (name == null) {
      new LPath(regionSource +: fullPath)
    } else
      new LPath((regionSource +: fullPath) :+ name)

  /**
   * The result maps each node that has an attributes child, as a slash path starting with
   * "bdi-region", to its version string, or to "" when none; reviewedVersion is read instead of
   * version when ignorePreviouslyReviewed is true.
   */
  def getVersions(ignorePreviouslyReviewed:Boolean):util.Map[String, String] = {
    val regionData = systemData(BDI_REGION)
    val versionKey = ignorePreviouslyReviewed match {
      case true => REVIEWED_VERSION
      case _ => VERSION
    }
    val versionMap = new util.HashMap[String, String]
    // parentPath is the path of the node owning fieldName; entering an attributes map registers
    // that owner with "", and a matching string key inside it overwrites the entry with the
    // version.
    def walkMap(map:Map[Any,Any], parentPath:String, fieldName:String) {
      if (ATTRIBUTES == fieldName) {
        versionMap.put(parentPath, "")
      }

      val currentPath = if (parentPath.isEmpty) fieldName else (parentPath + "/" + fieldName)
      for ((key, value) <- map if key.isInstanceOf[String]) {

        value match {
          case valueMap:Map[Any,Any] =>
            walkMap(valueMap, currentPath, key.asInstanceOf[String])
          case version:String if ATTRIBUTES == fieldName =>
            if (key == versionKey) {
              versionMap.put(parentPath, version)
            }
          case _ =>
        }
      }
    }
    // Walking starts only when the stored root value is a map.
    for (map <- regionData.get if map.isInstanceOf[Map[Any,Any]]) {
      walkMap(map.asInstanceOf[Map[Any,Any]], "", BDI_REGION)
    }
    versionMap
  }

  /**
   * A child counts as a region list exactly when it has an attributes entry; subFolders returns
   * the complement.
   */
  def localRegionLists(regionSource:String, pathElems:Array[String]):Array[RegionList] = {
    val allKeys = systemData.keys(path(regionSource, pathElems, null))

    allKeys.filter(name => systemData(path(regionSource, pathElems, name))(ATTRIBUTES).isDefined)
      .map(name => apply(regionSource, pathElems.toArray, name)).toArray
  }

  def subFolders(regionSource:String, pathElems:Array[String]):Array[String] = {
    val allKeys = systemData.keys(path(regionSource, pathElems, null))
    allKeys.filter(name => !systemData(path(regionSource, pathElems, name))(ATTRIBUTES).isDefined).toArray
  }

  /**
   * Creates an empty map under name unless that key already exists, so an existing folder or list
   * is left intact.
   */
  def addSubFolder(regionSource:String, pathElements:Array[String], name:String) {
    systemData.subDataStore(path(regionSource, pathElements, null)).setPathIfNotExists(name, Map())
  }

  def deleteFolder(regionSource:String, folderPath:Array[String], folderName:String) {
    systemData.remove(path(regionSource, folderPath, folderName))
  }

  /**
   * Depth-first: a folder's own lists come before those of its subfolders, and the elapsed time is
   * printed to standard error.
   */
  def allRegionLists(regionSource:String, pathElems:Array[String]):Array[RegionList] = {
    val start = System.currentTimeMillis()
    val result = new collection.mutable.ArrayBuffer[RegionList]

    def accumulateRegionLists(pathEls:Array[String], acc:collection.mutable.ArrayBuffer[RegionList]): Unit = {
      acc.appendAll(localRegionLists(regionSource, pathEls))
      val subfolderList = subFolders(regionSource, pathEls)

      for (subfolderEl <- subfolderList) {
        accumulateRegionLists(pathEls :+ subfolderEl, acc)
      }
    }

    accumulateRegionLists(pathElems, result)

    val end = System.currentTimeMillis()

    System.err.println("allRegionLists elapsed " + (end-start) + "ms")

    result.toArray
  }

  /**
   * Only a name change moves the stored subtree; the move happens before newRegList.edit so that
   * edit writes at the new location.
   */
  def edit(regionSource:String, regList:RegionList, newRegList:RegionList) = {
    if (regList.name != newRegList.name) {
      systemData.move(RegionList.path(regionSource, regList.pathElems, regList.name),
        RegionList.path(regionSource, newRegList.pathElems, newRegList.name))
    }
    newRegList.edit
  }

  def apply(regionSource:String, pathElems:Array[String], name:String) =
    new RegionList(regionSource, systemData, pathElems, name)

  def apply(regionSource:String, pathElems:Array[String], name:String, data:Option[GenomeData]) =
    new RegionList(regionSource, systemData, pathElems, name, data)

  /**
   * The three location columns are mandatory; optional columns are appended in the fixed order
   * Annotation, Color, URL, Event whatever their input order, and the result is always Some.
   */
  def tabbedHeader(columns: Array[String]): Option[Header] = {

    var header = GenomeData.locationHeader("Chromosome", "Start", "End")
    if (!header.names.forall(columns.contains)) {

      throw new UserInputException("Header must contain columns Chromosome, Start, and End")
    }
    if (columns.contains(ANNOTATION)) {

      header = header :+ (ANNOTATION, new StringFormat())
    }
    if (columns.contains(COLOR)) {

      header = header :+ (COLOR, new StringFormat())
    }
    if (columns.contains(LINK)) {

      header = header :+ (LINK, new StringFormat())
    }
    if (columns.contains(EVENT)) {

      header = header :+ (EVENT, new StringFormat())
    }
    Some(header)
  }

  @throws (classOf[DataCheckException])
  private def readTabbedStream(reader: BufferedReader, organism: OrganismInfo): TblIterator = {
    var lineno = 0

    def line(tuple:Tuple) = tuple.take(3).mkString(", ")

    // Both bounds are inclusive; a non-numeric string raises NumberFormatException, which
    // checkBound wraps.
    def parseInt(str:String, tuple:Tuple, chromosomeInfo:legacy.bd.cgh.model.ChromosomeInfo):Int = {
      val value = Integer.parseInt(str)
      if (value < chromosomeInfo.minStart || value > chromosomeInfo.maxEnd) {
        throw new DataCheckException(
          "Line " + lineno + ": " + line(tuple) + ": "
            + value +  " out of range in " + chromosomeInfo.name
            + ". Valid range in " + organism.build() + " is " + chromosomeInfo.minStart + ".." + chromosomeInfo.maxEnd)
      } else {
        value
      }
    }

    // Unknown chromosomes whose name starts with "chr" are silently dropped, and any other unknown
    // name is an error; e.g. "chrUn" is skipped but "foo" fails.
    def checkBound(tuple: Tuple): Boolean = {
      lineno += 1
      val chromosomeInfo = organism.getChromosome(tuple(0).toString)
      if (chromosomeInfo == null) {
        if (tuple(0).toString.startsWith("chr")) {
          false
        } else {
          throw new DataCheckException("Line " + lineno + ": " + line(tuple) + ": invalid chromosome: " + tuple(0).toString)
        }
      } else {
        try {
          parseInt(tuple(1).toString(), tuple, chromosomeInfo)
          parseInt(tuple(2).toString(), tuple, chromosomeInfo)
          true
        } catch {
          // Re-thrown as is, so range errors keep their line-numbered message instead of the
          // generic wrapper.
          case dce: DataCheckException => throw dce
          case other: RuntimeException => throw new DataCheckException("parsing of line '"+  line(tuple) + "'\n caused " + other.getClass.getName +  " with message " + other.getMessage)
        }
      }
    }

    // The first line of the stream is the tab-separated header; an empty stream has no columns.
    val columns = Option(reader.readLine()).getOrElse("").split("\t")
    tabbedHeader(columns) match {
      case Some(hdr) => {
        TabbedTblIO.read(hdr, columns, reader).filter(checkBound)
      }
      case _ => throw new RuntimeException("RegionSet")
    }
  }

  /**
   * Matching is exact and case-sensitive; any other text, including an empty cell, maps to 0.
   */
  private def mapEventToInt(event:String):Integer = event match {
    case GAIN => INT_GAIN
    case LOSS => INT_LOSS
    case AOH => INT_AOH
    case MUTATION => INT_MUTATION
    case _ => 0
  }

  @throws (classOf[DataCheckException])
  /**
   * Event is always appended last by tabbedHeader when present, so checking the last column is
   * enough to detect it; e.g. "Gain" becomes 1, "Loss" -1, "AOH" -2 and "Mutation" 2.
   */
  def mappedIterator(reader: BufferedReader, organism: OrganismInfo) : TblIterator = {

    val sourceIterator = RegionList.readTabbedStream(reader, organism)
    if (sourceIterator.header.names.last != RegionList.EVENT) {

      sourceIterator
    } else {

      val withoutEventType = sourceIterator.header.dataTypes.dropRight(1)
      val withIntEvent = withoutEventType ++ Array(new IntFormat())
      // Every wrapper built here reads from the same underlying sourceIterator.iter, so rows are
      // consumed once, and each row has its last cell replaced by the integer event code.
      def iterator = new Iterator[Tuple]() {
        def hasNext = sourceIterator.iter.hasNext

        def next : Tuple = {
          val sourceTuple = sourceIterator.iter.next
          val intEvent = mapEventToInt(sourceTuple.last.toString)
          Tuple.fromSeq(sourceTuple.dropRight(1) ++ Array[Integer](intEvent))
        }
      }
      new TblIterator(Header.create(sourceIterator.header.names, withIntEvent), iterator)
    }
  }
}
