/*
 * Edits a Model after it is built and checks the effect at the next solve. It covers lookup of
 * variables and constraints by name and by index, and rejection of duplicate names and of bounds
 * of the wrong size. It also removes a variable or constraint, replaces constraint rows (also with
 * parameter coefficients), clones and disposes, and writes the task file with and without flushing
 * parameter values.
 */
package privelix.fusion;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Lookup, removal, update, clone, dispose, names and files. */
class ModelEditTest {
  @Test
  void lookupByNameAndIndexAndDuplicateNames() {
    Model m = new Model();
    Variable x = m.variable("x", 2);
    Variable big = m.variable("X", 2, Domain.inPSDCone());
    Constraint c = m.constraint("c", x.index(0), Domain.lessThan(1.0));
    assertSame(x, m.getVariable("x"));
    assertSame(big, m.getVariable("X"));
    // x, the first variable made, is found at index 1, while c, the first constraint, is at index
    // 0.
    assertSame(x, m.getVariable(1));
    assertNull(m.getVariable("y"));
    assertSame(c, m.getConstraint("c"));
    assertSame(c, m.getConstraint(0));
    assertFalse(m.hasConstraint("d"));
    assertThrows(NameError.class, () -> m.variable("x"));
    assertThrows(NameError.class, () -> m.variable("X", 2, Domain.inPSDCone()));
    assertThrows(NameError.class, () -> m.constraint("c", x.index(1), Domain.lessThan(1.0)));
    // Three bound values against the two entries of x are refused.
    assertThrows(DimensionError.class, () -> m.constraint(x, Domain.lessThan(new double[] {1, 2, 3})));
  }

  // min x0 + 2 x1 s.t. x0 + y >= 3, x1 >= 1, all >= 0.
  @Test
  void removeThenSolveAgain() throws Exception {
    Model m = new Model();
    Variable x = m.variable("x", 2, Domain.greaterThan(0.0));
    Variable y = m.variable("y", Domain.greaterThan(0.0));
    m.constraint("c", Expr.add(x.index(0), y), Domain.greaterThan(3.0));
    Constraint d = m.constraint("d", x.index(1), Domain.greaterThan(1.0));
    m.objective(ObjectiveSense.Minimize, Expr.add(x.index(0), Expr.mul(2.0, x.index(1))));
    m.solve();
    // y = 3 meets c at no cost and d forces x1 = 1, so the value is 2 * 1 = 2.
    assertEquals(2.0, m.primalObjValue(), 1e-6);
    y.remove();
    m.solve();
    // With y gone, c forces x0 = 3, so the value is 3 + 2 * 1 = 5.
    assertEquals(5.0, m.primalObjValue(), 1e-6);
    d.remove();
    m.solve();
    // Without d, x1 falls to 0 and only x0 = 3 remains.
    assertEquals(3.0, m.primalObjValue(), 1e-6);
    // z takes y's freed slot, whose column was cleared, so z is not in c.
    Variable z = m.variable("z", Domain.greaterThan(4.0));
    m.objective(ObjectiveSense.Minimize, Expr.add(x.index(0), z));
    m.solve();
    // c forces x0 = 3 and z's bound gives 4, so the value is 7.
    assertEquals(7.0, m.primalObjValue(), 1e-6);
  }

  @Test
  void updateConstraintRows() throws Exception {
    Model m = new Model();
    Variable x = m.variable("x", 2, Domain.greaterThan(0.0));
    Constraint c = m.constraint("c", x.index(0), Domain.greaterThan(2.0));
    m.objective(ObjectiveSense.Minimize, Expr.add(x.index(0), Expr.mul(3.0, x.index(1))));
    m.solve();
    assertEquals(2.0, m.primalObjValue(), 1e-6);
    // The one-argument form replaces the whole row: x1 >= 2 costs 3 * 2 = 6.
    c.update(x.index(1));
    m.solve();
    assertEquals(6.0, m.primalObjValue(), 1e-6);
    // Naming x replaces the coefficients of both its columns, so x1's coefficient drops to zero: 2
    // x0 >= 2 gives x0 = 1.
    c.update(Expr.mul(2.0, x.index(0)), x);
    m.solve();
    assertEquals(1.0, m.primalObjValue(), 1e-6);
    // Parameterized rows follow the parameter's value at each solve.
    Parameter p = m.parameter("p");
    p.setValue(new double[] {1});
    c.update(Expr.mul(p, x.index(1)), x);
    p.setValue(new double[] {4});
    m.solve();
    // p is 4 at solve time, so 4 x1 >= 2 gives x1 = 0.5 and a value of 3 * 0.5 = 1.5.
    assertEquals(1.5, m.primalObjValue(), 1e-6);
    c.update(Expr.mul(p, x.index(0)));
    p.setValue(new double[] {2});
    m.solve();
    // With p = 2 the row reads 2 x0 >= 2, so x0 = 1 and the value is 1.
    assertEquals(1.0, m.primalObjValue(), 1e-6);
  }

  @Test
  void cloneSolvesIndependentlyAndDispose() throws Exception {
    Model m = new Model("m");
    Variable x = m.variable("x", Domain.greaterThan(1.0));
    m.constraint("c", x, Domain.lessThan(10.0));
    m.objective(ObjectiveSense.Minimize, x);
    Model copy = m.clone();
    // The bound is added to the copy only, so the original stays at x = 1.
    copy.constraint(copy.getVariable("x"), Domain.greaterThan(3.0));
    m.solve();
    copy.solve();
    assertEquals(1.0, m.primalObjValue(), 1e-6);
    assertEquals(3.0, copy.primalObjValue(), 1e-6);
    assertEquals(3.0, copy.getConstraint("c").level()[0], 1e-6);
    copy.dispose();
    // After dispose, name lookup on the copy finds nothing.
    assertNull(copy.getVariable("x"));
  }

  @Test
  void writeTaskWithNamesAndParameterCoefficients(@TempDir Path dir) throws Exception {
    Model m = new Model();
    Variable x = m.variable("x", new int[] {2, 2}, Domain.greaterThan(1.5));
    Parameter p = m.parameter("p");
    p.setValue(new double[] {2.5});
    m.constraint("row", Expr.add(Expr.mul(p, x.index(2)), x.index(3)), Domain.lessThan(7.25));
    m.objective("goal", ObjectiveSense.Minimize, x.index(0));
    // Changed after the row was built, so the row still holds 2.5 until it is flushed.
    p.setValue(new double[] {4.75});
    Path f = dir.resolve("model.txt");
    // Shaped names are written per entry, such as x[1,0] for the 2x2 variable.
    m.writeTaskNoFlush(f.toString());
    String s = Files.readString(f);
    for (String part : new String[] {"x[1,0]", "x[1,1]", "row", "goal", "1.5", "7.25", "2.5"})
      assertTrue(s.contains(part), part);
    assertFalse(s.contains("4.75"));
    // writeTask flushes the current parameter value 4.75 into the written row.
    m.writeTask(f.toString());
    assertTrue(Files.readString(f).contains("4.75"));
  }
}
