package bd.domainentities.core

import bd.dbentities.core.{DataStore, IData, LPath}

/**
 * A small entity whose whole value, stored at entityName/key, is cached in memory.
 */
abstract class SmallCachedEntity(dataStore: DataStore, entityName: String, key: Option[String]) {
  protected var cache: IData = IData.toIData(None)

  def refresh(): Unit = {
    cache = dataStore(new LPath(entityName +: key.toSeq))
  }
}
