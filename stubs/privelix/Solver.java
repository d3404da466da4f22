package privelix;

import java.util.ArrayList;
import java.util.Arrays;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;

/*
 * Stand-in for the optimizer library's solver (not the real library): a primal barrier method
 * for linear, conic and semidefinite problems, and branch and bound over it for integer variables.
 * Task fills the inputs, calls solve() and reads the outputs.
 */
class Solver {
  // Cone types
  static final int QUAD = 1, RQUAD = 2, PEXP = 3, DEXP = 4, PPOW = 5, DPOW = 6;
  // Problem statuses
  static final int PRO_UNKNOWN = 0, PRO_FEASIBLE = 1, PRO_PRIM_INFEAS = 2, PRO_DUAL_INFEAS = 3;
  // Solution statuses
  static final int SOL_UNKNOWN = 0, SOL_OPTIMAL = 1, SOL_FEASIBLE = 2;

  // ---- Inputs ----
  int n, m;                     // variables, constraints
  double[] blx, bux, blc, buc;  // bounds; -/+ infinity where there is none
  int[][] asub;                 // row i: column indexes
  double[][] aval;              // row i: coefficients
  double[] c;                   // objective, n entries
  double cfix;
  boolean maximize;
  int[] ctype;                  // per cone: QUAD .. DPOW
  double[] calpha;              // per cone: alpha of power cones
  int[][] cmembers;             // per cone: the variables, in order
  int[] bardim;                 // per semidefinite variable: its dimension
  int[][] barasub;              // row i: the semidefinite variables in its terms
  double[][][][] baraval;       // row i, term t: dense symmetric matrix
  int[] barcsub;                // objective terms: semidefinite variables
  double[][][] barcval;         // objective terms: dense symmetric matrices
  boolean[] isint;              // integer flags, n entries
  double[] xxinit;              // initial integer solution, or null
  int maxiter = 400;
  double relgap = 1e-8;
  int maxnodes = 100000;

  // ---- Outputs ----
  int prosta, solsta;
  boolean integer;              // true when the solution is the integer one
  double[] xx, xc, y, slc, suc, slx, sux, snx;
  double[][] barx, bars;        // per semidefinite variable: lower triangle, column by column
  double pobj, dobj;
  int iter, nodes;

  /** Called each iteration and each node; true stops the solve. */
  boolean stop(int iteration) { return false; }

  /** One line a step. */
  void log(String line) { }

  void solve() {
    iter = nodes = 0;
    point = null;
    halted = integer = false;
    for (int i = 0; i < n; i++) integer |= isint[i];
    if (integer) branch();
    else relax();
  }

  // ---- The barrier form ----
  // z = [x (n), xc (m), entries of each semidefinite variable (lower triangle, column by column)],
  // then s, the phase I loosening of every bound, cone and semidefinite constraint (fixed in phase II).
  // Rows are the equalities a_i'x + sum <A_it, X> - xc_i = 0; fixed entries of z stay at their value.
  private static final int LIN = 0, PSD = 7;
  private static final double INF = Double.POSITIVE_INFINITY;
  private static final double EPS = 1e-6;    // weight of EPS/2 ||(x, X)||^2, which bounds every direction
  private static final double HUGE = 1e9;    // a centered point past this norm: unbounded
  private static final double MU = 10;       // barrier parameter growth

  /** One barrier term on u = d .* z[idx] + s * es + cst. */
  private static final class Term {
    int type, bar;              // LIN (-log u), QUAD .. PPOW (primal cones), PSD; bar: its semidefinite variable
    int[] idx;
    double[] d, es, cst;
    double alpha;
  }

