import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Starts a track off the caller's thread: stops the current player, then plays players[track],
 * created from its MIDI file when it was not preloaded.
 */
public final class SoundTask extends Thread {

    public byte track;
    public byte loops;

    public SoundTask(byte track, byte loops) {
        this.track = track;
        this.loops = loops;
    }

    public void run() {
        try {
            GameCanvas.stopPlayer();
            Player player = GameCanvas.players[track];
            if (player == null || player.getState() == Player.CLOSED) {
                player = Manager.createPlayer(GameCanvas.instance.getClass().getResourceAsStream(GameCanvas.midiPaths[track]), "audio/midi");
                GameCanvas.players[track] = player;
                player.addPlayerListener(GameCanvas.instance);
            }
            player.realize();
            player.setLoopCount(loops);
            GameCanvas.volumeControl = (VolumeControl) player.getControl("VolumeControl");
            if (GameCanvas.volumeControl != null) {
                GameCanvas.volumeControl.setLevel(GameCanvas.trackTable[track][3] * GameCanvas.volumeLevels[GameCanvas.soundLevel] / 100);
            }
            GameCanvas.currentPlayer = player;
            player.start();
            // start returns once the player has started
            GameCanvas.playerState = 4;
        } catch (Exception e) {
            GameCanvas.playerState = 1;
        }
    }
}
