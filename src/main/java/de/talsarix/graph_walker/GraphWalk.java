/*
 * Walks an object graph depth-first without recursion, using an explicit stack of frames and
 * calling an ObjectgraphVisitor at each object, array, array element, class level and field. walk
 * seeds one BEFORE_OBJECT frame, and dispatch repeatedly runs the handler picked by the top
 * frame's state. Each handler either pushes a child frame or pops itself, marking the new top as
 * leaving so that frame takes its exit branch next. Visitors steer the walk through the control
 * field via the inner controller, and member and field frames reset it between siblings.
 */
package de.talsarix.graph_walker;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;

import de.talsarix.graph_walker.GraphWalkerStackFrame.State;

/**
 * The GraphWalk class is responsible to do the actual graph walking (hence the
 * name).
 * A GraphWalk operates a {@link ObjectgraphVisitor} and sends visit events
 * accordingly.
 *
 */
public class GraphWalk {

    /**
     * Enum to control the flow of the walk.
     */
    public enum Control {
        /** Walk should be stopped */
        STOP,
        /** Walk is to be continued normally */
        CONTINUE,
        /** Walk is to be continued, but children should not be visited */
        CONTINUE_BUT_DONT_GO_DEEPER,
        /**
         * Lets the walk continue while visitClass stops climbing to superclasses; isDontGoSuper
         * treats STOP the same way.
         */
        CONTINUE_BUT_DONT_GO_SUPER;
    }

    private final ObjectgraphVisitor visitor;
    /**
     * Walk that created this one through createSubwalk, or null for a top-level walk; beforeObject
     * also consults its path so a sub walk does not re-enter objects the parent is already inside.
     */
    private final @Nullable GraphWalk parentWalk;
    /**
     * Shared with the inner controller: visitor callbacks change it, and the handlers read it
     * after each callback. resetControl puts it back to CONTINUE between siblings, and only the
     * end of walk clears STOP.
     */
    private Control control = Control.CONTINUE;
    /**
     * Explicit walk stack whose top frame is stack[stackSize - 1]; slots at stackSize and above
     * are kept null so popped frames are not retained.
     */
    private @Nullable GraphWalkerStackFrame<?>[] stack = new GraphWalkerStackFrame<?>[16];
    private int stackSize = 0;
    /**
     * Handed to every visitor callback; its methods write this walk's control field.
     */
    private VisitController controller;

    /**
     * Creates a new GraphWalk using the given {@link ObjectgraphVisitor}.
     *
     * @param visitor The visitor to use.
     */
    public GraphWalk(final ObjectgraphVisitor visitor) {
        this(visitor, null);
    }

    private GraphWalk(final ObjectgraphVisitor visitor,
            final @Nullable GraphWalk parentWalk) {
        this.visitor = visitor;
        this.parentWalk = parentWalk;
        controller = new GraphWalkVisitController();
    }

    /**
     * Walks the given object, visiting it with the underlying
     * {@link ObjectgraphVisitor}.
     *
     * @param toWalk The object to walk
     */
    public void walk(final @Nullable Object toWalk) {
        // A null root gets only visitNull, without the beforeObject callback that nested null
        // values receive.
        if (toWalk == null) {
            visitor.visitNull(controller);
            return;
        }
        // The root frame goes into slot 0, which relies on the stack being empty; the cleanup
        // below restores that after every walk.
        stack[0] = new GraphWalkerStackFrame<>(State.BEFORE_OBJECT, toWalk);
        stackSize++;
        dispatch();
        // A STOP leaves control set and frames on the stack, so both are cleared here to make this
        // GraphWalk usable for another walk.
        control = Control.CONTINUE;
        stack[0] = null;
        stackSize = 0;
        // Slots are cleared over the whole array because a stopped walk can leave frames above
        // slot 0.
        for (int i = 1; i < stack.length; i++) {
            stack[i] = null;
        }
        controller = new GraphWalkVisitController();
    }

