/**
 * A tile node of World.findPath's search: the tile (x, y), the node it was reached from, the cost
 * of the steps so far and the priority (cost plus the estimate to the goal) that orders the open
 * list. state is 1 while the node is open (a new node) and 2 once it has been expanded.
 */
public class SceneData {

    SceneData parent;
    /**
     * priority = cost + estimate to the goal, e.g. 3 steps taken and 4 estimated gives 7.
     */
    int x, y, cost, priority;
    int state = 1;

    SceneData(SceneData parent, int x, int y, int cost, int priority) {
        this.parent = parent;
        this.x = x;
        this.y = y;
        this.cost = cost;
        this.priority = priority;
    }
}
