package unnamed;


public abstract class MovingEntity extends Sprite
{
    public int state = 0;
    
    // movement direction: 0 up, 1 down, 2 left, 3 right
    public int direction = 0;
    
    // pixels moved per step
    public int speed = 2;
    
    // source of the packed hitbox (x, y, w, h in 16-bit words)
    public Animation hitbox;
    
    // high word: y coordinate
    // low word: x coordinate
    public int[] waypoints;
    
    /**
     * Direction codes (0 to 3, as for direction) that planMoves fills, one per queued step,
     * ordered with all horizontal steps before all vertical ones.
     */
    public int[] moveQueue;
    
    /**
     * Position in moveQueue; planMoves sets it back to 0 each time it builds a new queue.
     */
    public int moveProgress = 0;
    
    public int startX, startY, goalX;
    
    public int goalY;
    
    /**
     * Index of the waypoint that planMoves plans toward next; it never goes past the last entry,
     * so later calls keep aiming at the final waypoint.
     */
    public int waypointIndex;
    
    // queued steps per tile crossed
    public int stepsPerTile = 4;
    
    /**
     * Does nothing here; subclasses can override it.
     */
    public void onPathFound() {}
    
    /**
     * Places the sprite at the centre of a 16-pixel tile, e.g. tile column 3 gives x = 48 + 8 =
     * 56.
     */
    public final void setTilePosition(final int j, final int k, final int dir)
    {
        x = (j << 4) + 8;
        y = (k << 4) + 8;
        
        direction = dir;
    }    
    
    /**
     * Returns true when hitbox is null or terrainCheck is false; otherwise it fails if any of
     * three probe tiles just past the leading edge is negative or off the map.
     */
    public final boolean canMove(final boolean terrainCheck)
    {
        boolean result = true;
        
        if(hitbox != null)
        {
            final long hb = hitbox.getNextHitbox();

            // The four fields are signed 16-bit offsets and sizes, so a hitbox may start left of
            // or above the sprite's origin.
            short xHitbox = (short)((hb & 0xFFFF000000000000L) >> 48);
            short yHitbox = (short)((hb & 0x0000FFFF00000000L) >> 32);
            short wHitbox = (short)((hb & 0x00000000FFFF0000L) >> 16);
            short hHitbox = (short)((hb & 0x000000000000FFFFL) >> 0);
        
            // Probe points are the start, middle and end of the edge facing the direction, pushed
            // out by speed and turned into tile indices by >> 4; e.g. x 56, xHitbox -6, wHitbox
            // 12, speed 2, moving right gives column (56 - 6 + 12 + 2) >> 4 = 4.
            final int[][] collisionMap = new int[3][2];
            switch(direction)
            {
                case 0:
                    collisionMap[0][0] = (x + xHitbox) >> 4;
                    collisionMap[0][1] = (y + yHitbox - speed) >> 4;
                    
                    collisionMap[1][0] = (x + xHitbox + (wHitbox >> 1)) >> 4;
                    collisionMap[1][1] = collisionMap[0][1];
                    
                    collisionMap[2][0] = (x + xHitbox + wHitbox) >> 4;
                    collisionMap[2][1] = collisionMap[0][1];
                    break;
                    
                case 1: 
                    collisionMap[0][0] = (x + xHitbox) >> 4;
                    collisionMap[0][1] = (y + yHitbox + hHitbox + speed) >> 4;
                    
                    collisionMap[1][0] = (x + xHitbox + (wHitbox >> 1)) >> 4;
                    collisionMap[1][1] = collisionMap[0][1];
                    
                    collisionMap[2][0] = (x + xHitbox + wHitbox) >> 4;
                    collisionMap[2][1] = collisionMap[0][1];
                    break;
                    
                case 2:
                    collisionMap[0][0] = (x + xHitbox - speed) >> 4;
                    collisionMap[0][1] = (y + yHitbox) >> 4;
                     
                    collisionMap[1][0] = collisionMap[0][0];
                    collisionMap[1][1] = (y + yHitbox + (hHitbox >> 1)) >> 4;
                    
                    collisionMap[2][0] = collisionMap[0][0];
                    collisionMap[2][1] = (y + yHitbox + hHitbox) >> 4;
                    break;
                    
                case 3:
                    collisionMap[0][0] = (x + xHitbox + wHitbox + speed) >> 4;
                    collisionMap[0][1] = (y + yHitbox) >> 4;
                     
                    collisionMap[1][0] = collisionMap[0][0];
                    collisionMap[1][1] = (y + yHitbox + (hHitbox >> 1)) >> 4;
                    
                    collisionMap[2][0] = collisionMap[0][0];
                    collisionMap[2][1] = (y + yHitbox + hHitbox) >> 4;
                    break;
            }
        
            // Tiles are indexed row first, so the y index comes before the x index.
            if(terrainCheck)
            {
                int tile;
                for(int c = 0; c < 3; ++c)
                {
                    // tiles outside the map count as blocked
                    try {tile = RpgCanvas.map.tiles[collisionMap[c][1]][collisionMap[c][0]];}
                    catch(final RuntimeException e) {tile = -1;}

                    if(tile < 0) {result = false; break;}
                }
            }
        }
        
        return result;
    }
    
