package privelix.fusion;

/**
 * Every position whose index along d2 is at most its index along d1 (empty ones too), in
 * row-major order, as a sparse record.
 */
public class ExprDenseTril extends Expr {
  private final int d1, d2;
  private final Expression e;

  public ExprDenseTril(int d1, int d2, Expression e) { super(e.getShape()); this.d1 = d1; this.d2 = d2; this.e = e; }

  public void eval(WorkStack rs, WorkStack ws, WorkStack xs) {
    Rec a = operand(e, rs, ws, xs);
    Rec r = new Rec(shape, true, a.code);
    long s1 = stride(shape, d1), s2 = stride(shape, d2);
    for (long p = 0, n = getSize(); p < n; ++p) {
      // This keeps positions whose d2 index is at most their d1 index. Example: shape {3,3}, d1 =
      // 0, d2 = 1 skips p = 1, (0,1), and keeps p = 3, (1,0), giving 6 of 9 positions.
      if ((p / s2) % shape[d2] > (p / s1) % shape[d1]) continue;
      int i = a.at(p);
      if (i >= 0) for (int k = a.ptr[i]; k < a.ptr[i+1]; ++k) r.copy(a, k);
      r.elem(p);
    }
    r.push(rs);
  }
}
