/*
 * Grid search node: cost counts steps back through parent links, heuristic is the Manhattan
 * distance to PathFinderThread's static target, and total adds them, e.g. two steps in and five
 * away gives 7.
 */
package unnamed;

public final class PathNode {

    public PathNode(int x, int y, PathNode parent) {
        this.x = x;
        this.y = y;
        this.parent = parent;
        this.heuristic = Math.abs(PathFinderThread.targetY - y) + Math.abs(PathFinderThread.targetX - x);
        if (parent != null) {
            this.cost = parent.cost + 1;
        } else {
            this.cost = 0;
        }

        this.total = this.cost + this.heuristic;
    }

    public PathNode() {
    }

    public int x;
    public int y;
    public int cost;
    public int heuristic;
    public int total;
    public PathNode parent;
    public PathNode child;
}
