package legacy.bd.cgh.model

/**
 * The chromosomes of one organism's build, by name.
 */
class OrganismInfo(buildName: String, chromosomes: Map[String, ChromosomeInfo]) {
  def build(): String = buildName

  /** null for a chromosome the build does not have. */
  def getChromosome(name: String): ChromosomeInfo = chromosomes.getOrElse(name, null)
}
