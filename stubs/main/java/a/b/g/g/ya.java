package a.b.g.g;

/**
 * Stand-in for a support-library type that no registry serves under this name: anything that
 * describes itself as a log entry.
 */
public interface ya {
    String Oe();
}
