/*
 * Runs one small LP under several solver settings and checks the outcome each time. The settings
 * are solver parameters, info queries, progress and data callbacks, a log writer, and stop
 * requests. It also covers the static licence calls and a local HTTP optimisation server used with
 * and without an access key.
 */
package privelix.fusion;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import privelix.DataCallback;
import privelix.OptServer;
import privelix.Progress;

/** Solver parameters, info items, callbacks, log, break, licence settings and remote solving. */
class ModelSolverTest {
  // min x + y s.t. x + 2y >= 2, x, y >= 0: y = 1, value 1.
  static Model lp() {
    Model m = new Model("lp");
    Variable x = m.variable("x", 2, Domain.greaterThan(0.0));
    m.constraint("c", Expr.add(x.index(0), Expr.mul(2.0, x.index(1))), Domain.greaterThan(2.0));
    m.objective(ObjectiveSense.Minimize, Expr.add(x.index(0), x.index(1)));
    return m;
  }

  @Test
  void solverParametersAndInfoItems() throws Exception {
    Model m = lp();
    m.setSolverParam("maxiter", 1);
    m.solve();
    // One iteration is too few to finish, so the status is Unknown.
    assertEquals(ProblemStatus.Unknown, m.getProblemStatus());
    // The iteration limit is also accepted as a string.
    m.setSolverParam("maxiter", "400");
    m.setSolverParam("relgap", 1e-9);
    m.solve();
    assertEquals(1.0, m.primalObjValue(), 1e-7);
    assertTrue(m.getSolverIntInfo("iterations") > 1);
    // A continuous model runs no branch-and-bound nodes.
    assertEquals(0, m.getSolverLIntInfo("nodes"));
    assertEquals(m.primalObjValue(), m.getSolverDoubleInfo("primalObj"), 1e-12);
    assertThrows(ParameterError.class, () -> m.setSolverParam("noSuchParameter", 1.0));
  }

  @Test
  void callbacksLogAndBreak() throws Exception {
    final Model m = lp();
    final int[] calls = {0};
    StringWriter log = new StringWriter();
    m.setLogHandler(log);
    m.setCallbackHandler(new Progress() {
      // Returning 0 lets the solve go on and counts each call.
      public int progress(int iteration) { calls[0]++; return 0; }
    });
    m.solve();
    assertEquals(ProblemStatus.PrimalAndDualFeasible, m.getProblemStatus());
    assertTrue(calls[0] > 1);
    assertTrue(log.toString().length() > 0);
    m.setDataCallbackHandler(new DataCallback() {
      // Calling breakSolver inside the callback stops the solve before it finishes.
      public int callback(int iteration, double primalObj) { m.breakSolver(); return 0; }
    });
    m.solve();
    assertEquals(ProblemStatus.Unknown, m.getProblemStatus());
    m.setDataCallbackHandler(null);
    m.setCallbackHandler(new Progress() {
      // A non-zero return from progress also stops the solve.
      public int progress(int iteration) { return 1; }
    });
    m.solve();
    assertEquals(ProblemStatus.Unknown, m.getProblemStatus());
  }

  @Test
  void licenceSettingsLeaveSolvingAlone() throws Exception {
    // These static licence calls come before the solve, which still reaches the value 1.
    Model.putlicensecode(new int[] {1, 2, 3});
    Model.putlicensepath("licence.lic");
    Model.putlicensewait(true);
    Model m = lp();
    m.solve();
    assertEquals(1.0, m.primalObjValue(), 1e-7);
  }

  @Test
  void remoteSolveMatchesLocal() throws Exception {
    // Port 0 lets the system choose a free port; the keyed server needs the key, the open one
    // needs none.
    HttpServer keyed = OptServer.start(0, "secret"), open = OptServer.start(0, null);
    String host = "http://127.0.0.1:" + keyed.getAddress().getPort();
    try {
      Model m = lp();
      m.solve(host, "secret");
      assertEquals(1.0, m.primalObjValue(), 1e-7);
      assertArrayEquals(new double[] {0, 1}, m.getVariable("x").level(), 1e-7);
      Model n = lp();
      n.optserverHost("http://127.0.0.1:" + open.getAddress().getPort());
      n.solve();
      assertEquals(1.0, n.primalObjValue(), 1e-7);
      // A wrong key makes the remote solve fail with OptimizeError.
      assertThrows(OptimizeError.class, () -> lp().solve(host, "wrong"));
    } finally {
      // Stopping both servers in finally frees their ports even when an assertion fails.
      keyed.stop(0);
      open.stop(0);
    }
    // Once the server is stopped, the remote solve fails.
    assertThrows(OptimizeError.class, () -> lp().solve(host, "secret"));
  }
}
