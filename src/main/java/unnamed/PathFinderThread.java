/*
 * Serves path requests from moving entities on one worker thread, in arrival order. Each path is
 * found over the current map with eight-direction moves, where tiles with negative values block
 * movement. enqueue adds an entity and wakes the thread; run waits while the queue is empty, then
 * handles one request per pass and swallows any exception. On success the entity gets waypoints
 * from start to goal and onPathFound is called; otherwise the entity hears nothing. Search lists
 * and target live in static fields shared by all instances.
 */
package unnamed;

import java.util.Vector;

public final class PathFinderThread extends Thread {
   public static int targetX;
   public static int targetY;
   private static final int[] dirX = new int[8];
   private static final int[] dirY;
   private static PathNode openList = new PathNode();
   private static PathNode closedList = new PathNode();
   private Vector requests = new Vector();

   static {
      // Unset entries stay 0, giving index-to-step pairs 0(-1,-1), 1(0,-1), 2(1,-1), 3(-1,0),
      // 4(1,0), 5(-1,1), 6(0,1), 7(1,1).
      dirX[0] = dirX[3] = dirX[5] = -1;
      dirX[2] = dirX[4] = dirX[7] = 1;
      dirY = new int[8];
      dirY[0] = dirY[1] = dirY[2] = -1;
      dirY[5] = dirY[6] = dirY[7] = 1;
   }

   public final void run() {
      while(true) {
         try {
            while(true) {
               synchronized(this) {
                  if (this.requests.size() == 0) {
                     // Releases the monitor while waiting, so enqueue can take it and notify.
                     this.wait();
                  }
               }

               // Runs outside the synchronized block, so enqueue is not held up for the length of
               // a search.
               processNextRequest();
            }
         } catch (Exception e) {
         }
      }
   }

   private void processNextRequest() {
      // Takes the oldest request first.
      MovingEntity entity = (MovingEntity)this.requests.elementAt(0);
      this.requests.removeElementAt(0);
      findPath(entity.startX, entity.startY, entity.goalX, entity.goalY, entity);
   }

   public final synchronized void enqueue(MovingEntity entity) {
      this.requests.addElement(entity);
      this.notifyAll();
   }

   private static void findPath(int startX, int startY, int goalX, int goalY, MovingEntity entity) {
      targetX = goalX;
      targetY = goalY;
      openList.child = null;
      closedList.child = null;
      appendNode(openList, new PathNode(startX, startY, null));
      PathNode current = null;

      while(openList.child != null && ((current = findCheapest()).x != targetX || current.y != targetY)) {
         appendNode(closedList, current);
         removeNode(openList, current);

         for(int dir = 0; dir < 8; ++dir) {
            int nextX = current.x + dirX[dir];
            int nextY = current.y + dirY[dir];
            // Bounds come from the current map's column and row counts.
            if (nextX >= 0 && nextX < RpgCanvas.map.colCount && nextY >= 0 && nextY < RpgCanvas.map.rowCount && !containsNode(nextX, nextY, openList) && !containsNode(nextX, nextY, closedList) && RpgCanvas.map.tiles[nextY][nextX] >= 0) {
               appendNode(openList, new PathNode(nextX, nextY, current));
            }
         }
      }

      // A non-empty open list means the goal was reached; an enclosed start yields a single
      // waypoint, the start itself.
      if (openList.child != null || current.x == startX && current.y == startY) {
         // Each step packs y into the high 16 bits and x into the low 16 bits.
         int[] reversed = new int[500];
         int count = 0;

         for(; current != null; current = current.parent) {
            reversed[count++] = (current.y << 16) + current.x;
         }

         entity.waypoints = new int[count];

         for(int i = 0; i < count; ++i) {
            // Reverses the goal-first chain, e.g. [goal, mid, start] becomes [start, mid, goal].
            entity.waypoints[count - i - 1] = reversed[i];
         }

         entity.onPathFound();
      }

      // Both outcomes clear the lists so old nodes are not reached by the next search.
      openList.child = null;
      closedList.child = null;
   }

   private static void appendNode(PathNode list, PathNode node) {
      while(list.child != null) {
         list = list.child;
      }

      list.child = node;
   }

   private static void removeNode(PathNode list, PathNode node) {
      PathNode previous = list;
      for(PathNode current = list.child; current != null; current = current.child) {
         if (current == node) {
            previous.child = current.child;
            current.child = null;
            return;
         }
         previous = current;
      }

   }

   private static boolean containsNode(int x, int y, PathNode list) {
      boolean found = false;

      while((list = list.child) != null) {
         if (list.x == x && list.y == y) {
            found = true;
            break;
         }
      }

      return found;
   }

   private static PathNode findCheapest() {
      PathNode cheapest = openList.child;

      for(PathNode node = cheapest.child; node != null; node = node.child) {
         if (node.total < cheapest.total) {
            cheapest = node;
         }
      }

      return cheapest;
   }
}
