package privelix.fusion;

/** A variable whose elements are symmetric matrices. */
public interface SymmetricVariable extends Variable {}
