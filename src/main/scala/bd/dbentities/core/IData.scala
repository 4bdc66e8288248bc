package bd.dbentities.core

/**
 * One stored value, possibly absent. Maps nest; the value is kept plain, with no IData inside.
 */
class IData private[core] (value: Option[Any]) {
  def isDefined: Boolean = value.isDefined

  def get: Option[Any] = value

  def apply(path: LPath): IData = new IData(path.keys.foldLeft(value)((node, key) => IData.asMap(node).get(key)))

  def get[T](path: LPath): Option[T] = apply(path).get.map(_.asInstanceOf[T])

  def getString(path: LPath): Option[String] = get[String](path)

  def keys(path: LPath): Seq[String] = IData.asMap(apply(path).get).keys.toSeq

  def +(entry: (String, Any)): IData = IData(IData.asMap(value) + entry)
}

object IData {
  def apply(map: Map[String, Any]): IData = toIData(Some(map))

  def toIData(value: Option[Any]): IData = new IData(value.map(plain))

  /** The plain value, or null when it is absent. */
  def normalize(idata: IData): Any = idata.get.orNull

  /** The map that a value holds; empty when it is absent or no map. */
  private[core] def asMap(value: Option[Any]): Map[String, Any] = value match {
    case Some(map: Map[String @unchecked, Any @unchecked]) => map
    case _ => Map()
  }

  private def plain(value: Any): Any = value match {
    case idata: IData => normalize(idata)
    case map: Map[_, _] => map.map { case (key, v) => key -> plain(v) }
    case other => other
  }
}
