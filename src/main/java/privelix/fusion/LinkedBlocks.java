package privelix.fusion;

/**
 * Hands out blocks of slot indexes (task indexes, from 0): the lowest free slots first, ascending
 * within a block. Each block and the free list are chains through next[]; the free list is kept
 * ascending, and slots from nslots on have never been used. Block ids are not reused.
 */
public class LinkedBlocks {
  private int[] next;     // per slot: the following slot of its block or of the free list, -1 at the end
  private int nslots;     // slots handed out at least once
  private int freehead;   // first freed slot, -1 when none
  private int[] head;     // per block: first slot, -1 when empty
  private int[] size;     // per block: number of slots
  private int nblocks;    // block ids handed out

  public LinkedBlocks() {
    next = new int[16];
    head = new int[16];
    size = new int[16];
    freehead = -1;
  }

  /**
   * Arrays are cloned, so blocks in the copy change independently of the original.
   */
  public LinkedBlocks(LinkedBlocks o) {
    next = o.next.clone();
    head = o.head.clone();
    size = o.size.clone();
    nslots = o.nslots;
    freehead = o.freehead;
    nblocks = o.nblocks;
  }

  /** A new block of n slots; returns its id. */
  public int alloc(int n) {
    // Ids only grow, and a freed id keeps head -1 and size 0.
    int b = nblocks++;
    if (b == head.length) {
      // head and size double together, so both stay indexable by b.
      head = CommonTools.resize(head, 2 * b);
      size = CommonTools.resize(size, 2 * b);
    }
    head[b] = -1;
    size[b] = n;
    int prev = -1;
    for (int i = 0; i < n; ++i) {
      int s;
      // Freed slots are taken first, and since the free list is ascending the lowest go out first.
      if (freehead >= 0) {
        s = freehead;
        freehead = next[s];
      } else {
        s = nslots++;
        // next doubles when s reaches its length, for example from 16 to 32 at s=16.
        if (s == next.length) next = CommonTools.resize(next, 2 * s);
      }
      // With n = 0 the head stays -1, giving an empty block.
      if (prev < 0) head[b] = s; else next[prev] = s;
      prev = s;
    }
    if (prev >= 0) next[prev] = -1;
    return b;
  }

  /** Returns the block's slots to the free list, merged in ascending order. */
  public void free(int b) {
    // Merges two ascending chains, which keeps the free list ascending. Block chains are ascending
    // because freed slots come out in order and new slots lie above every earlier one.
    int a = head[b], f = freehead, tail = -1;
    while (a >= 0 || f >= 0) {
      int s;
      if (f < 0 || (a >= 0 && a < f)) { s = a; a = next[a]; }
      else { s = f; f = next[f]; }
      if (tail < 0) freehead = s; else next[tail] = s;
      tail = s;
    }
    if (tail >= 0) next[tail] = -1;
    head[b] = -1;
    size[b] = 0;
  }

  public int blocksize(int b) { return size[b]; }

  /** Writes the block's slots, ascending, to target from offset on. */
  public void get(int b, int[] target, int offset) {
    // target needs blocksize(b) entries from offset on.
    for (int s = head[b]; s >= 0; s = next[s]) target[offset++] = s;
  }

  /** The block's largest slot, -1 for an empty block. */
  public int maxidx(int b) {
    int m = -1;
    // In an ascending chain the last slot is the largest.
    for (int s = head[b]; s >= 0; s = next[s]) m = s;
    return m;
  }

  /** Every slot is below this. */
  public int capacity() { return next.length; }

  /** Every block id is below this. */
  public int numblocks() { return head.length; }
}
