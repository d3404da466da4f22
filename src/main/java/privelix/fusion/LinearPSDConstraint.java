package privelix.fusion;

/** Packed semidefinite constraint: ptr[k] is the row of element k. */
public class LinearPSDConstraint extends ModelConstraint {
  public LinearPSDConstraint(Model model, String name, int coni, int[] shape, int conedim, int[] ptr, long[] slacki) {
    // ptr becomes rows, so level() and dual() read the packed entries in ptr order.
    super(model, name, coni, shape, ptr);
  }
}
