/*
 * Plays an array of timed frames, each with its own duration and hitbox. The frame only advances
 * when play is called after the current frame's duration has passed, so callers poll play
 * repeatedly. The first call to play starts a run and later calls advance it. draw renders
 * whichever frame is current.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Animation {
    public DrawableList[] frames;
    public int frameIndex;
    public boolean playing = false;
    public int loopsLeft = 0;
    public long lastFrameTime;

    /**
     * loops is the number of full passes through the frames; a zero count on an idle animation is
     * ignored and nothing starts.
     */
    public final synchronized void play(int loops) {
        if (!this.playing) {
            if (loops == 0) {
                return;
            }

            this.loopsLeft = loops;
            this.playing = true;
            this.frameIndex = 0;
            this.lastFrameTime = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - this.lastFrameTime >= (long)this.frames[this.frameIndex].duration) {
            this.lastFrameTime = System.currentTimeMillis();
            // The post-increment tests the old index: with 3 frames, index 2 passes and becomes 3,
            // so one loop is used up once the last frame's time ends.
            if (this.frameIndex++ >= this.frames.length - 1) {
                this.loopsLeft--;
                if (this.loopsLeft == 0) {
                    // Steps back from the out-of-range index so the last frame keeps being drawn
                    // after stopping.
                    --this.frameIndex;
                    this.playing = false;
                    return;
                }

                this.frameIndex = 0;
            }
        }

    }

    public final void draw(Graphics graphics, int x, int y) {
        this.frames[this.frameIndex].draw(graphics, x, y);
    }

    public final boolean isStopped() {
        if (this.playing) {
            return false;
        } else {
            return true;
        }
    }

    public final long getNextHitbox() {
        // Wraps after the last frame, e.g. with 4 frames index 3 gives 0.
        int nextIndex = this.frameIndex + 1 > this.frames.length - 1 ? 0 : this.frameIndex + 1;
        return this.frames[nextIndex].hitbox;
    }

    public final boolean setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
        return true;
    }
}
