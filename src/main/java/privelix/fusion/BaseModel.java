/*
 * Wraps one optimizer Task that the constructor creates and names. The protected task_* methods
 * turn the model's batched data (bound lists, sparse rows, cones, symmetric matrices, element
 * names) into one Task call per element, and the static env_* methods set process-wide license
 * fields on Env. task_solve clears the solution caches, runs the optimizer and translates its
 * result codes into ProblemStatus and SolutionStatus values. After dispose the task is null, so
 * any later task_* call throws NullPointerException.
 */
package privelix.fusion;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Arrays;
import privelix.DataCallback;
import privelix.Env;
import privelix.Progress;
import privelix.Task;

/**
 * The model's link to the optimizer task: the task_* and env_* calls Model makes, and the solution
 * caches rebuilt after each solve.
 */
public abstract class BaseModel {
  /**
   * Stands in for the missing side of a bound in bounds().
   */
  private static final double INF = Double.POSITIVE_INFINITY;

  /**
   * The task that every task_* call acts on; each model, including a copy, owns its own.
   */
  private Task task;
  /**
   * Solution caches read by subclasses; task_solve nulls all three and then fills either sol_itg
   * (integer result) or sol_itr, never sol_bas.
   */
  protected SolutionStruct sol_itr, sol_bas, sol_itg;

  public BaseModel(String name, String licfile) {
    task = new Task();
    task.puttaskname(name);
    // An empty licfile leaves the path unchanged; otherwise the static Env field changes for every
    // model in the process.
    if (licfile.length() > 0) Env.licensePath = licfile;
  }

  /** A copy of m's task; the solution caches are shared, since a solve replaces them rather than changing them. */
  public BaseModel(BaseModel m) {
    task = new Task(m.task);
    sol_itr = m.sol_itr;
    sol_bas = m.sol_bas;
    sol_itg = m.sol_itg;
  }

  public void dispose() {
    // Drops the task, so the model cannot be used after this call.
    task = null;
    sol_itr = sol_bas = sol_itg = null;
  }

  protected Task task_get() { return task; }

  /**
   * These write static Env fields, so they take effect for all models, not just this one.
   */
  protected static void env_putlicensecode(int[] code)  { Env.licenseCode = code; }
  protected static void env_putlicensepath(String path) { Env.licensePath = path; }
  protected static void env_putlicensewait(boolean w)   { Env.licenseWait = w; }
  protected static String env_getversion()               { return Env.VERSION; }

  protected int task_numvar()    { return task.numvar(); }
  protected int task_numcon()    { return task.numcon(); }
  protected int task_numcone()   { return task.numcone(); }
  protected int task_numbarvar() { return task.numbarvar(); }

  protected void task_append_var(int num)          { task.appendvars(num); }
  protected void task_append_con(int num)          { task.appendcons(num); }
  protected void task_append_zerocones(int num)    { task.appendcones(num); }
  protected void task_append_barvar(int dim, int num) { task.appendbarvars(dim, num); }

  // Bounds: a null array means no bound on that side.
  private void bounds(boolean con, int[] sub, double[] lower, double[] upper) {
    // Only sub.length drives the loop, so non-null bound arrays need at least that many entries.
    // Example: lower null, upper {5} gives (-inf, 5), an upper bound only.
    for (int k = 0; k < sub.length; ++k) {
      double l = lower == null ? -INF : lower[k], u = upper == null ? INF : upper[k];
      if (con) task.putconbound(sub[k], l, u);
      else     task.putvarbound(sub[k], l, u);
    }
  }

