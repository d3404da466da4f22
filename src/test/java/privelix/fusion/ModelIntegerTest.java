package privelix.fusion;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Integer problems, makeInteger/makeContinuous and the initial integer solution. */
class ModelIntegerTest {
  // max 5a + 4b + 3c s.t. 2a + 3b + c <= 5, binary: a = b = 1, value 9.
  static Model knapsack() {
    Model m = new Model();
    Variable x = m.variable("x", 3, Domain.inRange(0.0, 1.0).integral());
    m.constraint("w", Expr.add(Expr.add(Expr.mul(2.0, x.index(0)), Expr.mul(3.0, x.index(1))), x.index(2)),
                 Domain.lessThan(5.0));
    m.objective(ObjectiveSense.Maximize,
                Expr.add(Expr.add(Expr.mul(5.0, x.index(0)), Expr.mul(4.0, x.index(1))), Expr.mul(3.0, x.index(2))));
    return m;
  }

  @Test
  void knapsack01() throws Exception {
    Model m = knapsack();
    m.solve();
    assertEquals(SolutionStatus.Optimal, m.getPrimalSolutionStatus(SolutionType.Integer));
    // a + b weighs 5 for 9; a + c weighs 3 for 8, and b + c weighs 4 for 7.
    assertEquals(9.0, m.primalObjValue(), 1e-6);
    assertArrayEquals(new double[] {1, 1, 0}, m.getVariable("x").level(), 1e-6);
  }

  // Stopped at once, the search returns the initial solution a = c = 1 (value 8) as Feasible.
  @Test
  void initialSolutionIsTheIncumbentWhenStopped() throws Exception {
    Model m = knapsack();
    // These levels are a feasible integer point of weight 3 and value 8.
    m.getVariable("x").setLevel(new double[] {1, 0, 1});
    // No nodes may be explored, so the search can only report the starting point.
    m.setSolverParam("maxnodes", 0);
    m.solve();
    assertEquals(SolutionStatus.Feasible, m.getPrimalSolutionStatus());
    // The solution is Feasible, not Optimal, and accepting Feasible lets its value be read.
    m.acceptedSolutionStatus(AccSolutionStatus.Feasible);
    assertEquals(8.0, m.primalObjValue(), 1e-6);
  }

  // min t s.t. (t, x, y) in Q, x + y >= 2.5: continuous 2.5/sqrt 2; integer x, y: sqrt 5.
  @Test
  void mixedIntegerConicAndMakeInteger() throws Exception {
    Model m = new Model();
    Variable v = m.variable("v", 3, Domain.inQCone());
    Variable x = m.variable("x", 2);
    for (int i = 0; i < 2; ++i)
      m.constraint(Expr.add(v.index(i + 1), Expr.mul(-1.0, x.index(i))), Domain.equalsTo(0.0));
    m.constraint(Expr.add(x.index(0), x.index(1)), Domain.greaterThan(2.5));
    m.objective(ObjectiveSense.Minimize, v.index(0));
    m.solve();
    // Relaxed, x = y = 1.25 and t = sqrt(2 * 1.5625) = 2.5/sqrt 2, about 1.768.
    assertEquals(2.5 / Math.sqrt(2), m.primalObjValue(), 1e-5);
    x.makeInteger();
    m.solve();
    // Integer x + y >= 2.5 needs a sum of 3; (1, 2) gives sqrt(1 + 4) = sqrt 5, about 2.236.
    assertEquals(Math.sqrt(5), m.primalObjValue(), 1e-5);
    x.makeContinuous();
    m.solve();
    // makeContinuous brings back the relaxed optimum.
    assertEquals(2.5 / Math.sqrt(2), m.primalObjValue(), 1e-5);
  }

  @Test
  void noIntegerPointIsPrimalInfeasible() throws Exception {
    Model m = new Model();
    Variable x = m.variable("x", Domain.greaterThan(0.0).integral());
    // 2x = 1 needs x = 0.5, so no integer point exists.
    m.constraint(Expr.mul(2.0, x), Domain.equalsTo(1.0));
    m.objective(ObjectiveSense.Minimize, x);
    m.solve();
    assertEquals(ProblemStatus.PrimalInfeasible, m.getProblemStatus());
  }
}
