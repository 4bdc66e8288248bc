/*
 * Models a custom VCF file type as a cached entity: a name plus a FIELDS map keyed by field id,
 * where each field holds id, name, enabled flag, type, description and reserved flag. Builder
 * collects fields in a mutable map, and build() constructs the entity and then writes those fields
 * into its cache. The getters read one property of one field through an LPath and fall back to ""
 * or false when it is absent.
 */
package bd.domainentities.customvcf

import bd.dbentities.core._
import bd.domainentities.core.SmallCachedEntity

import scala.collection.mutable

object CustomVcfFileType {
  val ENTITY_NAME = "custom-vcf-types"

  //Item properties
  val NAME = "name"
  val FIELDS = "fields"

  //Field properties
  val F_ENABLE = "field-enabled"
  val F_ID = "field-id"
  val F_NAME = "field-name"
  val F_TYPE = "field-type"
  val F_DESC = "field-desc"
  val F_RESERV = "field-reserved"

  private def createFieldMap(fid: String, enabled: Boolean, fname: String, ftype: String, desc: String, reserved: Boolean): Map[String, Any] = {
    Map(F_ID -> fid, F_NAME -> fname, F_ENABLE -> enabled, F_TYPE -> ftype, F_DESC -> desc, F_RESERV -> reserved)
  }

  private def createFields(fieldsList: Seq[IData]): IData = {
    IData(
      fieldsList.map(f => {
        // Each field is keyed by its own F_ID; .get throws if a field has no id, and with
        // duplicate ids toMap keeps the last.
        f.getString(F_ID).get -> f
      }).toMap
    )
  }

  case class Builder(dataStore: DataStore, name: String) {
    /**
     * Keyed by field id, so adding the same fid twice replaces the earlier field.
     */
    val fData = mutable.Map[String, Any]()

    def addField(fid: String, enabled: Boolean, fname: String, ftype: String, desc: String, reserved: Boolean): Unit = {
      fData += fid -> IData(createFieldMap(fid, enabled, fname, ftype, desc, reserved))
    }

    def build(): CustomVcfFileType = {
      val result = new CustomVcfFileType(dataStore, name)
      // The constructor's refresh() has already run here, so this overwrites any FIELDS value it
      // left in the cache; other cache keys are kept.
      result.setFields(IData(fData.toMap))
      result
    }
  }
}

/**
  *
  * @param templateName name is UID
  */
class CustomVcfFileType(val dataStore: DataStore, val templateName: String)
  extends SmallCachedEntity(dataStore, CustomVcfFileType.ENTITY_NAME, Some(templateName)) {
  refresh()

  private def setFields(fields: IData): Unit = {
    cache = cache + (CustomVcfFileType.FIELDS -> fields)
  }

  def getCache(): IData = cache

  def listFields(): Seq[String] = cache.keys(CustomVcfFileType.FIELDS)

  /**
   * An unknown field or missing name gives "".
   */
  def getFieldName(field: String): String = cache.getString(LPath(CustomVcfFileType.FIELDS, field, CustomVcfFileType.F_NAME)).getOrElse("")

  /**
   * A missing flag reads as false, e.g. a field never added through Builder.
   */
  def getFieldEnabled(field: String): Boolean = cache.get[Boolean](LPath(CustomVcfFileType.FIELDS, field, CustomVcfFileType.F_ENABLE)).getOrElse(false)

  def getFieldReserved(field: String): Boolean = cache.get[Boolean](LPath(CustomVcfFileType.FIELDS, field, CustomVcfFileType.F_RESERV)).getOrElse(false)

  def getFieldTypeString(field: String): String = cache.getString(LPath(CustomVcfFileType.FIELDS, field, CustomVcfFileType.F_TYPE)).getOrElse("")

  def getFieldDesc(field: String): String = cache.getString(LPath(CustomVcfFileType.FIELDS, field, CustomVcfFileType.F_DESC)).getOrElse("")

}
