package bd.example

import java.io.{BufferedReader, FileReader}

import bd.dbentities.io.UserInputException
import bd.domainentities.{newregions, regions}
import legacy.bd.util.DataCheckException

/**
 * Loads a tab-separated region file into a new list under the region source, then prints every
 * region list with its number of regions on each chromosome.
 * Arguments: organism build list-name region-file
 */
object LoadRegions {
  def main(args: Array[String]): Unit = {
    val Array(organism, build, name, path) = args
    val reader = new BufferedReader(new FileReader(path))
    try {
      val list = regions.RegionList(regions.RegionList.REGION, Array(organism, build), name)
      list.loadTabbedData(reader)
      list.create()
    } catch {
      case refusal @ (_: DataCheckException | _: UserInputException) =>
        System.err.println(refusal.getMessage)
        System.exit(1)
    } finally {
      reader.close()
    }
    for (file <- newregions.RegionList.allRegionFiles(Array())) {
      val counts = file.retrieveGenomeData(false).get.chroms.toSeq.sortBy(_._1)
        .map { case (chromosome, tbl) => chromosome + ": " + tbl.rows.size }
      println(file.regionSource + "/" + file.fullName() + "\t" + counts.mkString(", "))
    }
  }
}
