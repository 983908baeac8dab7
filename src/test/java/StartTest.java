/*
 * Drives the game as the phone runs it: the class setup starts the phone once, then one test
 * checks the intro logos and loading into the language menu, and another checks the exit box. Name
 * ordering keeps the exit test last, because it destroys the MIDlet. Both tests stop the running
 * loop and step frames by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

/** The start as the phone runs it (the game loop on), and the exit, which ends the MIDlet: so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test(timeout = 30000)
    public void startShowsTheIntroLogosThenTheLanguageMenuAfterTheLoadingBar() {
        assertEquals(0, GameScreen.state);
        assertNotNull("the logos' packs", Hud.images[9]);
        assertNotNull(Hud.images[10]);
        Phone.waitUntil("the third logo", () -> GameScreen.introFrame == 2, 9000);
        assertEquals(0, GameScreen.state);
        // The last steps by hand, so that the emulator's display keeps what the commit painted
        Phone.stopLoop();
        // Frames are stepped for at most four seconds while the state stays 0, so a stuck start
        // fails the assertion below instead of hanging.
        long end = System.currentTimeMillis() + 4000;
        while (GameScreen.state == 0 && System.currentTimeMillis() < end) {
            Phone.frame();
            Main.pause(20);
        }
        assertEquals(1, GameScreen.state);
        assertEquals(5, Menu.rows.length);
        assertEquals("English", Main.texts[Menu.rows[0][0]]);
        assertFalse(Hud.isLoading);
        assertEquals(4, Hud.progressMax);
        assertEquals(Hud.progressMax, Hud.progress);
        Image display = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] bar = new int[120];
        // Copies one row of 120 pixels, from x 60 to 179 at y 151, into the array with a scan
        // length of 120.
        display.getRGB(bar, 0, 120, 60, 151, 120, 1);
        for (int x = 0; x < 120; x++) {
            // Masking off the alpha byte compares only the colour.
            assertEquals("the full loading bar at x " + (60 + x), 0x00ff1e, bar[x] & 0xffffff);
        }
    }

    @Test(timeout = 30000)
    public void yesInTheExitBoxSavesTheVibrationSettingAndEndsTheMidlet() {
        Phone.stopLoop();
        // Starting from state 5, UP then FIRE opens the exit box, state 10.
        Main.StartMode(new GameScreen(5));
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.frame();
        assertEquals(10, GameScreen.state);
        assertEquals(1, Menu.style);
        Phone.press(Phone.RIGHT, Phone.FIRE);
        Phone.frame();
        assertEquals("no goes back", 5, GameScreen.state);
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.frame();
        // Vibration is switched off just before confirming and set back to true afterwards, so
        // only reading record 2 can bring back false.
        GameCanvas.vibrationOn = false;
        Phone.press(Phone.FIRE);
        Phone.frame();
        assertNull("the MIDlet is destroyed", MIDletBridge.getMIDletContext(Main.ms_Main));
        GameCanvas.vibrationOn = true;
        assertTrue(Main.accessRecords(2));
        assertFalse(GameCanvas.vibrationOn);
    }
}
