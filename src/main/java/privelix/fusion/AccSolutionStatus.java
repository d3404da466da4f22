/*
 * Four solution status levels, held as a plain enum.
 */
package privelix.fusion;

public enum AccSolutionStatus { Anything, Optimal, Feasible, Certificate }
