package privelix.fusion;

/** Semidefinite matrices over two axes of equal size (conedim1, conedim2). */
public class PSDDomain {
  public PSDKey key;
  public int[] shape;        // null: any shape
  public int conedim1, conedim2;
  /**
   * Tells an explicit axis() call apart from the default of the last two axes.
   */
  public boolean axisIsSet;

  PSDDomain(PSDKey key, int[] shape, int conedim1, int conedim2) {
    this.key = key;
    this.shape = shape;
    this.conedim1 = conedim1;
    this.conedim2 = conedim2;
  }

  /** The two matrix axes (default: the last two). */
  public PSDDomain axis(int d1, int d2) { conedim1 = d1; conedim2 = d2; axisIsSet = true; return this; }
}