    /**
     * Creates a sub walker to perform the walk on. This is useful if you write an
     * own {@link ObjectgraphVisitor} which walks sub parts of the graph.
     *
     * @param visitor The {@link ObjectgraphVisitor} to use at the sub walk.
     * @return The created sub walker.
     */
    public GraphWalk createSubwalk(final ObjectgraphVisitor visitor) {
        // The sub walk has its own stack and control; the only link is that its beforeObject
        // treats objects on this walk's current path as already seen.
        return new GraphWalk(visitor, this);
    }

    /**
     * Walks the current graph.
     */
    protected void dispatch() {
        // Ends when the last frame has been popped or a callback requested STOP; frames still on
        // the stack after a stop get no further callbacks.
        while (!isDone()) {
            final GraphWalkerStackFrame<?> stackFrame = currentStackFrame();
            // Example: walking an object with one accessible declared field holding null pushes
            // BEFORE_OBJECT, CLASS, CLASS_FIELD and BEFORE_OBJECT(null). The null frame calls
            // visitNull and pops, and the field frame calls leaveClassField and pops into the
            // class frame. That frame climbs to Object with visitSuperClass, then calls leaveClass
            // and pops, and the root BEFORE_OBJECT pops last.
            switch (stackFrame.state()) {
            case BEFORE_OBJECT:
                beforeObject();
                break;
            case ARRAY:
                visitArray();
                break;
            case ARRAY_MEMBER:
                visitArrayMember();
                break;
            case CLASS:
                visitClass();
                break;
            case CLASS_FIELD:
                visitClassField();
                break;
            }
        }
    }

    /**
     * Handles an object position twice: on entry it reports the value to beforeObject and descends
     * into an ARRAY or CLASS frame. Once that child has popped, the frame is leaving and only pops
     * itself, which marks the enclosing member or field frame as leaving.
     */
    protected void beforeObject() {
        final GraphWalkerStackFrame<?> stackFrame = currentStackFrame();
        if (stackFrame.isLeaving()) {
            leave();
        } else {
            final Object value = stackFrame.value();
            // alreadySeen looks only at BEFORE_OBJECT frames below this one, compared by identity;
            // an object reached along two different paths is walked both times, and only a cycle
            // is cut.
            boolean alreadySeen = value != null && alreadySeen(value);
            // For a sub walk the direct parent walk's path counts too, including the parent's
            // current top frame, which parentWalk.alreadySeen skips.
            if (parentWalk != null) {
                alreadySeen |= value != null && parentWalk.alreadySeen(value);
                alreadySeen |= parentWalk.currentStackFrame().value() == value;
            }
            visitor.beforeObject(value, controller, alreadySeen);
            if (isStopped()) {
                return;
            }
            // A CONTINUE_BUT_DONT_GO_DEEPER set here is not cleared on this level; it stays until
            // the enclosing member or field frame calls resetControl.
            if (alreadySeen || isDontGoDeeper()) {
                leave();
                return;
            }
            // Null is handled after beforeObject so visitors still see the position;
            // value.getClass below needs a non-null value.
            if (value == null) {
                visitor.visitNull(controller);
                leave();
                return;
            }
            final Class<?> type = value.getClass();
            // Arrays get an ARRAY frame, and every other object gets a CLASS frame that starts at
            // its runtime class.
            if (type.isArray()) {
                pushOnStack(new GraphWalkerStackFrame<>(State.ARRAY, value));
            } else {
                pushOnStack(new GraphWalkerClassState(value));
            }
        }
    }

