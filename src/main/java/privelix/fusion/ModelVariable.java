package privelix.fusion;

/**
 * Base of every variable. nidx holds one native index per element (row-major): a task variable
 * index, -(k+1) for position k of the semidefinite element map, or 0 for an element outside the
 * sparsity pattern (0 is the fixed "one" variable, never part of a user variable).
 */
public abstract class ModelVariable implements Variable, Cloneable {
  protected Model model;
  protected final String name;
  /** Block id; negative for semidefinite variables, which the model refuses to remove. */
  protected final long id;
  protected final int[] shape;
  /** Ascending linear positions of the stored elements; null when all are stored. */
  protected final long[] sp;
  protected final long[] nidx;

  protected ModelVariable(Model model, String name, long id, int[] shape, long[] sp, long[] nidx) {
    this.model = model; this.name = name; this.id = id; this.shape = shape; this.sp = sp; this.nidx = nidx;
  }

  /** For variables over task variables: sub[k] is the task variable of stored element k. */
  protected ModelVariable(Model model, String name, long id, int[] shape, long[] sp, int[] sub) {
    // nidx spans every element and starts zero-filled, so unstored elements read 0.
    this(model, name, id, shape, sp, new long[(int)Set.size(shape)]);
    // pos(k) places stored element k at its linear position. For example, sp {1,4} puts sub[1] at
    // nidx[4].
    for (int k = 0; k < numInst(); ++k) nidx[(int)pos(k)] = sub[k];
  }

  /** Linear position of stored element k. */
  private long pos(int k) { return sp == null ? k : sp[k]; }

  public ModelVariable clone(Model m) {
    try {
      // Shallow clone: nidx, sp and shape are shared, and only the model is replaced.
      ModelVariable v = (ModelVariable)super.clone();
      v.model = m;
      return v;
    } catch (CloneNotSupportedException e) { throw new UnexpectedError(e.toString()); }
  }

  public int[] getShape() { return shape; }
  /**
   * Counts all elements, while numInst counts only the stored ones.
   */
  public long getSize() { return nidx.length; }
  public int numInst() { return sp == null ? nidx.length : sp.length; }

  public void inst(int offset, long[] out) {
    // out needs numInst() entries from offset on.
    for (int k = 0; k < numInst(); ++k) out[offset+k] = nidx[(int)pos(k)];
  }

  public void inst(int spoffset, long[] spout, int offset, long[] out) {
    for (int k = 0; k < numInst(); ++k) { spout[spoffset+k] = pos(k); out[offset+k] = nidx[(int)pos(k)]; }
  }

  /** One nonzero with coefficient 1.0 per stored element; a sparse record when sp is set. */
  public void eval(WorkStack rs, WorkStack ws, WorkStack xs) {
    int n = numInst();
    // nnz equals nelem because each stored element has one term and there are no code atoms.
    rs.alloc_expr(shape.length, n, n, sp != null, 0);
    int[] i32 = rs.i32; long[] i64 = rs.i64; double[] f64 = rs.f64;
    for (int d = 0; d < shape.length; ++d) i32[rs.shape_base+d] = shape[d];
    for (int k = 0; k < n; ++k) {
      // ptr[k+1] = k+1, so element k owns exactly nonzero k.
      i32[rs.ptr_base+k+1] = k+1;
      if (sp != null) i64[rs.sp_base+k] = sp[k];
      // For semidefinite variables these are the negative map indexes.
      i64[rs.nidxs_base+k] = nidx[(int)pos(k)];
      f64[rs.cof_base+k] = 1.0;
    }
  }

  public double[] level() throws SolutionError {
    double[] r = new double[nidx.length];
    model.getVariableValues(true, nidx, r, 0);
    return r;
  }

  public double[] dual() throws SolutionError {
    double[] r = new double[nidx.length];
    model.getVariableValues(false, nidx, r, 0);
    return r;
  }

  public void setLevel(double[] values) {
    // Elements outside the pattern get -1, which the model skips (0 would set the "one" variable).
    long[] s = nidx.clone();
    for (int k = 0; k < s.length; ++k) if (s[k] == 0) s[k] = -1;
    model.setVariableValues(true, s, values);
  }

  public void remove() { model.removeVariableBlock(id); }
  public void makeInteger() { model.make_integer(nidx); }
  public void makeContinuous() { model.make_continuous(nidx); }

  /** A scalar view of element i; an element outside the pattern is a sparse scalar with no entry. */
  public Expression index(int i) {
    // The subclass is anonymous because ModelVariable is abstract. The view shares model, name and
    // id with this variable.
    return new ModelVariable(model, name, id, new int[0], nidx[i] == 0 ? new long[0] : null, new long[] {nidx[i]}) {};
  }

  /** Appends e.g. x[1,0] for stored element k, or x for a scalar. */
  public void elementName(long k, Utils.StringBuffer sb) {
    long p = pos((int)k);
    long[] ix = new long[shape.length];
    // The last axis varies fastest. For example, shape {2,3} and p=4 give [1,1].
    for (int d = shape.length-1; d >= 0; --d) { ix[d] = p % shape[d]; p /= shape[d]; }
    sb.a(name);
    if (shape.length == 0) return;
    sb.a("[");
    for (int d = 0; d < ix.length; ++d) { if (d > 0) sb.a(","); sb.a(ix[d]); }
    sb.a("]");
  }

  /** Names the task variables of the stored elements; semidefinite variables (id < 0) have none. */
  public void flushNames() {
    // A negative id holds negative map positions, not task variables, so there is nothing to name.
    if (name.length() == 0 || id < 0) return;
    int[] sub = new int[numInst()];
    // Narrowed to int; only reached when id >= 0, where nidx holds task variable indexes.
    for (int k = 0; k < sub.length; ++k) sub[k] = (int)nidx[(int)pos(k)];
    model.varnames(sub, name, shape, sp);
  }
}
