/*
 * Collects values in an array that grows whenever it is full, then hands back only the filled
 * prefix through extract, so callers never see unused trailing slots.
 */
package bd.collections.primitive

import scala.reflect.ClassTag

/**
 * A growable buffer over an array of the element type, unboxed for primitives.
 */
class PrimitiveBuffer[T: ClassTag](private var array: Array[T]) {
  private var length = 0

  def +=(value: T): Unit = {
    if (length == array.length) {
      // Doubling plus one lets a buffer made with size 0 still grow: its capacity goes 0, 1, 3, 7.
      val larger = new Array[T](array.length * 2 + 1)
      Array.copy(array, 0, larger, 0, length)
      array = larger
    }
    array(length) = value
    length += 1
  }

  def update(index: Int, value: T): Unit = array(index) = value

  def extract: IndexedSeq[T] = array.take(length)
}

object PrimitiveBuffer {
  def create[T: ClassTag](size: Int): PrimitiveBuffer[T] = new PrimitiveBuffer[T](new Array[T](size))
}
