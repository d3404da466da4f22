package privelix.fusion;

/**
 * Full symmetric matrices along axes conedim1 and conedim2; (i,j) and (j,i) name the same entry.
 * ptr holds, for each matrix in row-major order over the other axes, its lower triangle column by
 * column.
 */
public class PSDVariable extends ModelVariable implements SymmetricVariable {
  public PSDVariable(Model model, String name, int barvarid, int[] shape, int conedim1, int conedim2, long[] ptr) {
    super(model, name, -(barvarid+1), shape, null, new long[(int)Set.size(shape)]);
    // Each matrix holds tri entries, for example 6 when n=3.
    int n = shape[conedim1], tri = n*(n+1)/2;
    for (int k = 0; k < nidx.length; ++k) {
      int rem = k, a = 0, b = 0, h = 0, hstride = 1;
      // Scanning from the last axis makes h the row-major index over the other axes.
      for (int d = shape.length-1; d >= 0; --d) {
        int x = rem % shape[d];
        rem /= shape[d];
        if (d == conedim1) a = x;
        else if (d == conedim2) b = x;
        else { h += x*hstride; hstride *= shape[d]; }
      }
      // (a,b) and (b,a) map to the same lower-triangle entry with r >= c.
      int r = Math.max(a, b), c = Math.min(a, b);
      // Column c starts at c*n - c*(c-1)/2. For n=3 the columns start at 0, 3 and 5, so (2,1) is
      // 3+1=4.
      nidx[k] = -(ptr[h*tri + c*n - c*(c-1)/2 + r-c]+1);
    }
  }
}