    /**
     * Sharing a tile counts as a collision even when neither sprite has a hitbox; otherwise both
     * hitboxes are needed and their rectangles are handed to Collision.intersects.
     */
    public final boolean collidesWith(final MovingEntity e)
    {
        if(getTileX() == e.getTileX() && getTileY() == e.getTileY()) return true;
        
        if(hitbox == null) return false;
        
        long hb = hitbox.getNextHitbox();
        
        final int
            aHitboxX = (int)((hb & 0xFFFF000000000000L) >> 48) + x,
            aHitboxY = (short)((hb & 0x0000FFFF00000000L) >> 32) + y,
            aHitboxW = (int)((hb & 0x00000000FFFF0000L) >> 16),
            aHitboxH = (int)((hb & 0x000000000000FFFFL) >> 0);
        
        if(e.hitbox == null) return false;
        
        hb = e.hitbox.getNextHitbox();

        final int
            bHitboxX = (int)((hb & 0xFFFF000000000000L) >> 48) + e.x,
            bHitboxY = (short)((hb & 0x0000FFFF00000000L) >> 32) + e.y,
            bHitboxW = (int)((hb & 0x00000000FFFF0000L) >> 16),
            bHitboxH = (int)((hb & 0x000000000000FFFFL) >> 0);
        
            return Collision.intersects(
                aHitboxX, aHitboxY, aHitboxW, aHitboxH,
                bHitboxX, bHitboxY, bHitboxW, bHitboxH
            );
    }
    
    /**
     * Moves speed pixels in the current direction only when canMove allows it and reports whether
     * it moved; term is passed on as the terrain check.
     */
    public final boolean step(final boolean term)
    {
        if(canMove(term))
        {
            switch(direction)
            {
                case 0: y -= speed; break;
                
                case 1: y += speed; break;
                
                case 2: x -= speed; break;
                
                case 3: x += speed; break;
            }
            
            return true;
        }
        
        return false;
    }
          
    /**
     * waypoints must hold at least one entry; each packs y in the high 16 bits and x in the low 16
     * bits, read unsigned.
     */
    public final void planMoves()
    {
        final int
            y = waypoints[waypointIndex] >>> 16,
            x = waypoints[waypointIndex] & 0x0000FFFF,

            xCurrent = getTileX(),
            yCurrent = getTileY();
        
        // One queue entry per step: Manhattan tile distance times stepsPerTile.
        final int itCount = (Math.abs(xCurrent - x) + Math.abs(yCurrent - y)) * stepsPerTile;
            
        moveQueue = null;
        moveQueue = new int[itCount];
        
        // queue the tiles of movement along each axis that differs from the waypoint
        int i = 0;
            
        // e.g. from tile (2,5) to (5,3) with stepsPerTile 4, this loop queues 12 moves right (3)
        // and the next queues 8 moves up (0), giving an L-shaped path of 20 entries.
        if(xCurrent != x)
        {
            for(int j = 0; j < Math.abs(xCurrent - x) * stepsPerTile; ++j) moveQueue[i++] = (xCurrent > x) ? 2 : 3;
        }
        
        if(yCurrent != y)
        {
            for(int j = 0; j < Math.abs(yCurrent - y) * stepsPerTile; ++j) moveQueue[i++] = (yCurrent > y) ? 0 : 1;
        }
        
        // Playback restarts at the first queued step.
        moveProgress = 0;
        
        if(waypointIndex < waypoints.length - 1) ++waypointIndex;
    }
}
