/*
 * Keeps one tree of nested immutable maps and changes it by rebuilding each map along a key path.
 * A sub data store keeps the top store and a base path, and every read or write adds that base in
 * front and acts on the top store's tree.
 */
package bd.dbentities.core

/**
 * The tree of maps that entities are stored in, kept in memory. A sub data store is a view rooted
 * at a path of the same tree.
 */
class DataStore private (root: DataStore, base: Seq[String]) {
  def this() = this(null, Seq())

  /**
   * Only the top store's tree is read or written; a sub store's own field stays at its initial
   * empty map.
   */
  private var tree: Option[Any] = Some(Map[String, Any]())

  private def top = if (root == null) this else root

  private def at(path: LPath) = base ++ path.keys

  private def write(path: LPath, value: Option[Any]): Unit = {
    def put(node: Option[Any], keys: Seq[String]): Option[Any] =
      if (keys.isEmpty) value
      else {
        val map = IData.asMap(node)
        // Writing None drops the key from its parent, but the parent map stays even when it
        // becomes empty. A node on the path that is not a map is replaced by a map.
        Some(put(map.get(keys.head), keys.tail).fold(map - keys.head)(v => map + (keys.head -> v)))
      }
    top.tree = put(top.tree, at(path))
  }

  def apply(path: LPath): IData = new IData(top.tree)(new LPath(at(path)))

  def update(path: LPath, value: Any): Unit = write(path, IData.toIData(Some(value)).get)

  def keys(path: LPath): Seq[String] = apply(path).keys(LPath())

  def remove(path: LPath): Unit = write(path, None)

  /**
   * The value is read before the removal; if from is absent, None is written, which removes to.
   */
  def move(from: LPath, to: LPath): Unit = {
    val value = apply(from).get
    remove(from)
    write(to, value)
  }

  def getMap(path: Seq[String]): Option[Map[String, Any]] = apply(new LPath(path)).get.collect {
    case map: Map[String @unchecked, Any @unchecked] => map
  }

  def setPathIfNotExists(path: LPath, value: Any): Unit = if (!apply(path).isDefined) update(path, value)

  def subDataStore(path: LPath): DataStore = new DataStore(top, at(path))

  def storeIData(key: LPath, idata: IData): Unit = update(key, idata)

  def streamToIData(stream: DataStream): IData = stream.idata
}
