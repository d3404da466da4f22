/*
 * Solves small linear models worked by hand and checks levels, constraint duals and bound duals.
 * It also covers shaped, fixed, free, sparse and ranged variables, constant objective terms and
 * objective updates. The last test checks problem and solution statuses, including how an
 * unaccepted status blocks reading values.
 */
package privelix.fusion;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Linear and ranged variables and constraints, objectives, statuses: small models worked by hand. */
class ModelLinearTest {
  /**
   * Folds v[0] + v[1] + ... + v[n-1] left to right; it reads v.index(0) first, so n must be at
   * least 1.
   */
  static Expression sum(Variable v, int n) {
    Expression e = v.index(0);
    for (int i = 1; i < n; ++i) e = Expr.add(e, v.index(i));
    return e;
  }

  @Test
  void createNameVersion() {
    Model m = new Model("plant");
    assertEquals("plant", m.getName());
    // getVersion must return a non-empty string.
    assertTrue(Model.getVersion().length() > 0);
    assertNotNull(m.getTask());
  }

  // max 3x + 2y s.t. x + y <= 4, x + 3y <= 7, x <= 3, y >= 0: x = 3, y = 1, value 11.
  @Test
  void smallLpByHandWithDuals() throws Exception {
    Model m = new Model();
    Variable x = m.variable("x", Domain.lessThan(3.0));
    Variable y = m.variable("y", Domain.greaterThan(0.0));
    Constraint c1 = m.constraint("c1", Expr.add(x, y), Domain.lessThan(4.0));
    Constraint c2 = m.constraint("c2", Expr.add(x, Expr.mul(3.0, y)), Domain.lessThan(7.0));
    m.objective("profit", ObjectiveSense.Maximize, Expr.add(Expr.mul(3.0, x), Expr.mul(2.0, y)));
    m.solve();
    assertEquals(ProblemStatus.PrimalAndDualFeasible, m.getProblemStatus());
    assertEquals(SolutionStatus.Optimal, m.getPrimalSolutionStatus());
    assertEquals(SolutionStatus.Optimal, m.getDualSolutionStatus());
    assertEquals(11.0, m.primalObjValue(), 1e-6);
    assertEquals(11.0, m.dualObjValue(), 1e-6);
    assertEquals(3.0, x.level()[0], 1e-6);
    assertEquals(1.0, y.level()[0], 1e-6);
    assertEquals(4.0, c1.level()[0], 1e-6);
    // 3 + 3 * 1 = 6 is below 7, so c2 is slack and its dual is zero.
    assertEquals(6.0, c2.level()[0], 1e-6);
    // c - A'y = slx - sux: y's column is interior, x's sits at its upper bound.
    assertEquals(2.0, c1.dual()[0], 1e-6);
    assertEquals(0.0, c2.dual()[0], 1e-6);
    assertEquals(1.0, x.dual()[0], 1e-6);
    assertEquals(0.0, y.dual()[0], 1e-6);
  }

  // Shaped, fixed and free variables; an array bound; a constant in the objective.
  @Test
  void shapedFixedFreeAndConstant() throws Exception {
    Model m = new Model();
    Variable x = m.variable("x", new int[] {2}, Domain.greaterThan(new double[] {1.0, 2.0}));
    Variable z = m.variable("z");
    Variable f = m.variable("f", Domain.equalsTo(4.0));
    m.constraint(Expr.add(z, Expr.mul(-1.0, f)), Domain.equalsTo(0.0));
    // 1 + 2 from x's bounds, plus z = f = 4, plus the constant 5, gives 12.
    m.objective(ObjectiveSense.Minimize, Expr.add(Expr.add(sum(x, 2), z), Expr.constTerm(5.0)));
    m.solve();
    assertArrayEquals(new double[] {1.0, 2.0}, x.level(), 1e-6);
    assertEquals(4.0, z.level()[0], 1e-6);
    assertEquals(12.0, m.primalObjValue(), 1e-6);
  }

