/*
 * Unchecked exception type that carries just a message string.
 */
package privelix.fusion;

public class DimensionError extends RuntimeException {
  public DimensionError(String msg) { super(msg); }
}
