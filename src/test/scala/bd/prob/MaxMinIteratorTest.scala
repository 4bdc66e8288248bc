/*
 * Checks that min and max cover only the values returned so far, and that next refuses a NaN when
 * it reaches one.
 */
package bd.prob

import org.junit.Assert._
import org.junit.Test

class MaxMinIteratorTest {
  @Test def tracksMinAndMaxOfValuesReadAndRefusesNaN(): Unit = {
    val values = new MaxMinIterator(Iterator(3.0, -1.0, 5.0, Double.NaN))
    values.next()
    values.next()
    assertEquals(-1.0, values.min, 0)
    assertEquals(3.0, values.max, 0)
    values.next()
    assertEquals(5.0, values.max, 0)
    assertThrows(classOf[IllegalArgumentException], () => values.next())
  }
}
