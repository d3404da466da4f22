/*
 * Holds one cached solution: the primal and dual statuses, the problem status, both objective
 * values and the solution arrays. Acceptance checks compare a status against a requested
 * AccSolutionStatus level.
 */
package privelix.fusion;

/** One solution of the task, as cached by the model after a solve. */
public class SolutionStruct {
  public SolutionStatus pstatus, dstatus;
  public ProblemStatus  probstatus;
  public double pobj, dobj;
  public double[] xx, xc, y, slc, suc, slx, sux, snx, yx, barx, bars;

  public boolean isPrimalAcceptable(AccSolutionStatus acc) { return isAcceptable(pstatus, acc); }
  public boolean isDualAcceptable(AccSolutionStatus acc)   { return isAcceptable(dstatus, acc); }

  /**
   * Feasible also accepts Optimal, and any level not tested here returns false; for example, a
   * Feasible status asked for at Optimal is rejected.
   */
  private static boolean isAcceptable(SolutionStatus s, AccSolutionStatus acc) {
    if (acc == AccSolutionStatus.Anything)    return true;
    if (acc == AccSolutionStatus.Optimal)     return s == SolutionStatus.Optimal;
    if (acc == AccSolutionStatus.Feasible)    return s == SolutionStatus.Optimal || s == SolutionStatus.Feasible;
    if (acc == AccSolutionStatus.Certificate) return s == SolutionStatus.Certificate;
    return false;
  }
}
