/*
 * Wraps a MIDI Player for a resource under /sound/ named by an id. Both constructors realize and
 * prefetch it, so start can begin playback straight from the PREFETCHED state, and only while the
 * game's music setting is on. stop moves a started player back to PREFETCHED, so start can resume
 * it. close releases the player and nulls it, after which start and stop do nothing.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {
    private Player player;

    public MusicPlayer(String resourceId) {
        resourceId = "/sound/" + resourceId + ".mid";
        InputStream is = this.getClass().getResourceAsStream(resourceId);

        // Any failure here, including a missing resource, is caught and printed and may leave
        // player null or not yet prefetched. start and stop check for both cases.
        try {
            this.player = Manager.createPlayer(is, "audio/midi");
            this.player.realize();
            this.player.prefetch();
            // A loop count of -1 repeats the track without end.
            this.player.setLoopCount(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public MusicPlayer(String resourceId, int loopCount) {
        resourceId = "/sound/" + resourceId + ".mid";
        InputStream is = this.getClass().getResourceAsStream(resourceId);

        try {
            this.player = Manager.createPlayer(is, "audio/midi");
            this.player.realize();
            this.player.prefetch();
            // The caller's count goes to setLoopCount unchanged.
            this.player.setLoopCount(loopCount);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void stop() {
        if (this.player != null && this.player.getState() == Player.STARTED) {
            try {
                this.player.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }

        }
    }

    public final void start() {
        if (RpgCanvas.instance.musicOn && this.player != null && this.player.getState() == Player.PREFETCHED) {
            try {
                this.player.start();
            } catch (MediaException e) {
                e.printStackTrace();
            }

        }
    }

    public final void close() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }
}
