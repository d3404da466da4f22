package privelix.fusion;

/** A relation to a bound (free, =, <=, >=): one scalar bound (scalable) or one per element. */
public class LinearDomain {
  public RelationKey key;
  public int[] shape;        // null: any shape
  public int[][] sparsity;   // listed elements, null when dense
  public double[] bnd;       // null for free
  public boolean empty;      // a sparsity with no entries
  public boolean scalable;   // bnd[0] applies to every element
  public boolean cardinal_flag;

  LinearDomain(RelationKey key, int[] shape, double[] bnd) {
    this.key = key;
    this.shape = shape;
    this.bnd = bnd;
    // With no shape, the single bound is broadcast to whatever shape it meets.
    scalable = shape == null;
  }

  /** Makes the elements integer. */
  public LinearDomain integral() { cardinal_flag = true; return this; }

  /** Only the listed elements, one index array per element. */
  public LinearDomain sparse(int[][] sparsity) {
    // An empty list sets empty and leaves sparsity null, so a null sparsity alone does not mean
    // dense.
    if (sparsity.length == 0) empty = true; else this.sparsity = sparsity;
    return this;
  }
}
