package privelix.fusion;

public class CommonTools {
  /** A new array of length n holding the first entries of a. */
  public static int[] resize(int[] a, int n) {
    int[] r = new int[n];
    System.arraycopy(a, 0, r, 0, a.length < n ? a.length : n);
    return r;
  }

  public static long[] resize(long[] a, int n) {
    long[] r = new long[n];
    System.arraycopy(a, 0, r, 0, a.length < n ? a.length : n);
    return r;
  }

  /**
   * Sorts perm[first,last) by key1[perm[i]], then by key2[perm[i]] where key2 is not null.
   */
  public static void argQsort(long[] perm, long[] key1, long[] key2, long first, long last) {
    // Insertion sort on small ranges, quicksort above.
    int lo = (int)first, hi = (int)last;
    // Ranges under 16 use insertion sort, which keeps equal keys in their input order. The
    // quicksort path above does not.
    if (hi - lo < 16) {
      for (int i = lo + 1; i < hi; ++i) {
        long p = perm[i];
        int j = i;
        for (; j > lo && less(p, perm[j-1], key1, key2); --j) perm[j] = perm[j-1];
        perm[j] = p;
      }
      return;
    }
    long pivot = perm[lo + (hi - lo) / 2];
    int i = lo, j = hi - 1;
    // perm values index the key arrays, so every value must be below their length.
    while (i <= j) {
      while (less(perm[i], pivot, key1, key2)) ++i;
      while (less(pivot, perm[j], key1, key2)) --j;
      if (i <= j) { long t = perm[i]; perm[i] = perm[j]; perm[j] = t; ++i; --j; }
    }
    argQsort(perm, key1, key2, lo, j + 1);
    argQsort(perm, key1, key2, i, hi);
  }

  private static boolean less(long a, long b, long[] key1, long[] key2) {
    if (key1[(int)a] != key1[(int)b]) return key1[(int)a] < key1[(int)b];
    // With key2 null, entries with equal key1 are never less than each other, so they may come out
    // in any order.
    return key2 != null && key2[(int)a] < key2[(int)b];
  }
}
