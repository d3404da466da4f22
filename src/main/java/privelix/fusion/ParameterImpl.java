/*
 * Presents a block of model parameters as an expression. setValue and getValue go through the
 * model by paridx, and eval reads the current values when it runs, so each evaluation writes a
 * record whose cof matches the latest values while its code still names the parameter to reread
 * later.
 */
package privelix.fusion;

/** A parameter: element k is one nonzero on x0 with code [1 paridx[k]] and cof its current value. */
public class ParameterImpl implements Parameter {
  private final Model model;
  private final int[] shape;
  private final long[] sparsity;
  private final int[] paridx;

  public ParameterImpl(Model model, int[] shape, long[] sparsity, int[] paridx) {
    this.model = model; this.shape = shape; this.sparsity = sparsity; this.paridx = paridx;
  }

  /**
   * The copy shares the shape, sparsity and paridx arrays with this one and is bound to m.
   */
  public Parameter clone(Model m) { return new ParameterImpl(m, shape, sparsity, paridx); }
  public void setValue(double[] values) { model.setParameterValue(paridx, values); }
  public double[] getValue() { return model.getParameterValue(paridx); }
  public int[] getShape() { return shape; }
  public long getSize() { return Set.size(shape); }

  public void eval(WorkStack rs, WorkStack ws, WorkStack xs) {
    int n = paridx.length;
    double[] value = model.getParameterValue(paridx);
    // ncodeatom is n, one atom per nonzero, so nonzero k's code is exactly the single atom set
    // below.
    rs.alloc_expr(shape.length, n, n, sparsity != null, n);
    int[] i32 = rs.i32; long[] i64 = rs.i64; double[] f64 = rs.f64;
    for (int d = 0; d < shape.length; ++d) i32[rs.shape_base+d] = shape[d];
    for (int k = 0; k < n; ++k) {
      i32[rs.ptr_base+k+1] = k+1;
      if (sparsity != null) i64[rs.sp_base+k] = sparsity[k];
      // Native index 0 is the fixed "one" variable, so each term is just its parameter value.
      i64[rs.nidxs_base+k] = 0;
      f64[rs.cof_base+k] = value[k];
      i32[rs.codeptr_base+k+1] = k+1;
      i32[rs.code_base+k] = 1;
      // The parameter index is stored as a double constant; value in ExprTest casts it back to
      // int.
      f64[rs.cconst_base+k] = paridx[k];
    }
  }
}
