/*
 * Four constants selecting which kind of solution is meant.
 */
package privelix.fusion;

public enum SolutionType { Default, Basic, Interior, Integer }
