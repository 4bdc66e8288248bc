package bd.domainentities.core

import bd.dbentities.io.UserInputException
import legacy.bd.cgh.model.{ChromosomeInfo, OrganismInfo}

import scala.io.Source

/**
 * Organisms and builds from organisms.tsv beside this class: a line for each chromosome with the
 * organism, the build, the chromosome's name and its length. The first base is 1.
 */
object SimpleOrganismInfo {
  private lazy val lines = Source.fromInputStream(getClass.getResourceAsStream("organisms.tsv"), "UTF-8")
    .getLines().map(_.split("\t")).toList

  def getOrganismInfo(organism: String, build: String): OrganismInfo = {
    val chromosomes = lines.collect {
      case Array(`organism`, `build`, name, length) => name -> ChromosomeInfo(name, 1, length.toInt)
    }
    if (chromosomes.isEmpty) {
      throw new UserInputException("Unknown organism or build: " + organism + " " + build)
    }
    new OrganismInfo(build, chromosomes.toMap)
  }
}
