package de.talsarix.graph_walker;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;

/**
 * The state of an array member.
 *
 */
class GraphWalkerArrayMemberState extends GraphWalkerStackFrame<@Nullable Object[]> {

    private int idx;

    GraphWalkerArrayMemberState(@Nullable Object[] value,
            final int idx) {
        super(State.ARRAY_MEMBER, value);
        this.idx = idx;
    }

    @Pure
    public @Nullable Object member() {
        // Reads the element of the array at the current index each time it is called.
        return value()[idx];
    }

    public boolean tryGoNextMember() {
        // Reuses this frame for the next element. After a false return, idx equals the length and
        // member must not be called.
        idx++;
        final boolean ret = idx < value().length;
        if (ret) {
            resetDirection();
        }
        return ret;
    }

    /**
     * Returns the index of this member in the parent array.
     *
     * @return the index of this member.
     */
    @Pure
    public int idx() {
        return idx;
    }

}
