package privelix.fusion;

/** A variable with linear bounds; nnz lists the ascending stored positions, null when dense. */
public class LinearVariable extends ModelVariable {
  public LinearVariable(Model model, String name, int varid, int[] shape, long[] nnz, int[] sub) {
    // sub[k] is the task variable of stored element k, matched to nnz by position.
    super(model, name, varid, shape, nnz, sub);
  }
}
