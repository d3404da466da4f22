package privelix.fusion;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Semidefinite and packed semidefinite variables and constraints, worked by hand. */
class ModelSdpTest {
  // min X00 + X11 s.t. X10 = 1, X PSD: X = [[1,1],[1,1]], value 2 (semidefinite objective terms).
  @Test
  void psdVariable() throws Exception {
    Model m = new Model();
    Variable x = m.variable("X", 2, Domain.inPSDCone());
    // Row-major index 2 of the 2x2 is X10.
    m.constraint(x.index(2), Domain.equalsTo(1.0));
    m.objective(ObjectiveSense.Minimize, Expr.add(x.index(0), x.index(3)));
    m.solve();
    assertEquals(2.0, m.primalObjValue(), 1e-5);
    // [[1,1],[1,1]] is PSD with trace 2; a smaller diagonal would break X00 X11 >= 1.
    assertArrayEquals(new double[] {1, 1, 1, 1}, x.level(), 1e-5);
    assertSame(x, m.getVariable("X"));
    // A semidefinite variable cannot be removed.
    assertThrows(DeletionError.class, () -> x.remove());
  }

  // Three stacked 2x2 matrices, shape {3,2,2}, with T[k,0,1] >= k+1: each matrix k is all k+1.
  @Test
  void stackedPsdVariables() throws Exception {
    Model m = new Model();
    Variable t = m.variable("T", 2, 3, Domain.inPSDCone());
    Expression trace = Expr.constTerm(0.0);
    for (int k = 0; k < 3; ++k) {
      // Index 4k + 1 is T[k,0,1], while 4k and 4k + 3 are the diagonal of matrix k.
      m.constraint(t.index(4*k+1), Domain.greaterThan(k+1.0));
      trace = Expr.add(trace, Expr.add(t.index(4*k), t.index(4*k+3)));
    }
    m.objective(ObjectiveSense.Minimize, trace);
    m.solve();
    // Each matrix k is all k + 1, with trace 2(k + 1): 2 + 4 + 6 = 12.
    assertEquals(12.0, m.primalObjValue(), 1e-5);
    // Entries 0 to 3 are 1, 4 to 7 are 2, and 8 to 11 are 3.
    for (int e = 0; e < 12; ++e) assertEquals(e/4+1.0, t.level()[e], 1e-4);
  }

  // The packed form (X00, X10, X11) of the same 2x2 problem, as a variable and as a constraint.
  @Test
  void packedPsdVariableAndConstraint() throws Exception {
    for (int k = 0; k < 2; ++k) {
      Model m = new Model();
      // A packed variable of order 2 has 3 entries, matching the plain 3-vector of the constraint
      // case.
      Variable p = k == 0 ? m.variable("p", 2, Domain.inPackedPSDCone()) : m.variable("p", 3);
      Constraint c = k == 0 ? null : m.constraint(p, Domain.inPackedPSDCone());
      m.constraint(p.index(1), Domain.equalsTo(1.0));
      m.objective(ObjectiveSense.Minimize, Expr.add(p.index(0), p.index(2)));
      m.solve();
      assertEquals(2.0, m.primalObjValue(), 1e-5);
      assertArrayEquals(new double[] {1, 1, 1}, p.level(), 1e-5);
      if (c != null) {
        assertArrayEquals(new double[] {1, 1, 1}, c.level(), 1e-5);
        assertArrayEquals(new double[] {1, -1, 1}, c.dual(), 1e-4);
      }
    }
  }

