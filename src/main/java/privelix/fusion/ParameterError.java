/*
 * Unchecked exception that Parameters throws when the task rejects a value.
 */
package privelix.fusion;

public class ParameterError extends RuntimeException {
  public ParameterError(String msg) { super(msg); }
}
