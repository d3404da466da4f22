package privelix.fusion;

/**
 * A stack of evaluated expressions in three growable arrays. An expression record holds, at its
 * bases: shape (i32, nd), ptr (i32, nelem+1 from 0), sp (i64, nelem, only when hassp), nidxs (i64,
 * nnz), cof (f64, nnz), and when ncodeatom > 0: codeptr (i32, nnz+1), code (i32, ncodeatom),
 * cconst (f64, ncodeatom). A header of HEAD ints closes the record in i32.
 */
public class WorkStack {
  public int[]    i32 = new int[256];
  public long[]   i64 = new long[256];
  public double[] f64 = new double[256];

  private int top32, top64, topf;

  /** The fields of the last expression popped or allocated. */
  public int nd, nelem, nnz, ncodeatom;
  public boolean hassp;
  public int shape_base, ptr_base, sp_base, nidxs_base, cof_base, codeptr_base, code_base, cconst_base;

  /**
   * Each record ends in i32 with HEAD ints, so pop_expr can find its sizes and start from the top.
   */
  private static final int HEAD = 8;

  /**
   * Reserves a new expression record on top of the stack and sets the fields to it. The caller
   * then fills shape, ptr, sp, nidxs, cof and the code parts at their bases.
   */
  public void alloc_expr(int nd, int nelem, int nnz, boolean hassp, int ncodeatom) {
    int s32 = top32, s64 = top64, sf = topf;
    // For example, nd=1, nelem=2, nnz=2 with no code needs 1+3+8 = 12 ints.
    int n32 = nd + nelem + 1 + (ncodeatom > 0 ? nnz + 1 + ncodeatom : 0) + HEAD;
    int n64 = (hassp ? nelem : 0) + nnz;
    int nf  = nnz + (ncodeatom > 0 ? ncodeatom : 0);
    ensure(n32, n64, nf);
    this.nd = nd; this.nelem = nelem; this.nnz = nnz; this.hassp = hassp; this.ncodeatom = ncodeatom;
    shape_base   = s32;
    ptr_base     = s32 + nd;
    codeptr_base = ptr_base + nelem + 1;
    // Without code, code_base equals codeptr_base and no space is reserved.
    code_base    = ncodeatom > 0 ? codeptr_base + nnz + 1 : codeptr_base;
    sp_base      = s64;
    nidxs_base   = s64 + (hassp ? nelem : 0);
    cof_base     = sf;
    cconst_base  = sf + nnz;
    top32 = s32 + n32; top64 = s64 + n64; topf = sf + nf;
    int h = top32 - HEAD;
    // The header saves the sizes and the three starting offsets that pop_expr reads back.
    i32[h] = nd; i32[h+1] = nelem; i32[h+2] = nnz; i32[h+3] = hassp ? 1 : 0; i32[h+4] = ncodeatom;
    i32[h+5] = s32; i32[h+6] = s64; i32[h+7] = sf;
    // ptr starts at 0, so element k's nonzeros run from ptr[k] to ptr[k+1].
    i32[ptr_base] = 0;
    if (ncodeatom > 0) i32[codeptr_base] = 0;
  }

  /** Pops the top expression and sets the fields to it; its data stays readable until the next push. */
  public void pop_expr() {
    int h = top32 - HEAD;
    int nd = i32[h], nelem = i32[h+1], nnz = i32[h+2], ncodeatom = i32[h+4];
    boolean hassp = i32[h+3] != 0;
    int s32 = i32[h+5], s64 = i32[h+6], sf = i32[h+7];
    // Dropping to the record's start first lets alloc_expr derive the same bases.
    top32 = s32; top64 = s64; topf = sf;
    // Rewrites the header and the leading zeros with the values they already hold.
    alloc_expr(nd, nelem, nnz, hassp, ncodeatom);
    // The record is now off the stack, but its data stays until the next push overwrites it.
    top32 = s32; top64 = s64; topf = sf;
  }

  /** Reserves n scratch doubles and returns their base. */
  public int allocf64(int n) {
    // Scratch doubles are released with popf64 in reverse order; pop_expr resets topf to the
    // record's start.
    ensure(0, 0, n);
    int b = topf;
    topf += n;
    return b;
  }

  public void popf64(int n) { topf -= n; }

  /**
   * Drops all records at once, and the arrays keep their size.
   */
  public void clear() { top32 = 0; top64 = 0; topf = 0; }

  private void ensure(int n32, int n64, int nf) {
    // Grows to twice the need, so repeated pushes amortize.
    if (top32 + n32 > i32.length) i32 = java.util.Arrays.copyOf(i32, 2 * (top32 + n32));
    if (top64 + n64 > i64.length) i64 = java.util.Arrays.copyOf(i64, 2 * (top64 + n64));
    if (topf + nf > f64.length)   f64 = java.util.Arrays.copyOf(f64, 2 * (topf + nf));
  }
}
