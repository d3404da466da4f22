package privelix;

/*
 * Stand-in for the optimizer library's progress callback (not the real library): the task calls
 * progress() each solver iteration and each branch-and-bound node; a nonzero return stops the solve.
 */
public abstract class Progress {
  public abstract int progress(int iteration);
}
