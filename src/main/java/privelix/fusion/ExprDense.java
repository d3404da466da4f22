package privelix.fusion;

/** One element per shape position in row-major order, empty ones included. */
public class ExprDense extends Expr {
  private final Expression e;

  public ExprDense(Expression e) { super(e.getShape()); this.e = e; }

  public void eval(WorkStack rs, WorkStack ws, WorkStack xs) {
    Rec a = operand(e, rs, ws, xs);
    // The result is dense, so a sparse input gets an empty element at every position it lacks.
    Rec r = new Rec(shape, false, a.code);
    for (long p = 0, n = getSize(); p < n; ++p) {
      int i = a.at(p);
      if (i >= 0) for (int k = a.ptr[i]; k < a.ptr[i+1]; ++k) r.copy(a, k);
      r.elem(p);
    }
    r.push(rs);
  }
}
