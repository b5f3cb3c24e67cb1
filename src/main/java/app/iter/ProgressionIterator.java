/*
 * Yields ints from first toward last in steps of step, with last included, through the IntIterator
 * protocol. The iterator is empty when step points away from last.
 */
package app.iter;

import app.collections.IntIterator;

import java.util.NoSuchElementException;

public final class ProgressionIterator extends IntIterator {
   private final int step;

   private final int last;

   private boolean hasNext;

   private int next;

   public ProgressionIterator(int first, int last, int step) {
      this.step = step;
      this.last = last;
      boolean hasElements = true;
      // For step > 0 the range is empty when first > last. For step <= 0 it is empty when first <
      // last.
      if (step > 0 ? first > last : first < last) {
         hasElements = false;
      }

      this.hasNext = hasElements;
      this.next = hasElements ? first : last;
   }

   @Override
   public boolean hasNext() {
      return this.hasNext;
   }

   @Override
   public int nextInt() {
      int value = this.next;
      // Iteration ends only when value equals last exactly. For example, first 1, last 7 and step
      // 3 yield 1, 4, 7; hasNext then turns false, and a further call throws.
      if (value == this.last) {
         if (this.hasNext) {
            this.hasNext = false;
         } else {
            throw new NoSuchElementException();
         }
      } else {
         this.next = this.step + value;
      }

      return value;
   }
}