  private int nz;               // size of z; s is v[nz]
  private int[] baroff;         // offset of each semidefinite variable in z
  private double[][] rows;      // m x nz
  private double[] cz;          // objective over z (negated for maximize)
  private double[] lo, up;
  private boolean[] fixed, active;   // fixed entries of z; rows in the Newton system
  private ArrayList<Term> terms;
  private double nu, t;         // barrier parameter, barrier weight
  private double[] dz, w;       // last Newton step and row multipliers (w = -y)
  private int it;               // Newton steps of the current relaxation
  private boolean halted;       // stop() returned true
  private double[] point;       // the last relaxation's point

  /** Builds the barrier form from the inputs (bounds as they stand). */
  private void setup() {
    int nbar = bardim.length;
    baroff = new int[nbar];
    nz = n + m;
    for (int j = 0; j < nbar; j++) { baroff[j] = nz; nz += bardim[j] * (bardim[j] + 1) / 2; }
    lo = new double[nz + 1]; up = new double[nz + 1]; fixed = new boolean[nz + 1];
    Arrays.fill(lo, -INF); Arrays.fill(up, INF);
    System.arraycopy(blx, 0, lo, 0, n); System.arraycopy(bux, 0, up, 0, n);
    System.arraycopy(blc, 0, lo, n, m); System.arraycopy(buc, 0, up, n, m);
    double sgn = maximize ? -1 : 1;
    cz = new double[nz + 1];
    for (int k = 0; k < n; k++) cz[k] = sgn * c[k];
    for (int p = 0; p < barcsub.length; p++) addmat(cz, barcsub[p], barcval[p], sgn);
    rows = new double[m][nz];
    for (int i = 0; i < m; i++) {
      for (int k = 0; k < asub[i].length; k++) rows[i][asub[i][k]] += aval[i][k];
      rows[i][n + i] = -1;
      for (int k = 0; k < barasub[i].length; k++) addmat(rows[i], barasub[i][k], baraval[i][k], 1);
    }
    terms = new ArrayList<>();
    nu = 0;
    active = new boolean[m];   // rows independent of the earlier ones on the free entries (Gram-Schmidt)
    double[][] basis = new double[m][];
    for (int i = 0, nb = 0; i < m; i++) {
      double[] r = new double[nz];
      for (int j = 0; j < nz; j++) if (lo[j] != up[j]) r[j] = rows[i][j];
      double r0 = Math.sqrt(dot(r, r));
      for (int b = 0; b < nb; b++) {
        double p = dot(r, basis[b]);
        for (int j = 0; j < nz; j++) r[j] -= p * basis[b][j];
      }
      double rn = Math.sqrt(dot(r, r));
      if (rn <= 1e-10 * r0) continue;
      for (int j = 0; j < nz; j++) r[j] /= rn;
      basis[nb++] = r;
      active[i] = true;
    }
    for (int k = 0; k < n + m; k++) {
      fixed[k] = lo[k] == up[k];
      if (fixed[k]) continue;
      if (lo[k] > -INF) term(LIN, new int[] {k}, new double[] {1}, new double[] {1}, new double[] {-lo[k]}, 0, 1);
      if (up[k] < INF) term(LIN, new int[] {k}, new double[] {-1}, new double[] {1}, new double[] {up[k]}, 0, 1);
    }
    for (int k = 0; k < ctype.length; k++) {
      int[] mem = cmembers[k];
      int q = mem.length, type = ctype[k];
      double a = calpha[k];
      int[] idx = mem.clone();
      double[] d = new double[q], e = new double[q];   // e: a point inside the cone (phase I)
      Arrays.fill(d, 1);
      e[0] = 1;
      if (type != QUAD) e[1] = 1;
      if (type == PEXP) e[2] = -1;
      if (type == DEXP) {   // (x0, x1, x2) -> (e x0, -x2, -x1) in the primal cone; e = (1, 0, -1), permuted
        idx[1] = mem[2]; idx[2] = mem[1];
        d[0] = Math.E; d[1] = d[2] = -1;
        e[1] = -1;
        type = PEXP;
      }
      if (type == DPOW) { d[0] = 1 / a; d[1] = 1 / (1 - a); type = PPOW; }   // (x0/a, x1/(1-a), x2:)
      for (int p = 0; p < q; p++) e[p] *= d[p];
      term(type, idx, d, e, new double[q], a, type == PEXP || type == PPOW ? 3 : 2);
    }
    for (int j = 0; j < nbar; j++) {
      int dim = bardim[j], q = dim * (dim + 1) / 2;
      int[] idx = new int[q];
      double[] d = new double[q], e = new double[q];
      for (int p = 0; p < q; p++) { idx[p] = baroff[j] + p; d[p] = 1; }
      for (int col = 0, p = 0; col < dim; p += dim - col, col++) e[p] = 1;
      term(PSD, idx, d, e, new double[q], 0, dim).bar = j;
    }
  }

