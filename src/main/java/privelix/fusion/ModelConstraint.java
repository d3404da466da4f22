/*
 * Shared behaviour of every constraint kind, built on the rows array: primal levels and duals are
 * read through the model one value per row in element order, removal goes by block id, updates
 * rewrite the rows' expressions, and naming passes rows with the shape. Subclasses only decide, in
 * their constructors, which task row each element maps to.
 */
package privelix.fusion;

/** Base of every constraint: rows[k] is the task row of element k (row-major). */
public abstract class ModelConstraint implements Constraint, Cloneable {
  protected Model model;
  protected final String name;
  protected final int id;
  protected final int[] shape;
  protected final int[] rows;

  protected ModelConstraint(Model model, String name, int id, int[] shape, int[] rows) {
    this.model = model; this.name = name; this.id = id; this.shape = shape; this.rows = rows;
  }

  /**
   * Object.clone copies shallowly, so the copy shares name, shape and rows with this constraint;
   * only the model reference is switched to m.
   */
  public ModelConstraint clone(Model m) {
    try {
      ModelConstraint c = (ModelConstraint)super.clone();
      c.model = m;
      return c;
    } catch (CloneNotSupportedException e) { throw new UnexpectedError(e.toString()); }
  }

  public double[] level() throws SolutionError {
    double[] r = new double[rows.length];
    model.getConstraintValues(true, rows, r, 0);
    return r;
  }

  public double[] dual() throws SolutionError {
    double[] r = new double[rows.length];
    model.getConstraintValues(false, rows, r, 0);
    return r;
  }

  public void remove() { model.removeConstraintBlock(id); }
  public void update(Expression expr) { model.update(rows, expr); }

  /**
   * inst writes positions into a throwaway array and native indexes into c; those indexes are
   * narrowed to int and used as column numbers.
   */
  public void update(Expression expr, Variable x) {
    int n = x.numInst();
    long[] c = new long[n];
    x.inst(0, new long[n], 0, c);
    int[] cols = new int[n];
    for (int k = 0; k < n; ++k) cols[k] = (int)c[k];
    model.update(rows, expr, cols);
  }

  public void flushNames() {
    // An empty name skips naming entirely.
    if (name.length() > 0) model.connames(rows, name, shape, null);
  }
}
