/*
 * Stack frame for one object that is walked level by level up its class hierarchy. It records
 * which class level is current, whether that level is above the runtime class, and whether that
 * level's fields have been walked. visitClass reads these flags to choose between visiting,
 * pushing fields, climbing and finishing.
 */
package de.talsarix.graph_walker;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;

/**
 * GraphWalkerStackFrame for a class. This one also tracks own the position in the class hierarchie.
 *
 */
class GraphWalkerClassState extends GraphWalkerStackFrame<Object> {

    private Class<?> positionInClassHierarchy;
    private boolean isUpwardsInClassHierarchy;
    private boolean fieldsDone;

    GraphWalkerClassState(final Object value) {
        super(State.CLASS, value);
        positionInClassHierarchy = value.getClass();
    }

    @Pure
    Class<?> getPositionInClassHierarchy() {
        return positionInClassHierarchy;
    }

    @Pure
    boolean isUpwardsInClassHierarchy() {
        return isUpwardsInClassHierarchy;
    }

    void fieldsDone() {
        fieldsDone = true;
    }

    @Pure
    boolean fieldsAlreadyVisited() {
        return fieldsDone;
    }

    boolean tryGoUpInClassHierarchy() {
        final @Nullable Class<?> superClass = positionInClassHierarchy.getSuperclass();
        if (superClass != null) {
            positionInClassHierarchy = superClass;
            isUpwardsInClassHierarchy = true;
            // Each new level starts with its fields not yet walked.
            fieldsDone = false;
            return true;
        }
        return false;
    }

}
