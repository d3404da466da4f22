package privelix.fusion;

/**
 * Semidefinite constraint on full matrices with row axis dim1 and column axis dim2. ptr holds the
 * rows of the lower-triangle elements (index[dim2] <= index[dim1]) in row-major order; element (i,j)
 * and its transpose share a row.
 */
public class PSDConstraint extends ModelConstraint {
  private final int[] trilrows;
  private final long[] trilsp;

  public PSDConstraint(Model model, String name, int coni, int[] shape, int dim1, int dim2, long[] slacki, int[] ptr) {
    // rows covers every element and is filled below, first from ptr and then by mirroring.
    super(model, name, coni, shape, new int[(int)Set.size(shape)]);
    trilrows = ptr;
    trilsp = new long[ptr.length];
    int s1 = 1, s2 = 1;
    // s1 and s2 are the row-major strides of dim1 and dim2. For example, shape {3,3} with dim1 0
    // and dim2 1 gives s1=3 and s2=1.
    for (int d = shape.length-1; d > dim1; --d) s1 *= shape[d];
    for (int d = shape.length-1; d > dim2; --d) s2 *= shape[d];
    // Lower-triangle elements take ptr entries in ascending k, and trilsp records their positions.
    for (int k = 0, t = 0; k < rows.length; ++k)
      if ((k/s2) % shape[dim2] <= (k/s1) % shape[dim1]) { trilsp[t] = k; rows[k] = ptr[t++]; }
    for (int k = 0; k < rows.length; ++k) {
      int a = (k/s1) % shape[dim1], b = (k/s2) % shape[dim2];
      // The upper element (a,b) copies the row of (b,a), so this loop must run after the one
      // above. For example, in 3x3, k=1 reads row k=1+3-1=3.
      if (b > a) rows[k] = rows[k + (b-a)*s1 + (a-b)*s2];
    }
  }

  public void flushNames() {
    // Names only the distinct rows, with trilsp giving their positions.
    if (name.length() > 0) model.connames(trilrows, name, shape, trilsp);
  }
}
