/**
 * Exports the graph walker package; checker annotations are needed only at compile time.
 */
module de.talsarix.graph_walker {
    requires static org.checkerframework.checker.qual;

    exports de.talsarix.graph_walker;
}