  private Term term(int type, int[] idx, double[] d, double[] es, double[] cst, double alpha, double tnu) {
    Term tm = new Term();
    tm.type = type; tm.idx = idx; tm.d = d; tm.es = es; tm.cst = cst; tm.alpha = alpha;
    terms.add(tm);
    nu += tnu;
    return tm;
  }

  /** Adds f * <A, X_j> as coefficients of the entries of X_j (off-diagonal entries count twice). */
  private void addmat(double[] row, int j, double[][] a, double f) {
    for (int col = 0, p = baroff[j]; col < bardim[j]; col++)
      for (int r = col; r < bardim[j]; r++, p++) row[p] += f * (r == col ? 1 : 2) * a[r][col];
  }

  // ---- Barriers ----

  /** Barrier value at v (+inf outside the domain); adds its gradient and Hessian to g, H when g != null. */
  private double eval(double[] v, double[] g, double[][] H) {
    double f = 0;
    for (int k = 0; k < nz; k++) {
      if (k >= n && k < n + m) continue;   // not the row activities
      f += EPS / 2 * v[k] * v[k];
      if (g != null) { g[k] += EPS * v[k]; H[k][k] += EPS; }
    }
    for (Term tm : terms) {
      int q = tm.idx.length;
      double[] u = local(tm, v), gu = new double[q];
      double[][] hu = new double[q][q];
      double fl = tm.type == PSD ? logdet(u, gu, hu) : barrier(tm, u, gu, hu);
      if (fl == INF) return INF;
      f += fl;
      if (g == null) continue;
      for (int p = 0; p < q; p++) {
        int i = tm.idx[p];
        double dp = tm.d[p], ep = tm.es[p];
        g[i] += dp * gu[p];
        g[nz] += ep * gu[p];
        for (int r = 0; r < q; r++) {
          double h = hu[p][r];
          if (h == 0) continue;
          H[i][tm.idx[r]] += dp * tm.d[r] * h;
          H[i][nz] += dp * tm.es[r] * h;
          H[nz][tm.idx[r]] += ep * tm.d[r] * h;
          H[nz][nz] += ep * tm.es[r] * h;
        }
      }
    }
    return f;
  }

  private double[] local(Term tm, double[] v) {
    double[] u = new double[tm.idx.length];
    for (int p = 0; p < u.length; p++) u[p] = tm.d[p] * v[tm.idx[p]] + tm.es[p] * v[nz] + tm.cst[p];
    return u;
  }

