/*
 * Two constants that PSDDomain stores as its key.
 */
package privelix.fusion;

public enum PSDKey { IsSymPSD, IsTrilPSD }
