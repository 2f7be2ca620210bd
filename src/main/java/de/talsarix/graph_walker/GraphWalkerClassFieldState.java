package de.talsarix.graph_walker;

import java.lang.reflect.Field;

import org.checkerframework.dataflow.qual.Pure;

/**
 * The state of a class field.
 *
 */
class GraphWalkerClassFieldState extends GraphWalkerStackFrame<Object> {

    private final Field[] fields;
    private int idx;

    GraphWalkerClassFieldState(
            final Object value,
            final Field[] fields) {
        super(State.CLASS_FIELD, value);
        // getField reads fields[0] as soon as the frame is entered, so at least one field is
        // required.
        assert fields.length > 0;
        this.fields = fields;
    }

    @Pure
    public Field getField() {
        return fields[idx];
    }

    public boolean tryGoNextField() {
        // Reuses this frame for the next field. After a false return, getField must not be called.
        idx++;
        final boolean ret = idx < fields.length;
        if (ret) {
            resetDirection();
        }
        return ret;
    }

    /**
     * Returns the index of this field in the {@link Field} array of its declaring class.
     *
     * @return the index of the current field.
     */
    @Pure
    public int getFieldIdx() {
        return idx;
    }

}