  protected void task_var_putboundlist_fr(int[] sub)                   { bounds(false, sub, null, null); }
  protected void task_var_putboundlist_lo(int[] sub, double[] b)       { bounds(false, sub, b, null); }
  protected void task_var_putboundlist_up(int[] sub, double[] b)       { bounds(false, sub, null, b); }
  /**
   * Passing the same array as both sides makes lower equal upper, which fixes the value.
   */
  protected void task_var_putboundlist_fx(int[] sub, double[] b)       { bounds(false, sub, b, b); }
  protected void task_var_putboundlist_ra(int[] sub, double[] lb, double[] ub) { bounds(false, sub, lb, ub); }
  protected void task_con_putboundlist_fr(int[] sub)                   { bounds(true, sub, null, null); }
  protected void task_con_putboundlist_lo(int[] sub, double[] b)       { bounds(true, sub, b, null); }
  protected void task_con_putboundlist_up(int[] sub, double[] b)       { bounds(true, sub, null, b); }
  protected void task_con_putboundlist_fx(int[] sub, double[] b)       { bounds(true, sub, b, b); }
  protected void task_con_putboundlist_ra(int[] sub, double[] lb, double[] ub) { bounds(true, sub, lb, ub); }

  /**
   * putvartype with true marks a variable integer, and with false continuous.
   */
  protected void task_var_putintlist(int[] sub)  { for (int j : sub) task.putvartype(j, true); }
  protected void task_var_putcontlist(int[] sub) { for (int j : sub) task.putvartype(j, false); }

  protected void task_var_name(int j, String name)  { task.putvarname(j, name); }
  protected void task_cone_name(int k, String name) { task.putconename(k, name); }
  protected void task_putobjectivename(String name) { task.putobjname(name); }

  protected void task_format_var_names(int[] sub, String name, int[] shape, long[] sp) {
    // With sp null, element k sits at position k (dense order). Otherwise sp[k] gives its
    // row-major position in shape.
    for (int k = 0; k < sub.length; ++k) task.putvarname(sub[k], elementName(name, shape, sp == null ? k : sp[k]));
  }

  protected void task_format_con_names(int[] sub, String name, int[] shape, long[] sp) {
    for (int k = 0; k < sub.length; ++k) task.putconname(sub[k], elementName(name, shape, sp == null ? k : sp[k]));
  }

  /** name[i,j,...] for row-major position p in shape; just name for a scalar. */
  private static String elementName(String name, int[] shape, long p) {
    // A zero-dimensional shape is a scalar and gets the bare name.
    if (shape.length == 0) return name;
    String index = "]";
    // Peels indexes from the last axis to the first. Example: shape {2,3}, p=4 gives 4%3=1 and
    // p=1, then 1%2=1, so the result is name[1,1].
    for (int d = shape.length - 1; d >= 0; --d) {
      index = (d > 0 ? "," : "[") + p % shape[d] + index;
      p /= shape[d];
    }
    return name + index;
  }

  /** Row rows[r]'s linear part becomes sub/val[ptr[r], ptr[r+1]). */
  protected void task_putarowlist(int[] rows, long[] ptr, int[] sub, double[] val) {
    // ptr needs rows.length+1 nondecreasing offsets that fit in an int. Example: ptr {0,2,5} gives
    // row 0 entries 0..1 and row 1 entries 2..4.
    for (int r = 0; r < rows.length; ++r)
      task.putarow(rows[r], Arrays.copyOfRange(sub, (int) ptr[r], (int) ptr[r + 1]), Arrays.copyOfRange(val, (int) ptr[r], (int) ptr[r + 1]));
  }

  protected void task_putaijlist(int[] subi, int[] subj, double[] val, int num) {
    // num, not the array lengths, bounds the loop, so each array needs at least num entries.
    for (int k = 0; k < num; ++k) task.putaij(subi[k], subj[k], val[k]);
  }

  protected void task_cleararowlist(int[] rows) { for (int i : rows) task.clearrow(i); }
  protected void task_clearacollist(int[] cols) { for (int j : cols) task.clearcol(j); }

  protected void task_putclist(int[] sub, double[] val) {
    for (int k = 0; k < sub.length; ++k) task.putcj(sub[k], val[k]);
  }

  protected void task_putobjective(boolean maximize, int[] sub, double[] val, double cfix) {
    task.putobjective(maximize, sub, val, cfix);
  }