    /**
     * Primitive arrays are handed over whole in one typed callback and popped at once. Object
     * arrays get visitArray, then one ARRAY_MEMBER frame that steps through the elements, and the
     * array frame pops once that member frame leaves.
     */
    protected void visitArray() {
        final GraphWalkerStackFrame<?> stackFrame = currentStackFrame();
        if (stackFrame.isLeaving()) {
            leave();
        } else {
            assert !isDontGoDeeper() : "isDontGoDeeper in visitArray";
            final Object array = stackFrame.value();
            assert array != null : "visitArray should never be called with null array";
            final Class<?> arrayType = array.getClass();
            final Class<?> componentType = arrayType.getComponentType();
            if (componentType == byte.class) {
                visitor.visitByteArray((byte[]) array, controller);
                leave();
            } else if (componentType == short.class) {
                visitor.visitShortArray((short[]) array, controller);
                leave();
            } else if (componentType == int.class) {
                visitor.visitIntArray((int[]) array, controller);
                leave();
            } else if (componentType == long.class) {
                visitor.visitLongArray((long[]) array, controller);
                leave();
            } else if (componentType == float.class) {
                visitor.visitFloatArray((float[]) array, controller);
                leave();
            } else if (componentType == double.class) {
                visitor.visitDoubleArray((double[]) array, controller);
                leave();
            } else if (componentType == boolean.class) {
                visitor.visitBooleanArray((boolean[]) array, controller);
                leave();
            } else if (componentType == char.class) {
                visitor.visitCharArray((char[]) array, controller);
                leave();
            } else {

                final Object[] objectArray = (Object[]) array;
                visitor.visitArray(objectArray, controller);
                // An empty array or a dontGoDeeper from visitArray skips the member frame;
                // leaveArray is still sent unless the visitor stopped.
                if (isDontGoDeeper() || objectArray.length <= 0) {
                    if (!isStopped()) {
                        visitor.leaveArray(objectArray, controller);
                    }
                    leave();
                    return;
                }
                // One frame serves every element: tryGoNextMember advances its index in place
                // instead of pushing a frame per element.
                pushOnStack(new GraphWalkerArrayMemberState(objectArray, 0));
            }
        }
    }

    /**
     * On entry the element is reported and, unless the visitor said dontGoDeeper, pushed as a
     * BEFORE_OBJECT frame; when that frame pops, this one is leaving and falls through to
     * leaveArrayMember. A dontGoDeeper from visitArrayMember falls through directly, so the
     * element gets no beforeObject.
     */
    protected void visitArrayMember() {
        final GraphWalkerArrayMemberState stackFrame = (GraphWalkerArrayMemberState) currentStackFrame();
        if (!stackFrame.isLeaving()) {
            assert !isDontGoDeeper() : "isDontGoDeeper in visitArrayMember";
            visitor.visitArrayMember(stackFrame.member(), stackFrame.idx(), stackFrame.value(), controller);
            if (isStopped()) {
                return;
            }
            if (!isDontGoDeeper()) {
                pushOnStack(new GraphWalkerStackFrame<>(State.BEFORE_OBJECT, stackFrame.member()));
                return;
            }
        }
        visitor.leaveArrayMember(stackFrame.member(), stackFrame.idx(), stackFrame.value(), controller);
        if (isStopped()) {
            return;
        }
        // Clears a dontGoDeeper set for this element so it does not suppress the next one.
        // Example: with 3 elements idx goes 0, 1, 2, and the third tryGoNextMember moves it to 3,
        // which fails and ends the array.
        resetControl();
        if (!stackFrame.tryGoNextMember()) {
            // leave pops this member frame and marks the ARRAY frame as leaving, so visitArray
            // pops it next.
            visitor.leaveArray(stackFrame.value(), controller);
            leave();
        }
    }

