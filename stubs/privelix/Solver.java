package privelix;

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
  }
}
