/*
 * JUnit tests that drive the front end through Phone, which presses keys, runs frames one at a
 * time and checks what was drawn, and then assert the GameScreen state number after each step.
 * Each test starts from a restarted phone with no records. They cover language choice, the sound
 * prompt, options, help and credits pages, the cheat, the new-game and continue flows, key masks,
 * the Menu class, text wrapping, pack commits and record storage. The helpers mainMenu and menuKey
 * turn row choices and single key presses into the exact press and frame sequences that the
 * screens expect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The front end's screens and the rules under them: keys, menus, text, packs, records. The test runs the frames. */
public class FrontEndTest {
    /**
     * Menu and page strings are numbered from textBase, so B + n is the n-th of them.
     */
    static final int B = Main.textBase;

    @BeforeClass
    public static void start() {
        Phone.start();
        // With the loop stopped, nothing changes between presses unless the test calls for a
        // frame.
        Phone.stopLoop();
    }

    @Before
    public void newPhone() {
        Phone.restart();
        // Deleting the records keeps saved progress from one test from adding rows, such as
        // continue or extra, to another test's menus.
        Phone.deleteRecords();
    }

    /** From the main menu (rows play, options, help, about, exit) into row. */
    static void mainMenu(int row) {
        // Mode 5 opens the main menu; each DOWN moves one row, and the frame after FIRE lets the
        // mode act on the choice.
        Main.StartMode(new GameScreen(5));
        for (int i = 0; i < row; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.frame();
    }

    static String english(int id) {
        // Read from the file for front-end array 0, so it does not depend on the language
        // currently loaded.
        return Main.Load1DStringArray("/en.txt", 0)[id];
    }

    @Test
    public void languageChosenAtTheStartOrInTheOptionsLoadsItsTexts() {
        Main.StartMode(new GameScreen(1));
        // Two DOWNs select row 2, the third entry of languageFiles, whose texts are checked next.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.frame();
        assertEquals(2, GameScreen.state);
        assertEquals(2, GameScreen.languageIndex);
        assertEquals(Main.Load1DStringArray("/fr.txt", 0)[B + 2], Main.texts[B + 2]);
        assertNotEquals(english(B + 2), Main.texts[B + 2]);
        mainMenu(1);
        assertEquals(8, GameScreen.state);
        // Options are sound, vibration, language and back, so two DOWNs reach language (state 9).
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.frame();
        assertEquals(9, GameScreen.state);
        // FIRE on the first row picks English, index 0, and returns to the options.
        Phone.press(Phone.FIRE);
        Phone.frame();
        assertEquals(8, GameScreen.state);
        assertEquals(0, GameScreen.languageIndex);
        assertEquals(english(B + 2), Main.texts[B + 2]);
        // Switching language must not prefix the sound row a second time.
        assertEquals("the sound rows keep one prefix", english(B + 7) + english(B + 21), Main.texts[B + 21]);
    }

    @Test
    public void soundPromptLeadsThroughTheTitleToTheMainMenu() {
        Main.StartMode(new GameScreen(2));
        assertEquals(2, Menu.rows.length);
        // FIRE on the first of the prompt's two rows turns sound on; the title then leads to the
        // main menu by itself within the frame limits given.
        Phone.press(Phone.FIRE);
        Phone.frame();
        assertEquals(3, GameScreen.state);
        assertTrue(GameCanvas.soundEnabled);
        Phone.framesUntil("title", () -> GameScreen.state == 4, 90);
        Phone.framesUntil("main menu", () -> GameScreen.state == 5, 40);
        assertEquals(5, Menu.rows.length);
    }

    @Test
    public void optionsToggleSoundWithMenuMusicAndVibrationThenGoBack() {
        mainMenu(1);
        assertEquals("sound, vibration, language, back", 4, Menu.rows.length);
        // The sound row toggles during the key press, before any frame runs.
        Phone.press(Phone.FIRE);
        assertTrue(GameCanvas.soundEnabled);
        Phone.frames(15);
        // Turning sound on starts players[0], the menu track.
        Phone.waitUntil("menu music", () -> GameCanvas.currentPlayer != null && GameCanvas.currentPlayer == GameCanvas.players[0], 3000);
        Phone.press(Phone.FIRE);
        assertFalse(GameCanvas.soundEnabled);
        // Switching vibration off does not vibrate; switching it back on vibrates exactly once.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertFalse(GameCanvas.vibrationOn);
        assertEquals(0, VibratingDevice.vibrations);
        Phone.press(Phone.FIRE);
        assertTrue(GameCanvas.vibrationOn);
        assertEquals("switching it on vibrates", 1, VibratingDevice.vibrations);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.frame();
        assertEquals(9, GameScreen.state);
        // The right soft key leaves the language page and returns to the options.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.frame();
        assertEquals(8, GameScreen.state);
        // Back is the last of the four rows, which UP from the first row reaches by wrapping.
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.frame();
        assertEquals(5, GameScreen.state);
    }

    @Test
    public void helpPagesThroughFourteenPagesWithTheirCounter() {
        mainMenu(2);
        assertEquals(11, GameScreen.state);
        Phone.frame();
        // The counter is drawn centred at x 120, with its bottom at y 292 (anchor 9).
        assertTrue(Phone.shows("1/14", 0, 120, 292, 9));
        // LEFT on page 1 stays there, so the following RIGHT lands on page 2.
        Phone.press(Phone.LEFT, Phone.RIGHT);
        Phone.frame();
        assertTrue(Phone.shows("2/14", 0, 120, 292, 9));
        Phone.press(Phone.LEFT);
        for (int page = 1; page < 14; page++) {
            // FIRE also turns the page: thirteen presses from page 1 reach page 14, and RIGHT past
            // the last page goes back to the main menu.
            Phone.press(Phone.FIRE);
        }
        Phone.frame();
        assertEquals(11, GameScreen.state);
        assertTrue(Phone.shows("14/14", 0, 120, 292, 9));
        Phone.press(Phone.RIGHT);
        Phone.frame();
        assertEquals(5, GameScreen.state);
    }

    @Test
    public void creditsShowTheVersionAndTheirCheatSavesAndAddsAContinueRow() {
        mainMenu(3);
        assertEquals(12, GameScreen.state);
        Phone.frame();
        // 297 / 4 * 3 - 5 is 74 * 3 - 5 = 217, in integer division, with the text centred and
        // hanging down from there (anchor 1).
        assertTrue("page 1's third line", Phone.shows("v1.0.0", 0, 120, 297 / 4 * 3 - 5, 1));
        // Four FIREs stay within the credits, and the fifth leaves them, so there are five pages.
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        Phone.frame();
        assertEquals(12, GameScreen.state);
        Phone.press(Phone.FIRE);
        Phone.frame();
        assertEquals("past the fifth page", 5, GameScreen.state);

        mainMenu(3);
        // The sequence is handled as the keys arrive: it completes the cheat and records the names
        // as set before any frame runs.
        Phone.press(Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(8, GameScreen.cheatStep);
        assertEquals(1, GameScreen.namesSet);
        // The frame counter is reset so the check is made on a known frame number.
        Main.ms_iFrame = 0;
        Phone.frame();
        assertTrue(Phone.shows("CHEAT ON", 0, 120, 295, 9));
        // After the restart, only the records show that the cheat took effect.
        Phone.restart();
        assertTrue(Main.accessRecords(1));
        assertEquals(1, GameScreen.namesSet);
        assertTrue(Main.accessRecords(0));
        // The cheat saves progress at the course three from the end of levelIds.
        assertEquals(GameState.levelIds.length - 3, GameScreen.continueState);
        mainMenu(0);
        assertEquals(6, GameScreen.state);
        assertEquals("new, continue, extra, back", 4, Menu.rows.length);
        Phone.frame();
        // The extra row is row 2 of four: the list's top is its centre minus 48 and the row starts
        // 48 below that, so its text is centred half a row below y 183.
        assertTrue("the extra row", Phone.shows(Main.texts[B + 58], 0, 120, 183 + Menu.itemHeight / 2, 17));
        // UP from row 0 wraps to back.
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.frame();
        assertEquals(5, GameScreen.state);
    }

    @Test
    public void newGameWarnsThenNamesTheRunnersTellsTheStoryAndStartsTheTutorial() {
        GameScreen.playerNames = new String[] {"Ann", "Bob", null, null};
        // Saved names make New ask for confirmation first (state 7).
        Main.saveRecords(0);
        mainMenu(0);
        assertEquals(6, GameScreen.state);
        assertEquals("new, continue, back", 3, Menu.rows.length);
        Phone.press(Phone.FIRE);
        Phone.frame();
        assertEquals(7, GameScreen.state);
        Phone.frames(2);
        Phone.press(Phone.FIRE);
        Phone.frame();
        // State 14 is the naming screen, and RIGHT steps the first runner to its next preset name.
        assertEquals(14, GameScreen.state);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameScreen.nameChoices[0]);
        String jockey = Main.texts[GameScreen.nameStringIds[0][1]];
        // POUND opens the name editor, and CLEAR closes it without leaving the screen.
        Phone.press(Phone.POUND, Phone.CLEAR);
        assertEquals("back ends the edit", 14, GameScreen.state);
        assertFalse(GameScreen.isEditingName);
        Phone.press(Phone.POUND);
        assertTrue(GameScreen.isEditingName);
        // DOWN held over one frame raises the first character by one, which is how the expected
        // name is built.
        Phone.hold(Phone.DOWN);
        Phone.frame();
        Phone.release(Phone.DOWN);
        Phone.press(Phone.RIGHT, Phone.FIRE);
        assertFalse(GameScreen.isEditingName);
        String edited = (char) (jockey.charAt(0) + 1) + jockey.substring(1);
        assertEquals(edited, GameScreen.playerNames[0]);
        // The second runner is confirmed without changes and keeps its first preset name.
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.frame();
        assertEquals(15, GameScreen.state);
        assertEquals(edited, GameScreen.playerNames[0]);
        assertEquals(Main.texts[GameScreen.nameStringIds[1][0]], GameScreen.playerNames[1]);
        Phone.frames(25);
        // FIRE advances the story at most 20 times, until the tutorial question (modeMenus[10])
        // appears.
        for (int i = 0; i < 20 && Menu.rows != GameScreen.modeMenus[10]; i++) {
            Phone.press(Phone.FIRE);
            Phone.frame();
        }
        assertEquals("the last story page", 3, GameScreen.selectedIndex);
        assertSame("asks: tutorial?", GameScreen.modeMenus[10], Menu.rows);
        Phone.press(Phone.FIRE);
        // Accepting the tutorial starts a race of type 2 at stage 3.
        Phone.framesUntil("the race mode", () -> Main.screen instanceof GameState, 30);
        assertEquals(2, GameState.levelType);
        assertEquals(3, GameState.stage);
        // Clearing the names and reading record 0 back shows the edited name was saved before the
        // race began.
        GameScreen.playerNames = new String[4];
        assertTrue(Main.accessRecords(0));
        assertEquals(edited, GameScreen.playerNames[0]);
    }

    @Test
    public void continueAfterARestartResumesAtTheNextCourseWithTheSavedNames() {
        // Progress saved at course 4 should continue at course 5, stage 1, with the same names and
        // choices.
        GameState.levelIndex = 4;
        GameScreen.nameChoices = new byte[] {2, 3};
        GameScreen.playerNames = new String[] {"Ann", "Bob", null, null};
        Main.saveRecords(0);
        Phone.restart();
        mainMenu(0);
        assertEquals(6, GameScreen.state);
        Phone.press(Phone.DOWN, Phone.FIRE);
        // The race mode starts during the press itself, with no frame in between.
        assertTrue(Main.screen instanceof GameState);
        assertEquals(1, GameState.stage);
        assertEquals(5, GameState.levelIndex);
        assertEquals("Ann", GameScreen.playerNames[0]);
        assertEquals("Bob", GameScreen.playerNames[1]);
        assertEquals(3, GameScreen.nameChoices[1]);
    }

    @Test
    public void keysSetAndClearTheirMasksAndMainReadsThemAsSixKeys() {
        Main.paused = true; // the mode does not read them
        int[] codes = {Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.FIRE, Phone.LEFT_SOFT, Phone.RIGHT_SOFT, Phone.CLEAR};
        // Key for each code: LEFT_SOFT shares key 4 with FIRE, while RIGHT_SOFT and CLEAR share
        // key 5.
        int[] keys = {0, 1, 2, 3, 4, 4, 5, 5};
        for (int i = 0; i < codes.length; i++) {
            Phone.hold(codes[i]);
            for (int key = 0; key < 6; key++) {
                assertEquals("code " + codes[i] + " as key " + key, keys[i] == key, Main.isKeyPressed(key, false));
            }
            // A read with consume set clears the key, so a second read sees nothing.
            assertTrue(Main.isKeyPressed(keys[i], true));
            assertFalse("consumed", Main.isKeyPressed(keys[i], false));
            Phone.release(codes[i]);
        }
        Phone.hold(Phone.FIRE);
        Phone.hold(Phone.LEFT_SOFT);
        // isKeyPressed(4) uses a non-short-circuit |, so one consuming read clears both FIRE and
        // the left soft key.
        assertTrue(Main.isKeyPressed(4, true));
        assertFalse("one read consumes both", Main.isKeyPressed(4, false));
        // A key released before it is read is not reported.
        Phone.hold(Phone.UP);
        Phone.release(Phone.UP);
        assertFalse(Main.isKeyPressed(0, false));
        Phone.hold(Phone.POUND);
        Phone.hold(53);
        // Raw key codes are tracked apart from the six keys: a held code is reported and one that
        // is not held is not.
        assertTrue(GameCanvas.consumeKey(Phone.POUND, false));
        assertFalse(GameCanvas.consumeKey(56, false));
        Phone.release(Phone.POUND);
        assertFalse(GameCanvas.consumeKey(Phone.POUND, false));
        assertTrue(GameCanvas.consumeKey(53, true));
        assertFalse(GameCanvas.consumeKey(53, false));
        Phone.hold(Phone.RIGHT_SOFT);
        // clearKeyState forgets keys that are still held.
        GameCanvas.clearKeyState();
        assertFalse(Main.isKeyPressed(5, false));
    }

    /** A key press, then the menu's update. */
    static void menuKey(int code) {
        // Holding around a single update makes each call exactly one press.
        Phone.hold(code);
        Menu.update();
        Phone.release(code);
    }

    @Test
    public void menusMoveAndWrapAndStepTheirMultiValueRows() {
        Main.paused = true;
        // A vertical list in which only row 1 has two values to step through.
        Menu.create(new byte[][] {{B}, {B + 21, B + 24}, {B + 1}}, "", (short) 120, (short) 150, 0);
        // UP from row 0 wraps to the last row.
        menuKey(Phone.UP);
        assertEquals(2, Menu.selectedIndex);
        menuKey(Phone.DOWN);
        menuKey(Phone.DOWN);
        assertEquals(1, Menu.selectedIndex);
        // FIRE on a two-value row steps its value and does not count as selecting it; a second
        // FIRE wraps the value back to 0.
        menuKey(Phone.FIRE);
        assertTrue(Menu.optionChanged);
        assertFalse(Menu.selected);
        assertEquals(1, Menu.optionValues[1]);
        menuKey(Phone.FIRE);
        assertEquals(0, Menu.optionValues[1]);
        // An update with no key down clears both flags.
        Menu.update();
        assertFalse(Menu.optionChanged);
        menuKey(Phone.DOWN);
        // In style 0, LEFT is ignored, and the left soft key selects just as FIRE does.
        menuKey(Phone.LEFT);
        menuKey(Phone.LEFT_SOFT);
        assertEquals(2, Menu.selectedIndex);
        assertTrue(Menu.selected);
        // Moving on clears selected, and DOWN from the last row wraps to 0.
        menuKey(Phone.DOWN);
        assertFalse(Menu.selected);
        assertEquals(0, Menu.selectedIndex);

        // Style 1 moves with LEFT and RIGHT and ignores DOWN; with two rows, LEFT from 0 and RIGHT
        // from 1 each wrap around.
        Menu.create(GameScreen.modeMenus[10], "", (short) 120, (short) 150, 1);
        menuKey(Phone.LEFT);
        assertEquals(1, Menu.selectedIndex);
        menuKey(Phone.DOWN);
        assertEquals(1, Menu.selectedIndex);
        menuKey(Phone.RIGHT);
        assertEquals(0, Menu.selectedIndex);
    }

    /**
     * Counts pixels that are exactly white, the only colour drawText uses.
     */
    static int whitePixels(Image image, int x, int y, int width, int height) {
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, x, y, width, height);
        int white = 0;
        for (int pixel : pixels) {
            white += (pixel & 0xffffff) == 0xffffff ? 1 : 0;
        }
        return white;
    }

