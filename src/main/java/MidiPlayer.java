/*
 * Plays a MIDI resource from the application jar through the Mobile Media API, keeping one player
 * and its stream at a time. Each play call closes the previous player before creating a new one.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {
    public InputStream stream;
    public Player player;
    public String mimeType;

    public MidiPlayer() {
        this.stream = null;
        this.player = null;
        this.mimeType = "audio/midi";
    }

    private void createPlayer(final String path) {
        try {
            this.stream = this.getClass().getResourceAsStream(path);
            this.player = Manager.createPlayer(this.stream, this.mimeType);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void stopPlayback() {
        try {
            // Exceptions are swallowed, so on the first call, when player and stream are still
            // null, this simply returns.
            this.player.stop();
            this.player.close();
            this.stream.close();
        }
        catch (Exception ex) {}
    }

    public final void play(final String path, final int loopCount) {
        this.stopPlayback();
        this.createPlayer(path);
        try {
            // realize and prefetch run before start. If createPlayer failed, player is null and
            // the exception is printed instead of playing.
            this.player.realize();
            this.player.prefetch();
            this.player.setLoopCount(loopCount);
            this.player.start();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