  /** -log psi(u) - sum wl_i log u_i for the bound and cone terms. */
  private static double barrier(Term tm, double[] u, double[] gu, double[][] hu) {
    int q = u.length, from = q;   // u[from:] enters psi as -||u[from:]||^2
    double psi;
    double[] dp = new double[q], wl = new double[q];
    double[][] hp = new double[q][q];
    if ((u[0] <= 0 || tm.type != LIN && tm.type != QUAD && u[1] <= 0)) return INF;
    if (tm.type == LIN) { psi = u[0]; dp[0] = 1; }
    else if (tm.type == QUAD) { psi = u[0] * u[0]; dp[0] = 2 * u[0]; hp[0][0] = 2; from = 1; }
    else if (tm.type == RQUAD) { psi = 2 * u[0] * u[1]; dp[0] = 2 * u[1]; dp[1] = 2 * u[0]; hp[0][1] = hp[1][0] = 2; from = 2; }
    else if (tm.type == PEXP) {
      double l = Math.log(u[0] / u[1]);
      psi = u[1] * l - u[2];
      dp[0] = u[1] / u[0]; dp[1] = l - 1; dp[2] = -1;
      hp[0][0] = -u[1] / (u[0] * u[0]); hp[0][1] = hp[1][0] = 1 / u[0]; hp[1][1] = -1 / u[1];
      wl[0] = wl[1] = 1;
    } else {
      double a = tm.alpha, b = 1 - a;
      psi = Math.pow(u[0], 2 * a) * Math.pow(u[1], 2 * b);
      dp[0] = 2 * a * psi / u[0]; dp[1] = 2 * b * psi / u[1];
      hp[0][0] = 2 * a * (2 * a - 1) * psi / (u[0] * u[0]);
      hp[0][1] = hp[1][0] = 4 * a * b * psi / (u[0] * u[1]);
      hp[1][1] = 2 * b * (2 * b - 1) * psi / (u[1] * u[1]);
      wl[0] = b; wl[1] = a; from = 2;
    }
    for (int i = from; i < q; i++) { psi -= u[i] * u[i]; dp[i] = -2 * u[i]; hp[i][i] = -2; }
    if (psi <= 0) return INF;
    double f = -Math.log(psi);
    for (int i = 0; i < q; i++) {
      gu[i] = -dp[i] / psi;
      for (int j = 0; j < q; j++) hu[i][j] = dp[i] * dp[j] / (psi * psi) - hp[i][j] / psi;
      if (wl[i] == 0) continue;
      f -= wl[i] * Math.log(u[i]);
      gu[i] -= wl[i] / u[i];
      hu[i][i] += wl[i] / (u[i] * u[i]);
    }
    return f;
  }

  /** -log det X for X given by its lower triangle u, column by column. */
  private static double logdet(double[] u, double[] gu, double[][] hu) {
    int d = (int) Math.round((Math.sqrt(8 * u.length + 1) - 1) / 2);
    int[] ri = new int[u.length], ci = new int[u.length];
    double[][] a = new double[d][d], l = new double[d][d], li = new double[d][d];
    for (int col = 0, p = 0; col < d; col++)
      for (int r = col; r < d; r++, p++) { a[r][col] = a[col][r] = u[p]; ri[p] = r; ci[p] = col; }
    double f = 0;
    for (int j = 0; j < d; j++) {   // Cholesky a = l l'
      for (int i = j; i < d; i++) {
        double s = a[i][j];
        for (int k = 0; k < j; k++) s -= l[i][k] * l[j][k];
        if (i == j && s <= 0) return INF;
        l[i][j] = i == j ? Math.sqrt(s) : s / l[j][j];
      }
      f -= 2 * Math.log(l[j][j]);
    }
    for (int j = 0; j < d; j++)     // li = inverse of l
      for (int i = j; i < d; i++) {
        double s = i == j ? 1 : 0;
        for (int k = j; k < i; k++) s -= l[i][k] * li[k][j];
        li[i][j] = s / l[i][i];
      }
    double[][] xi = new double[d][d];   // inverse of a = li' li
    for (int i = 0; i < d; i++)
      for (int j = 0; j < d; j++)
        for (int k = Math.max(i, j); k < d; k++) xi[i][j] += li[k][i] * li[k][j];
    for (int p = 0; p < u.length; p++) {
      double wp = ri[p] == ci[p] ? 1 : 2;
      gu[p] = -wp * xi[ri[p]][ci[p]];
      for (int r = 0; r < u.length; r++) {
        double wr = ri[r] == ci[r] ? 1 : 2;
        hu[p][r] = wp * wr / 2 * (xi[ri[p]][ri[r]] * xi[ci[p]][ci[r]] + xi[ri[p]][ci[r]] * xi[ci[p]][ri[r]]);
      }
    }
    return f;
  }

