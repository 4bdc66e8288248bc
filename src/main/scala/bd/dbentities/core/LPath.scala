package bd.dbentities.core

/**
 * A path of keys into a DataStore. A plain String converts to a one-key path.
 */
class LPath(val keys: Seq[String]) {
  def ++(more: Seq[String]): LPath = new LPath(keys ++ more)
}

object LPath {
  def apply(keys: String*): LPath = new LPath(keys)

  implicit def toLPath(key: String): LPath = new LPath(Seq(key))

  def toPath(path: LPath): Seq[String] = path.keys
}
