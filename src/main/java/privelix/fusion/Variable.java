package privelix.fusion;

/**
 * A model variable: an expression whose element k is the term 1.0*x_k. The stored elements are all
 * elements, or only the sparsity pattern's.
 */
public interface Variable extends Expression {
  /** Number of stored elements. */
  int numInst();
  /** Writes the native index of each stored element into nidx from offset on. */
  void inst(int offset, long[] nidx);
  /** Writes the linear position of each stored element into sp, and its native index into nidx. */
  void inst(int spoffset, long[] sp, int nidxoffset, long[] nidx);

  /** Primal values, one per element (0.0 where nothing is stored). */
  double[] level() throws SolutionError;
  /** Dual values, one per element. */
  double[] dual() throws SolutionError;
  /** Initial primal values, one per element. */
  void setLevel(double[] values);
  /**
   * Hands the variable's block id to the model for removal.
   */
  void remove();
  /**
   * Applies to every element.
   */
  void makeInteger();
  void makeContinuous();
  /** Element i (row-major) as a scalar expression. */
  Expression index(int i);
}
