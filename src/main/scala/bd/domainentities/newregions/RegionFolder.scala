/*
 * A node in a region tree: a RegionList with an empty description that holds its nested folders
 * and region files.
 */
package bd.domainentities.newregions

import bd.dbentities.core.DataStore

case class RegionFolder(systemDataStore: DataStore,
                        pathElems1: IndexedSeq[String],
                        name1: String,
                        regionSource1: String,
                        folders:Array[RegionFolder],
                        files:Array[RegionFile]) extends
  RegionList(regionSource1, systemDataStore, pathElems1, name1, "")
