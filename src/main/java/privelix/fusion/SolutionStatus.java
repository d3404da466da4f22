/*
 * Six statuses of a primal or dual solution, tested in SolutionStruct.
 */
package privelix.fusion;

public enum SolutionStatus { Undefined, Unknown, Optimal, Feasible, Certificate, IllposedCert }
