/*
 * Two constants giving the direction of the objective.
 */
package privelix.fusion;

public enum ObjectiveSense { Minimize, Maximize }