  // ---- Newton steps ----

  /** Solves [H*sc, E'; E, 0] [dz; w] = [r1; -E v] over the active rows, fixed entries of dz kept at 0. */
  private void newton(double[][] H, double sc, double[] r1, double[] v) {
    int n1 = nz + 1, k = n1 + m;
    double[][] a = new double[k][k];
    double[] r = new double[k];
    for (int i = 0; i < n1; i++) {
      a[i][i] = 1;
      if (fixed[i]) continue;
      r[i] = r1[i];
      for (int j = 0; j < n1; j++) if (!fixed[j]) a[i][j] = H[i][j] * sc;
    }
    for (int i = 0; i < m; i++) {
      a[n1 + i][n1 + i] = 1;
      if (!active[i]) continue;
      a[n1 + i][n1 + i] = 0;
      for (int j = 0; j < nz; j++) {
        r[n1 + i] -= rows[i][j] * v[j];
        if (!fixed[j]) a[n1 + i][j] = a[j][n1 + i] = rows[i][j];
      }
    }
    double[] x = new LUDecomposition(new Array2DRowRealMatrix(a, false), 0).getSolver()
        .solve(new ArrayRealVector(r, false)).toArray();
    dz = Arrays.copyOf(x, n1);
    w = Arrays.copyOfRange(x, n1, k);
  }

  /**
   * Barrier method from a strictly feasible v for objective q: Newton steps on t q'v + F(v) under
   * the rows; t grows by MU whenever the point is centered. Returns 0 when done (phase I: s < 0 or
   * converged), 1 when stopped or out of iterations, 2 when the line search stalls, 3 when unbounded.
   */
  private int path(double[] v, double[] q, boolean phase1) {
    int n1 = nz + 1;
    double[] prev = null;   // the last centered point
    for (;;) {
      double[] g = new double[n1], r1 = new double[n1];
      double[][] H = new double[n1][n1];
      if (phase1 && v[nz] < 0) return 0;   // strictly feasible
      double f = eval(v, g, H), obj = dot(q, v), lam = 0, slope = 0;
      for (int i = 0; i < n1; i++) r1[i] = -(q[i] + g[i] / t);
      newton(H, 1 / t, r1, v);
      for (int i = 0; i < n1; i++) {
        slope += (t * q[i] + g[i]) * dz[i];
        for (int j = 0; j < n1; j++) lam += dz[i] * H[i][j] * dz[j];
      }
      if (!(lam >= 0)) return 2;   // lost to rounding
      if (lam < 1e-2) {   // centered
        if (!phase1 && Math.sqrt(dot(v, v)) > HUGE) return 3;
        if (phase1 ? nu / t < 1e-10 : near(v, q, relgap)) return 0;
        t *= MU;
        if (prev != null) {   // the path goes as z* + a/t: extrapolate to the new t
          double[] vn = new double[n1];
          for (int i = 0; i < n1; i++) vn[i] = v[i] + (v[i] - prev[i]) / MU;
          prev = v.clone();
          if (eval(vn, null, null) < INF) System.arraycopy(vn, 0, v, 0, n1);
        } else prev = v.clone();
        continue;
      }
      if (!phase1) pobj = (maximize ? -obj : obj) + cfix;
      if (it >= maxiter || (halted = stop(iter))) return 1;
      double a = HUGE / Math.sqrt(dot(dz, dz)), phi = t * obj + f;
      double[] vn = new double[n1];
      if (!phase1 && -a * dot(q, dz) > 1e3 * Math.max(1, Math.abs(obj))) {
        // unbounded when the ray along dz stays feasible (within a relative 1e-9) while the
        // objective falls past a huge bound
        for (int i = 0; i < n1; i++) vn[i] = v[i] + a * dz[i];
        vn[nz] += HUGE * 1e-9;
        if (eval(vn, null, null) < INF) return 3;
      }
      a = phase1 && v[nz] + dz[nz] < -1 ? (v[nz] + 1) / -dz[nz] : 1;   // phase I: s no lower than -1
      for (;; a /= 2) {
        if (a < 1e-14) return 2;
        for (int i = 0; i < n1; i++) vn[i] = v[i] + a * dz[i];
        double fn = eval(vn, null, null);
        if (fn < INF && t * dot(q, vn) + fn <= phi + 0.01 * a * slope) break;
      }
      System.arraycopy(vn, 0, v, 0, n1);
      it++;
      iter++;
      log(String.format("%4d %s %s %.10e  t %.2e  lambda %.2e  step %.3f", iter, phase1 ? "I " : "II",
          phase1 ? "s" : "obj", phase1 ? v[nz] : pobj, t, Math.sqrt(lam), a));
    }
  }

