/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package privelix.fusion;

public class NameError extends RuntimeException {
  public NameError(String msg) { super(msg); }
}
