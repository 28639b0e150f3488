/*
 * Orders TocEntry objects by spine index, then by offset, which gives playback order; arguments
 * that are not TocEntry fail the cast.
 */
package app.book;

import java.util.Comparator;

public class PositionComparator implements Comparator {
   public int comparePositions(TocEntry first, TocEntry second) {
      int result = Integer.compare(first.spineIndex, second.spineIndex);
      return result != 0?result:Long.compare(first.offsetMillis, second.offsetMillis);
   }

   @Override
   public int compare(Object first, Object second) {
      return this.comparePositions((TocEntry)first, (TocEntry)second);
   }
}
