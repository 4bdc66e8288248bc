/*
 * Exercises the newregions RegionList, which browses lists stored through regions.RegionList. The
 * tests cover folder trees, gathering files across the region, bdi-region and custom-region
 * sources, and reading stored regions back. They also cover the tab-file reader, which turns Event
 * names into numbers and refuses bad rows with messages that give the line number.
 */
package bd.domainentities.newregions

import bd.collections.primitive.IntFormat
import bd.dbentities.io.UserInputException
import bd.domainentities.RegionFiles._
import bd.domainentities.core.{NexusUser, SimpleOrganismInfo}
import legacy.bd.util.DataCheckException
import org.junit.Assert._
import org.junit.{Before, Test}

class RegionListTest {
  /**
   * An hg38 build is used here, so range checks use hg38 chromosome lengths.
   */
  private val organism = SimpleOrganismInfo.getOrganismInfo("Human", "hg38")

  /**
   * Each test starts with a new user, whose system store is a new empty DataStore.
   */
  @Before def newUser(): Unit = NexusUser.user = new NexusUser

  @Test def allRegionListsBrowsesTheStoredTree(): Unit = {
    createList("region", hg19, "L1", "description" -> "first")
    RegionList.addSubFolder("region", hg19, "F")
    // Listing the source root must give exactly one entry, the Human folder; otherwise the pattern
    // fails with a MatchError.
    val Array(human: RegionFolder) = RegionList.allRegionLists("region", Array())
    val Array(build) = human.folders
    assertEquals(Seq("F"), build.folders.map(_.name).toSeq)
    val Array(file) = build.files
    assertEquals("first", file.description)
    assertEquals("Human/hg19/L1", file.fullName())
    assertEquals("hg19/L1", file.fullNameFromBuild())
  }

  @Test def allRegionFilesGathersEverySourceAndFolder(): Unit = {
    createList("custom-region", hg19, "C")
    createList("bdi-region", hg19, "B")
    createList("region", hg19 :+ "F", "R")
    // The expected order puts the region source's list first, then bdi-region's, then
    // custom-region's, which is the reverse of the order they were created in.
    assertEquals(Seq("Human/hg19/F/R", "Human/hg19/B", "Human/hg19/C"), RegionList.allRegionFiles(Array("Human")).map(_.fullName()).toSeq)
    assertEquals(Seq("B"), RegionList.regionFilesForKey("bdi-region", Array("Human")).map(_.name).toSeq)
  }

  @Test def retrieveGenomeDataReadsStoredRegions(): Unit = {
    createList("region", hg19, "L1")
    val Array(file) = RegionList.allRegionFiles(hg19)
    assertTrue(file.exists())
    // Stored positions come back as text, and the row compares equal to a Seq because a Tuple is
    // an IndexedSeq.
    assertEquals(Seq(Seq("chr2", "5", "10")), file.retrieveGenomeData(false).get.chroms("chr2").rows)
    val cached = RegionList.allRegionFiles(hg19)(0)
    // Reading with true on a second handle keeps that handle's data after the list is deleted. The
    // first handle then reports no list, while the second still counts 3 regions: 2 on chr1 and 1
    // on chr2.
    cached.retrieveGenomeData(true)
    bd.domainentities.regions.RegionList("region", hg19, "L1").delete
    assertFalse(file.exists())
    assertEquals(None, file.retrieveGenomeData(false))
    assertEquals(3, cached.retrieveGenomeData(false).get.size)
  }

  @Test def addSubFolderCreatesOnlyMissingFolders(): Unit = {
    RegionList.addSubFolder("region", hg19, "F")
    createList("region", hg19 :+ "F", "L1")
    // Adding a folder that already exists leaves the list inside it in place.
    RegionList.addSubFolder("region", hg19, "F")
    assertEquals(1, RegionList.allRegionFiles(hg19).length)
    RegionList.addSubFolder("region", hg19, "G")
    assertEquals(Set("F", "G"), RegionList.allRegionLists("region", hg19).map(_.name).toSet)
    RegionList.deleteFolder("region", hg19, "F")
    assertEquals(Seq("G"), RegionList.allRegionLists("region", hg19).map(_.name).toSeq)
  }

  @Test def mappedIteratorMapsEventsAndSkipsUnknownChrRows(): Unit = {
    val regions = RegionList.mappedIterator(reader("Chromosome\tStart\tEnd\tEvent\tURL",
      "chr1\t1\t2\tGain\tu", "chrUn_gl000220\t1\t2\tLoss\tu", "chr2\t3\t4\tAOH\tu"), organism)
    // The Event column is moved to the end, after URL, and is typed IntFormat.
    assertEquals(Seq("Chromosome", "Start", "End", "URL", "Event"), regions.header.names)
    assertTrue(regions.header.dataTypes.last.isInstanceOf[IntFormat])
    // Gain becomes 1 and AOH becomes -2. The chrUn_gl000220 row is dropped silently rather than
    // refused.
    assertEquals(Seq(Seq("chr1", "1", "2", "u", 1), Seq("chr2", "3", "4", "u", -2)), regions.iter.toList)
  }

  @Test def readingRefusesBadFiles(): Unit = {
    // Rows are checked only while they are pulled, so toList has to run inside the lambda for the
    // exception to occur.
    def refusal(row: String) = assertThrows(classOf[DataCheckException],
      () => RegionList.mappedIterator(reader("Chromosome\tStart\tEnd", "chr1\t1\t2", row), organism).iter.toList).getMessage
    // The line number counts data rows from 1, not counting the header. The message gives the
    // row's fields joined by commas and then the reason.
    assertEquals("Line 2: 7, 1, 2: invalid chromosome: 7", refusal("7\t1\t2"))
    // In hg38, chr1 ends at 248956422, so an end of 248956423 is one past the valid range.
    assertEquals("Line 2: chr1, 1, 248956423: 248956423 out of range in chr1. Valid range in hg38 is 1..248956422", refusal("chr1\t1\t248956423"))
    assertTrue(refusal("chr1\t1\ty").startsWith("parsing of line 'chr1, 1, y'"))
    // A header without an End column is refused with a UserInputException.
    assertThrows(classOf[UserInputException], () => RegionList.tabbedHeader(Array("Chromosome", "Start")))
  }
}
