package privelix.fusion;

public class Set {
  /** Number of elements of a shape; 1 for the empty shape. */
  public static long size(int[] shape) {
    long n = 1;
    // Accumulated as a long, so the product does not wrap at int range.
    for (int i = 0; i < shape.length; ++i) n *= shape[i];
    return n;
  }

  /** True when both shapes are the same. */
  public static boolean match(int[] a, int[] b) {
    return java.util.Arrays.equals(a, b);
  }
}
