/*
 * Checked exception carrying a message, so callers must declare or catch it.
 */
package privelix.fusion;

public class OptimizeError extends Exception {
  public OptimizeError(String msg) { super(msg); }
}