  /** The gap and the regularization's share of the duals are within tol. */
  private boolean near(double[] v, double[] q, double tol) {
    double cmax = 1;
    for (double e : q) cmax = Math.max(cmax, Math.abs(e));
    return nu / t <= tol * Math.max(1, Math.abs(dot(q, v))) && EPS * Math.sqrt(dot(v, v)) / t <= tol * cmax;
  }

  private static double dot(double[] a, double[] b) {
    double s = 0;
    for (int i = 0; i < a.length; i++) s += a[i] * b[i];
    return s;
  }

  // ---- One continuous solve ----

  /** Solves the continuous problem with the current bounds; sets every output. */
  private void relax() {
    setup();
    int n1 = nz + 1;
    double[] v = new double[n1];
    for (int k = 0; k < n + m; k++)   // inside the bounds
      v[k] = fixed[k] ? lo[k] : lo[k] > -INF && up[k] < INF ? (lo[k] + up[k]) / 2
          : lo[k] > -INF ? lo[k] + 1 : up[k] < INF ? up[k] - 1 : 0;
    for (int j = 0; j < bardim.length; j++)
      for (int col = 0, p = baroff[j]; col < bardim[j]; p += bardim[j] - col, col++) v[p] = 1;
    it = 0;
    fixed[nz] = true;
    double[][] eye = new double[n1][n1];
    for (int i = 0; i < n1; i++) eye[i][i] = 1;
    for (int r = 0; r < 2; r++) {   // nearest point on the rows
      newton(eye, 1, new double[n1], v);
      for (int i = 0; i < n1; i++) v[i] += dz[i];
    }
    double res = 0, size = 1;
    for (int i = 0; i < m; i++) res = Math.max(res, Math.abs(dot(rows[i], v)));
    for (int i = 0; i < nz; i++) size = Math.max(size, Math.abs(v[i]));
    if (res > 1e-8 * size) { finish(v, PRO_PRIM_INFEAS, false); return; }
    // Phase I: minimize s from a start made strictly feasible by a large s
    for (v[nz] = 1; eval(v, null, null) == INF && v[nz] < 1e30; ) v[nz] *= 4;
    v[nz] *= 2;   // well inside
    fixed[nz] = false;
    double[] q = new double[n1];
    q[nz] = 1;
    int st = 0;
    t = 10 * nu / v[nz];
    if (terms.isEmpty()) v[nz] = 0;   // nothing to loosen
    else st = path(v, q, true);
    if (st == 1 || st == 2 && v[nz] > 0) { finish(v, PRO_UNKNOWN, false); return; }
    if (v[nz] > 1e-7) { finish(v, PRO_PRIM_INFEAS, false); return; }
    // Phase II: s fixed at 0, or at the tiny phase I value when there is no interior
    v[nz] = Math.max(v[nz], 0);
    fixed[nz] = true;
    t = 10;
    st = path(v, cz, false);
    finish(v, st == 3 ? PRO_DUAL_INFEAS : st == 1 || st == 2 && !near(v, cz, 1e-5) ? PRO_UNKNOWN : PRO_FEASIBLE, true);
  }