  @Test
  void sparseVariableHasOnlyItsEntries() throws Exception {
    Model m = new Model();
    // The sparse pattern keeps only entries 2 and 0, listed here out of order, so there are two
    // instances.
    Variable s = m.variable("s", new int[] {3}, Domain.greaterThan(1.0).sparse(new int[][] {{2}, {0}}));
    assertEquals(2, s.numInst());
    m.objective(ObjectiveSense.Minimize, Expr.add(s.index(0), Expr.mul(2.0, s.index(2))));
    m.solve();
    // Entry 1 has no instance and reads as 0; the value is 1 + 2 * 1 = 3.
    assertArrayEquals(new double[] {1.0, 0.0, 1.0}, s.level(), 1e-6);
    assertEquals(3.0, m.primalObjValue(), 1e-6);
  }

  // min x + 2y, x + y in [1, 2], x, y in [0, 5]: x = 1, y = 0.
  @Test
  void rangedVariableAndConstraintBoundDuals() throws Exception {
    Model m = new Model();
    RangedVariable x = m.variable("x", Domain.inRange(0.0, 5.0));
    RangedVariable y = m.variable("y", Domain.inRange(0.0, 5.0));
    RangedConstraint r = m.constraint("r", Expr.add(x, y), Domain.inRange(1.0, 2.0));
    m.objective(ObjectiveSense.Minimize, Expr.add(x, Expr.mul(2.0, y)));
    m.solve();
    assertEquals(1.0, x.level()[0], 1e-6);
    assertEquals(0.0, y.level()[0], 1e-6);
    // r sits at its lower bound 1 with x = 1, so its dual equals x's cost 1. y's reduced cost is 2
    // - 1 = 1 at its own lower bound.
    assertEquals(1.0, r.lowerBoundDual()[0], 1e-6);
    assertEquals(0.0, r.upperBoundDual()[0], 1e-6);
    assertEquals(0.0, x.lowerBoundDual()[0], 1e-6);
    assertEquals(1.0, y.lowerBoundDual()[0], 1e-6);
    assertEquals(0.0, y.upperBoundDual()[0], 1e-6);
    // A ranged sparse variable also keeps only its listed entry.
    assertEquals(1, m.variable("s", new int[] {3}, Domain.inRange(0.0, 5.0).sparse(new int[][] {{1}})).numInst());
  }

  @Test
  void updateObjectiveChangesOnlyTheGivenColumns() throws Exception {
    Model m = new Model();
    Variable x = m.variable("x", 2, Domain.greaterThan(1.0));
    m.objective("cost", ObjectiveSense.Minimize, sum(x, 2));
    m.solve();
    assertEquals(2.0, m.primalObjValue(), 1e-6);
    // Naming x sets both of its columns: x0 gets 0 and x1 gets 3, so the value is 3 * 1 = 3.
    m.updateObjective(Expr.mul(3.0, x.index(1)), x);
    m.solve();
    assertEquals(3.0, m.primalObjValue(), 1e-6);
    // x has two entries, not one, so it cannot be the objective.
    assertThrows(DimensionError.class, () -> m.updateObjective(x, x));
  }

  @Test
  void statusesAndAcceptance() throws Exception {
    Model m = new Model();
    Variable x = m.variable("x", Domain.greaterThan(2.0));
    m.constraint(x, Domain.lessThan(1.0));
    m.objective(ObjectiveSense.Minimize, x);
    m.solve();
    assertEquals(ProblemStatus.PrimalInfeasible, m.getProblemStatus());
    // x >= 2 and x <= 1 cannot both hold. Under the acceptance status in force at this point,
    // reading values throws.
    assertThrows(SolutionError.class, () -> m.primalObjValue());
    assertThrows(SolutionError.class, () -> x.level());
    // Accepting any status lets the level be read anyway.
    m.acceptedSolutionStatus(AccSolutionStatus.Anything);
    assertEquals(AccSolutionStatus.Anything, m.getAcceptedSolutionStatus());
    assertEquals(1, x.level().length);
    m.selectedSolution(SolutionType.Integer);
    // This continuous model has no integer solution, so selecting that type gives Undefined.
    assertEquals(SolutionStatus.Undefined, m.getPrimalSolutionStatus());

    Model u = new Model();
    Variable y = u.variable("y");
    u.objective(ObjectiveSense.Minimize, y);
    u.solve();
    // A free y with nothing bounding it makes the minimum unbounded, reported as DualInfeasible.
    assertEquals(ProblemStatus.DualInfeasible, u.getProblemStatus());
  }
}
