/*
 * Exercises regions.RegionList, which reads, stores, edits, archives, moves and deletes region
 * lists and their attributes in the user's system store. The tests also check the tab reader's
 * event mapping, column handling and refusals for hg19, folder handling, and the version map kept
 * for bdi-region lists. Each test starts with a new user and so with an empty store.
 */
package bd.domainentities.regions

import bd.collections.primitive.IntFormat
import bd.dbentities.core.LPath
import bd.dbentities.io.UserInputException
import bd.domainentities.RegionFiles._
import bd.domainentities.core.{NexusUser, SimpleOrganismInfo}
import legacy.bd.util.DataCheckException
import org.junit.Assert._
import org.junit.{Before, Test}

import scala.collection.JavaConverters._

class RegionListTest {
  /**
   * The hg19 build is used, so range checks below use hg19 chromosome lengths.
   */
  private val organism = SimpleOrganismInfo.getOrganismInfo("Human", "hg19")

  @Before def newUser(): Unit = NexusUser.user = new NexusUser

  @Test def mappedIteratorMapsEventsAndSkipsUnknownChrRows(): Unit = {
    val regions = RegionList.mappedIterator(reader("Chromosome\tStart\tEnd\tAnnotation\tEvent",
      "chr2\t10\t20\ta\tGain", "chr1\t5\t6\tb\tLoss", "chrUn_gl000220\t1\t2\tc\tGain",
      "chrX\t1\t155270560\td\tAOH", "chrY\t7\t8\te\tMutation", "chr3\t1\t2\tf\tOther"), organism)
    assertTrue(regions.header.dataTypes.last.isInstanceOf[IntFormat])
    assertArrayEquals(Array(3, -1, -1, 4), RegionList.columnOrders(regions.header))
    // The events map as Gain 1, Loss -1, AOH -2, Mutation 2 and Other 0. The chrUn row is skipped,
    // and chrX ending at 155270560 is accepted.
    assertEquals(Seq(Seq("chr2", "10", "20", "a", 1), Seq("chr1", "5", "6", "b", -1), Seq("chrX", "1", "155270560", "d", -2),
      Seq("chrY", "7", "8", "e", 2), Seq("chr3", "1", "2", "f", 0)), regions.iter.toList)
    // The file's columns are picked out by name in any order. Note is dropped, and Event comes
    // last as 1.
    assertEquals(Seq(Seq("chr2", "10", "20", 1)), RegionList.mappedIterator(
      reader("Event\tEnd\tNote\tChromosome\tStart", "Gain\t20\tn\tchr2\t10"), organism).iter.toList)
  }

  @Test def readingRefusesBadFiles(): Unit = {
    def refusal(row: String) = assertThrows(classOf[DataCheckException],
      () => RegionList.mappedIterator(reader("Chromosome\tStart\tEnd", "chr1\t1\t2", row), organism).iter.toList).getMessage
    assertEquals("Line 2: 7, 1, 2: invalid chromosome: 7", refusal("7\t1\t2"))
    // Positions start at 1, so a start of 0 is refused, and the message shows hg19's chr1 range.
    assertEquals("Line 2: chr1, 0, 5: 0 out of range in chr1. Valid range in hg19 is 1..249250621", refusal("chr1\t0\t5"))
    assertTrue(refusal("chr1\tx\t5").startsWith("parsing of line 'chr1, x, 5'"))
    // A header without Start is refused as soon as mappedIterator is called, before any row is
    // pulled.
    assertThrows(classOf[UserInputException], () => RegionList.mappedIterator(reader("Chromosome\tEnd"), organism))
    // An organism and build the list cannot resolve are refused with a UserInputException, even
    // when there are no rows to read.
    assertThrows(classOf[UserInputException], () => RegionList("region", Array("Mouse", "mm10"), "L").loadTabbedData(reader()))
  }

