package de.talsarix.graph_walker;

/**
 * 
 * Class that can be used to terminate/control the visit.
 *
 */
public abstract class VisitController {
    /**
     * Protected Constructor.
     */
    protected VisitController() {

    }

    /**
     * Call this function to stop visiting the object graph.
     */
    public abstract void stop();

    /**
     * Call this function to stop any (further) visiting of member fields.
     */
    public abstract void dontGoDeeper();

    /**
     * Call this function to determine, whether the visiting of the object graph has
     * been stopped.
     */
    public abstract boolean isStopped();

    /**
     * Returns a {@link GraphWalk} object that can be used to visit the current
     * object with another {@link ObjectgraphVisitor}.
     * 
     * @param visitor the visitor to use for visiting the current object.
     * @return the new instance of {@link GraphWalk}.
     */
    public abstract GraphWalk createSubWalk(final ObjectgraphVisitor visitor);
}