  protected void task_putbarc(int[] barvar, int[] subi, int[] subj, double[] val) {
    for (int k = 0; k < barvar.length; ++k) task.putbarcentry(barvar[k], subi[k], subj[k], val[k]);
  }

  // Cones: cone coneidx[k] gets members[k*conesize, (k+1)*conesize).
  private void cones(int type, int[] coneidx, int conesize, int numcones, int[] members, double[] alpha) {
    // Example: with conesize 3, cone k=1 takes members[3..6). A null alpha gives 0.0, which is
    // what the non-power cone types pass.
    for (int k = 0; k < numcones; ++k)
      task.putcone(coneidx[k], type, alpha == null ? 0.0 : alpha[k], Arrays.copyOfRange(members, k * conesize, (k + 1) * conesize));
  }

  protected void task_put_quadcones(int[] coneidx, int conesize, int numcones, int[] members)  { cones(Task.QUAD, coneidx, conesize, numcones, members, null); }
  protected void task_put_rquadcones(int[] coneidx, int conesize, int numcones, int[] members) { cones(Task.RQUAD, coneidx, conesize, numcones, members, null); }
  protected void task_put_pexpcones(int[] coneidx, int conesize, int numcones, int[] members)  { cones(Task.PEXP, coneidx, conesize, numcones, members, null); }
  protected void task_put_dexpcones(int[] coneidx, int conesize, int numcones, int[] members)  { cones(Task.DEXP, coneidx, conesize, numcones, members, null); }
  protected void task_put_ppowcones(int[] coneidx, int conesize, int numcones, int[] members, double[] alpha) { cones(Task.PPOW, coneidx, conesize, numcones, members, alpha); }
  protected void task_put_dpowcones(int[] coneidx, int conesize, int numcones, int[] members, double[] alpha) { cones(Task.DPOW, coneidx, conesize, numcones, members, alpha); }

  /**
   * Clears each cone by writing type 0 with no members.
   */
  protected void task_clear_cones(int[] coneidx) { for (int k : coneidx) task.putcone(k, 0, 0.0, new int[0]); }

  /** Appends dims.length symmetric matrices, matrix k with the next nz[k] entries; returns their indexes. */
  protected long[] task_appendsymmatlist(int[] dims, long[] nz, int[] subi, int[] subj, double[] val) {
    long[] idx = new long[dims.length];
    // p is the running offset into the flat arrays and moves by nz[k] after each matrix. Example:
    // nz {2,3} gives matrix 0 entries 0..1 and matrix 1 entries 2..4.
    for (int k = 0, p = 0; k < dims.length; p += (int) nz[k++])
      idx[k] = task.appendsymmat(dims[k], Arrays.copyOfRange(subi, p, p + (int) nz[k]),
          Arrays.copyOfRange(subj, p, p + (int) nz[k]), Arrays.copyOfRange(val, p, p + (int) nz[k]));
    return idx;
  }

  /** Row rows[r]'s semidefinite terms become terms ptr[r]..ptr[r+1]: barvar barvars[t], matrix symbeg+t. */
  protected void task_putbararowlist(int[] rows, long[] ptr, int[] barvars, int symbeg) {
    for (int r = 0; r < rows.length; ++r) {
      int first = (int) ptr[r], last = (int) ptr[r + 1];
      long[] mats = new long[last - first];
      // The matrix index comes from the global term position t, so the terms and the matrices
      // appended from symbeg must be in the same order. Example: ptr {0,1,3} with symbeg 10 gives
      // row 0 matrix 10 and row 1 matrices 11 and 12.
      for (int t = first; t < last; ++t) mats[t - first] = symbeg + t;
      task.putbararow(rows[r], Arrays.copyOfRange(barvars, first, last), mats);
    }
  }

  protected void task_putbaraijlist(int[] rows, int[] barvars, long[] mats) {
    for (int k = 0; k < rows.length; ++k) task.putbaraij(rows[k], barvars[k], mats[k]);
  }

