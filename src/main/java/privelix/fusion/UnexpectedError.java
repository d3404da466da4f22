/*
 * Unchecked exception that the clone methods throw if Object.clone refuses.
 */
package privelix.fusion;

public class UnexpectedError extends RuntimeException {
  public UnexpectedError(String msg) { super(msg); }
}
