/*
 * Four relation kinds that LinearDomain stores as its key.
 */
package privelix.fusion;

public enum RelationKey { EqualsTo, LessThan, GreaterThan, IsFree }
