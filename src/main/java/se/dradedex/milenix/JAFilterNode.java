package se.dradedex.milenix;

/**
 * Represents a filter in the filter list.
 */
class JAFilterNode {

    /** The filter */
    public JAFilter filter;

    /**
     * Determines why the filter is used; this scheme is the same as used in the
     * FilterUtil class. A stage represents a condition for executing the
     * filter.
     */
    public int stage;

    /** Creates a filter node */
    public JAFilterNode(JAFilter filter, int stage) {
        this.filter = filter;
        this.stage = stage;
    }

    /** Checks for equality */
    public boolean equals(Object o) {
        // Filters are compared by identity and stages by value. A null argument or any other type
        // returns false.
        if (!(o instanceof JAFilterNode))
            return false;
        JAFilterNode f = (JAFilterNode) o;
        if (this.filter == f.filter && this.stage == f.stage)
            return true;
        return false;
    }

    /** Returns a hash code consistent with equals */
    public int hashCode() {
        return 31 * System.identityHashCode(filter) + stage;
    }
}
