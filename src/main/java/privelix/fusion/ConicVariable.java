package privelix.fusion;

/** A variable whose elements are members of cones; sub[k] is the task variable of element k. */
public class ConicVariable extends ModelVariable {
  public ConicVariable(Model model, String name, int varid, int[] shape, int[] sub) {
    super(model, name, varid, shape, null, sub);
  }
}
