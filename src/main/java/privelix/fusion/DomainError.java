/*
 * Unchecked exception type holding nothing but its message.
 */
package privelix.fusion;

public class DomainError extends RuntimeException {
  public DomainError(String msg) { super(msg); }
}
