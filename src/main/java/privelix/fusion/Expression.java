package privelix.fusion;

/** An expression: evaluates to one record pushed on rs, using ws for operands and xs as scratch. */
public interface Expression {
  /**
   * Pushes exactly one record on rs, which the caller reads back with pop_expr.
   */
  void eval(WorkStack rs, WorkStack ws, WorkStack xs);
  int[] getShape();
  /**
   * Counts every element of the shape, stored or not.
   */
  long getSize();
}
