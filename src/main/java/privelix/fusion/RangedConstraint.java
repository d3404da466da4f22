package privelix.fusion;

/** A constraint with a lower and an upper bound on each row. */
public class RangedConstraint extends ModelConstraint {
  public RangedConstraint(Model model, String name, int[] shape, int[] sub, int conid) {
    // The argument order differs from the base: sub gives the rows and conid the block id.
    super(model, name, conid, shape, sub);
  }

  public double[] lowerBoundDual() throws SolutionError {
    double[] r = new double[rows.length];
    // true reads the lower-bound duals and false the upper, one per row.
    model.getConstraintDuals(true, rows, r, 0);
    return r;
  }

  public double[] upperBoundDual() throws SolutionError {
    double[] r = new double[rows.length];
    model.getConstraintDuals(false, rows, r, 0);
    return r;
  }
}
