package privelix.fusion;

/** Cones along one axis: every index of the other axes gives one cone. */
public class ConeDomain {
  public QConeKey key;
  public int[] shape;        // null: any shape
  public boolean int_flag;
  /**
   * Domain passes 0 for every non-power cone.
   */
  public double alpha;       // power cones only
  private int axis;
  private boolean axisset;

  ConeDomain(QConeKey key, int[] shape, double alpha) {
    this.key = key;
    this.shape = shape;
    this.alpha = alpha;
    // With a null shape the default is 0. axisset stays false until axis() is called, so callers
    // can tell a default from a choice.
    axis = shape != null ? shape.length - 1 : 0;
  }

  /** Makes the members integer. */
  public ConeDomain integral() { int_flag = true; return this; }

  /** The axis the cones run along (default: the last). */
  public ConeDomain axis(int a) { axis = a; axisset = true; return this; }

  public int getAxis() { return axis; }
  public boolean axisIsSet() { return axisset; }
}
