package privelix.fusion;

/** A variable with a lower and an upper bound on each element. */
public class RangedVariable extends ModelVariable {
  public RangedVariable(Model model, String name, int varid, int[] shape, long[] sp, int[] sub) {
    super(model, name, varid, shape, sp, sub);
  }

  public double[] lowerBoundDual() throws SolutionError {
    double[] r = new double[nidx.length];
    // true reads the lower-bound duals and false the upper, one per element.
    model.getVariableDuals(true, nidx, r, 0);
    return r;
  }

  public double[] upperBoundDual() throws SolutionError {
    double[] r = new double[nidx.length];
    model.getVariableDuals(false, nidx, r, 0);
    return r;
  }
}
