import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: creates the canvas, runs the game loop, and holds the current mode, the keys, the
 * texts and the saved records.
 */
public final class Main extends MIDlet implements Runnable {

    public static Main ms_Main;
    public static Display display;
    public static Modo screen;
    public static boolean ready;
    public static boolean running;
    public static boolean paused;
    public static boolean ms_bUnpauseFirstFrame;
    public static int ms_iFrame;
    public static int ms_iFrameTicks;
    public static int frameTime = 1000 / 15;
    public static int queuedKey = -1;

    /** Ids below textBase are read directly; the ids of the menus and pages are textBase + n. */
    public static final byte textBase = 30;
    public static final int textCount = textBase + 144;
    public static String[] texts;
    /** One file per language, in the order of strings 0 to 4. */
    public static final String[] languageFiles = {"/en.txt", "/es.txt", "/fr.txt", "/de.txt", "/it.txt"};

    protected void startApp() {
        if (ms_Main == null) {
            ms_Main = this;
            display = Display.getDisplay(this);
            display.setCurrent(new GameCanvas());
            running = true;
            new Thread(this).start();
        } else {
            GameCanvas.instance.showNotify();
        }
    }

    /** An interruption: the canvas is hidden until startApp runs again. */
    protected void pauseApp() {
        GameCanvas.instance.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public void quit() {
        running = false;
        notifyDestroyed();
    }

    /** One frame per frameTime ms: update unless paused, then paint. */
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            try {
                if (!paused && !ms_bUnpauseFirstFrame) {
                    screen.update();
                }
            } catch (Exception e) {
            }
            GameCanvas.instance.repaint();
            GameCanvas.instance.serviceRepaints();
            ms_iFrame++;
            pause((int) (frameTime - (System.currentTimeMillis() - start)));
            ms_iFrameTicks = (int) (System.currentTimeMillis() - start);
        }
    }

    public static void setFrameRate(int fps) {
        frameTime = 1000 / fps;
    }

    /** Called by the canvas once its loading is over. */
    public static void switchTo(int step) {
        StartMode(new GameScreen(0));
        ready = true;
    }

    public static void StartMode(Modo mode) {
        screen = mode;
        mode.init();
    }

    public static void pause(int ms) {
        try {
            if (ms > 0) {
                Thread.sleep(ms);
            }
        } catch (InterruptedException e) {
        }
    }

    public static void setPaused(boolean value) {
        paused = value;
    }

    /** Queues soft key k for the mode's next input, as if it had been pressed. */
    public static void showMenu(int k) {
        GameCanvas.softKeys[k] = true;
        queuedKey = k;
    }

    /** Unpauses and hands the queued soft key to the mode. */
    public static void resumeGame() {
        paused = false;
        ms_bUnpauseFirstFrame = true;
        try {
            screen.handleInput();
        } catch (Exception e) {
        }
        if (queuedKey >= 0) {
            GameCanvas.softKeys[queuedKey] = false;
            queuedKey = -1;
        }
    }

    /** Keys 0 UP, 1 DOWN, 2 LEFT, 3 RIGHT, 4 FIRE or left soft key, 5 right soft key or clear. */
    public static boolean isKeyPressed(int key, boolean consume) {
        switch (key) {
            case 0:
                return GameCanvas.consumeAction(Canvas.UP, consume);
            case 1:
                return GameCanvas.consumeAction(Canvas.DOWN, consume);
            case 2:
                return GameCanvas.consumeAction(Canvas.LEFT, consume);
            case 3:
                return GameCanvas.consumeAction(Canvas.RIGHT, consume);
            case 4:
                return GameCanvas.consumeAction(Canvas.FIRE, consume) | GameCanvas.consumeSoftKey(0, consume);
            default:
                return GameCanvas.consumeSoftKey(1, consume) | GameCanvas.consumeSoftKey(2, consume);
        }
    }

    /**
     * Reads array n of a language file: 0 the front end, 1 a race, 2 the tutorial race. Lines are
     * "id=text"; a line "@digits" names the arrays that the lines after it belong to.
     */
    public static String[] Load1DStringArray(String file, int n) {
        String[] array = new String[textCount];
        try {
            InputStreamReader reader = new InputStreamReader(ms_Main.getClass().getResourceAsStream(file), "UTF-8");
            StringBuffer line = new StringBuffer();
            boolean wanted = true;
            int c;
            do {
                c = reader.read();
                if (c == '\n' || c == -1) {
                    String text = line.toString();
                    line.setLength(0);
                    int split = text.indexOf('=');
                    if (text.startsWith("@")) {
                        wanted = text.indexOf('0' + n) > 0;
                    } else if (split > 0 && wanted) {
                        array[Integer.parseInt(text.substring(0, split))] = text.substring(split + 1);
                    }
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
            reader.close();
        } catch (Exception e) {
        }
        return array;
    }

    /** Record 0 the progress and the two names, 1 namesSet, 2 the vibration setting. */
    public static void saveRecords(int k) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (k == 0) {
                out.writeByte(GameState.levelIndex);
                out.writeByte(GameScreen.nameChoices[0]);
                out.writeByte(GameScreen.nameChoices[1]);
                out.writeUTF(GameScreen.playerNames[0]);
                out.writeUTF(GameScreen.playerNames[1]);
            } else if (k == 1) {
                out.writeByte(GameScreen.namesSet);
            } else {
                out.writeBoolean(GameCanvas.vibrationOn);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("record" + k, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Loads record k; false when it does not exist. Record 0 sets the level to continue from. */
    public static boolean accessRecords(int k) {
        try {
            RecordStore store = RecordStore.openRecordStore("record" + k, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            if (k == 0) {
                GameScreen.continueState = in.readByte();
                GameScreen.nameChoices[0] = in.readByte();
                GameScreen.nameChoices[1] = in.readByte();
                GameScreen.playerNames[0] = in.readUTF();
                GameScreen.playerNames[1] = in.readUTF();
            } else if (k == 1) {
                GameScreen.namesSet = in.readByte();
            } else {
                GameCanvas.vibrationOn = in.readBoolean();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
