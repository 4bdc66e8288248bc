/*
 * Checks that a custom VCF file type built field by field keeps each field's settings, and that a
 * type store saves types into an in-memory DataStore and finds them again by name.
 */
package bd.domainentities.customvcf

import bd.dbentities.core.DataStore
import org.junit.Assert._
import org.junit.Test

class CustomVcfFileTypeTest {
  private val store = new DataStore()

  private def vcfType(name: String) = {
    val builder = CustomVcfFileType.Builder(store, name)
    // The assertions below fix the argument order: key, enabled, display name, type string,
    // description, reserved.
    builder.addField("DP", true, "Depth", "Integer", "Read depth", false)
    builder.addField("GT", false, "Genotype", "String", "Called genotype", true)
    builder.build()
  }

  @Test def builderKeepsEachField(): Unit = {
    val vcf = vcfType("T1")
    assertEquals(Set("DP", "GT"), vcf.listFields().toSet)
    assertEquals("Depth", vcf.getFieldName("DP"))
    assertTrue(vcf.getFieldEnabled("DP"))
    assertEquals("Integer", vcf.getFieldTypeString("DP"))
    assertEquals("Read depth", vcf.getFieldDesc("DP"))
    assertFalse(vcf.getFieldReserved("DP"))
    assertFalse(vcf.getFieldEnabled("GT"))
    assertTrue(vcf.getFieldReserved("GT"))
    // A key that was never added reads as an empty name and as disabled, with no exception.
    assertEquals("", vcf.getFieldName("XX"))
    assertFalse(vcf.getFieldEnabled("XX"))
  }

  @Test def storeSavesListsAndLoadsTypes(): Unit = {
    val types = new CustomVcfFileTypeStore(store)
    assertEquals(0, types.listNames().length)
    types.saveAll(Seq(vcfType("T1"), vcfType("T2")))
    assertEquals(Set("T1", "T2"), types.listNames().toSet)
    val loaded = types.loadAll().find(_.templateName == "T2").get
    assertEquals("Called genotype", loaded.getFieldDesc("GT"))
    assertTrue(loaded.getFieldReserved("GT"))
    // getByName reads from the same store the types were saved to; an unknown name and None both
    // give None.
    assertEquals(Some("Depth"), CustomVcfFileTypeStore.getByName(Some("T1"), store).map(_.getFieldName("DP")))
    assertEquals(None, CustomVcfFileTypeStore.getByName(Some("T3"), store))
    assertEquals(None, CustomVcfFileTypeStore.getByName(None, store))
  }
}
