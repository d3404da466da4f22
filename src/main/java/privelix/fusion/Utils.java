/*
 * Helpers used around the model. StringIntMap keeps name-to-id lookups in a HashMap. Tools
 * forwards array copies to System.arraycopy and square roots to Math.sqrt. StringBuffer wraps a
 * StringBuilder so that appends chain, which elementName uses to build names such as x[1,0].
 */
package privelix.fusion;

/** Small helpers the model uses: a name map, array tools and a string builder. */
public class Utils {
  /** Maps names to integer ids. */
  public static class StringIntMap {
    private java.util.HashMap<String,Integer> map = new java.util.HashMap<String,Integer>();

    public boolean hasItem(String name)         { return map.containsKey(name); }
    /**
     * map.get returns null for an unknown name, and unboxing that null throws
     * NullPointerException, so check hasItem first.
     */
    public int     getItem(String name)         { return map.get(name); }
    public void    setItem(String name, int id) { map.put(name, id); }

    @Override
    public StringIntMap clone() {
      // The copy gets its own HashMap with the same entries, so later setItem calls on either map
      // leave the other unchanged.
      StringIntMap r = new StringIntMap();
      r.map.putAll(map);
      return r;
    }
  }

  public static class Tools {
    /**
     * Overlapping source and target ranges behave exactly as System.arraycopy handles them.
     */
    public static void arraycopy(int[] src, int srcpos, int[] dst, int dstpos, int n)       { System.arraycopy(src, srcpos, dst, dstpos, n); }
    public static void arraycopy(long[] src, int srcpos, long[] dst, int dstpos, int n)     { System.arraycopy(src, srcpos, dst, dstpos, n); }
    public static void arraycopy(double[] src, int srcpos, double[] dst, int dstpos, int n) { System.arraycopy(src, srcpos, dst, dstpos, n); }
    public static double sqrt(double v) { return Math.sqrt(v); }
  }

  /** A string builder whose appends chain. */
  public static class StringBuffer {
    private final java.lang.StringBuilder b = new java.lang.StringBuilder();

    public StringBuffer a(String v) { b.append(v); return this; }
    public StringBuffer a(int v)    { b.append(v); return this; }
    public StringBuffer a(long v)   { b.append(v); return this; }
    /**
     * Doubles print in Java's Double.toString form, so 1 appears as 1.0.
     */
    public StringBuffer a(double v) { b.append(v); return this; }

    @Override
    public String toString() { return b.toString(); }
  }
}
