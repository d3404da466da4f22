/*
 * Checks CommonTools.argQsort on a subrange of a permutation. Entries outside [first, last) must
 * stay untouched, entries inside must be ordered by key1 and then by key2 on ties, and the inside
 * must hold the same indexes as before.
 */
package privelix.fusion;

import static org.junit.jupiter.api.Assertions.*;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class CommonToolsTest {
  // Sorts perm[3,43) of 50 entries, so both the small-range and the partitioning path run.
  static void check(boolean twoKeys) {
    int n = 50, first = 3, last = 43;
    long[] key1 = new long[n], key2 = new long[n], perm = new long[n];
    for (int i = 0; i < n; ++i) {
      // key1 repeats 0,2,4,1,3 every 5 entries, giving many ties; key2 has period 11, so it breaks
      // most of those ties.
      key1[i] = (i * 7) % 5;
      key2[i] = (i * 13) % 11;
      // perm starts in descending order, 49 down to 0, so the range really has to move.
      perm[i] = n - 1 - i;
    }
    long[] before = perm.clone();
    // With null as the second key, only key1 orders the range, and ties may land in any order.
    CommonTools.argQsort(perm, key1, twoKeys ? key2 : null, first, last);
    for (int i = 0; i < n; ++i)
      if (i < first || i >= last) assertEquals(before[i], perm[i]);
    for (int i = first + 1; i < last; ++i) {
      int p = (int)perm[i-1], q = (int)perm[i];
      assertTrue(key1[p] <= key1[q]);
      if (twoKeys && key1[p] == key1[q]) assertTrue(key2[p] <= key2[q]);
    }
    // Sorting both slices and comparing them shows the sort only rearranged the entries in the
    // range.
    long[] a = Arrays.copyOfRange(before, first, last), b = Arrays.copyOfRange(perm, first, last);
    Arrays.sort(a);
    Arrays.sort(b);
    assertArrayEquals(a, b);
  }

  @Test void argQsortByTwoKeysOverSubrange() { check(true); }

  @Test void argQsortByOneKeyOverSubrange() { check(false); }
}
