package privelix.fusion;

/** lb <= x <= ub: one scalar pair (scalable) or one pair per element. */
public class RangeDomain {
  public int[] shape;        // null: any shape
  public int[][] sparsity;   // listed elements, null when dense
  public double[] lb, ub;
  public boolean empty;      // a sparsity with no entries
  public boolean scalable;   // lb[0], ub[0] apply to every element
  public boolean cardinal_flag;

  RangeDomain(int[] shape, double[] lb, double[] ub) {
    this.shape = shape;
    this.lb = lb;
    this.ub = ub;
    // With no shape, the single pair is broadcast to whatever shape it meets.
    scalable = shape == null;
  }

  /** Makes the elements integer. */
  public RangeDomain integral() { cardinal_flag = true; return this; }

  /** Only the listed elements, one index array per element. */
  public RangeDomain sparse(int[][] sparsity) {
    // An empty list sets empty and leaves sparsity null, so a null sparsity alone does not mean
    // dense.
    if (sparsity.length == 0) empty = true; else this.sparsity = sparsity;
    return this;
  }
}
