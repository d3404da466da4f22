/*
 * Uses parameters as coefficients and constants and checks that their values are read at each
 * solve, not when rows are built. It also checks that a clone keeps its own parameter values.
 * Other tests cover creation with dense and sparse shapes, lookup by name, and refusal to update
 * parameterized rows or remove their variables.
 */
package privelix.fusion;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Parameters as coefficients and constants, in constraints and the objective. */
class ModelParameterTest {
  // min q*x s.t. p*x >= 2 - r, x >= 0: x = (2 - r)/p, value q*x.
  @Test
  void parametersTakeEffectAtTheNextSolve() throws Exception {
    Model m = new Model();
    Parameter p = m.parameter("p"), q = m.parameter("q"), r = m.parameter("r");
    p.setValue(new double[] {1});
    q.setValue(new double[] {1});
    Variable x = m.variable("x", Domain.greaterThan(0.0));
    m.constraint("c", Expr.add(Expr.mul(p, x), r), Domain.greaterThan(2.0));
    m.objective(ObjectiveSense.Minimize, Expr.mul(q, x));
    m.solve();
    // r has no value set and adds nothing here, so x >= 2 and x = 2.
    assertEquals(2.0, x.level()[0], 1e-6);
    p.setValue(new double[] {4});
    q.setValue(new double[] {3});
    r.setValue(new double[] {1});
    assertArrayEquals(new double[] {4}, p.getValue());
    m.solve();
    // x = (2 - 1)/4 = 0.25 and the value is 3 * 0.25 = 0.75.
    assertEquals(0.25, x.level()[0], 1e-6);
    assertEquals(0.75, m.primalObjValue(), 1e-6);

    Model copy = m.clone();
    copy.getParameter("p").setValue(new double[] {1});
    copy.solve();
    m.solve();
    assertEquals(1.0, copy.getVariable("x").level()[0], 1e-6);
    // The copy solves with p = 1, giving x = 1, while the original keeps p = 4.
    assertEquals(0.25, x.level()[0], 1e-6);
  }

  @Test
  void creationAndLookup() {
    Model m = new Model();
    // A dense 2x3 parameter holds six values, while sparse ones hold one per listed entry.
    Parameter d = m.parameter("d", 2, 3);
    Parameter s = m.parameter("s", new int[] {4}, new long[] {1, 3});
    Parameter t = m.parameter("t", new int[] {2, 2}, new int[][] {{1, 0}});
    assertEquals(6, d.getValue().length);
    assertEquals(2, s.getValue().length);
    assertEquals(1, t.getValue().length);
    assertTrue(m.hasParameter("s"));
    assertSame(s, m.getParameter("s"));
    assertNull(m.getParameter("none"));
    assertThrows(NameError.class, () -> m.parameter("d"));
    // Sparse indices must be ascending and inside the shape: 3 before 1 fails, and 4 is outside a
    // length of 4.
    assertThrows(IndexError.class, () -> m.parameter(new int[] {4}, new long[] {3, 1}));
    assertThrows(IndexError.class, () -> m.parameter(new int[] {4}, new long[] {1, 4}));
  }

  @Test
  void parameterizedRowsCannotBeUpdatedOrLoseVariables() {
    Model m = new Model();
    Parameter p = m.parameter("p");
    Variable x = m.variable("x", Domain.greaterThan(0.0));
    Constraint c = m.constraint(Expr.mul(p, x), Domain.greaterThan(2.0));
    // A row with a parameter coefficient can be neither updated nor stripped of x.
    assertThrows(UpdateError.class, () -> c.update(x, x));
    assertThrows(DeletionError.class, () -> x.remove());
    m.objective(ObjectiveSense.Minimize, Expr.mul(p, x));
    assertThrows(UpdateError.class, () -> m.updateObjective(x, x));
  }
}
