package de.talsarix.graph_walker;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;

/**
 * Class holding the state information for a {@link GraphWalk}.
 *
 * @param <V> The type of value this state holds.
 */
public class GraphWalkerStackFrame<V extends @Nullable Object> {
    private final State state;
    private final V value;
    /**
     * ENTERING when the frame is pushed or reused, and LEAVING once a child frame has been popped.
     * Handlers branch on this.
     */
    private Direction direction = Direction.ENTERING;

    /**
     * Creates a new GraphWalkerStackFrame with the given params.
     *
     * @param state The state.
     * @param value The value.
     */
    public GraphWalkerStackFrame(final State state, final V value) {
        this.value = value;
        this.state = state;
    }

    /**
     * Returns the current state of this GraphWalkerStackFrame
     *
     * @return the current state.
     */
    @Pure
    public State state() {
        return state;
    }

    /**
     * Returns the current value this GraphWalkerStackFrame
     *
     * @return the current value.
     */
    @Pure
    public V value() {
        return value;
    }

    /**
     * The possible states {@link GraphWalk} uses.
     */
    public enum State {
        BEFORE_OBJECT, ARRAY, ARRAY_MEMBER, CLASS, CLASS_FIELD;
    }

    enum Direction {
        ENTERING, LEAVING;
    }

    public void leave() {
        // A frame can be marked leaving only once per entry. Member and field frames reset the
        // direction before they are reused.
        assert direction == Direction.ENTERING : "Already leaving";
        direction = Direction.LEAVING;
    }

    @Pure
    public boolean isLeaving() {
        return direction == Direction.LEAVING;
    }

    protected void resetDirection() {
        direction = Direction.ENTERING;
    }

}
