/*
 * A constraint whose element k is task row rowidxs[k]; rowidx becomes its block id.
 */
package privelix.fusion;

public class LinearConstraint extends ModelConstraint {
  public LinearConstraint(Model model, String name, int rowidx, int[] shape, int[] rowidxs) {
    super(model, name, rowidx, shape, rowidxs);
  }
}
