/*
 * Wraps one MMAPI Player per instance for a track picked by index. The index selects both a
 * resource name and its MIME type from two parallel arrays. The constructor stores the loop count
 * and then loads, realizes and prefetches the player. play starts it only while the shared ison
 * switch is 1.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MidiPlayer implements PlayerListener {
    /**
     * Entries here and in _mtype pair up by index: index 0 is read as MIDI, index 1 as WAV.
     */
    static String[] _mfile = new String[]{"menu.mid", "1.wav"};
    static String[] _mtype = new String[]{"audio/midi", "audio/x-wav"};
    private Player midiPlayer;
    static int ison = 1;
    int loop;

    public MidiPlayer(int trackIndex, int loopCount) {
        this.loop = loopCount;
        this.loadTrack(trackIndex);
    }

    public void loadTrack(int trackIndex) {
        // The path is "/mid/" plus the track name, so index 1 gives "/mid/1.wav"; the String class
        // is passed for the lookup.
        InputStream stream = Game.openResource("".getClass(), "/mid/" + _mfile[trackIndex]);

        try {
            this.midiPlayer = Manager.createPlayer(stream, _mtype[trackIndex]);
            this.midiPlayer.realize();
            this.midiPlayer.prefetch();
            this.midiPlayer.addPlayerListener(this);
            // loop is applied after prefetch; in MMAPI a count of -1 loops forever, and 1 plays
            // once.
            this.midiPlayer.setLoopCount(this.loop);
        } catch (Exception e) {
            // Any failure is only printed; if createPlayer fails, midiPlayer keeps its previous
            // value, which is null for a new instance.
            e.printStackTrace();
        }

    }

    public void play() {
        // Playback only starts while ison is 1; stop and close ignore this switch. A track whose
        // player could not be made stays silent.
        if(ison == 1 && this.midiPlayer != null) {
            try {
                this.midiPlayer.start();
            } catch (MediaException e) {
                ;
            }
        }

    }

    public final void stop() {
        try {
            if (this.midiPlayer != null) {
                this.midiPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void close() {
        if (this.midiPlayer != null) {
            this.midiPlayer.close();
        }
    }

    public void playerUpdate(Player player, String event, Object eventData) {
    }
}