  // min X22 with X00 = X11 = 1 and X10 = X20 = X21 = 1/2: X22 = 1/3, and the dual is v v'/9 with
  // v = (1, 1, -3). The second case names the matrix axes in reverse, so the triangle read from x
  // is the other one.
  @Test
  void psdConstraintLevelAndDualOn3x3() throws Exception {
    // Row-major on 3x3, 3, 6 and 7 are x[1,0], x[2,0] and x[2,1]; with the axes reversed, 1, 2 and
    // 5 are x[0,1], x[0,2] and x[1,2].
    int[][] fixedAt = {{0, 4, 3, 6, 7}, {0, 4, 1, 2, 5}};
    double[] fixed = {1, 1, 0.5, 0.5, 0.5};
    // X22 is (.5, .5) times the inverse of [[1, .5], [.5, 1]] times (.5, .5), which is 1/3.
    double[] level = {1, .5, .5, .5, 1, .5, .5, .5, 1. / 3};
    double[] dual = {1, 1, -3, 1, 1, -3, -3, -3, 9};
    for (int i = 0; i < 9; ++i) dual[i] /= 9;
    for (int k = 0; k < 2; ++k) {
      Model m = new Model();
      Variable x = m.variable("x", new int[] {3, 3});
      Constraint c = m.constraint(x, k == 0 ? Domain.isTrilPSD(3) : Domain.isTrilPSD(3).axis(1, 0));
      for (int i = 0; i < 5; ++i) m.constraint(x.index(fixedAt[k][i]), Domain.equalsTo(fixed[i]));
      m.objective(ObjectiveSense.Minimize, x.index(8));
      m.solve();
      assertEquals(1. / 3, m.primalObjValue(), 1e-5);
      assertArrayEquals(level, c.level(), 1e-5);
      assertArrayEquals(dual, c.dual(), 1e-4);
    }
  }

  // The symmetric key reads (x + x')/2: with x[1,0] = 3 and x[0,1] = -1 the off-diagonal is 1.
  @Test
  void symmetricPsdConstraint() throws Exception {
    Model m = new Model();
    Variable x = m.variable("x", new int[] {2, 2});
    m.constraint(x, Domain.inPSDCone(2));
    m.constraint(x.index(2), Domain.equalsTo(3.0));
    m.constraint(x.index(1), Domain.equalsTo(-1.0));
    m.objective(ObjectiveSense.Minimize, Expr.add(x.index(0), x.index(3)));
    m.solve();
    // Were only x[1,0] read, X00 X11 >= 9 would push the value to 6.
    assertEquals(2.0, m.primalObjValue(), 1e-5);
  }

  @Test
  void parameterizedSemidefiniteTermIsRefused() {
    Model m = new Model();
    Variable x = m.variable("X", 2, Domain.inPSDCone());
    Parameter p = m.parameter("p");
    assertThrows(ParameterError.class, () -> m.constraint(Expr.mul(p, x.index(0)), Domain.greaterThan(1.0)));
    // A semidefinite term before a linear one, both parameterized: every entry counts, not the last.
    Variable s = m.variable("s", 2, Domain.inPackedPSDCone()), y = m.variable("y", 3), w = m.variable("w", new int[] {2, 2});
    Expression e = Expr.add(Expr.mul(p, s), Expr.mul(p, y));
    // c is a plain row, used below to check that update refuses the same expression.
    Constraint c = m.constraint(y, Domain.greaterThan(0.0));
    assertThrows(ParameterError.class, () -> m.constraint(e, Domain.greaterThan(1.0)));
    assertThrows(ParameterError.class, () -> m.constraint(e, Domain.inRange(0.0, 1.0)));
    assertThrows(ParameterError.class, () -> m.constraint(e, Domain.inQCone()));
    assertThrows(ParameterError.class, () -> m.constraint(e, Domain.inPackedPSDCone()));
    // Both the semidefinite x and the plain w carry p here.
    assertThrows(ParameterError.class, () -> m.constraint(Expr.add(Expr.mul(p, x), Expr.mul(p, w)), Domain.inPSDCone(2)));
    assertThrows(ParameterError.class, () -> m.objective(ObjectiveSense.Minimize, Expr.add(Expr.mul(p, s.index(0)), Expr.mul(p, y.index(0)))));
    assertThrows(ParameterError.class, () -> c.update(e, y));
    assertThrows(ParameterError.class, () -> c.update(e));
  }
}
