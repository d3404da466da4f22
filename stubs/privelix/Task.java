package privelix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Arrays;

/*
 * Stand-in for the optimizer library's task (not the real library): it stores the problem
 * (variables, constraints, cones, semidefinite variables, symmetric matrices, objective, names,
 * solver parameters), solves it with the stand-in Solver here or on an OptServer over HTTP, keeps
 * the results of the last solve, and writes the problem to a plain text file.
 */
public class Task {
  // Cone types (0: no cone), problem and solution statuses: the Solver's codes
  public static final int QUAD = Solver.QUAD, RQUAD = Solver.RQUAD, PEXP = Solver.PEXP,
      DEXP = Solver.DEXP, PPOW = Solver.PPOW, DPOW = Solver.DPOW;
  public static final int PRO_FEASIBLE = Solver.PRO_FEASIBLE, PRO_PRIM_INFEAS = Solver.PRO_PRIM_INFEAS,
      PRO_DUAL_INFEAS = Solver.PRO_DUAL_INFEAS, SOL_OPTIMAL = Solver.SOL_OPTIMAL, SOL_FEASIBLE = Solver.SOL_FEASIBLE;
  // Solution types of an initial solution
  public static final int ITR = 0, BAS = 1, ITG = 2;
  private static final String[] CONETYPES = {"none", "quad", "rquad", "pexp", "dexp", "ppow", "dpow"};
  private static final double INF = Double.POSITIVE_INFINITY;
  private static final Solver DEFAULTS = new Solver();

  /** The problem: what a copy duplicates and a remote solve sends. Arrays grow by doubling. */
  static class Store implements Serializable {
    String name = "", objname = "";
    int numvar, numcon, numcone, numbarvar, numsym, numbarc;
    double[] blx = {}, bux = {}, c = {};
    boolean[] isint = {};
    String[] varname = {}, conname = {}, conename = {};
    double[] blc = {}, buc = {};
    int[][] asub = {};            // per row: linear part
    double[][] aval = {};
    int[][] barasub = {};         // per row: semidefinite terms, barvar and symmetric matrix
    long[][] baramat = {};
    int[] conetype = {};          // per cone: 0 when there is none
    double[] conealpha = {};
    int[][] conemembers = {};
    int[] bardim = {};
    int[] symdim = {};            // symmetric matrices: lower-triangle entries
    int[][] symi = {}, symj = {};
    double[][] symval = {};
    int[] barcsub = {}, barci = {}, barcj = {};  // objective semidefinite entries
    double[] barcval = {};
    double cfix;
    boolean maximize;
    double[][] xxinit = new double[3][];         // per solution type, or null
    int maxiter = DEFAULTS.maxiter, maxnodes = DEFAULTS.maxnodes;
    double relgap = DEFAULTS.relgap;
  }

  /** Results of the last solve: the Solver's outputs, and the time taken. */
  public static class Result implements Serializable {
    public int prosta, solsta, iter, nodes;
    public boolean integer;
    public double[] xx, xc, y, slc, suc, slx, sux, snx;
    public double[][] barx, bars;
    public double pobj, dobj, time;
  }

  Store s = new Store();
  Result result = new Result();
  private Progress progress;
  private DataCallback datacallback;
  private Writer logwriter;
  private String serverhost = "";
  private volatile boolean breakflag;

  public Task() { }

