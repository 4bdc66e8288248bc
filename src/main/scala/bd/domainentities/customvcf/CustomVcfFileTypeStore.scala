/*
 * Saves and loads custom VCF types as one map under the ENTITY_NAME path of a system data store,
 * keyed by template name; listNames reads those keys, and loadAll and getByName build entities
 * from them.
 */
package bd.domainentities.customvcf

import bd.dbentities.core.{DataStore, IData, LPath}

class CustomVcfFileTypeStore(val systemDataStore: DataStore) {

  val path = LPath(CustomVcfFileType.ENTITY_NAME)

  def saveAll(types: Seq[CustomVcfFileType]): Unit = {
    val map = types.map(t => {
      // Duplicate template names collapse in toMap; the last one wins.
      t.templateName -> t.getCache()
    }).toMap
    val data = IData(map)
    systemDataStore.update(path, data)
  }

  def listNames(): Array[String] = {
    // Keys are only read once the path exists; otherwise there are no names.
    if (systemDataStore(path).isDefined) {
      systemDataStore.keys(path).toArray
    } else {
      Array.empty[String]
    }
  }

  def loadAll(): Seq[CustomVcfFileType] = {
    listNames.map(new CustomVcfFileType(systemDataStore, _)).toSeq
  }

}

object CustomVcfFileTypeStore {
  def getByName(nameOpt: Option[String], systemDataStore: DataStore): Option[CustomVcfFileType] = {
    // A None name becomes "", which matches only a type stored under an empty name.
    val name = nameOpt.getOrElse("")
    val store = new CustomVcfFileTypeStore(systemDataStore)
    if (store.listNames().contains(name)) {
      Some(new CustomVcfFileType(systemDataStore, name))
    } else {
      None
    }
  }
}