    /**
     * Runs once per class level of the object, from the runtime class upward, and re-enters the
     * same level after its field frame pops. Instead of the leaving flag a CLASS frame uses
     * fieldsDone: when set, the visit callback and the field push are skipped and the frame only
     * climbs or finishes.
     */
    protected void visitClass() {
        final GraphWalkerClassState stackFrame = (GraphWalkerClassState) currentStackFrame();
        if (!stackFrame.fieldsAlreadyVisited()) {
            if (!stackFrame.isUpwardsInClassHierarchy()) {
                visitor.visitClass(stackFrame.value(), controller);
            } else {
                visitor.visitSuperClass(stackFrame.value(), stackFrame.getPositionInClassHierarchy(), controller);
            }
        }
        if (isStopped()) {
            return;
        }
        // getDeclaredFields lists only this level's own fields, static ones included; inherited
        // ones are reached when the frame climbs to their declaring class.
        if (!isDontGoDeeper() && !stackFrame.fieldsAlreadyVisited()) {
            final Field[] fields = stackFrame.getPositionInClassHierarchy().getDeclaredFields();
            if (fields.length > 0) {
                pushOnStack(new GraphWalkerClassFieldState(stackFrame.value(), fields));
                return;
            }
        }
        // Climbing happens in place on the same frame and returns, so the next dispatch pass sends
        // visitSuperClass for the new level. A dontGoDeeper does not stop the climb: each
        // superclass still gets visitSuperClass, just without its fields.
        if (!isDontGoSuper() && stackFrame.tryGoUpInClassHierarchy()) {
            return;
        } else {
            // Reached after the level whose getSuperclass is null, or when climbing is suppressed;
            // popping marks the object's BEFORE_OBJECT frame as leaving.
            visitor.leaveClass(stackFrame.value(), controller);
            leave();
        }
    }

    /**
     * Reports the current field and, for a reference-typed field that can be made accessible,
     * pushes its value as a BEFORE_OBJECT frame. Primitive fields, inaccessible fields and a
     * dontGoDeeper fall straight through to leaveClassField.
     */
    protected void visitClassField() {
        final GraphWalkerClassFieldState stackFrame = (GraphWalkerClassFieldState) currentStackFrame();
        if (!stackFrame.isLeaving()) {
            assert !isDontGoDeeper() : "isDontGoDeeper in visitClassField";
            visitor.visitClassField(stackFrame.value(), stackFrame.getField(), controller);
            if (isStopped()) {
                return;
            }
            if (!isDontGoDeeper()) {
                final Field field = stackFrame.getField();
                final Object instance = stackFrame.value();
                // Primitive fields get only visitClassField and leaveClassField; their values are
                // not walked.
                boolean shouldVisit = !field.getType().isPrimitive();

                if (shouldVisit) {
                    boolean canAccess;
                    // Field.canAccess takes null for a static field and the instance otherwise, so
                    // the two cases are checked separately.
                    if (Modifier.isStatic(field.getModifiers())) {
                        canAccess = canAccessStaticField(field);
                    } else {
                        canAccess = field.canAccess(instance);
                    }
                    // When access checks fail, trySetAccessible is tried; if it returns false the
                    // field is skipped rather than read.
                    if (!canAccess) {
                        shouldVisit &= field.trySetAccessible();
                    }
                }
                if (shouldVisit) {
                    try {
                        // For a static field Field.get ignores the instance, so the same static
                        // value is walked again under every instance of the class.
                        final @Nullable Object fieldValue = field.get(instance);
                        // A null field value is pushed too; beforeObject reports it and then calls
                        // visitNull.
                        pushOnStack(new GraphWalkerStackFrame<>(State.BEFORE_OBJECT, fieldValue));
                        return;
                    } catch (final IllegalArgumentException | IllegalAccessException e) {
                    }
                }
            }
        }
        visitor.leaveClassField(stackFrame.value(), stackFrame.getField(), controller);
        if (isStopped()) {
            return;
        }
        // Clears a dontGoDeeper meant for this field before the next one is visited.
        resetControl();
        if (!stackFrame.tryGoNextField()) {
            // After the last field the frame is popped with goBack, not leave, so the CLASS frame
            // is not marked leaving; fieldsDone tells visitClass to skip straight to climbing or
            // finishing.
            goBack();
            final GraphWalkerClassState classState = (GraphWalkerClassState) currentStackFrame();
            classState.fieldsDone();
        }
    }

    private boolean canAccessStaticField(final Field field) {
        assert Modifier.isStatic(field.getModifiers()) : "Field is not static";
        return field.canAccess(null);
    }

