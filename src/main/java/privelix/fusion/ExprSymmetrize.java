/*
 * Averages an operand with its transpose over two equal-size dimensions. For each position it
 * finds the mirrored position and appends half of each one's nonzeros. Nonzeros with equal indexes
 * are left unmerged.
 */
package privelix.fusion;

/** Element (..i..j..) becomes (e(..i..j..) + e(..j..i..))/2 over dimensions d1 and d2. */
public class ExprSymmetrize extends Expr {
  private final int d1, d2;
  private final Expression e;

  public ExprSymmetrize(int d1, int d2, Expression e) {
    super(e.getShape());
    if (shape[d1] != shape[d2]) throw new DimensionError("Symmetrized dimensions differ in size");
    this.d1 = d1; this.d2 = d2; this.e = e;
  }

  public void eval(WorkStack rs, WorkStack ws, WorkStack xs) {
    Rec a = operand(e, rs, ws, xs);
    Rec r = new Rec(shape, a.hassp, a.code);
    long s1 = stride(shape, d1), s2 = stride(shape, d2);
    for (long p = 0, n = getSize(); p < n; ++p) {
      long i = (p / s1) % shape[d1], j = (p / s2) % shape[d2];
      // The mirror swaps the indexes along d1 and d2. Example: shape {3,3}, d1=0, d2=1, p=5 (i=1,
      // j=2) gives 5+(1)(3-1)=7, which is (2,1).
      int e1 = a.at(p), e2 = a.at(p + (j - i) * (s1 - s2));
      // A sparse result skips positions where neither side exists, but a dense one emits every
      // position.
      if (r.hassp && e1 < 0 && e2 < 0) continue;
      if (e1 >= 0) half(r, a, e1);
      if (e2 >= 0) half(r, a, e2);
      r.elem(p);
    }
    r.push(rs);
  }

  /** Appends half of each nonzero of a's element i. */
  private static void half(Rec r, Rec a, int i) {
    for (int k = a.ptr[i]; k < a.ptr[i+1]; ++k) {
      r.nz(a.nidx[k], 0.5 * a.cof[k]);
      // Appends the operand's code followed by the same (2, factor), (5, 0) atom pair that
      // Expr.mul appends.
      if (r.code) { r.copyCode(a, k); r.atom(2, 0.5); r.atom(5, 0); }
    }
  }
}
