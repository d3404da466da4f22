package privelix.fusion;

/** Semidefinite matrices, each packed as n(n+1)/2 entries along axis conedim. */
public class LinPSDDomain {
  public int[] shape;        // null: any shape, packed along the last axis
  /**
   * Axis that holds the n(n+1)/2 packed entries, for example 6 entries for 3x3 matrices.
   */
  public int conedim;

  LinPSDDomain(int[] shape, int conedim) {
    this.shape = shape;
    this.conedim = conedim;
  }
}
