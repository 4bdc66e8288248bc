/*
 * Represents a region file as a RegionList and loads its content as GenomeData on demand by
 * streaming it from the data store, normalizing it to tables and optionally keeping the result.
 */
package bd.domainentities.newregions

import bd.collections.genome.GenomeData
import bd.collections.tbl.Tbl
import bd.dbentities.core.{DataStore, DataStoreCache, DataStream, IData}

case class RegionFile(systemDataStore: DataStore,
                      pathElems1: IndexedSeq[String],
                      name1: String,
                      regionSource1: String,
                      attributes: Map[String,String]) extends
  RegionList(regionSource1, systemDataStore, pathElems1, name1, attributes.getOrElse(RegionList.DESCRIPTION, "") ) {

  /**
   * Cached result; while it is Some, retrieveGenomeData returns it without reading the store
   * again.
   */
  var genomeData: Option[GenomeData] = None

  /**
    * Retrieve the genomedata from the datastore of this RegionFile
    *
    * @param cache Optionally cache the genomedata internally.
    * @return The genomedata (if available).
    */
  def retrieveGenomeData(cache:Boolean):Option[GenomeData] = genomeData match {
    case Some(_) => genomeData

    case None => {
      val dsCache = new DataStoreCache("regions")
      val outputable = dsCache.stream[DataStream](data, RegionList.DATA)
      val iData = data.streamToIData(outputable)
      IData.normalize(iData) match {
        // Type arguments are erased, so any Map matches here; find with an always-true predicate
        // takes the first entry, and an empty map yields None.
        case m:Map[String @unchecked, Tbl @unchecked] => m.find(map => true) match {
          case Some(tup) => {
            val gData = Some( new GenomeData(tup._2.header, m) )
            if(cache) genomeData = gData
            gData
          }
          case None => None
        }

        case _ => None
      }

    }
  }


}
