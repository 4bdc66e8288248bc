/*
 * Checks reservoir sampling: it draws ten distinct input values, gives the same result for the
 * same seed, and returns the whole input when the input is shorter than the requested size.
 */
package bd.prob

import java.util.Random

import org.junit.Assert._
import org.junit.Test

class SamplingTest {
  @Test def reservoirSampleDrawsSizeItemsFromTheInput(): Unit = {
    val input = 1 to 100
    val sample = Sampling.reservoirSample(10, input, new Random(7))
    assertEquals(10, sample.distinct.size)
    assertTrue(sample.forall(input.contains))
    assertNotEquals(1 to 10, sample)
    assertEquals(sample, Sampling.reservoirSample(10, input, new Random(7)))
    assertEquals(Seq(1, 2, 3), Sampling.reservoirSample(10, Seq(1, 2, 3)))
  }
}
