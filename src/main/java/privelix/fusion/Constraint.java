package privelix.fusion;

/** A constraint of the model: one task row per element. */
public interface Constraint {
  /** Values of the constrained expression, one per element. */
  double[] level() throws SolutionError;
  /** Dual values, one per element. */
  double[] dual() throws SolutionError;
  void remove();
  /** Replaces the rows with expr (same shape). */
  void update(Expression expr);
  /** Replaces the coefficients of the columns of x in the rows with those of expr. */
  void update(Expression expr, Variable x);
}
