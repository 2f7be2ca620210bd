package de.talsarix.graph_walker;

import java.lang.reflect.Field;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The main utility class to implement a visitor. Depending on which aspect of a
 * graph is visited the corresponding function is called.
 */
public interface ObjectgraphVisitor {
    // ********************************************************************************************
    // Visit leave primitives or arrays of primitives
    // ********************************************************************************************
    /**
     * Method that is called every time, a byte array is visited.
     * 
     * @param value   the byte array
     * @param control object to cancel the visit
     */
    default void visitByteArray(final @NonNull byte[] value, final @NonNull VisitController control) {
        // does nothing
    }

    /**
     * Method that is called every time, a short array is visited.
     * 
     * @param value   the short array
     * @param control object to cancel the visit
     */
    default void visitShortArray(final @NonNull short[] value, final @NonNull VisitController control) {
        // does nothing
    }

    /**
     * Method that is called every time, a int array is visited.
     * 
     * @param value   the int array
     * @param control object to cancel the visit
     */
    default void visitIntArray(final @NonNull int[] value, final @NonNull VisitController control) {
        // does nothing
    }

    /**
     * Method that is called every time, a long array is visited.
     * 
     * @param value   the long array
     * @param control object to cancel the visit
     */
    default void visitLongArray(final @NonNull long[] value, final @NonNull VisitController control) {
        // does nothing
    }

    /**
     * Method that is called every time, a float array is visited.
     * 
     * @param value   the float array
     * @param control object to cancel the visit
     */
    default void visitFloatArray(final @NonNull float[] value, final @NonNull VisitController control) {
        // does nothing
    }

    /**
     * Method that is called every time, a double array is visited.
     * 
     * @param value   the double array
     * @param control object to cancel the visit
     */
    default void visitDoubleArray(final @NonNull double[] value, final @NonNull VisitController control) {
        // does nothing
    }

    /**
     * Method that is called every time, a boolean array is visited.
     * 
     * @param value   the boolean array
     * @param control object to cancel the visit
     */
    default void visitBooleanArray(final @NonNull boolean[] value, final @NonNull VisitController control) {
        // does nothing
    }

    /**
     * Method that is called every time, a char array is visited.
     * 
     * @param value   the char array
     * @param control object to cancel the visit
     */
    default void visitCharArray(final @NonNull char[] value, final @NonNull VisitController control) {
        // does nothing
    }

    /**
     * This method is called every time a null reference is visited.
     * 
     * @param control object do cancel the visit
     */
    default void visitNull(final @NonNull VisitController control) {
        // does nothing
    }

    /**
     * This method is called in front of every object (arrays included). if
     * alreadySeen is false, the more specialized visit* method will be called after
     * beforeObject is called. when <code>alreadySeen</code> is <code>true</code>,
     * the visitor might get molested if it considers objects that are already seen.
     * In that case a more specialized visit* method will not be called.
     * 
     * @param value       the object that was seen, can be null
     * @param control     object to cancel the visit
     * @param alreadySeen tells whether the object was seen before.
     */
    default void beforeObject(final @Nullable Object value, final @NonNull VisitController control,
            final boolean alreadySeen) {
        // does nothing
    }

    /**
     * This method is called when a class is about to be visited. The object will
     * not be visited, depending on whether the fields will be visited. When more
     * specialized visit* methods exists (e.g. for arrays)
     * 
     * @param value   the object that is the root of the class
     * @param control object to cancel the visit
     */
    default void visitClass(final @NonNull Object value, final @NonNull VisitController control) {
        // does nothing
    }

    /**
     * This method is called just before a field inside the current object will be
     * visited. This method has no impact, when no deeper visit is intended.
     * 
     * @param value   the object that is about to be visited.
     * @param field   the field of interest in value
     * @param control object to cancel the visit
     */
    default void visitClassField(final @NonNull Object value, final @NonNull Field field,
            final @NonNull VisitController control) {
        // does nothing
    }

    /**
     * this function is called before a field will be visited but after the field
     * has been visited if dontGoDeeper has been called before
     * 
     * @param value   the object that is current
     * @param field   the field that is current
     * @param control the control object
     */
    default void leaveClassField(final @NonNull Object value, final @NonNull Field field,
            final @NonNull VisitController control) {
        // does nothing
    }

    /**
     * Method that is called every time, a super class is visisted. This methos is
     * called before the current object is visited. It will only be called when an
     * object is visited as root. The current object will not be visited if visitor
     * installs general dontGoDeeper.
     * 
     * @param value     the object that is about to be visited.
     * @param superType the class whose fields are going to be visited. Every of
     *                  its super classes will be visited too.
     * @param control   object to cancel the visit
     */
    default void visitSuperClass(final @NonNull Object value, final @NonNull Class<?> superType,
            final @NonNull VisitController control) {
        // does nothing
    }

    /**
     * This function is called when a class will be leaved.
     * 
     * @param value   the object that will be left
     * @param control object to cancel the visit.
     */
    default void leaveClass(final @NonNull Object value, final @NonNull VisitController control) {
        // does nothing
    }

    /**
     * Method that is called every time, a object array is visisted. An object array
     * is every array that is not a primitive array.
     * 
     * @param value   the object array
     * @param control object to cancel the visit
     */
    default void visitArray(final @Nullable Object @NonNull [] value, final @NonNull VisitController control) {
        // does nothing
    }

    /**
     * Method that is called before a specific array member is visited. Note: the
     * object has not necessarily been seen before.
     * 
     * @param value   array member, can be null
     * @param idx     index of the array member
     * @param array   the whole array
     * @param control object to cancel the visit
     */
    default void visitArrayMember(final @Nullable Object value, final int idx, final @Nullable Object @NonNull [] array,
            final @NonNull VisitController control) {
        // does nothing
    }

    /**
     * Method that is called after a specific array member is visited. Note: the
     * object has not necessarily been seen before. This method call will be omitted
     * if the visitor installed dontGoDeeper.
     * 
     * @param value   array member, can be null
     * @param idx     index of the array member
     * @param array   the whole array
     * @param control object to cancel the visit
     */
    default void leaveArrayMember(final @Nullable Object value, final int idx,
            final @Nullable Object @NonNull [] array, final @NonNull VisitController control) {
        // does nothing
    }

    /**
     * This function will be called before leaving an array
     * 
     * @param value   the array that will be left
     * @param control to control the visitor
     */
    default void leaveArray(final @Nullable Object @NonNull [] value, final @NonNull VisitController control) {
        // does nothing
    }
}
