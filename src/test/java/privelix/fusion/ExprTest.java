/*
 * Unit tests for the expression transforms that read and write WorkStack records. Each test builds
 * a record by hand, pushes it through a Given wrapper, runs one transform, pops the result and
 * checks its ptr, sp, nidx, cof and code sections. Parameterized coefficients are checked by
 * replaying each nonzero's postfix code with value, which also confirms that cof holds the
 * coefficient at the current parameter values.
 */
package privelix.fusion;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class ExprTest {
  /** Pushes a given record. */
  static class Given extends Expr {
    final Expr.Rec r;
    Given(Expr.Rec r) { super(r.shape); this.r = r; }
    /**
     * ws and xs go unused; the fixed record is simply pushed onto rs.
     */
    public void eval(WorkStack rs, WorkStack ws, WorkStack xs) { r.push(rs); }
  }

  /** A scalar parameter: one nonzero on x0 with code [1 k]. */
  static class Param extends Given implements Parameter {
    Param(int k, double value) { super(rec(new int[0], false, false)); r.code = true; r.nz(0, value); r.atom(1, k); r.elem(0); }
    /**
     * clone returns the same object, and setValue and getValue do nothing, so only eval's record
     * matters to these tests.
     */
    public Parameter clone(Model m) { return this; }
    public void setValue(double[] v) {}
    public double[] getValue() { return null; }
  }

  static Expr.Rec rec(int[] shape, boolean hassp, boolean code) { return new Expr.Rec(shape, hassp, code); }

  /** Evaluates e and pops it from the returned stack. */
  static WorkStack run(Expression e) {
    WorkStack rs = new WorkStack();
    e.eval(rs, new WorkStack(), new WorkStack());
    // pop_expr sets the base fields and leaves the data readable, so the helpers below can slice
    // the popped record.
    rs.pop_expr();
    return rs;
  }

  /**
   * Each helper copies one section of the popped record, using the bases and counts that pop_expr
   * set.
   */
  static int[] ptr(WorkStack w) { return Arrays.copyOfRange(w.i32, w.ptr_base, w.ptr_base + w.nelem + 1); }
  static long[] sp(WorkStack w) { return Arrays.copyOfRange(w.i64, w.sp_base, w.sp_base + w.nelem); }
  static long[] nidx(WorkStack w) { return Arrays.copyOfRange(w.i64, w.nidxs_base, w.nidxs_base + w.nnz); }
  static double[] cof(WorkStack w) { return Arrays.copyOfRange(w.f64, w.cof_base, w.cof_base + w.nnz); }
  static int[] code(WorkStack w) { return Arrays.copyOfRange(w.i32, w.code_base, w.code_base + w.ncodeatom); }

  /** Runs nonzero k's code the way Model's evaluate_parameterized does. */
  static double value(WorkStack w, int k, double[] param_value) {
    // Postfix evaluation of atoms codeptr[k] to codeptr[k+1]. For example, atoms [1 0][2 5][8 2]
    // with parameter 0 equal to 5 push 5 and 5, then the sum of two leaves 10.
    double[] stack = new double[w.ncodeatom];
    int n = 0;
    for (int c = w.i32[w.codeptr_base+k]; c < w.i32[w.codeptr_base+k+1]; ++c) {
      int kind = w.i32[w.code_base+c];
      double cst = w.f64[w.cconst_base+c];
      if (kind == 1) stack[n++] = param_value[(int)cst];
      else if (kind == 2) stack[n++] = cst;
      else if (kind == 3) { stack[n-2] += stack[n-1]; --n; }
      else if (kind == 5) { stack[n-2] *= stack[n-1]; --n; }
      else if (kind == 8) { double s = 0; for (int i = 0; i < (int)cst; ++i) s += stack[--n]; stack[n++] = s; }
    }
    // A well-formed code leaves exactly one value, at the bottom of the stack.
    return stack[0];
  }

  @Test
  void compressSortsMergesAndDropsZeros() {
    Expr.Rec r = rec(new int[]{2}, false, false);
    // Every nonzero goes to element 0. Index 5 merges to 1+4=5, index 3 cancels to 3-3=0, and
    // index 7 has coefficient 0, so only -2, -1 and 5 survive, sorted ascending.
    r.nz(5, 1); r.nz(-2, 2); r.nz(3, 3); r.nz(5, 4); r.nz(7, 0); r.nz(-1, 1); r.nz(3, -3);
    r.elem(0); r.elem(1);
    WorkStack w = run(new ExprCompress(new Given(r)));
    // Element 1 receives no nonzeros, so its ptr entry repeats 3.
    assertArrayEquals(new int[]{0, 3, 3}, ptr(w));
    assertArrayEquals(new long[]{-2, -1, 5}, nidx(w));
    assertArrayEquals(new double[]{2, 1, 5}, cof(w));

    // With code: equal indexes join their codes under a sum of two.
    Expr.Rec c = rec(new int[]{1}, false, true);
    // Index 4 appears twice, with codes [1 0] and [2 5]; index 1 has the constant code [2 3].
    c.nz(4, 2); c.atom(1, 0); c.nz(1, 3); c.atom(2, 3); c.nz(4, 5); c.atom(2, 5);
    c.elem(0);
    w = run(new ExprCompress(new Given(c)));
    assertArrayEquals(new long[]{1, 4}, nidx(w));
    assertArrayEquals(new double[]{3, 7}, cof(w));
    // Index 1 keeps [2]; index 4 becomes [1][2][8], whose cconst for the sum is 2. Its cof of 7 is
    // the old coefficients 2 plus 5.
    assertArrayEquals(new int[]{2, 1, 2, 8}, code(w));
    assertEquals(10, value(w, 1, new double[]{5}));
  }

  @Test
  void optimizeCodeFoldsConstantCode() {
    Expr.Rec r = rec(new int[]{2}, false, true);
    // The first nonzero's code is the constant product 3*4. The second is parameter 0 times 2,
    // which cannot be folded.
    r.nz(1, 12); r.atom(2, 3); r.atom(2, 4); r.atom(5, 0);
    r.nz(2, 6); r.atom(1, 0); r.atom(2, 2); r.atom(5, 0);
    r.elem(0); r.elem(1);
    WorkStack w = run(new ExprOptimizeCode(new Given(r)));
    // The first code collapses to the single atom [2 12], shown by cconst[0] being 12; the second
    // stays [1][2][5], so with parameter 4 it gives 4*2=8.
    assertArrayEquals(new int[]{2, 1, 2, 5}, code(w));
    assertEquals(12, w.f64[w.cconst_base]);
    assertEquals(8, value(w, 1, new double[]{4}));

    Expr.Rec s = rec(new int[]{1}, false, true);
    // A record whose only code is constant loses its code entirely: ncodeatom drops to 0 and the
    // folded 12 remains in cof.
    s.nz(1, 12); s.atom(2, 3); s.atom(2, 4); s.atom(5, 0);
    s.elem(0);
    w = run(new ExprOptimizeCode(new Given(s)));
    assertEquals(0, w.ncodeatom);
    assertArrayEquals(new double[]{12}, cof(w));
  }

  @Test
  void denseFillsEmptyElements() {
    Expr.Rec r = rec(new int[]{3}, true, false);
    // One nonzero sits at position 1 of a length-3 sparse record; the dense form gives positions 0
    // and 2 empty element ranges.
    r.nz(4, 1); r.elem(1);
    WorkStack w = run(new ExprDense(new Given(r)));
    assertFalse(w.hassp);
    assertArrayEquals(new int[]{0, 0, 1, 1}, ptr(w));
    assertArrayEquals(new long[]{4}, nidx(w));
  }

  @Test
  void denseTrilKeepsLowerTriangleInRowMajorOrder() {
    Expr.Rec r = rec(new int[]{3, 3}, false, false);
    // Element p of the 3x3 matrix holds index p+1, so each surviving index shows which position
    // was kept.
    for (int p = 0; p < 9; ++p) { r.nz(p + 1, 1); r.elem(p); }
    WorkStack w = run(new ExprDenseTril(0, 1, new Given(r)));
    assertTrue(w.hassp);
    // The kept positions are those with column at most row, in row-major order: (0,0)=0, (1,0)=3,
    // (1,1)=4, (2,0)=6, (2,1)=7 and (2,2)=8.
    assertArrayEquals(new long[]{0, 3, 4, 6, 7, 8}, sp(w));
    assertArrayEquals(new long[]{1, 4, 5, 7, 8, 9}, nidx(w));

    Expr.Rec s = rec(new int[]{2, 2}, true, false);
    // Only position 2, which is (1,0), is present, yet every lower-triangle position appears; 0
    // and 3 get empty ranges.
    s.nz(1, 1); s.elem(2);
    w = run(new ExprDenseTril(0, 1, new Given(s)));
    assertArrayEquals(new long[]{0, 2, 3}, sp(w));
    assertArrayEquals(new int[]{0, 0, 1, 1}, ptr(w));
  }

  @Test
  void symmetrizeHalvesMirroredEntries() {
    Expr.Rec r = rec(new int[]{2, 2}, true, false);
    // Position 1 is (0,1) with 2*x1, and position 2 is (1,0) with 4*x2.
    r.nz(1, 2); r.elem(1); r.nz(2, 4); r.elem(2);
    WorkStack w = run(new ExprSymmetrize(0, 1, new Given(r)));
    assertArrayEquals(new long[]{1, 2}, sp(w));
    // Each off-diagonal element becomes half its own term plus half its mirror's: position 1 is
    // 1*x1 + 2*x2, and position 2 is the same pair in the opposite order.
    assertArrayEquals(new long[]{1, 2, 2, 1}, nidx(w));
    assertArrayEquals(new double[]{1, 2, 2, 1}, cof(w));
  }

  @Test
  void parameterTimesExpressionCarriesCode() {
    Expr.Rec r = rec(new int[]{2}, false, false);
    r.nz(3, 2); r.elem(0); r.nz(4, 5); r.elem(1);
    Expression x = new Given(r);
    // Parameter 1 currently holds 3, so the products' cofs are 3*2=6 and 3*5=15.
    Param p = new Param(1, 3);
    WorkStack w = run(Expr.mul(p, x));
    assertArrayEquals(new double[]{6, 15}, cof(w));
    // Index 0 is a placeholder; only parameter 1 is read by the code.
    double[] param_value = {0, 3};
    assertEquals(6, value(w, 0, param_value));
    assertEquals(15, value(w, 1, param_value));

    // p*x + 2*x: one nonzero per element whose code gives (p + 2)*x once merged.
    w = run(new ExprCompress(Expr.add(Expr.mul(p, x), Expr.mul(2, x))));
    assertArrayEquals(new long[]{3, 4}, nidx(w));
    // After merging, each cof is (3+2) times the coefficient of x: 10 and 25.
    assertArrayEquals(new double[]{10, 25}, cof(w));
    param_value[1] = 7;
    // Changing the parameter to 7 without re-evaluating gives (7+2)*2=18 and (7+2)*5=45, so the
    // code still encodes p+2 after the merge.
    assertEquals(18, value(w, 0, param_value));
    assertEquals(45, value(w, 1, param_value));
  }
}
