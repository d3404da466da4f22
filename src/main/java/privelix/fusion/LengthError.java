/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package privelix.fusion;

public class LengthError extends RuntimeException {
  public LengthError(String msg) { super(msg); }
}
