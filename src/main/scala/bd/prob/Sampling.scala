/*
 * Draws a random sample of up to size elements from an iterable in one pass, by reservoir
 * sampling; the overload without a Random passes a new one to the other, which fills a buffer with
 * the first elements and then randomly overwrites slots.
 */
package bd.prob

import java.util.Random
import bd.collections.primitive.PrimitiveBuffer

object Sampling {
  def reservoirSample[T](size : Int, vals : Iterable[T])(implicit m : ClassManifest[T]) : IndexedSeq[T] = {
    reservoirSample(size, vals, new Random())
  }

  def reservoirSample[T](size : Int, 
                         vals : Iterable[T],
                         r : Random)(implicit m : ClassManifest[T]) : IndexedSeq[T] = {
    val iter = vals.iterator
    val result : PrimitiveBuffer[T] = PrimitiveBuffer.create(size)
    var count = 0
    // With fewer than size inputs, every element is kept and the result is shorter.
    while (iter.hasNext && count < size) {
      result += iter.next
      count += 1
    }
    val sz = size.asInstanceOf[Double]
    // each later element replaces a random slot with probability size / count
    for (v <- iter) {
      count += 1
      // For example, with size 2, the tenth element gets f = 2 / 10 = 0.2.
      val f = sz / count
      if (r.nextDouble < f) {
        result(r.nextInt(size)) = v
      }
    }
    result.extract
  }
}
