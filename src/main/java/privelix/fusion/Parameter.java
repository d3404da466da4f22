package privelix.fusion;

/** A parameter: an expression whose every element is one nonzero on x0 with code [1 paridx]. */
public interface Parameter extends Expression {
  /**
   * Gives the parameter bound to model m, as variables and constraints do in clone(Model).
   */
  Parameter clone(Model m);
  void setValue(double[] values);
  double[] getValue();
}
