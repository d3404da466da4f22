package privelix.fusion;

/**
 * Factories for domains. A scalar bound gives a scalable domain of any shape, an array bound the
 * shape {length}. Cones run along the last axis, PSD matrices over the last two axes, packed PSD
 * along the last axis, unless an axis is set.
 */
public class Domain {
  /**
   * There are no bound arrays, and the null shape lets it apply to any shape.
   */
  public static LinearDomain unbounded() { return new LinearDomain(RelationKey.IsFree, null, null); }

  /**
   * The scalar is stored as a one-element array. The null shape makes it apply to every element of
   * any shape.
   */
  public static LinearDomain greaterThan(double b)   { return new LinearDomain(RelationKey.GreaterThan, null, new double[] {b}); }
  /**
   * The shape becomes {b.length}, so only a vector of that length fits.
   */
  public static LinearDomain greaterThan(double[] b) { return new LinearDomain(RelationKey.GreaterThan, new int[] {b.length}, b); }
  public static LinearDomain lessThan(double b)      { return new LinearDomain(RelationKey.LessThan, null, new double[] {b}); }
  public static LinearDomain lessThan(double[] b)    { return new LinearDomain(RelationKey.LessThan, new int[] {b.length}, b); }
  public static LinearDomain equalsTo(double b)      { return new LinearDomain(RelationKey.EqualsTo, null, new double[] {b}); }
  public static LinearDomain equalsTo(double[] b)    { return new LinearDomain(RelationKey.EqualsTo, new int[] {b.length}, b); }

  public static RangeDomain inRange(double lb, double ub)     { return new RangeDomain(null, new double[] {lb}, new double[] {ub}); }
  /**
   * Only lb's length sets the shape, so ub must have the same length.
   */
  public static RangeDomain inRange(double[] lb, double[] ub) { return new RangeDomain(new int[] {lb.length}, lb, ub); }

  /** x0 >= ||x1:|| */
  public static ConeDomain inQCone()            { return new ConeDomain(QConeKey.InQCone, null, 0); }
  public static ConeDomain inQCone(int[] shape) { return new ConeDomain(QConeKey.InQCone, shape, 0); }
  /** 2 x0 x1 >= ||x2:||^2, x0, x1 >= 0 */
  public static ConeDomain inRotatedQCone()            { return new ConeDomain(QConeKey.InRotatedQCone, null, 0); }
  public static ConeDomain inRotatedQCone(int[] shape) { return new ConeDomain(QConeKey.InRotatedQCone, shape, 0); }
  /** x0 >= x1 exp(x2/x1), x0, x1 >= 0 */
  public static ConeDomain inPExpCone()            { return new ConeDomain(QConeKey.InPExpCone, null, 0); }
  public static ConeDomain inPExpCone(int[] shape) { return new ConeDomain(QConeKey.InPExpCone, shape, 0); }
  /** x0 >= -x2 exp(x1/x2 - 1), x0 >= 0, x2 <= 0 */
  public static ConeDomain inDExpCone()            { return new ConeDomain(QConeKey.InDExpCone, null, 0); }
  public static ConeDomain inDExpCone(int[] shape) { return new ConeDomain(QConeKey.InDExpCone, shape, 0); }
  /** x0^alpha x1^(1-alpha) >= ||x2:||, x0, x1 >= 0 */
  public static ConeDomain inPPowCone(double alpha)              { return new ConeDomain(QConeKey.InPPowCone, null, alpha); }
  public static ConeDomain inPPowCone(double alpha, int[] shape) { return new ConeDomain(QConeKey.InPPowCone, shape, alpha); }
  /** (x0/alpha)^alpha (x1/(1-alpha))^(1-alpha) >= ||x2:||, x0, x1 >= 0 */
  public static ConeDomain inDPowCone(double alpha)              { return new ConeDomain(QConeKey.InDPowCone, null, alpha); }
  public static ConeDomain inDPowCone(double alpha, int[] shape) { return new ConeDomain(QConeKey.InDPowCone, shape, alpha); }

  /** Symmetric part semidefinite: one n x n matrix, or m stacked ones (shape {m,n,n}). */
  public static PSDDomain inPSDCone()             { return new PSDDomain(PSDKey.IsSymPSD, null, 0, 1); }
  public static PSDDomain inPSDCone(int n)        { return new PSDDomain(PSDKey.IsSymPSD, new int[] {n, n}, 0, 1); }
  public static PSDDomain inPSDCone(int n, int m) { return new PSDDomain(PSDKey.IsSymPSD, new int[] {m, n, n}, 1, 2); }
  /** The lower triangle, as it stands, taken as a symmetric semidefinite matrix. */
  public static PSDDomain isTrilPSD()             { return new PSDDomain(PSDKey.IsTrilPSD, null, 0, 1); }
  public static PSDDomain isTrilPSD(int n)        { return new PSDDomain(PSDKey.IsTrilPSD, new int[] {n, n}, 0, 1); }
  public static PSDDomain isTrilPSD(int n, int m) { return new PSDDomain(PSDKey.IsTrilPSD, new int[] {m, n, n}, 1, 2); }

  /** Semidefinite matrices packed as n(n+1)/2 entries along the last axis. */
  public static LinPSDDomain inPackedPSDCone()            { return new LinPSDDomain(null, 0); }
  public static LinPSDDomain inPackedPSDCone(int[] shape) { return new LinPSDDomain(shape, shape.length - 1); }
}
