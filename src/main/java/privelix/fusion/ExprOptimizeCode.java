package privelix.fusion;

/**
 * Folds each code without a parameter load to the one atom [2 cof]; drops all code when no
 * nonzero has a parameter left.
 */
public class ExprOptimizeCode extends Expr {
  private final Expression e;

  public ExprOptimizeCode(Expression e) { super(e.getShape()); this.e = e; }

  public void eval(WorkStack rs, WorkStack ws, WorkStack xs) {
    Rec a = operand(e, rs, ws, xs);
    boolean keep = false;
    // Code is kept only when some atom has kind 1, a parameter load.
    for (int i = 0; i < a.natom; ++i) keep |= a.atoms[i] == 1;
    Rec r = new Rec(shape, a.hassp, keep);
    for (int i = 0; i < a.nelem; ++i) {
      for (int k = a.ptr[i]; k < a.ptr[i+1]; ++k) {
        boolean param = false;
        if (keep) for (int c = a.codeptr[k]; c < a.codeptr[k+1]; ++c) param |= a.atoms[c] == 1;
        if (param) r.copy(a, k);
        else {
          r.nz(a.nidx[k], a.cof[k]);
          // With code kept, a folded nonzero still needs one atom so that every nonzero has code.
          if (keep) r.atom(2, a.cof[k]);
        }
      }
      r.elem(a.pos(i));
    }
    r.push(rs);
  }
}
