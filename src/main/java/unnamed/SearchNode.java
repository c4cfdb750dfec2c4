/*
 * Search node scored like PathNode but against PathFinder's static target: cost is the parent's
 * cost plus one, heuristic the Manhattan distance, and total their sum.
 */
package unnamed;

final class SearchNode {

    public SearchNode(int x, int y, SearchNode parent) {
        this.x = x;
        this.y = y;
        this.parent = parent;
        heuristic = Math.abs(PathFinder.targetY - y) + Math.abs(PathFinder.targetX - x);
        if (parent != null) {
            cost = parent.cost + 1;
        } else {
            cost = 0;
        }
        total = cost + heuristic;
    }

    public SearchNode() {
    }

    int x;
    int y;
    int cost;
    int heuristic;
    int total;
    SearchNode parent;
    SearchNode next;
}
