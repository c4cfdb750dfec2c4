/*
 * Finds a four-direction path for a battle unit on an 11-by-13 grid, through cells whose occupancy
 * is zero. The open and closed lists are singly linked chains behind static sentinel heads. Each
 * pass moves the cheapest open node to the closed list, then appends its unseen neighbours with
 * that node as parent. All search state is static, so calls must not overlap. The result is packed
 * steps from just after the start to the goal, or null.
 */
package unnamed;

public final class PathFinder {
   protected static int targetX;
   protected static int targetY;
   private static final int[] dirX = new int[]{0, -1, 0, 1};
   private static final int[] dirY = new int[]{-1, 0, 1, 0};
   private static SearchNode openList = new SearchNode();
   private static SearchNode closedList = new SearchNode();

   public static int[] findPath(BattleUnit unit) {
      targetX = unit.goalX;
      targetY = unit.goalY;
      openList.next = null;
      closedList.next = null;
      appendNode(openList, new SearchNode(unit.startGridX, unit.startGridY, null));
      SearchNode current = null;

      // findCheapest runs only on a non-empty open list. The loop ends when the cheapest node is
      // the target. Ties keep the earliest-appended node because the comparison is strict.
      while(openList.next != null && ((current = findCheapest()).x != targetX || current.y != targetY)) {
         appendNode(closedList, current);
         removeNode(openList, current);

         for(int dir = 0; dir < 4; ++dir) {
            int nextX = current.x + dirX[dir];
            int nextY = current.y + dirY[dir];
            if (nextX >= 0 && nextX < 11 && nextY >= 0 && nextY < 13 && !containsNode(nextX, nextY, openList) && !containsNode(nextX, nextY, closedList) && unit.occupancy[nextY][nextX] == 0) {
               appendNode(openList, new SearchNode(nextX, nextY, current));
            }
         }
      }

      // An empty open list means the goal was never reached; an enclosed start returns an empty
      // array instead of null.
      if (openList.next == null && (current.x != unit.startGridX || current.y != unit.startGridY)) {
         openList.next = null;
         closedList.next = null;
         return null;
      } else {
         // Each step packs y into the high 16 bits and x into the low 16 bits.
         int[] reversed = new int[150];
         int count = 0;

         for(; current != null; current = current.parent) {
            // For example x=3, y=5 packs to 5*65536+3 = 327683.
            reversed[count++] = (current.y << 16) + current.x;
         }

         // Drops the start, which sits at reversed[count-1]. With count 4, path holds reversed[2],
         // reversed[1], reversed[0], so the goal is last.
         int[] path = new int[count - 1];

         for(int i = 0; i < path.length; ++i) {
            path[i] = reversed[count - i - 2];
         }

         openList.next = null;
         closedList.next = null;
         System.gc();
         return path;
      }
   }

   /**
    * Appends at the tail, so list order is insertion order.
    */
   private static void appendNode(SearchNode list, SearchNode node) {
      while(list.next != null) {
         list = list.next;
      }

      list.next = node;
   }

   /**
    * Matches by identity, not coordinates, and detaches the removed node's link.
    */
   private static void removeNode(SearchNode list, SearchNode node) {
      SearchNode previous = list;
      for(SearchNode current = list.next; current != null; current = current.next) {
         if (current == node) {
            previous.next = current.next;
            current.next = null;
            return;
         }
         previous = current;
      }

   }

   private static boolean containsNode(int x, int y, SearchNode list) {
      boolean found = false;

      while((list = list.next) != null) {
         if (list.x == x && list.y == y) {
            found = true;
            break;
         }
      }

      return found;
   }

   private static SearchNode findCheapest() {
      SearchNode cheapest = openList.next;

      for(SearchNode node = cheapest.next; node != null; node = node.next) {
         if (node.total < cheapest.total) {
            cheapest = node;
         }
      }

      return cheapest;
   }
}