  /** A deep copy of t's problem, parameters and results; callbacks and log are not copied. */
  public Task(Task t) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      send(bytes, t.s);
      s = (Store) read(new ByteArrayInputStream(bytes.toByteArray()));
    } catch (IOException e) { throw new UncheckedIOException(e); }
    result = t.result;
    serverhost = t.serverhost;
  }

  public int numvar()    { return s.numvar; }
  public int numcon()    { return s.numcon; }
  public int numcone()   { return s.numcone; }
  public int numbarvar() { return s.numbarvar; }

  private static int grown(int need, int length) { return Math.max(need, 2 * length); }

  /** Appends free continuous variables. */
  public void appendvars(int num) {
    int n = s.numvar + num;
    if (n > s.blx.length) {
      int cap = grown(n, s.blx.length);
      s.blx = Arrays.copyOf(s.blx, cap); s.bux = Arrays.copyOf(s.bux, cap); s.c = Arrays.copyOf(s.c, cap);
      s.isint = Arrays.copyOf(s.isint, cap); s.varname = Arrays.copyOf(s.varname, cap);
    }
    Arrays.fill(s.blx, s.numvar, n, -INF);
    Arrays.fill(s.bux, s.numvar, n, INF);
    s.numvar = n;
  }

  /** Appends free empty constraints. */
  public void appendcons(int num) {
    int n = s.numcon + num;
    if (n > s.blc.length) {
      int cap = grown(n, s.blc.length);
      s.blc = Arrays.copyOf(s.blc, cap); s.buc = Arrays.copyOf(s.buc, cap); s.conname = Arrays.copyOf(s.conname, cap);
      s.asub = Arrays.copyOf(s.asub, cap); s.aval = Arrays.copyOf(s.aval, cap);
      s.barasub = Arrays.copyOf(s.barasub, cap); s.baramat = Arrays.copyOf(s.baramat, cap);
    }
    for (int i = s.numcon; i < n; ++i) {
      putconbound(i, -INF, INF);
      clearrow(i);
    }
    s.numcon = n;
  }

  /** Appends cone slots holding no cone. */
  public void appendcones(int num) {
    int n = s.numcone + num;
    if (n > s.conetype.length) {
      int cap = grown(n, s.conetype.length);
      s.conetype = Arrays.copyOf(s.conetype, cap); s.conealpha = Arrays.copyOf(s.conealpha, cap);
      s.conemembers = Arrays.copyOf(s.conemembers, cap); s.conename = Arrays.copyOf(s.conename, cap);
    }
    s.numcone = n;
  }

  /** Appends num semidefinite variables of dimension dim. */
  public void appendbarvars(int dim, int num) {
    int n = s.numbarvar + num;
    if (n > s.bardim.length) s.bardim = Arrays.copyOf(s.bardim, grown(n, s.bardim.length));
    Arrays.fill(s.bardim, s.numbarvar, n, dim);
    s.numbarvar = n;
  }

  /** Appends the symmetric dim x dim matrix with lower-triangle entries (subi, subj, val); returns its index. */
  public long appendsymmat(int dim, int[] subi, int[] subj, double[] val) {
    int k = s.numsym;
    if (k == s.symdim.length) {
      int cap = grown(k + 1, k);
      s.symdim = Arrays.copyOf(s.symdim, cap); s.symi = Arrays.copyOf(s.symi, cap);
      s.symj = Arrays.copyOf(s.symj, cap); s.symval = Arrays.copyOf(s.symval, cap);
    }
    s.symdim[k] = dim; s.symi[k] = subi; s.symj[k] = subj; s.symval[k] = val;
    s.numsym = k + 1;
    return k;
  }

  public void putvarbound(int j, double lower, double upper) { s.blx[j] = lower; s.bux[j] = upper; }
  public void putconbound(int i, double lower, double upper) { s.blc[i] = lower; s.buc[i] = upper; }
  public void putvartype(int j, boolean integer)             { s.isint[j] = integer; }
  public void putvarname(int j, String name)                 { s.varname[j] = name; }
  public void putconname(int i, String name)                 { s.conname[i] = name; }
  public void putconename(int k, String name)                { s.conename[k] = name; }
  public void putobjname(String name)                        { s.objname = name; }
  public void puttaskname(String name)                       { s.name = name; }

  /** Replaces row i's linear part. */
  public void putarow(int i, int[] sub, double[] val) { s.asub[i] = sub; s.aval[i] = val; }

  /** Sets the coefficient of variable j in row i. */
  public void putaij(int i, int j, double v) {
    int[] sub = s.asub[i];
    int k = 0;
    while (k < sub.length && sub[k] != j) ++k;
    if (k == sub.length) {
      s.asub[i] = Arrays.copyOf(sub, k + 1); s.asub[i][k] = j;
      s.aval[i] = Arrays.copyOf(s.aval[i], k + 1);
    }
    s.aval[i][k] = v;
  }

  /** Replaces row i's semidefinite terms: barvar barvars[t] with symmetric matrix mats[t]. */
  public void putbararow(int i, int[] barvars, long[] mats) { s.barasub[i] = barvars; s.baramat[i] = mats; }

  /** Sets the matrix of row i's term on barvar. */
  public void putbaraij(int i, int barvar, long mat) {
    int[] sub = s.barasub[i];
    int k = 0;
    while (k < sub.length && sub[k] != barvar) ++k;
    if (k == sub.length) {
      s.barasub[i] = Arrays.copyOf(sub, k + 1); s.barasub[i][k] = barvar;
      s.baramat[i] = Arrays.copyOf(s.baramat[i], k + 1);
    }
    s.baramat[i][k] = mat;
  }

  /** Empties row i: linear part and semidefinite terms. */
  public void clearrow(int i) {
    putarow(i, new int[0], new double[0]);
    putbararow(i, new int[0], new long[0]);
  }

  /** Removes variable j from every row. */
  public void clearcol(int j) {
    for (int i = 0; i < s.numcon; ++i) {
      int[] sub = s.asub[i];
      double[] val = s.aval[i];
      int n = 0;
      for (int k = 0; k < sub.length; ++k)
        if (sub[k] != j) { sub[n] = sub[k]; val[n++] = val[k]; }
      putarow(i, Arrays.copyOf(sub, n), Arrays.copyOf(val, n));
    }
  }

  /** Cone k becomes one of the given type (0: none) over members, alpha for power cones. */
  public void putcone(int k, int type, double alpha, int[] members) {
    s.conetype[k] = type; s.conealpha[k] = alpha; s.conemembers[k] = members;
  }

  public void putcj(int j, double v) { s.c[j] = v; }

  /** Replaces the objective: sense, linear part and constant; its semidefinite entries are cleared. */
  public void putobjective(boolean maximize, int[] sub, double[] val, double cfix) {
    Arrays.fill(s.c, 0.0);
    for (int k = 0; k < sub.length; ++k) s.c[sub[k]] += val[k];
    s.maximize = maximize;
    s.cfix = cfix;
    s.numbarc = 0;
  }

  /** Adds v at lower-triangle entry (i, j) of barvar's objective matrix. */
  public void putbarcentry(int barvar, int i, int j, double v) {
    int k = s.numbarc;
    if (k == s.barcsub.length) {
      int cap = grown(k + 1, k);
      s.barcsub = Arrays.copyOf(s.barcsub, cap); s.barci = Arrays.copyOf(s.barci, cap);
      s.barcj = Arrays.copyOf(s.barcj, cap); s.barcval = Arrays.copyOf(s.barcval, cap);
    }
    s.barcsub[k] = barvar; s.barci[k] = i; s.barcj[k] = j; s.barcval[k] = v;
    s.numbarc = k + 1;
  }

  /** Initial values of variables first..last-1 for solution type whichsol (ITR, BAS, ITG). */
  public void putxxslice(int whichsol, int first, int last, double[] xx) {
    double[] x = s.xxinit[whichsol] == null ? new double[0] : s.xxinit[whichsol];
    if (x.length < last) x = Arrays.copyOf(x, last);
    System.arraycopy(xx, 0, x, first, last - first);
    s.xxinit[whichsol] = x;
  }

  /** Sets a solver parameter: maxiter, maxnodes (int) or relgap (double), parsed from value. */
  public void putparam(String name, String value) {
    if (name.equals("maxiter"))       s.maxiter = Integer.parseInt(value);
    else if (name.equals("maxnodes")) s.maxnodes = Integer.parseInt(value);
    else if (name.equals("relgap"))   s.relgap = Double.parseDouble(value);
    else throw new IllegalArgumentException("Unknown parameter '" + name + "'");
  }

  // Info items of the last solve
  public int getintinf(String name) {
    if (name.equals("iterations")) return result.iter;
    throw new IllegalArgumentException("Unknown int info item '" + name + "'");
  }

  public long getlintinf(String name) {
    if (name.equals("nodes")) return result.nodes;
    throw new IllegalArgumentException("Unknown long info item '" + name + "'");
  }

  public double getdouinf(String name) {
    if (name.equals("time"))      return result.time;
    if (name.equals("primalObj")) return result.pobj;
    if (name.equals("dualObj"))   return result.dobj;
    throw new IllegalArgumentException("Unknown double info item '" + name + "'");
  }

  public Result result() { return result; }

  public void setprogress(Progress p)         { progress = p; }
  public void setdatacallback(DataCallback d) { datacallback = d; }
  public void setlog(Writer w)                { logwriter = w; }
  public void breaksolve()                    { breakflag = true; }
  public void putoptserverhost(String host)   { serverhost = host; }

  /** Solves here, or on the server at host (or at the one set by putoptserverhost) if there is one. */
  public void optimize(String host, String key) throws IOException {
    breakflag = false;
    if (host.length() == 0) host = serverhost;
    if (host.length() == 0) solve();
    else solveRemote(host, key);
  }

  private boolean stop(int iteration, double pobj) {
    return breakflag || progress != null && progress.progress(iteration) != 0
        || datacallback != null && datacallback.callback(iteration, pobj) != 0;
  }

  private void log(String line) {
    if (logwriter == null) return;
    try {
      logwriter.write(line + "\n");
      logwriter.flush();
    } catch (IOException e) { throw new UncheckedIOException(e); }
  }

  /** Solves with the stand-in Solver and keeps its results. */
  void solve() {
    long start = System.nanoTime();
    Solver v = new Solver() {
      boolean stop(int iteration) { return Task.this.stop(iteration, pobj); }
      void log(String line)       { Task.this.log(line); }
    };
    int n = s.numvar, m = s.numcon;
    v.n = n; v.m = m;
    v.blx = Arrays.copyOf(s.blx, n); v.bux = Arrays.copyOf(s.bux, n);
    v.c = Arrays.copyOf(s.c, n); v.isint = Arrays.copyOf(s.isint, n);
    v.blc = Arrays.copyOf(s.blc, m); v.buc = Arrays.copyOf(s.buc, m);
    v.asub = Arrays.copyOf(s.asub, m); v.aval = Arrays.copyOf(s.aval, m);
    v.cfix = s.cfix; v.maximize = s.maximize;
    v.barasub = Arrays.copyOf(s.barasub, m);
    v.baraval = new double[m][][][];
    for (int i = 0; i < m; ++i) {
      v.baraval[i] = new double[s.baramat[i].length][][];
      for (int t = 0; t < s.baramat[i].length; ++t) v.baraval[i][t] = dense((int) s.baramat[i][t]);
    }
    int numcones = 0;
    for (int k = 0; k < s.numcone; ++k) if (s.conetype[k] != 0) ++numcones;
    v.ctype = new int[numcones]; v.calpha = new double[numcones]; v.cmembers = new int[numcones][];
    for (int k = 0, p = 0; k < s.numcone; ++k)
      if (s.conetype[k] != 0) { v.ctype[p] = s.conetype[k]; v.calpha[p] = s.conealpha[k]; v.cmembers[p++] = s.conemembers[k]; }
    v.bardim = Arrays.copyOf(s.bardim, s.numbarvar);
    double[][][] cbar = new double[s.numbarvar][][];
    int numc = 0;
    for (int k = 0; k < s.numbarc; ++k) {
      int j = s.barcsub[k];
      if (cbar[j] == null) { cbar[j] = new double[s.bardim[j]][s.bardim[j]]; ++numc; }
      add(cbar[j], s.barci[k], s.barcj[k], s.barcval[k]);
    }
    v.barcsub = new int[numc]; v.barcval = new double[numc][][];
    for (int j = 0, p = 0; j < s.numbarvar; ++j)
      if (cbar[j] != null) { v.barcsub[p] = j; v.barcval[p++] = cbar[j]; }
    v.xxinit = s.xxinit[ITG] == null ? null : Arrays.copyOf(s.xxinit[ITG], n);
    v.maxiter = s.maxiter; v.maxnodes = s.maxnodes; v.relgap = s.relgap;
    v.solve();
    Result r = new Result();
    r.prosta = v.prosta; r.solsta = v.solsta; r.integer = v.integer; r.iter = v.iter; r.nodes = v.nodes;
    r.xx = v.xx; r.xc = v.xc; r.y = v.y; r.slc = v.slc; r.suc = v.suc;
    r.slx = v.slx; r.sux = v.sux; r.snx = v.snx; r.barx = v.barx; r.bars = v.bars;
    r.pobj = v.pobj; r.dobj = v.dobj;
    r.time = (System.nanoTime() - start) * 1e-9;
    result = r;
  }

  private double[][] dense(int k) {
    double[][] a = new double[s.symdim[k]][s.symdim[k]];
    for (int e = 0; e < s.symi[k].length; ++e) add(a, s.symi[k][e], s.symj[k][e], s.symval[k][e]);
    return a;
  }

  private static void add(double[][] a, int i, int j, double v) {
    a[i][j] += v;
    if (i != j) a[j][i] += v;
  }

  /** Sends the problem to the server at host with key, and takes the results back. */
  private void solveRemote(String host, String key) throws IOException {
    HttpURLConnection http = (HttpURLConnection) URI.create(host).toURL().openConnection();
    http.setRequestMethod("POST");
    http.setDoOutput(true);
    http.setRequestProperty("Key", key);
    send(http.getOutputStream(), s);
    if (http.getResponseCode() != 200)
      throw new IOException("Solve server " + host + " refused: HTTP " + http.getResponseCode());
    result = (Result) read(http.getInputStream());
  }

  static void send(OutputStream out, Object o) throws IOException {
    ObjectOutputStream objects = new ObjectOutputStream(out);
    objects.writeObject(o);
    objects.close();
  }

  static Object read(InputStream in) throws IOException {
    try (ObjectInputStream objects = new ObjectInputStream(in)) {
      return objects.readObject();
    } catch (ClassNotFoundException e) { throw new IOException(e); }
  }

  private static String name(String name) { return name == null || name.length() == 0 ? "-" : name; }

  /** Writes the problem, one item a line. */
  public void write(String file) throws IOException {
    PrintWriter w = new PrintWriter(new FileWriter(file));
    w.println("# privelix stand-in task; bounds are [lower, upper]; a row lists variable:coefficient,"
        + " then | barvar:matrix; a matrix lists row,column:value of its lower triangle");
    w.println("task " + name(s.name));
    w.println("objective " + name(s.objname) + (s.maximize ? " maximize" : " minimize") + " constant " + s.cfix);
    for (int j = 0; j < s.numvar; ++j)
      if (s.c[j] != 0.0) w.println("c " + j + " " + s.c[j]);
    for (int k = 0; k < s.numbarc; ++k)
      w.println("barc " + s.barcsub[k] + " " + s.barci[k] + "," + s.barcj[k] + ":" + s.barcval[k]);
    for (int j = 0; j < s.numvar; ++j)
      w.println("var " + j + " " + name(s.varname[j]) + " [" + s.blx[j] + ", " + s.bux[j] + "]" + (s.isint[j] ? " integer" : ""));
    for (int j = 0; j < s.numbarvar; ++j)
      w.println("barvar " + j + " dim " + s.bardim[j]);
    for (int i = 0; i < s.numcon; ++i) {
      StringBuilder b = new StringBuilder("con " + i + " " + name(s.conname[i]) + " [" + s.blc[i] + ", " + s.buc[i] + "] :");
      for (int k = 0; k < s.asub[i].length; ++k) b.append(" " + s.asub[i][k] + ":" + s.aval[i][k]);
      b.append(" |");
      for (int k = 0; k < s.barasub[i].length; ++k) b.append(" " + s.barasub[i][k] + ":" + s.baramat[i][k]);
      w.println(b);
    }
    for (int k = 0; k < s.numcone; ++k) {
      if (s.conetype[k] == 0) continue;
      StringBuilder b = new StringBuilder("cone " + k + " " + name(s.conename[k]) + " " + CONETYPES[s.conetype[k]]);
      if (s.conetype[k] == PPOW || s.conetype[k] == DPOW) b.append(" alpha " + s.conealpha[k]);
      b.append(" :");
      for (int j : s.conemembers[k]) b.append(" " + j);
      w.println(b);
    }
    for (int k = 0; k < s.numsym; ++k) {
      StringBuilder b = new StringBuilder("matrix " + k + " dim " + s.symdim[k] + " :");
      for (int e = 0; e < s.symi[k].length; ++e) b.append(" " + s.symi[k][e] + "," + s.symj[k][e] + ":" + s.symval[k][e]);
      w.println(b);
    }
    w.close();
  }
}
