/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package privelix.fusion;

public class UpdateError extends RuntimeException {
  public UpdateError(String msg) { super(msg); }
}