    @Test
    public void drawLinesWrapsAtSpacesAndRevealsUpToMaxChars() {
        Image image = Image.createImage(240, 297);
        Graphics g = image.getGraphics();
        Main.texts[24] = "alpha beta";
        int[] text = {24, 5, 24};
        // The width ends partway through the second "beta", so the line has to break at the space
        // before it.
        int width = Hud.stringWidth(1, "alpha beta alpha be", 0);
        for (int maxChars : new int[] {0, 3, -1}) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 297);
            // The same layout is checked three times: measuring only, the first three characters,
            // and everything.
            Hud.drawLines(g, 1, text, 0, 0, width, 20, 0, maxChars);
            assertEquals("alpha beta alpha / beta", 2, Hud.lineCount);
            int lineOne = whitePixels(image, 0, 0, 240, 20);
            int lineTwo = whitePixels(image, 0, 20, 240, 20);
            if (maxChars == 0) {
                assertEquals("measures only", 0, lineOne + lineTwo);
            } else if (maxChars == 3) {
                assertTrue(lineOne > 0);
                // Nothing may appear on line two or to the right of "alp" plus a 2-pixel margin.
                assertEquals("only alp", 0, lineTwo + whitePixels(image, Hud.stringWidth(1, "alp", 0) + 2, 0, 200, 20));
            } else {
                assertTrue(lineTwo > 0);
                // The first line must end at "alpha beta alpha", with nothing drawn past it.
                assertEquals("cut at the space", 0, whitePixels(image, Hud.stringWidth(1, "alpha beta alpha", 0) + 2, 0, 60, 20));
            }
        }
        Main.texts[24] = "abcdefghij";
        // A word with no space cannot break at a space, so the greedy fill cuts it at the width,
        // giving two lines.
        Hud.drawLines(g, 1, new int[] {24}, 0, 0, Hud.stringWidth(1, "abcde", 0), 20, 0, 0);
        assertEquals("a word wider than the line is cut", 2, Hud.lineCount);
    }

    static int[] pixels(Object image) {
        Image picture = (Image) image;
        int[] pixels = new int[picture.getWidth() * picture.getHeight()];
        picture.getRGB(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        return pixels;
    }

    @Test
    public void commitDropsUnrequestedPacksAndRecoloursEachVariantOnce() {
        Hud.loadSprites(new short[] {12, 23});
        // Pack 12 gets its own colours plus palette 6; pack 23, left unset, gets one variant in
        // its own colours.
        Hud.setFrames(12, new byte[] {-1, 6});
        Hud.commit();
        Object[] runners = Hud.images[12];
        assertEquals(2, runners.length);
        assertEquals("own colours by default", 1, Hud.images[23].length);
        assertEquals(2, Hud.progress);
        assertFalse(java.util.Arrays.equals(pixels(runners[0]), pixels(runners[1])));
        // frames was cleared by loadSprites, so the same ids are set again; being unchanged, they
        // keep the same array while pack 23 is freed.
        Hud.loadSprites(new short[] {12});
        Hud.setFrames(12, new byte[] {-1, 6});
        Hud.commit();
        assertSame("kept", runners, Hud.images[12]);
        assertNull("dropped", Hud.images[23]);
        Hud.loadSprites(new short[] {12});
        // Changing only the second id rebuilds both variants: the array is new, variant 0 has the
        // same pixels, and variant 1 differs.
        Hud.setFrames(12, new byte[] {-1, 7});
        Hud.commit();
        assertNotSame("reloaded", runners, Hud.images[12]);
        assertTrue(java.util.Arrays.equals(pixels(runners[0]), pixels(Hud.images[12][0])));
        assertFalse(java.util.Arrays.equals(pixels(runners[1]), pixels(Hud.images[12][1])));
    }

    @Test
    public void recordsSaveOverLoadAndAMissingOneLoadsNothing() {
        GameScreen.continueState = 7;
        // Missing records return false and leave continueState untouched.
        assertFalse(Main.accessRecords(0));
        assertFalse(Main.accessRecords(1));
        assertFalse(Main.accessRecords(2));
        assertEquals(7, GameScreen.continueState);
        GameState.levelIndex = 3;
        GameScreen.nameChoices = new byte[] {1, 2};
        GameScreen.playerNames = new String[] {"Ann", "Bob", null, null};
        Main.saveRecords(0);
        GameState.levelIndex = 5;
        // The second save overwrites record 0, so 5 is read back, not 3.
        Main.saveRecords(0);
        GameScreen.namesSet = 1;
        Main.saveRecords(1);
        GameCanvas.vibrationOn = false;
        Main.saveRecords(2);
        Phone.restart();
        assertTrue(Main.accessRecords(0));
        assertEquals(5, GameScreen.continueState);
        assertEquals(2, GameScreen.nameChoices[1]);
        assertEquals("Bob", GameScreen.playerNames[1]);
        assertTrue(Main.accessRecords(1));
        assertEquals(1, GameScreen.namesSet);
        assertTrue(Main.accessRecords(2));
        assertFalse(GameCanvas.vibrationOn);
    }
}
