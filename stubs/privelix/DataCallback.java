package privelix;

/*
 * Stand-in for the optimizer library's data callback (not the real library): the task calls
 * callback() each solver iteration and each branch-and-bound node with the solver's current primal
 * objective; a nonzero return stops the solve.
 */
public abstract class DataCallback {
  public abstract int callback(int iteration, double primalObj);
}
