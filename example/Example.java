/*
 * Builds a model with one three-element variable in a quadratic cone, fixes the sum of its last
 * two elements to 1, minimizes its first element, solves, then prints the statuses, the objective
 * and the three values before releasing the model.
 */
import privelix.fusion.Domain;
import privelix.fusion.Expr;
import privelix.fusion.Model;
import privelix.fusion.ObjectiveSense;
import privelix.fusion.OptimizeError;
import privelix.fusion.SolutionError;
import privelix.fusion.Variable;

/** The point of the line x + y = 1 nearest the origin: minimize t with (t, x, y) in a quadratic cone. */
public class Example {
  public static void main(String[] args) throws OptimizeError, SolutionError {
    Model m = new Model("example");
    // The cone makes v[0] at least the length of (v[1], v[2]), so the minimum of v[0] is that
    // distance.
    Variable v = m.variable("v", 3, Domain.inQCone());
    m.constraint("line", Expr.add(v.index(1), v.index(2)), Domain.equalsTo(1.0));
    m.objective("distance", ObjectiveSense.Minimize, v.index(0));
    m.solve();

    System.out.println("problem status: " + m.getProblemStatus());
    System.out.println("primal status:  " + m.getPrimalSolutionStatus());
    System.out.println("dual status:    " + m.getDualSolutionStatus());
    System.out.println("objective:      " + m.primalObjValue());
    double[] level = v.level();
    System.out.println("t, x, y:        " + level[0] + ", " + level[1] + ", " + level[2]);
    m.dispose();
  }
}
