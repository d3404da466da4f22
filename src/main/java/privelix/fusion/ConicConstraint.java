package privelix.fusion;

/** Rows fixed to cone member variables (vidxs), which carry the cones. */
public class ConicConstraint extends ModelConstraint {
  public ConicConstraint(Model model, String name, ConeDomain dom, int[] shape, int rowidx, int[] rowidxs, int[] vidxs) {
    super(model, name, rowidx, shape, rowidxs);
  }
}
