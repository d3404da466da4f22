/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package privelix.fusion;

public class SparseFormatError extends RuntimeException {
  public SparseFormatError(String msg) { super(msg); }
}
