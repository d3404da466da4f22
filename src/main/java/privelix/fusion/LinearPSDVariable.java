package privelix.fusion;

/** Packed semidefinite matrices: element k is entry ptr[k] of the semidefinite element map. */
public class LinearPSDVariable extends ModelVariable {
  public LinearPSDVariable(Model model, String name, int barvarid, int[] shape, int coneidx, long[] ptr) {
    // The id is -(barvarid+1), so even barvarid 0 gives a negative id (-1).
    super(model, name, -(barvarid+1), shape, null, new long[ptr.length]);
    // Map position p becomes -(p+1), so p=0 gives -1 and never 0, which marks an unstored element.
    for (int k = 0; k < ptr.length; ++k) nidx[k] = -(ptr[k]+1);
  }
}