    @Pure
    protected boolean isDone() {
        return stackSize == 0 || control == Control.STOP;
    }

    @Pure
    protected boolean isStopped() {
        return control == Control.STOP;
    }

    @Pure
    protected boolean isDontGoDeeper() {
        // STOP counts as dontGoDeeper too, so checks made after a stop also block descent.
        return control == Control.STOP || control == Control.CONTINUE_BUT_DONT_GO_DEEPER;
    }

    @Pure
    protected boolean isDontGoSuper() {
        return control == Control.STOP || control == Control.CONTINUE_BUT_DONT_GO_SUPER;
    }

    @Pure
    protected GraphWalkerStackFrame<?> currentStackFrame() {
        return relativeFromCurrent(0);
    }

    @Pure
    protected GraphWalkerStackFrame<?> relativeFromCurrent(final int offset) {
        // Offset 0 is the top frame; with stackSize 3, offset 0 reads stack[2] and offset 1 reads
        // stack[1].
        assert stackSize > offset : "Illegal State. No more element in stack";
        final GraphWalkerStackFrame<?> ret = stack[stackSize - (offset + 1)];
        assert ret != null : "Illegal State. Trying to access non existing stack element";
        return ret;
    }

    /**
     * Pops the top frame and marks the new top as leaving so its handler takes the exit branch on
     * the next dispatch pass; with an empty stack or after STOP nothing is marked.
     */
    protected void leave() {
        goBack();
        if (!isDone()) {
            currentStackFrame().leave();
        }
    }

    @Pure
    protected boolean alreadySeen(final Object candidate) {
        // Starts one below the top so the frame being entered does not match itself. Only
        // BEFORE_OBJECT frames are checked; the other frame kinds hold an array or instance that
        // already sits in a BEFORE_OBJECT frame below them.
        for (int i = stackSize - 2; i >= 0; i--) {
            assert stack[i] != null;
            if (stack[i].state() == State.BEFORE_OBJECT && stack[i].value() == candidate) {
                return true;
            }
        }
        return false;
    }

    protected void pushOnStack(final GraphWalkerStackFrame<?> stackFrame) {
        // The array only grows when full, by at least one slot; Arrays.copyOf keeps the frames and
        // fills new slots with null.
        if (stackSize == stack.length) {
            grow(stackSize + 1);
        }
        stack[stackSize] = stackFrame;
        stackSize++;
    }

    protected void grow(final int minCapacity) {
        final int oldCapacity = stack.length;
        final int newCapacity = Math.max(oldCapacity + oldCapacity >> 1, minCapacity);
        stack = Arrays.copyOf(stack, newCapacity);
    }

    protected void resetControl() {
        // STOP is final for the rest of a walk; callers check isStopped before resetting.
        assert control != Control.STOP : "Should never try to continue after stop.";
        control = Control.CONTINUE;
    }

    protected void goBack() {
        // Pops without touching the new top; the freed slot is nulled so the frame can be
        // collected.
        stackSize--;
        stack[stackSize] = null;
    }

    /**
     * Every method reads or writes the enclosing walk's control or delegates to that walk.
     */
    private class GraphWalkVisitController extends VisitController {

        @Override
        public void stop() {
            GraphWalk.this.control = Control.STOP;
        }

        @Override
        public void dontGoDeeper() {
            // A stop cannot be downgraded: requesting dontGoDeeper after stop throws.
            if (GraphWalk.this.control == Control.STOP) {
                throw new IllegalStateException("Cant set dontGoDeeper if already stopped");
            }
            GraphWalk.this.control = Control.CONTINUE_BUT_DONT_GO_DEEPER;
        }

        @Override
        public boolean isStopped() {
            return GraphWalk.this.control == Control.STOP;
        }

        @Override
        public GraphWalk createSubWalk(
                ObjectgraphVisitor visitor) {
            return GraphWalk.this.createSubwalk(visitor);
        }
    }

}
