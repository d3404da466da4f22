/*
 * Exercises LinkedBlocks, an allocator that hands out blocks of integer slots and reuses freed
 * ones. Each test reads a block back as its list of slots and checks four things: freed slots are
 * reissued lowest first, zero-size blocks work, numblocks and capacity bound every block, and a
 * copy does not share state with its source.
 */
package privelix.fusion;

import static org.junit.jupiter.api.Assertions.*;
import org.junit.jupiter.api.Test;

class LinkedBlocksTest {
  /**
   * Copies block b's slot indices into a new array of exactly blocksize(b) entries.
   */
  static int[] slots(LinkedBlocks lb, int b) {
    int[] r = new int[lb.blocksize(b)];
    lb.get(b, r, 0);
    return r;
  }

  @Test void freedSlotsComeBackLowestFirstAscending() {
    LinkedBlocks lb = new LinkedBlocks();
    int a = lb.alloc(2), b = lb.alloc(2), c = lb.alloc(2);
    assertArrayEquals(new int[] {2, 3}, slots(lb, b));
    lb.free(c);
    lb.free(a);
    // Freeing c released 4 and 5, and freeing a released 0 and 1, so a 3-slot block takes 0, 1 and
    // 4, the lowest free slots and not one contiguous run.
    assertArrayEquals(new int[] {0, 1, 4}, slots(lb, lb.alloc(3)));
    lb.free(b); // the middle block
    int e = lb.alloc(5);
    // Free slots are now 2, 3 and 5, so the 5-slot block takes them and then the fresh slots 6 and
    // 7.
    assertArrayEquals(new int[] {2, 3, 5, 6, 7}, slots(lb, e));
    assertEquals(7, lb.maxidx(e));
  }

  @Test void emptyBlocks() {
    LinkedBlocks lb = new LinkedBlocks();
    int z = lb.alloc(0);
    assertEquals(0, lb.blocksize(z));
    assertEquals(-1, lb.maxidx(z));
    lb.free(z);
    assertArrayEquals(new int[] {0}, slots(lb, lb.alloc(1)));
  }

  @Test void capacityAndNumblocksCoverEveryBlock() {
    LinkedBlocks lb = new LinkedBlocks();
    for (int i = 0; i < 50; ++i) {
      int b = lb.alloc(3);
      assertTrue(b < lb.numblocks());
      // Nothing is freed, so block i gets the fresh slots 3i to 3i+2.
      assertEquals(3 * i + 2, lb.maxidx(b));
      assertTrue(lb.maxidx(b) < lb.capacity());
    }
  }

  @Test void copyIsIndependent() {
    LinkedBlocks src = new LinkedBlocks();
    int a = src.alloc(2);
    src.alloc(2);
    LinkedBlocks cp = new LinkedBlocks(src);
    src.free(a);
    assertArrayEquals(new int[] {0, 1}, slots(cp, a));
    // Slots 0 to 3 are still in use in the copy, so it hands out 4 and 5, while src reuses 0 and
    // 1.
    assertArrayEquals(new int[] {4, 5}, slots(cp, cp.alloc(2)));
    assertArrayEquals(new int[] {0, 1}, slots(src, src.alloc(2)));
  }
}
