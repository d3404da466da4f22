/*
 * Unchecked exception type whose only state is its message.
 */
package privelix.fusion;

public class DeletionError extends RuntimeException {
  public DeletionError(String msg) { super(msg); }
}
