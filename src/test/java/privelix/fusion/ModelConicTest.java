package privelix.fusion;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The six cones, as conic variables and as conic constraints, with optima worked by hand. */
class ModelConicTest {
  // Fixing x1 and x2 of each cone, the least x0 is: quadratic sqrt(3^2+4^2); rotated 2^2/(2*1);
  // primal exponential 1*exp(1/1); dual exponential 1*exp(0/-1 - 1); primal power (alpha 1/2)
  // 2^2/1; dual power (alpha 1/2) 2^2/(4*1).
  static final double[][] FIXED = {{3, 4}, {1, 2}, {1, 1}, {0, -1}, {1, 2}, {1, 2}};
  static final double[] LEAST = {5, 2, Math.E, Math.exp(-1), 4, 1};

  static ConeDomain[] cones() {
    return new ConeDomain[] {Domain.inQCone(), Domain.inRotatedQCone(), Domain.inPExpCone(),
                             Domain.inDExpCone(), Domain.inPPowCone(0.5), Domain.inDPowCone(0.5)};
  }

  /**
   * Builds the cone either as the variable's domain or as a constraint on a free variable; both
   * paths must give the same least x0.
   */
  static double leastX0(boolean asVariable, ConeDomain dom, double[] fixed) throws Exception {
    Model m = new Model();
    Variable x = asVariable ? m.variable("x", 3, dom) : m.variable("x", 3);
    if (!asVariable) m.constraint("k", x, dom);
    m.constraint(x.index(1), Domain.equalsTo(fixed[0]));
    m.constraint(x.index(2), Domain.equalsTo(fixed[1]));
    m.objective(ObjectiveSense.Minimize, x.index(0));
    m.solve();
    // The objective is x0 alone, so its value and x0's level must agree.
    assertEquals(m.primalObjValue(), x.level()[0], 1e-6);
    return m.primalObjValue();
  }

  @Test
  void conicVariablesOfEachCone() throws Exception {
    for (int k = 0; k < 6; ++k)
      assertEquals(LEAST[k], leastX0(true, cones()[k], FIXED[k]), 1e-5, "cone " + k);
  }

  @Test
  void conicConstraintsOfEachCone() throws Exception {
    for (int k = 0; k < 6; ++k)
      assertEquals(LEAST[k], leastX0(false, cones()[k], FIXED[k]), 1e-5, "cone " + k);
  }

  // Two quadratic cones down the columns of a 3x2 array: (x[0,j], x[1,j], x[2,j]).
  static double columnCones(boolean asVariable) throws Exception {
    Model m = new Model();
    // axis(0) runs each cone down a column, so there are two cones of size 3, not three of size 2.
    Variable x = asVariable ? m.variable("x", new int[] {3, 2}, Domain.inQCone().axis(0))
                            : m.variable("x", new int[] {3, 2});
    if (!asVariable) m.constraint(x, Domain.inQCone().axis(0));
    double[] fixed = {3, 1, 4, 0};
    // Row-major on {3, 2}, indices 2 to 5 fix x[1,0] = 3, x[1,1] = 1, x[2,0] = 4 and x[2,1] = 0,
    // so the columns need x[0,0] >= 5 and x[0,1] >= 1, a total of 6.
    for (int k = 0; k < 4; ++k) m.constraint(x.index(k + 2), Domain.equalsTo(fixed[k]));
    m.objective(ObjectiveSense.Minimize, Expr.add(x.index(0), x.index(1)));
    m.solve();
    return m.primalObjValue();
  }

  @Test
  void conesAlongTheFirstAxis() throws Exception {
    assertEquals(6.0, columnCones(true), 1e-5);
    assertEquals(6.0, columnCones(false), 1e-5);
  }

  @Test
  void wrongConeSizeIsRefused() {
    Model m = new Model();
    // Two members are too few for an exponential or a rotated quadratic cone.
    assertThrows(DimensionError.class, () -> m.variable(2, Domain.inPExpCone()));
    assertThrows(DimensionError.class, () -> m.constraint(m.variable(2), Domain.inRotatedQCone()));
    // The size of 3 fits, so the refusal comes from asking for an integral cone domain.
    assertThrows(DomainError.class, () -> m.constraint(m.variable(3), Domain.inQCone().integral()));
  }
}