  @Test def createStoresRegionsAndAttributes(): Unit = {
    createList("region", hg19, "L1", "description" -> "d")
    val stored = RegionList("region", hg19, "L1")
    assertTrue(stored.exists())
    // Regions come back grouped by chromosome, and rows on the same chromosome keep their file
    // order.
    val chroms = stored.retrieveGenomeDataData(false).get.chroms
    assertEquals(Seq(Seq("chr1", "100", "200"), Seq("chr1", "300", "400")), chroms("chr1").rows)
    assertEquals(Seq(Seq("chr2", "5", "10")), chroms("chr2").rows)
    // Attributes come back as a Java map equal to the one that was set.
    assertEquals(Map("description" -> "d").asJava, stored.retrieveAttributes())
    val skipped = RegionList("region", hg19, "L2")
    skipped.loadTabbedData(reader("Chromosome\tStart\tEnd", "chrUn_gl000220\t1\t2"))
    // A list whose every row was skipped is refused at create with a message starting "Empty
    // region list".
    assertTrue(assertThrows(classOf[DataCheckException], () => skipped.create()).getMessage.startsWith("Empty region list"))
    // Calling create without loading any data throws an IllegalArgumentException.
    assertThrows(classOf[IllegalArgumentException], () => RegionList("region", hg19, "L3").create())
  }

  @Test def editReplacesWhatIsGivenAndMovesRenamedLists(): Unit = {
    createList("region", hg19, "L1", "version" -> "1")
    val edited = RegionList("region", hg19, "L1")
    edited.setAttributes(Map("version" -> "2").asJava)
    // An edit that sets only attributes replaces them and keeps the three stored regions.
    edited.edit()
    assertEquals(Map("version" -> "2").asJava, RegionList("region", hg19, "L1").retrieveAttributes())
    assertEquals(3, RegionList("region", hg19, "L1").retrieveGenomeDataData(false).get.size)

    RegionList("region", hg19, "L1").archiveExistingVersion()
    // The archived copy goes under history, keyed by the current version, which is 2 after the
    // edit above.
    assertTrue(RegionList.systemData(LPath("region", "Human", "hg19", "L1", "history", "2", "data")).isDefined)

    val reloaded = RegionList("region", hg19, "L1")
    reloaded.loadTabbedData(reader("Chromosome\tStart\tEnd", "chr5\t1\t2"))
    // An edit with new data replaces all the regions, so only chr5 remains.
    reloaded.edit()
    assertEquals(Set("chr5"), RegionList("region", hg19, "L1").retrieveGenomeDataData(false).get.chroms.keySet)

    // Editing under a different name moves the list: L1 is gone and L9 exists.
    RegionList.edit("region", RegionList("region", hg19, "L1"), RegionList("region", hg19, "L9"))
    assertFalse(RegionList("region", hg19, "L1").exists())
    assertTrue(RegionList("region", hg19, "L9").exists())
    RegionList("region", hg19, "L9").delete
    assertFalse(RegionList("region", hg19, "L9").exists())
  }

  @Test def foldersHoldListsAndSubfolders(): Unit = {
    createList("region", hg19, "L1")
    RegionList.addSubFolder("region", hg19, "F")
    createList("region", hg19 :+ "F", "L2")
    // subFolders and localRegionLists each return only the direct children of the path.
    assertEquals(Seq("F"), RegionList.subFolders("region", hg19).toSeq)
    assertEquals(Seq("L1"), RegionList.localRegionLists("region", hg19).map(_.name).toSeq)
    val all = RegionList.allRegionLists("region", Array("Human"))
    // allRegionLists walks into folders; here the list at the build level comes before the list
    // inside F.
    assertEquals(Seq("Human/hg19/L1", "Human/hg19/F/L2"), all.map(_.fullName()).toSeq)
    assertEquals("hg19/F/L2", all(1).fullNameFromBuild())
    // pathList is a Java list holding the organism, build, folder and name.
    assertEquals(Seq("Human", "hg19", "F", "L2").asJava, all(1).pathList)
    RegionList.deleteFolder("region", hg19, "F")
    // Deleting a folder also removes the lists inside it.
    assertEquals(Seq("L1"), RegionList.allRegionLists("region", Array("Human")).map(_.name).toSeq)
  }

  @Test def getVersionsMapsBdiListsToVersions(): Unit = {
    createList("bdi-region", hg19, "L1", "version" -> "3", "reviewedVersion" -> "2")
    createList("bdi-region", hg19, "L2")
    createList("region", hg19, "L3", "version" -> "5")
    // Only bdi-region lists are included, keyed by source and full name, and a list with no
    // version maps to an empty string. With true, reviewedVersion is read instead.
    assertEquals(Map("bdi-region/Human/hg19/L1" -> "3", "bdi-region/Human/hg19/L2" -> "").asJava, RegionList.getVersions(false))
    assertEquals("2", RegionList.getVersions(true).get("bdi-region/Human/hg19/L1"))
  }
}
