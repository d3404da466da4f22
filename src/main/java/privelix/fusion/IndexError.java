/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package privelix.fusion;

public class IndexError extends RuntimeException {
  public IndexError(String msg) { super(msg); }
}