  /** Sets the outputs from the point v; the duals from the last Newton step when withDuals. */
  private void finish(double[] v, int status, boolean withDuals) {
    point = v;
    prosta = status;
    solsta = status == PRO_FEASIBLE ? SOL_OPTIMAL : SOL_UNKNOWN;
    primal(v);
    y = new double[m]; slc = new double[m]; suc = new double[m];
    slx = new double[n]; sux = new double[n]; snx = new double[n];
    bars = new double[bardim.length][];
    for (int j = 0; j < bardim.length; j++) bars[j] = new double[bardim[j] * (bardim[j] + 1) / 2];
    dobj = 0;
    if (!withDuals) return;
    double sgn = maximize ? -1 : 1;
    for (Term tm : terms) {   // each term's share -(g + H dz)/t
      int q = tm.idx.length;
      double[] u = local(tm, v), gu = new double[q];
      double[][] hu = new double[q][q];
      if (tm.type == PSD) logdet(u, gu, hu); else barrier(tm, u, gu, hu);
      for (int p = 0; p < q; p++) {
        double s = gu[p];
        for (int r = 0; r < q; r++) s += hu[p][r] * tm.d[r] * dz[tm.idx[r]];
        s *= -tm.d[p] / t;
        int k = tm.idx[p];
        if (tm.type == PSD) bars[tm.bar][p] = s / (tm.es[p] == 1 ? 1 : 2);   // es marks the diagonal
        else if (tm.type != LIN) snx[k] += s;
        else if (tm.d[p] > 0) { if (k < n) slx[k] += s; else slc[k - n] += s; }
        else if (k < n) sux[k] -= s;
        else suc[k - n] -= s;
      }
    }
    for (int i = 0; i < m; i++) y[i] = -w[i];
    for (int k = 0; k < n + m; k++) {   // fixed entries: the reduced cost goes to the lower or upper side
      if (!fixed[k]) continue;
      double s = cz[k];
      for (int i = 0; i < m; i++) s -= rows[i][k] * y[i];
      if (k < n) { s -= snx[k]; if (s > 0) slx[k] = s; else sux[k] = -s; }
      else if (s > 0) slc[k - n] = s; else suc[k - n] = -s;
    }
    for (int i = 0; i < m; i++) {
      y[i] *= sgn; slc[i] *= sgn; suc[i] *= sgn;
      if (blc[i] > -INF) dobj += slc[i] * blc[i];
      if (buc[i] < INF) dobj -= suc[i] * buc[i];
    }
    for (int k = 0; k < n; k++) {
      slx[k] *= sgn; sux[k] *= sgn; snx[k] *= sgn;
      if (blx[k] > -INF) dobj += slx[k] * blx[k];
      if (bux[k] < INF) dobj -= sux[k] * bux[k];
    }
    for (double[] b : bars) for (int p = 0; p < b.length; p++) b[p] *= sgn;
    dobj += cfix;
  }

  /** xx, xc (row activities), barx and pobj of the point z. */
  private void primal(double[] z) {
    xx = Arrays.copyOf(z, n);
    xc = new double[m];
    for (int i = 0; i < m; i++) xc[i] = dot(rows[i], z) + z[n + i];
    barx = new double[bardim.length][];
    for (int j = 0; j < bardim.length; j++)
      barx[j] = Arrays.copyOfRange(z, baroff[j], baroff[j] + bardim[j] * (bardim[j] + 1) / 2);
    pobj = (maximize ? -1 : 1) * dot(cz, z) + cfix;
  }

  // ---- Branch and bound ----