  protected void task_putxx_slice(SolutionType which, int first, int last, double[] xx) {
    // Integer maps to ITG and Basic to BAS; any other SolutionType maps to ITR.
    task.putxxslice(which == SolutionType.Integer ? Task.ITG : which == SolutionType.Basic ? Task.BAS : Task.ITR, first, last, xx);
  }

  protected void task_write(String file) {
    // Rethrows IOException unchecked, so callers need no throws clause.
    try { task.write(file); }
    catch (IOException e) { throw new UncheckedIOException(e); }
  }

  protected int    task_get_iinf(String name)  { return task.getintinf(name); }
  protected long   task_get_liinf(String name) { return task.getlintinf(name); }
  protected double task_get_dinf(String name)  { return task.getdouinf(name); }

  protected void task_setCallbackHandler(Progress p)         { task.setprogress(p); }
  protected void task_setDataCallbackHandler(DataCallback d) { task.setdatacallback(d); }
  protected void task_setLogHandler(Writer w)                { task.setlog(w); }
  protected void task_break_solve()                          { task.breaksolve(); }
  protected void task_putoptserver_host(String host)         { task.putoptserverhost(host); }

  /** Solves (remotely when remote with a host, or when a server host is set), then rebuilds the caches. */
  protected void task_solve(boolean remote, String host, String key) throws OptimizeError {
    // Clearing first means a failed optimize leaves no earlier solution readable.
    sol_itr = sol_bas = sol_itg = null;
    // When remote is false, an empty host is passed; the key is passed either way.
    try { task.optimize(remote ? host : "", key); }
    catch (Exception e) { throw new OptimizeError("Solve failed: " + e); }
    Task.Result r = task.result();
    SolutionStruct s = new SolutionStruct();
    // Result codes other than the three listed map to Unknown.
    s.probstatus = r.prosta == Task.PRO_FEASIBLE ? ProblemStatus.PrimalAndDualFeasible
        : r.prosta == Task.PRO_PRIM_INFEAS ? ProblemStatus.PrimalInfeasible
        : r.prosta == Task.PRO_DUAL_INFEAS ? ProblemStatus.DualInfeasible : ProblemStatus.Unknown;
    s.pstatus = r.solsta == Task.SOL_OPTIMAL ? SolutionStatus.Optimal
        : r.solsta == Task.SOL_FEASIBLE ? SolutionStatus.Feasible : SolutionStatus.Unknown;
    // An integer result has no dual, so its dual status is Undefined; otherwise it mirrors the
    // primal status.
    s.dstatus = r.integer ? SolutionStatus.Undefined : s.pstatus;
    s.pobj = r.pobj; s.dobj = r.dobj;
    s.xx = r.xx; s.xc = r.xc; s.y = r.y; s.slc = r.slc; s.suc = r.suc; s.slx = r.slx; s.sux = r.sux; s.snx = r.snx;
    // yx[j] = slx[j] - sux[j] + snx[j], and sux and snx must be at least as long as slx. Example:
    // 2, 0.5 and 0 give 1.5.
    if (r.slx != null) {
      s.yx = new double[r.slx.length];
      for (int j = 0; j < s.yx.length; ++j) s.yx[j] = r.slx[j] - r.sux[j] + r.snx[j];
    }
    // The per-matrix arrays are flattened in matrix order into one array.
    s.barx = concat(r.barx);
    s.bars = concat(r.bars);
    if (r.integer) sol_itg = s;
    else           sol_itr = s;
  }

  private static double[] concat(double[][] parts) {
    // Null input gives null; an empty list of parts gives an empty array.
    if (parts == null) return null;
    int n = 0;
    for (double[] p : parts) n += p.length;
    double[] all = new double[n];
    // n is reused as the write offset for the copy pass.
    n = 0;
    for (double[] p : parts) { System.arraycopy(p, 0, all, n, p.length); n += p.length; }
    return all;
  }
}
