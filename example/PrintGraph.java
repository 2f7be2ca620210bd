/*
 * Runs GraphWalk over a Dog whose friend field points back at itself and prints each visitor
 * callback, indented by depth. Printer keeps one depth counter that enter callbacks raise and the
 * matching leave callbacks lower, so nested lines sit under their parent. The self-reference comes
 * back as already seen instead of looping, and the secret field shows a visitor declining to
 * descend.
 */
import java.lang.reflect.Field;

import de.talsarix.graph_walker.GraphWalk;
import de.talsarix.graph_walker.ObjectgraphVisitor;
import de.talsarix.graph_walker.VisitController;

/**
 * Walks a small graph and prints each callback, indented by depth. Run it against the built jar:
 * java -cp target/graph-walker-1.0.0-SNAPSHOT.jar example/PrintGraph.java
 */
public class PrintGraph {

    static class Animal {
        int legs = 4;
    }

    static class Dog extends Animal {
        /**
         * A null slot and an int array give one visitNull and one visitIntArray inside the
         * Object[] member loop.
         */
        Object[] toys = { null, new int[] { 1, 2, 3 } };
        Dog friend;
        Animal secret = new Animal();
    }

    static class Printer implements ObjectgraphVisitor {
        /**
         * Each increment is paired with a decrement in a leave callback, which the walker still
         * calls after dontGoDeeper, so the output nesting stays balanced.
         */
        private int depth;

        private void print(final String line) {
            System.out.println("  ".repeat(depth) + line);
        }

        @Override
        public void beforeObject(final Object value, final VisitController control, final boolean alreadySeen) {
            // Leaves depth unchanged, so the value line prints at the level of the field or member
            // that holds it.
            print("beforeObject " + (value == null ? "null" : value.getClass().getSimpleName())
                    + (alreadySeen ? " (already seen)" : ""));
        }

        @Override
        public void visitNull(final VisitController control) {
            print("visitNull");
        }

        @Override
        public void visitClass(final Object value, final VisitController control) {
            print("visitClass " + value.getClass().getSimpleName());
            depth++;
        }

        @Override
        public void visitSuperClass(final Object value, final Class<?> superType, final VisitController control) {
            print("visitSuperClass " + superType.getSimpleName());
        }

        @Override
        public void leaveClass(final Object value, final VisitController control) {
            depth--;
            print("leaveClass " + value.getClass().getSimpleName());
        }

        @Override
        public void visitClassField(final Object value, final Field field, final VisitController control) {
            print("visitClassField " + field.getName());
            // Raised before the check so the (dontGoDeeper) note indents under the field;
            // leaveClassField lowers it again.
            depth++;
            if (field.getName().equals("secret")) {
                print("(dontGoDeeper)");
                // The Animal in secret is then skipped: the walk moves straight to leaveClassField
                // with no beforeObject for that value.
                control.dontGoDeeper();
            }
        }

        @Override
        public void leaveClassField(final Object value, final Field field, final VisitController control) {
            depth--;
            print("leaveClassField " + field.getName());
        }

        @Override
        public void visitArray(final Object[] value, final VisitController control) {
            print("visitArray length " + value.length);
            depth++;
        }

        @Override
        public void visitArrayMember(final Object value, final int idx, final Object[] array,
                final VisitController control) {
            print("visitArrayMember " + idx);
            depth++;
        }

        @Override
        public void leaveArrayMember(final Object value, final int idx, final Object[] array,
                final VisitController control) {
            depth--;
            print("leaveArrayMember " + idx);
        }

        @Override
        public void leaveArray(final Object[] value, final VisitController control) {
            depth--;
            print("leaveArray");
        }

        @Override
        public void visitIntArray(final int[] value, final VisitController control) {
            // Primitive arrays come whole, with no member callbacks, so depth stays put; callbacks
            // not overridden here keep the interface defaults.
            print("visitIntArray length " + value.length);
        }
    }

    public static void main(final String[] args) {
        final Dog dog = new Dog();
        dog.friend = dog;
        new GraphWalk(new Printer()).walk(dog);
    }
}