  /** Depth first, nearer child first, branching on the most fractional variable. */
  private void branch() {
    double sgn = maximize ? -1 : 1, best = INF;   // best: incumbent's c'z (minimized)
    double[] lx = blx, ux = bux, inc = null;
    boolean lost = false, unbounded = false;
    setup();
    if (xxinit != null && (inc = initial()) != null) best = dot(cz, inc);
    ArrayList<double[][]> open = new ArrayList<>();   // per node: lower, upper bounds, parent bound
    open.add(new double[][] {lx.clone(), ux.clone(), {-INF}});
    while (!open.isEmpty()) {
      double[][] nd = open.get(open.size() - 1);
      if (nd[2][0] >= best - 1e-6 * Math.max(1, Math.abs(best))) { open.remove(open.size() - 1); continue; }
      if (nodes >= maxnodes || stop(nodes)) break;
      open.remove(open.size() - 1);
      nodes++;
      blx = nd[0]; bux = nd[1];
      relax();
      if (halted) { open.add(nd); break; }
      log(String.format("node %d depth %d obj %.10e status %d", nodes, open.size(), pobj, prosta));
      if (prosta == PRO_DUAL_INFEAS && nodes == 1) { unbounded = true; break; }
      lost |= prosta == PRO_UNKNOWN;
      double val = dot(cz, point);
      if (solsta != SOL_OPTIMAL || val >= best - 1e-6 * Math.max(1, Math.abs(best))) continue;
      int kb = -1;
      double fb = 1e-6;
      for (int k = 0; k < n; k++)
        if (isint[k] && Math.abs(xx[k] - Math.rint(xx[k])) > fb) { fb = Math.abs(xx[k] - Math.rint(xx[k])); kb = k; }
      if (kb < 0) {   // integral: new incumbent
        inc = point.clone();
        for (int k = 0; k < n; k++) if (isint[k]) inc[k] = Math.rint(inc[k]) + 0.0;
        best = dot(cz, inc);
        continue;
      }
      double fl = Math.floor(xx[kb]);
      double[][] down = {nd[0], nd[1].clone(), {val}}, upn = {nd[0].clone(), nd[1], {val}};
      down[1][kb] = fl;
      upn[0][kb] = fl + 1;
      boolean near = xx[kb] - fl < 0.5;
      open.add(near ? upn : down);
      open.add(near ? down : upn);
    }
    blx = lx; bux = ux;
    setup();
    double bound = best;
    for (double[][] nd : open) bound = Math.min(bound, nd[2][0]);
    boolean done = open.isEmpty() && !lost;
    finish(inc != null ? inc : point != null ? point : new double[nz + 1],
        unbounded ? PRO_DUAL_INFEAS : inc != null ? PRO_FEASIBLE : done ? PRO_PRIM_INFEAS : PRO_UNKNOWN, false);
    if (inc != null && !unbounded) { solsta = done ? SOL_OPTIMAL : SOL_FEASIBLE; dobj = sgn * bound + cfix; }
  }

  /** xxinit as a point when it is integral and feasible within 1e-6 (fixed variables at their value), else null. */
  private double[] initial() {
    double[] z = new double[nz + 1];
    for (int k = 0; k < n; k++) {
      z[k] = fixed[k] ? lo[k] : xxinit[k];
      if (isint[k] && Math.abs(z[k] - Math.rint(z[k])) > 1e-6) return null;
      if (isint[k]) z[k] = Math.rint(z[k]) + 0.0;
    }
    for (int i = 0; i < m; i++) z[n + i] = dot(rows[i], z);
    for (int k = 0; k < n + m; k++) if (z[k] < lo[k] - 1e-6 || z[k] > up[k] + 1e-6) return null;
    z[nz] = 1e-6;   // cones and semidefinite variables within the tolerance
    if (eval(z, null, null) == INF) return null;
    z[nz] = 0;
    return z;
  }
}
