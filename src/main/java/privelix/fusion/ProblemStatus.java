/*
 * Nine constants classifying a problem after a solve; SolutionStruct stores one.
 */
package privelix.fusion;

public enum ProblemStatus { Unknown, PrimalAndDualFeasible, PrimalFeasible, DualFeasible, PrimalInfeasible, DualInfeasible, PrimalAndDualInfeasible, IllPosed, PrimalInfeasibleOrUnbounded }
