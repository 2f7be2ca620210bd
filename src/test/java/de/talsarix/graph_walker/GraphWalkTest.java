/*
 * Checks GraphWalk by recording each visitor callback as a short text line and comparing the whole
 * sequence with an expected list. Recorder turns callbacks into lines such as "field leaf" or
 * "/class Node" and can run a one-shot action on the VisitController when a given line is
 * recorded, which is how the tests call stop, dontGoDeeper and createSubWalk in mid-walk. The
 * small classes give fixed shapes: a subclass with a reference field, a nullable holder, two
 * sibling references and a self-typed link for cycles and long chains. Expected sequences are
 * assembled from LEAF and nodeEvents with concat.
 */
package de.talsarix.graph_walker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class GraphWalkTest {

    static class Base {
        int count;
    }

    static class Node extends Base {
        /**
         * Each Node gets its own Leaf, so walking its field yields exactly the LEAF events.
         */
        Leaf leaf = new Leaf();
    }

    static class Leaf {
    }

    static class Holder {
        Object value;
    }

    static class Pair {
        Leaf first = new Leaf();
        Leaf second = new Leaf();
    }

    static class Link {
        Link next;
    }

    /** Records each callback as a short line and runs an action registered for that line once. */
    static class Recorder implements ObjectgraphVisitor {
        final List<String> events = new ArrayList<>();
        /**
         * One-shot actions keyed by the exact recorded line; registering the same line twice keeps
         * only the last action.
         */
        final Map<String, Consumer<VisitController>> actions = new HashMap<>();

        Recorder on(final String event, final Consumer<VisitController> action) {
            actions.put(event, action);
            return this;
        }

        private void record(final String event, final VisitController control) {
            // The line is stored before its action runs, so it precedes anything the action
            // causes, and in the stop test it is the last line recorded.
            events.add(event);
            // remove makes each action fire on the first matching line only; later identical lines
            // are just recorded.
            final Consumer<VisitController> action = actions.remove(event);
            if (action != null) {
                action.accept(control);
            }
        }

        private static String name(final Object value) {
            return value == null ? "null" : value.getClass().getSimpleName();
        }

        @Override
        public void visitByteArray(final byte[] value, final VisitController control) {
            record("byte[] " + value.length, control);
        }

        @Override
        public void visitShortArray(final short[] value, final VisitController control) {
            record("short[] " + value.length, control);
        }

        @Override
        public void visitIntArray(final int[] value, final VisitController control) {
            record("int[] " + value.length, control);
        }

        @Override
        public void visitLongArray(final long[] value, final VisitController control) {
            record("long[] " + value.length, control);
        }

        @Override
        public void visitFloatArray(final float[] value, final VisitController control) {
            record("float[] " + value.length, control);
        }

        @Override
        public void visitDoubleArray(final double[] value, final VisitController control) {
            record("double[] " + value.length, control);
        }

        @Override
        public void visitBooleanArray(final boolean[] value, final VisitController control) {
            record("boolean[] " + value.length, control);
        }

        @Override
        public void visitCharArray(final char[] value, final VisitController control) {
            record("char[] " + value.length, control);
        }

        @Override
        public void visitNull(final VisitController control) {
            record("null", control);
        }

        @Override
        public void beforeObject(final Object value, final VisitController control, final boolean alreadySeen) {
            // A value already on the current walk path gets a " seen" suffix; a null value shows
            // as "before null".
            record("before " + name(value) + (alreadySeen ? " seen" : ""), control);
        }

        @Override
        public void visitClass(final Object value, final VisitController control) {
            record("class " + name(value), control);
        }

        @Override
        public void visitSuperClass(final Object value, final Class<?> superType, final VisitController control) {
            record("super " + superType.getSimpleName(), control);
        }

        @Override
        public void leaveClass(final Object value, final VisitController control) {
            record("/class " + name(value), control);
        }

        @Override
        public void visitClassField(final Object value, final Field field, final VisitController control) {
            record("field " + field.getName(), control);
        }

        @Override
        public void leaveClassField(final Object value, final Field field, final VisitController control) {
            record("/field " + field.getName(), control);
        }

        @Override
        public void visitArray(final Object[] value, final VisitController control) {
            record("array " + value.length, control);
        }

        @Override
        public void visitArrayMember(final Object value, final int idx, final Object[] array,
                final VisitController control) {
            record("member " + idx, control);
        }

        @Override
        public void leaveArrayMember(final Object value, final int idx, final Object[] array,
                final VisitController control) {
            record("/member " + idx, control);
        }

        @Override
        public void leaveArray(final Object[] value, final VisitController control) {
            record("/array", control);
        }
    }

    /**
     * Events for walking a fresh Leaf: it has no fields of its own, so only its class and the
     * implicit Object superclass appear.
     */
    private static final List<String> LEAF = List.of("before Leaf", "class Leaf", "super Object", "/class Leaf");

    /**
     * Uses a fresh GraphWalk per call and returns the recorder's own list, so reusing a recorder
     * appends to its earlier events.
     */
    private static List<String> walk(final Object root, final Recorder recorder) {
        new GraphWalk(recorder).walk(root);
        return recorder.events;
    }

    @SafeVarargs
    private static List<String> concat(final List<String>... parts) {
        final List<String> all = new ArrayList<>();
        for (final List<String> part : parts) {
            all.addAll(part);
        }
        return all;
    }

    /**
     * Expected sequence for a new Node: its leaf field is followed into LEAF, then Base's
     * primitive count field is reported and left with nothing in between, then Object closes the
     * superclass chain.
     */
    private static List<String> nodeEvents() {
        return concat(List.of("before Node", "class Node", "field leaf"), LEAF,
                List.of("/field leaf", "super Base", "field count", "/field count", "super Object", "/class Node"));
    }

    @Test
    void walksFieldsAndSuperclassesFollowingOnlyReferences() {
        assertEquals(nodeEvents(), walk(new Node(), new Recorder()));
    }

    @Test
    void walksObjectArraysByMemberAndPrimitiveArraysWhole() {
        // Slot i holds a primitive array of length i, so a line such as "int[] 3" proves the right
        // typed callback got the right array.
        final Object[] array = { new Leaf(), new byte[1], new short[2], new int[3], new long[4], new float[5],
                new double[6], new boolean[7], new char[8] };
        final List<String> expected = concat(List.of("before Object[]", "array 9", "member 0"), LEAF,
                List.of("/member 0"));
        for (int i = 1; i < array.length; i++) {
            final String type = array[i].getClass().getSimpleName();
            expected.addAll(List.of("member " + i, "before " + type, type + " " + i, "/member " + i));
        }
        expected.add("/array");
        assertEquals(expected, walk(array, new Recorder()));

        // An empty array still gets its open and close events, with no member events between them.
        assertEquals(List.of("before Object[]", "array 0", "/array"), walk(new Object[0], new Recorder()));
    }

    @Test
    void reportsNullRootFieldAndMember() {
        // A null root only triggers visitNull, while a null field or member first gets
        // beforeObject with null.
        assertEquals(List.of("null"), walk(null, new Recorder()));
        assertEquals(List.of("before Holder", "class Holder", "field value", "before null", "null", "/field value",
                "super Object", "/class Holder"), walk(new Holder(), new Recorder()));
        assertEquals(List.of("before Object[]", "array 1", "member 0", "before null", "null", "/member 0", "/array"),
                walk(new Object[1], new Recorder()));
    }

    @Test
    void cutsCyclesButWalksSharedObjectsOnEachPath() {
        final Holder holder = new Holder();
        holder.value = holder;
        // The self-reference is reported as seen and not entered, which ends the cycle.
        assertEquals(List.of("before Holder", "class Holder", "field value", "before Holder seen", "/field value",
                "super Object", "/class Holder"), walk(holder, new Recorder()));

        final Leaf shared = new Leaf();
        // The same Leaf in two slots is walked fully both times: seen applies to objects on the
        // current path, not to every object visited earlier.
        assertEquals(concat(List.of("before Object[]", "array 2", "member 0"), LEAF, List.of("/member 0", "member 1"),
                LEAF, List.of("/member 1", "/array")), walk(new Object[] { shared, shared }, new Recorder()));
    }

    @Test
    void stopEndsTheWalkAndTheSameWalkRunsAgain() {
        final boolean[] stopped = new boolean[1];
        final Recorder recorder = new Recorder().on("field leaf", control -> {
            control.stop();
            // isStopped is read inside the callback right after stop; once stopped, dontGoDeeper
            // is expected to throw IllegalStateException.
            stopped[0] = control.isStopped();
            assertThrows(IllegalStateException.class, control::dontGoDeeper);
        });
        final GraphWalk walk = new GraphWalk(recorder);
        walk.walk(new Node());
        // Nothing follows "field leaf": not the leaf, not the leave events and not the
        // superclasses.
        assertEquals(List.of("before Node", "class Node", "field leaf"), recorder.events);
        assertTrue(stopped[0]);

        recorder.events.clear();
        // Walking again with the same GraphWalk gives the full sequence, so a stop does not carry
        // over to the next walk.
        walk.walk(new Node());
        assertEquals(nodeEvents(), recorder.events);
    }

    @Test
    void dontGoDeeperSkipsOnlyTheCurrentMemberFieldOrObject() {
        // Each action fires once: member 0 skips its Leaf entirely, so "before Leaf" is first
        // reached inside Pair.second, where it skips that Leaf's class walk; field first is left
        // without any beforeObject.
        final Recorder recorder = new Recorder()
                .on("member 0", VisitController::dontGoDeeper)
                .on("field first", VisitController::dontGoDeeper)
                .on("before Leaf", VisitController::dontGoDeeper);
        assertEquals(List.of("before Object[]", "array 2", "member 0", "/member 0", "member 1", "before Pair",
                "class Pair", "field first", "/field first", "field second", "before Leaf", "/field second",
                "super Object", "/class Pair", "/member 1", "/array"),
                walk(new Object[] { new Leaf(), new Pair() }, recorder));
    }

    @Test
    void subWalkUsesItsOwnVisitorAndSeesTheParentPath() {
        final Holder root = new Holder();
        root.value = new Node();
        final Holder back = new Holder();
        back.value = root;
        final Recorder sub = new Recorder();
        final Recorder parent = new Recorder()
                .on("before Holder", control -> control.createSubWalk(sub).walk(root))
                .on("before Leaf", control -> control.createSubWalk(sub).walk(back));
        // The parent's own events are untouched by both sub-walks and by what the sub visitor
        // records.
        assertEquals(concat(List.of("before Holder", "class Holder", "field value"), nodeEvents(),
                List.of("/field value", "super Object", "/class Holder")), walk(root, parent));
        // The parent's current object, then an object deeper on the parent's path, come back as seen.
        assertEquals(List.of("before Holder seen", "before Holder", "class Holder", "field value",
                "before Holder seen", "/field value", "super Object", "/class Holder"), sub.events);
    }

    @Test
    void inaccessibleFieldIsReportedAndLeftButNotFollowed() {
        // The test expects elementData, a private field of ArrayList, to be reported and left at
        // once, so the Leaf stored in the list is never visited.
        final List<String> events = walk(new ArrayList<>(List.of(new Leaf())), new Recorder());
        final int field = events.indexOf("field elementData");
        // Greater than zero because the list's beforeObject and class lines come first.
        assertTrue(field > 0);
        assertEquals("/field elementData", events.get(field + 1));
        assertFalse(events.contains("class Leaf"));
    }

    @Test
    void walksChainsDeeperThanTheInitialStack() {
        Link head = null;
        // Builds a 40-link chain with head as the last link created; the first link's next stays
        // null.
        for (int i = 0; i < 40; i++) {
            final Link link = new Link();
            link.next = head;
            head = link;
        }
        final List<String> events = walk(head, new Recorder());
        // Each link is entered and left exactly once, and the head's leaveClass is the final event
        // because the walk unwinds back to the root.
        assertEquals(40, Collections.frequency(events, "class Link"));
        assertEquals(40, Collections.frequency(events, "/class Link"));
        assertEquals("/class Link", events.get(events.size() - 1));
    }
}
