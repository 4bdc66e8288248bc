package bd.dbentities.core

/**
 * Streams stored entries, such as a region list's data, out of a DataStore.
 */
class DataStoreCache(name: String) {
  def stream[T >: DataStream](store: DataStore, key: LPath): T = new DataStream(store(key))
}
