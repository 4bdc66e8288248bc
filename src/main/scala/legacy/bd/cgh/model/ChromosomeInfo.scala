/*
 * Holds a chromosome's name and its first and last valid positions.
 */
package legacy.bd.cgh.model

case class ChromosomeInfo(name: String, minStart: Int, maxEnd: Int)
