package widgets;

import java.util.ArrayList;

/**
 * A widget holding children, with minimum sizes, the current layout pass and the dependency graph
 * that is rebuilt when invalidated.
 */
public class WidgetContainer extends Widget {
    public final ArrayList<Widget> children = new ArrayList<>();
    public final Graph graph = new Graph();
    public int minWidth;
    public int minHeight;
    public int pass;

    /** A layout pass at the current size; the graph is valid again afterwards. */
    public void layout() {
        graph.invalidated = false;
    }

    public static final class Graph {
        public boolean invalidated;
    }
}
