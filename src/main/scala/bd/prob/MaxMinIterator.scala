/*
 * Passes a Double iterator's values through unchanged while tracking the smallest and largest
 * returned so far.
 */
package bd.prob

class MaxMinIterator(underlying: Iterator[Double]) extends Iterator[Double]{
  /**
   * Before any next() call, min reads PositiveInfinity and max NegativeInfinity.
   */
  private var minimum = Double.PositiveInfinity
  private var maximum = Double.NegativeInfinity
  
  
  def max: Double =
    maximum
  
  def min: Double =
    minimum
  
  override
  def hasNext: Boolean =
    underlying.hasNext
  
  override
  def next(): Double = {
    val result = underlying.next
    // NaN fails every comparison, so it could never update the bounds; it is rejected instead.
    if(result.isNaN){
      throw new IllegalArgumentException("NaN not supported")
    }
    if(result < minimum ){
      minimum = result
    }
    if(result > maximum){
      maximum = result
    }
    result
  }
}
