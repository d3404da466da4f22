package privelix.fusion;

/**
 * In each element: nonzeros sorted by index (semidefinite entries, negative, first), equal indexes
 * merged, plain zero coefficients dropped.
 */
public class ExprCompress extends Expr {
  private final Expression e;

  public ExprCompress(Expression e) { super(e.getShape()); this.e = e; }

  public void eval(WorkStack rs, WorkStack ws, WorkStack xs) {
    Rec a = operand(e, rs, ws, xs);
    Rec r = new Rec(shape, a.hassp, a.code);
    long[] perm = new long[a.nnz];
    for (int k = 0; k < a.nnz; ++k) perm[k] = k;
    for (int i = 0; i < a.nelem; ++i) {
      int start = r.nnz;
      // The sort runs only within this element's range of perm, so nonzeros never move between
      // elements.
      CommonTools.argQsort(perm, a.nidx, null, a.ptr[i], a.ptr[i+1]);
      for (int j = a.ptr[i]; j < a.ptr[i+1]; ++j) {
        int k = (int)perm[j];
        // start is this element's first nonzero, so merging never reaches into the previous
        // element.
        if (r.nnz > start && r.nidx[r.nnz-1] == a.nidx[k]) {
          // Same index as the previous one: add the coefficient, sum the two codes.
          r.cof[r.nnz-1] += a.cof[k];
          if (r.code) { r.copyCode(a, k); r.atom(8, 2); }
        } else {
          // The previous merged sum may have cancelled to zero, e.g. 3 and -3, so it is checked
          // before the next index starts.
          dropZero(r, start);
          r.copy(a, k);
        }
      }
      dropZero(r, start);
      r.elem(a.pos(i));
    }
    r.push(rs);
  }

  /** Removes the last nonzero of the element begun at start when it is a plain zero. */
  private static void dropZero(Rec r, int start) {
    int k = r.nnz - 1;
    if (k < start || r.cof[k] != 0) return;
    // A nonzero is kept at coefficient 0 when its code has more than one atom, or one atom other
    // than kinds 2 and 10.
    if (r.code && (r.codeptr[k+1] - r.codeptr[k] != 1 || (r.atoms[r.codeptr[k]] != 2 && r.atoms[r.codeptr[k]] != 10))) return;
    r.natom = r.codeptr[k];
    r.nnz = k;
  }
}
