/*
 * Runs the game inside MicroEmulator's headless mode in this JVM, so tests can boot it once, stop
 * its own loop, and then step frames, send keys and read painted pixels themselves. start must
 * come first: it waits until the game reports ready and has counted frames. stopLoop then clears
 * Main.running, after which only frame() advances Main.screen. restart resets the shared statics
 * between tests while saved records survive, and deleteRecords removes those records separately.
 * Every frame paints into the shared screen image, and shows reads that image back.
 */
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.app.Headless;

/** The game in MicroEmulator's Headless mode, in this JVM: start, keys, frames, screen checks. */
final class Phone {
    /**
     * Codes as passed to keyPressed and keyReleased: the negative ones are the soft and navigation
     * keys, and POUND is the character code of '#'.
     */
    static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, CLEAR = -8, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, POUND = 35;
    /** What the last frame painted. */
    static Image screen;

    static void start() {
        // With the system class loader, Main and the other game classes are expected to be the
        // same loaded classes whose statics the test reads and writes.
        Headless.main(new String[] {"--device", "stubs/device.xml", "--appclassloader", "system", "Main", "--propertiesjad", "jad/steeplechase.jad"});
        // The wait allows 20 seconds, so the test touches the game only once it is set up and
        // painting.
        waitUntil("the game loop", () -> Main.ready && Main.ms_iFrame > 1, 20000);
        // 240 by 320, the same size that shows clips against.
        screen = Image.createImage(240, 320);
    }

    /** Ends the game loop: from here the test runs the frames. */
    static void stopLoop() {
        Main.running = false;
        // The pause gives the loop thread time to see the flag and finish its frame, so the test
        // never updates alongside it.
        Main.pause(300);
    }

    /** The statics as a new start of the MIDlet leaves them; the records stay. */
    static void restart() {
        // The running track is stopped before the references are dropped, and the new array has
        // one empty slot per track path.
        GameCanvas.stopPlayer();
        GameCanvas.currentPlayer = null;
        GameCanvas.players = new Player[GameCanvas.midiPaths.length];
        GameCanvas.playerState = 0;
        GameCanvas.soundEnabled = false;
        GameCanvas.vibrationOn = true;
        VibratingDevice.vibrations = 0;
        // Clearing key state stops a key held at the end of one test from leaking into the next.
        GameCanvas.clearKeyState();
        Main.paused = false;
        GameScreen.languageIndex = 0;
        GameScreen.namesSet = 0;
        GameScreen.continueState = 0;
        GameScreen.flashTimer = 0;
        GameScreen.nameChoices = new byte[2];
        GameScreen.playerNames = new String[4];
        GameState.levelIndex = -1;
        GameState.levelType = 0;
    }

    static void deleteRecords() {
        // Stores record0 to record2 are deleted; a store that does not exist throws, and that is
        // ignored.
        for (int k = 0; k < 3; k++) {
            try {
                RecordStore.deleteRecordStore("record" + k);
            } catch (Exception absent) {
            }
        }
    }

    static void hold(int code) {
        // The canvas handler is called directly on the test thread, so its effect is in place
        // before the next frame() runs.
        GameCanvas.instance.keyPressed(code);
    }

    static void release(int code) {
        GameCanvas.instance.keyReleased(code);
    }

    /**
     * Each code is held and released before the next one, so sequences such as the route map skip
     * code arrive in order.
     */
    static void press(int... codes) {
        for (int code : codes) {
            hold(code);
            release(code);
        }
    }

    /** One frame as the loop runs it: the mode's update, then the canvas paint. */
    static void frame() {
        try {
            // A RuntimeException from update is swallowed, so the paint and the frame count still
            // happen; the test's own assertions then show any damage.
            Main.screen.update();
        } catch (RuntimeException dropped) {
        }
        GameCanvas.instance.paint(screen.getGraphics());
        // The counter is advanced by hand because the stopped loop no longer does it.
        Main.ms_iFrame++;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    static void framesUntil(String what, BooleanSupplier done, int max) {
        // done is checked before each frame, so if it already holds, no frame runs. If it never
        // holds, at most max frames run and the assertion fails on the next check.
        for (int i = 0; !done.getAsBoolean(); i++) {
            Assert.assertTrue("no " + what + " after " + max + " frames", i < max);
            frame();
        }
    }

    static void waitUntil(String what, BooleanSupplier done, long millis) {
        // This wait uses the wall clock and polls every 5 ms, for state that changes outside
        // frame(), such as a media player starting.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            Assert.assertTrue("no " + what + " within " + millis + " ms", System.currentTimeMillis() < end);
            Main.pause(5);
        }
    }

    /** True when the white pixels of the last frame around (x, y) are those of Hud.drawText's text there. */
    static boolean shows(String text, int font, int x, int y, int anchor) {
        // The expected text is drawn on black with the game's own text routine, then only whether
        // each pixel is white is compared, inside the text's box plus a 2-pixel margin.
        Image expected = Image.createImage(240, 320);
        Graphics g = expected.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        Hud.drawText(g, font, text, x, y, 0, anchor);
        int width = Hud.stringWidth(font, text, 0), height = Hud.fontHeights[font];
        // Anchor bit 1 centres the text on x and bit 2 ends it at x. For example, a 30-wide text
        // at x 210 with anchor 6 gives left = 210 - 2 - 30 = 178.
        int left = Math.max(0, x - 2 - ((anchor & 1) != 0 ? width / 2 : (anchor & 2) != 0 ? width : 0));
        // Bit 8 puts y at the text's bottom and bit 16 at its middle; otherwise y is the top.
        int top = Math.max(0, y - 2 - ((anchor & 8) != 0 ? height : (anchor & 16) != 0 ? height / 2 : 0));
        // The box is clipped so it stays inside the 240 by 320 images.
        width = Math.min(width + 4, 240 - left);
        height = Math.min(height + 4, 320 - top);
        int[] want = new int[width * height], seen = new int[width * height];
        expected.getRGB(want, 0, width, left, top, width, height);
        screen.getRGB(seen, 0, width, left, top, width, height);
        int white = 0;
        for (int i = 0; i < want.length; i++) {
            // Alpha is masked off, and any colour other than pure white counts as background.
            boolean wanted = (want[i] & 0xffffff) == 0xffffff;
            if (wanted != ((seen[i] & 0xffffff) == 0xffffff)) {
                return false;
            }
            white += wanted ? 1 : 0;
        }
        // At least one white pixel is required, so empty or fully clipped text does not match by
        // default.
        return white > 0;
    }
}
