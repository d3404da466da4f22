/*
 * Checked exception; the level and dual methods declare it, so callers must catch it.
 */
package privelix.fusion;

public class SolutionError extends Exception {
  public SolutionError(String msg) { super(msg); }
}
