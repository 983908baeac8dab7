/*
 * Runs the front-end screens as a state machine driven by three per-frame calls. handleInput reads
 * keys and asks for a new state through changeState. update applies any pending state by calling
 * enterState, then advances the current state's timers. paint draws the current state. enterState
 * resets the shared clocks and soft key slots, loads sprites and builds any Menu, so a state's
 * setup runs before its first update logic. Most screen state sits in static fields shared with
 * Main, Hud, Menu, GameCanvas and GameState. The two wipe counters, flashTimer and fadeTimer,
 * cover the screen while they run and block handleInput.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Front-end screens as a state machine numbered 0 to 15: intro images (0), language (1), sound
 * (2), a still image while records load (3), menus (4-10), help pages (11), credits (12), quit
 * (13), name selection (14) and text pages before play (15).
 */
public final class GameScreen extends Modo {

    /**
     * Progress through the credits key sequence. Key 0 twice takes it to 2, key 1 twice to 4, key
     * 2 twice to 6, and two forward page presses to 8, which unlocks the cheat. A wrong key is
     * ignored rather than resetting the count; only entering state 11 or 12 clears it.
     */
    public static byte cheatStep = 0;
    public static int state;
    /**
     * Pending state set by changeState. update enters it before its switch when it differs from
     * state, and enterState sets both to the same value.
     */
    public static int nextState;
    /**
     * Sum of Main.ms_iFrameTicks over the updates since the current state was entered; enterState
     * resets it to 0.
     */
    public static int elapsedMillis;
    /**
     * Number of updates since the state was entered. It drives the state 3 hold, the state 15
     * panel, text reveal and logo, and the blinking in state 14. State 15 also sets it directly to
     * skip or restart a page's reveal.
     */
    public static int stateTimer;
    /**
     * Starts at 0 and is set to 1 by the credits cheat. While it is 0, the state 6 menu leaves out
     * its third row and the cheat can still fire.
     */
    public static byte namesSet;
    /**
     * Index into Main.languageFiles. The constructor and states 0, 1 and 9 reload Main.texts from
     * the file it selects.
     */
    public static int languageIndex;
    /**
     * Opening wipe counter, 0 when idle. Otherwise update raises it by one per tick and clears it
     * after 25, while paint draws six black bars that shrink by 3 pixels per tick. At 1 the bars
     * are 49 to 69 pixels high and cover the 297 pixel screen.
     */
    public static int flashTimer;
    /**
     * Closing wipe counter, started by setting it to 1. paint draws six bars of fadeTimer * 3 + i
     * * 4 pixels, which first cover the whole screen at 17, where the top bar reaches 51 pixels.
     */
    public static int fadeTimer;
    /**
     * Row count of the menu built for state 6 or 8. handleInput compares Menu.selectedIndex with
     * menuSize - 1, - 2 and - 3 to find rows whose position depends on it.
     */
    public static int menuSize;
    /**
     * Extra vertical offsets added to the two label positions on the name selection screen; the
     * static block sets both to 0.
     */
    public static int labelOffsetA;
    public static int labelOffsetB;

    /**
     * Target of the back key, indexed by state: 10 for state 5, 6 for state 7, 8 for state 9, and
     * 5 for states 6, 8, 10, 11, 12, 14 and 15. -1 marks states 0 to 4 and 13, which the back-key
     * check in handleInput never covers.
     */
    public final byte[] backStateByState = {
        -1, -1, -1, -1, -1, 10, 5, 6, 5, 8, 5, 5, 5, -1, 5, 5
    };

    /* -------- String Indices -------- */
    public static final byte S_BASE = Main.textBase;
    /**
     * Text index 5, used as the default menu title and placed between text ids in the credit and
     * help line lists.
     */
    static final byte S_NUMERIC_LIST = 5;
    static final byte S_SOUND_PROMPT = (byte)(S_BASE + 78);
    static final byte S_QUIT_PROMPT = (byte)(S_BASE + 13);

    /**
     * Title text index handed to Menu.create for each state. Only states 2 and 10 get their own
     * prompt, and state 15 borrows the entry for state 11 when it builds its closing menu.
     */
    public static final byte[] stringIndexByState = {
        S_NUMERIC_LIST,
        S_NUMERIC_LIST,
        S_SOUND_PROMPT,
        S_NUMERIC_LIST,
        S_NUMERIC_LIST,
        S_NUMERIC_LIST,
        S_NUMERIC_LIST,
        S_NUMERIC_LIST,
        S_NUMERIC_LIST,
        S_NUMERIC_LIST,
        S_QUIT_PROMPT,
        S_NUMERIC_LIST,
        S_NUMERIC_LIST,
        S_NUMERIC_LIST,
        S_NUMERIC_LIST,
        S_NUMERIC_LIST
    };

    /*
     * Menu options by state.
     * Each menu is: { textIndex }
     */

    public static final byte[][][] modeMenus = {
        null,

        {
            { 0 },
            { 1 },
            { 2 },
            { 3 },
            { 4 }
        },

        {
            { (byte)(S_BASE + 21) },
            { (byte)(S_BASE + 24) }
        },

        null,

        {
            { (byte)(S_BASE + 2) },
            { (byte)(S_BASE + 3) },
            { (byte)(S_BASE + 10) },
            { (byte)(S_BASE + 11) },
            { (byte)(S_BASE + 5) }
        },

        {
            { (byte)(S_BASE + 2) },
            { (byte)(S_BASE + 3) },
            { (byte)(S_BASE + 10) },
            { (byte)(S_BASE + 11) },
            { (byte)(S_BASE + 5) }
        },

        {
            { (byte)(S_BASE + 18) },
            { (byte)(S_BASE + 19) },
            { (byte)(S_BASE + 58) },
            { (byte)(S_BASE + 17) }
        },

        {
            { (byte)(S_BASE + 0) },
            { (byte)(S_BASE + 1) }
        },

        {
            { (byte)(S_BASE + 21), (byte)(S_BASE + 24) },
            { (byte)(S_BASE + 8), (byte)(S_BASE + 9) },
            { (byte)(S_BASE + 12) },
            { (byte)(S_BASE + 17) }
        },

        {
            { 0 },
            { 1 },
            { 2 },
            { 3 },
            { 4 }
        },

        {
            { (byte)(S_BASE + 0) },
            { (byte)(S_BASE + 1) }
        },

        null,
        null,
        null,
        null,
        null
    };

    /**
     * 0 while the intro images run and 2 once the last frame has been held; update then enters
     * state 1 directly.
     */
    public static int introPhase;
    /**
     * Countdown run by update in states 3 and above. When it reaches 1, the player stops and sound
     * 0 starts. The constructor value 3 therefore starts the sound two updates into those states,
     * and the sound option's 15 restarts it fourteen updates after a change.
     */
    public static int autoAdvanceTimer;
    /**
     * System time at which the current intro image started; update swaps the image after 2500 ms.
     */
    public static long phaseStartMillis;
    public static long nowMillis;
    /**
     * Intro image 0 to 2, never reset, indexing the three intro arrays below; frame 2 shows only
     * the black fill.
     */
    public static int introFrame;
    /**
     * Sizes are read from Hud.images at these ids, while paint draws the matching entries of
     * introSprites.
     */
    public static final byte[] introImageIds = {9, 10, 11};
    public static final byte[] introSprites = {13, 14, 15};
    /**
     * Fill colour behind each intro image. Graphics.setColor(int) ignores the top byte, so the
     * first entry is white and the others black.
     */
    public static final int[] introColors = {0xFFFFFFFF, 0x00000000, 0x00000000};
    /**
     * Half the size of the current intro image, used to centre its sprite on 120, 148.
     */
    public static int introImageHalfW;
    public static int introImageHalfH;
    /**
     * Current page on the help, credits and pre-play text screens.
     */
    public static byte selectedIndex;
    /**
     * One array of text indices per credits page, drawn as evenly spaced lines. On page 0 the
     * third entry is replaced by the version string.
     */
    public final byte[][] creditLines = {
        {26, 27, 28},
        {(byte)(S_BASE + 32), 13, S_NUMERIC_LIST, (byte)(S_BASE + 33), 14, S_NUMERIC_LIST, 29, 13},
        {13, 6, S_NUMERIC_LIST, 14, 7},
        {(byte)(S_BASE + 35), S_NUMERIC_LIST, (byte)(S_BASE + 36), 8},
        {(byte)(S_BASE + 37), S_NUMERIC_LIST, (byte)(S_BASE + 38), 9, S_NUMERIC_LIST, (byte)(S_BASE + 39), 10, S_NUMERIC_LIST, (byte)(S_BASE + 40), 11, S_NUMERIC_LIST, (byte)(S_BASE + 41), 12},};
    /**
     * Shared layout value. In states 7 and 15, 0 means the text still needs its centring pass, and
     * afterwards it holds the top line's y. State 12 reuses it as the line spacing.
     */
    public static int listY;

    /**
     * First help body text id; baseStringId - 2 and baseStringId - 1 are the first entries of the
     * help pages.
     */
    public final int baseStringId = S_BASE + 81;
    /**
     * Fourteen pages of text ids for state 11. Shown page 9 has two bodies, +8 and +9, and shown
     * pages 11 to 14 take +12, +13, +14 and +11 in that order.
     */
    public final int[][] helpPages = {
        {baseStringId - 2, S_NUMERIC_LIST, baseStringId + 0},
        {baseStringId - 2, S_NUMERIC_LIST, baseStringId + 1},
        {baseStringId - 2, S_NUMERIC_LIST, baseStringId + 2},
        {baseStringId - 2, S_NUMERIC_LIST, baseStringId + 3},
        {baseStringId - 2, S_NUMERIC_LIST, baseStringId + 4},
        {baseStringId - 2, S_NUMERIC_LIST, baseStringId + 5},
        {baseStringId - 2, S_NUMERIC_LIST, baseStringId + 6},
        {baseStringId - 2, S_NUMERIC_LIST, baseStringId + 7},
        {baseStringId - 1, S_NUMERIC_LIST, baseStringId + 8, S_NUMERIC_LIST, baseStringId + 9},
        {baseStringId - 1, S_NUMERIC_LIST, baseStringId + 10},
        {baseStringId - 1, S_NUMERIC_LIST, baseStringId + 12},
        {baseStringId - 1, S_NUMERIC_LIST, baseStringId + 13},
        {baseStringId - 1, S_NUMERIC_LIST, baseStringId + 14},
        {baseStringId - 1, S_NUMERIC_LIST, baseStringId + 11}
    };
    /**
     * Which name row, 0 or 1, is being chosen or edited; key 4 raises it past 1 to finish.
     */
    public static byte nameSlot;
    /**
     * Chosen entry, 0 to 3, for each row; it indexes nameStringIds, savedNames and imageRows.
     */
    public static byte[] nameChoices = {0, 0};
    /**
     * Text ids of the four choices per row; committing an edit overwrites the chosen one in
     * Main.texts.
     */
    public static final byte[][] nameStringIds = {{16, 17, 18, 19}, {20, 21, 22, 23}};
    public static final int choiceCount = nameStringIds[1].length;
    /**
     * Sprite frame per choice for each row. Row 0 feeds sprite 8 and row 1 feeds sprite 7, and
     * choice 0 passes -1.
     */
    public final byte[][] imageRows = {{-1, 3, 4, 5}, {-1, 0, 1, 2}};
    public static boolean isEditingName;
    /**
     * These finals are computed once at class initialisation from Hud, so later font changes do
     * not update them.
     */
    public static final byte cursorHeight = Hud.fontHeights[0];
    public static final byte cursorWidth = Hud.arrowWidth;
    /**
     * Position 0 to 14 in nameBuffer that the up and down actions change.
     */
    public static int letterCursor;
    /**
     * Signed count of ticks the up or down action has been held, 0 when neither is held.
     */
    public static int letterMoveAccum;
    public static final int letterWidth = Hud.stringWidth(0, "W", 1);
    /**
     * Left edge of the letter row, centring 14 widths of W on the 240 pixel screen. With a
     * letterWidth of 12 it is 36, and letter i is drawn from 37 + 12 * i.
     */
    public static final int letterStartX = (240 - letterWidth * 14) / 2;
    /**
     * 53 characters indexed by the values in nameBuffer and savedNames.
     */
    public static char[] alphabet;
    /**
     * Editable name for each row and choice, stored as 15 alphabet indices; committing an edit
     * writes the buffer back here.
     */
    public static byte[][][] savedNames;
    public static byte[] nameBuffer;
    /**
     * Final names for the two rows, filled when name selection finishes, when an edit is
     * committed, or by the cheat.
     */
    public static String[] playerNames;
    /**
     * Text id list drawn above the state 7 menu.
     */
    public final int[] warningText = {S_BASE + 6};
    /**
     * One text id per pre-play page in state 15. The last page ends with a menu, and index 2 is
     * also drawn on the state 9 screen.
     */
    public final int[][] menuItemIds = {{S_BASE + 112}, {S_BASE + 115}, {S_BASE + 113}, {S_BASE + 121}};
    /**
     * Instance field, so it keeps its value while this screen object lives. Once it equals the
     * eased end value, re-entering state 15 skips the slide and the logo appears in place.
     */
    public int logoX;
    /**
     * Set to -1 on entering state 14; state 5 treats -2 as a reason to skip the continue menu.
     */
    public static byte continueState;

    static {
        namesSet = 0;
        labelOffsetA = 0;
        labelOffsetB = 0;

        alphabet = new char[53];
        savedNames = new byte[][][]{
            {
                {19, 35, 30, 40, 31, 51, 0, 2, 38, 27, 29, 37, 0, 0, 0},
                {10, 41, 34, 40, 40, 51, 0, 18, 27, 48, 31, 40, 0, 0, 0},
                {4, 49, 35, 33, 34, 46, 0, 19, 27, 42, 49, 27, 46, 31, 44},
                {6, 44, 40, 37, 35, 31, 0, 5, 40, 33, 38, 27, 40, 30, 0}
            },
            {
                {2, 47, 29, 37, 35, 40, 33, 0, 2, 35, 38, 38, 51, 0, 0},
                {1, 44, 46, 32, 47, 38, 0, 4, 41, 30, 33, 31, 44, 0, 0},
                {13, 35, 30, 40, 35, 33, 34, 46, 0, 19, 42, 44, 35, 40, 46},
                {8, 31, 38, 38, 32, 35, 44, 31, 0, 0, 0, 0, 0, 0, 0}
            }
        };
        // Same length as each savedNames row, so copies between them match index for index.
        nameBuffer = new byte[15];
        // Sized by choiceCount, 4, though only indices 0 and 1 are written here.
        playerNames = new String[choiceCount];

        // Space, then the upper case letters, then the lower case letters
        alphabet[0] = ' ';
        // i = 1 gives 65, 'A', and i = 26 gives 90, 'Z'.
        for (int i = 1; i < 27; i++) {
            alphabet[i] = (char) (65 + (i - 1));
        }
        for (int i = 27; i < 53; i++) {
            // The +5 skips the six codes between 'Z' and 'a': i = 27 gives 97, 'a', and i = 52
            // gives 122, 'z'.
            alphabet[i] = (char) (65 + (i + 5));
        }
        continueState = 0;
    }

    /**
     * Sets the frame rate, counts menu rows, and loads the texts for the current language and the
     * base sprites. It then enters startState at once rather than through changeState.
     */
    public GameScreen(int startState) {
        Main.paused = false;
        autoAdvanceTimer = 3;
        Main.setFrameRate(15);
        menuSize = 0;
        // One row always, plus one when vibration is available; states 6 and 8 replace this count.
        menuSize++;
        if (GameCanvas.canVibrate) {
            menuSize++;
        }
        Main.texts = Main.Load1DStringArray(Main.languageFiles[languageIndex], 0);
        Hud.loadSprites(new short[]{5, 23});
        Hud.setFrames(23, new byte[]{12});
        Hud.commit();
        enterState(startState);
    }

    public final void init() {
    }

    private static void changeState(int newState) {
        nextState = newState;
    }

    /**
     * Sets up newState immediately: it resets the state clocks, fadeTimer and both soft key slots,
     * then loads that state's sprites and menu. flashTimer is not reset; states 3, 4 and 15 start
     * it themselves. Setting nextState and state together at the end leaves update nothing
     * pending.
     */
    private static void enterState(int newState) {
        stateTimer = 0;
        elapsedMillis = 0;
        fadeTimer = 0;
        GameCanvas.leftSlot = 0;
        GameCanvas.rightSlot = 0;
        switch (newState) {
            case 0:
                Hud.loadSprites(new short[]{5, 9, 10, 23});
                Hud.setFrames(23, new byte[]{12});
                Hud.commit();
                Main.texts = Main.Load1DStringArray(Main.languageFiles[languageIndex], 0);
                phaseStartMillis = System.currentTimeMillis();
                introPhase = 0;
                introImageHalfW = ((Image) Hud.images[introImageIds[introFrame]][0]).getWidth() / 2;
                introImageHalfH = ((Image) Hud.images[introImageIds[introFrame]][0]).getHeight() / 2;
                // Display.vibrate(0) returns false when vibration cannot be controlled, so this
                // records whether the vibration option is offered.
                GameCanvas.canVibrate = Main.display.vibrate(0);
                break;
            case 1:
            case 2:
                GameCanvas.leftSlot = 1;
                Hud.loadSprites(new short[]{62, 5, 23, 66});
                Hud.setFrames(23, new byte[]{12});
                Hud.commit();
                Menu.create(modeMenus[newState], Main.texts[stringIndexByState[newState]], (short) 120, (short) 183, 0);
                break;
            case 3:
                Hud.loadSprites(new short[]{4, 5, 23});
                Hud.commit();
                flashTimer = 1;
                break;
            case 4:
            case 5:
            case 7:
            case 9:
                // State 4 is only reached from state 3 here, and it hands over to state 5, which
                // skips the label rewrite below.
                if (newState != 4) {
                    GameCanvas.leftSlot = 1;
                    GameCanvas.rightSlot = 2;
                } else {
                    flashTimer = 1;
                    // Prefix the four option labels with a shared string
                    for (int i = 0; i < 4; i++) {
                        // The four labels are rewritten inside Main.texts itself, so the prefix
                        // must be applied once per string load. Running this twice without a
                        // reload would stack the prefix.
                        String label = Main.texts[S_BASE + 21 + i];
                        Main.texts[S_BASE + 21 + i] = new StringBuffer().append(Main.texts[S_BASE + 7]).append(label).toString();
                    }
                }
                Hud.loadSprites(new short[]{0, 2, 5, 62, 63, 23});
                Hud.setFrames(23, new byte[]{12});
                Hud.commit();
                // Each menu state entered through this branch sets levelType back to 0.
                GameState.levelType = 0;
                Menu.create(modeMenus[newState], Main.texts[stringIndexByState[newState]], (short) 120, (short) 183, 0);
                if (newState == 7) {
                    // Clearing listY makes the next paint of state 7 recentre its text.
                    listY = 0;
                }
                break;
            case 6: {
                GameCanvas.leftSlot = 1;
                GameCanvas.rightSlot = 2;
                menuSize = modeMenus[newState].length;
                if (namesSet == 0) {
                    // menuSize is 4, minus 1 when namesSet is 0. With three entries, items holds
                    // rows 0, 1 and 3, with four rows 0 to 3; the back row is always last, so the
                    // menuSize - 1 check in handleInput returns to state 5.
                    menuSize--;
                }
                byte[][] items = new byte[menuSize][];
                items[0] = modeMenus[6][0];
                items[1] = modeMenus[6][1];
                items[2] = modeMenus[6][2];
                items[menuSize - 1] = modeMenus[6][3];
                Menu.create(items, Main.texts[stringIndexByState[newState]], (short) 120, (short) 183, 0);
                break;
            }
            case 8: {
                GameCanvas.leftSlot = 1;
                GameCanvas.rightSlot = 2;
                // With vibration, menuSize is 4 and the items are rows 0 to 3. Without it,
                // menuSize is 3 and the items are rows 0, 2 and 3. menuSize - 3 would then be 0,
                // the sound row, so each vibration step also checks canVibrate.
                menuSize = 2;
                menuSize++;
                if (GameCanvas.canVibrate) {
                    menuSize++;
                }
                byte[][] items = new byte[menuSize][];
                items[0] = modeMenus[newState][0];
                if (GameCanvas.canVibrate) {
                    items[menuSize - 3] = modeMenus[newState][1];
                }
                items[menuSize - 2] = modeMenus[newState][2];
                items[menuSize - 1] = modeMenus[newState][3];
                Menu.create(items, Main.texts[stringIndexByState[newState]], (short) 120, (short) 183, 0);
                // Shows option 1 when sound is off and 1 - soundLevel when it is on, so level 1
                // selects option 0.
                Menu.setOption(0, GameCanvas.soundEnabled ? 1 - GameCanvas.soundLevel : 1);
                if (GameCanvas.canVibrate) {
                    Menu.setOption(menuSize - 3, GameCanvas.vibrationOn ? 0 : 1);
                }
                break;
            }
            case 10:
                GameCanvas.leftSlot = 1;
                GameCanvas.rightSlot = 2;
                Menu.create(modeMenus[newState], Main.texts[stringIndexByState[newState]], (short) 120, (short) 183, 1);
                break;
            case 11:
            case 12:
                Hud.loadSprites(new short[]{62, 2, 5, 23});
                Hud.setFrames(23, new byte[]{12});
                Hud.commit();
                GameCanvas.leftSlot = 3;
                GameCanvas.rightSlot = 2;
                selectedIndex = 0;
                // Entering help or credits restarts the cheat sequence from 0.
                cheatStep = 0;
                break;
            case 13:
                // Saves record set 2 before quitting; state 13 has no update, paint or input
                // handling of its own.
                Main.saveRecords(2);
                Main.ms_Main.quit();
                break;
            case 14:
                GameCanvas.leftSlot = 1;
                GameCanvas.rightSlot = 2;
                isEditingName = false;
                nameChoices[0] = 0;
                nameChoices[1] = 0;
                nameSlot = 0;
                // Marks that name selection was reached; state 5 only checks for -2.
                continueState = -1;
                Hud.loadSprites(new short[]{62, 5, 7, 8, 23});
                Hud.commit();
                break;
            case 15:
                GameCanvas.leftSlot = 3;
                GameCanvas.rightSlot = 2;
                Hud.loadSprites(new short[]{62, 5, 23, 60, 61});
                Hud.commit();
                selectedIndex = 0;
                listY = 0;
                // Starts the opening wipe when it is idle, then saves record set 0 before the
                // pages begin.
                flashTimer++;
                Main.saveRecords(0);
                break;
        }
        nextState = newState;
        state = newState;
    }

    /**
     * Applies any pending state and runs the per-state logic. It then advances the wipes, the
     * sound countdown and the clocks once per call.
     */
    public final void update() {
        if (nextState != state) {
            enterState(nextState);
        }
        switch (state) {
            case 0:
                if (introPhase == 2) {
                    // Entering state 1 directly and returning skips this tick's clock updates.
                    enterState(1);
                    return;
                }
                nowMillis = System.currentTimeMillis();
                // Each intro image holds for 2500 ms. The phase ends once the third has also held,
                // so the intro lasts about 7.5 seconds.
                if (nowMillis - phaseStartMillis > 2500L) {
                    if (introFrame == 2) {
                        introPhase = 2;
                        break;
                    }
                    phaseStartMillis = System.currentTimeMillis();
                    introFrame = Math.min(2, introFrame + 1);
                    introImageHalfW = ((Image) Hud.images[introImageIds[introFrame]][0]).getWidth() / 2;
                    introImageHalfH = ((Image) Hud.images[introImageIds[introFrame]][0]).getHeight() / 2;
                }
                break;
            case 3:
                // The still image holds for 81 updates, with the closing wipe started by paint at
                // tick 60. Record set 2 is then read and the menu entered.
                if (stateTimer > 80) {
                    Main.accessRecords(2);
                    changeState(4);
                }
                break;
            case 4:
                // State 4 only shows the menu under the opening wipe and hands over to state 5
                // once flashTimer clears.
                if (flashTimer == 0) {
                    changeState(5);
                }
                break;
            case 14:
                // Held up/down keys scroll the letter, repeating after a short delay
                letterMoveAccum = GameCanvas.consumeAction(1, false) ? letterMoveAccum + 1
                        : GameCanvas.consumeAction(6, false) ? letterMoveAccum - 1 : 0;
                // Action 1 steps the letter down and action 6 steps it up, once on the first held
                // tick and then every third tick after 15. Down from 1, 'A', gives (1 + 52) % 53 =
                // 0, a space, and down from 0 wraps to 52, 'z'. This runs even when no name is
                // being edited, but starting an edit recopies nameBuffer.
                if (letterMoveAccum == 1 || (letterMoveAccum > 15 && stateTimer % 3 == 0)) {
                    nameBuffer[letterCursor] = (byte) ((nameBuffer[letterCursor] + (alphabet.length - 1)) % alphabet.length);
                } else if (letterMoveAccum == -1 || (letterMoveAccum < -15 && stateTimer % 3 == 0)) {
                    nameBuffer[letterCursor] = (byte) ((nameBuffer[letterCursor] + 1) % alphabet.length);
                }
                break;
            case 15:
                // Outside key 4 in handleInput, a page only advances here, when stateTimer reaches
                // 990000040.
                if (stateTimer == 990000040 && selectedIndex < menuItemIds.length - 1) {
                    stateTimer = 40;
                    listY = 0;
                    selectedIndex++;
                }
                // The text appears one character per tick, starting at tick 40
                if (selectedIndex == menuItemIds.length - 1
                        && stateTimer - 40 == Main.texts[menuItemIds[selectedIndex][0]].length()) {
                    // Builds the closing menu once, on the tick the reveal count equals the last
                    // page's length. The key 4 skip sets stateTimer to exactly that value, so the
                    // next update still builds it. The menu sits 37 below listY while paint draws
                    // the text 37 higher.
                    Menu.create(modeMenus[10], Main.texts[stringIndexByState[11]], (short) 120, (short) (listY + 37), 1);
                }
                // GameState starts once the closing wipe passes 24, after the screen has been
                // fully covered since 17.
                if (fadeTimer > 24) {
                    GameCanvas.stopPlayer();
                    Main.StartMode(new GameState());
                }
                break;
        }
        // The opening wipe runs 25 ticks from its start at 1, then returns to idle.
        if (flashTimer > 0) {
            flashTimer++;
            if (flashTimer > 25) {
                flashTimer = 0;
            }
        }
        // fadeTimer climbs to 29 and stays there, keeping the screen covered and input blocked
        // until enterState resets it. State 15 starts GameState once it passes 24.
        if (fadeTimer > 0) {
            fadeTimer++;
            if (fadeTimer > 29) {
                fadeTimer--;
            }
        }
        // Counting only in states 3 and above keeps the sound from starting during the intro and
        // the language and sound menus.
        if (state >= 3 && autoAdvanceTimer > 0) {
            autoAdvanceTimer--;
            if (autoAdvanceTimer == 1) {
                GameCanvas.stopPlayer();
                GameCanvas.playSound(0, 99);
            }
        }
        elapsedMillis += Main.ms_iFrameTicks;
        stateTimer++;
    }

    /**
     * Draws the current state, then overlays whichever wipes are running on top of everything.
     */
    public final void paint(Graphics graphics) {
        switch (state) {
            case 0:
                graphics.setColor(0);
                // The screen is 240 by 297; filling it black first means frame 2 shows nothing but
                // black.
                graphics.fillRect(0, 0, 240, 297);
                if (introPhase < 2 && introFrame < 2) {
                    graphics.setColor(introColors[introFrame]);
                    graphics.fillRect(0, 0, 240, 297);
                    Hud.drawSprite(introSprites[introFrame], 120 - introImageHalfW, 148 - introImageHalfH, 0);
                }
                break;
            case 1:
            case 2:
                drawBackground(graphics, 1);
                Menu.draw(graphics);
                break;
            case 3:
                Hud.drawSprite(15, 0, 0, 0);
                // paint, not update, starts this wipe, so it begins only if a frame is drawn while
                // stateTimer is 60.
                if (stateTimer == 60) {
                    fadeTimer = 1;
                }
                break;
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
                drawBackground(graphics, 0);
                Menu.draw(graphics);
                if (state == 9) {
                    // The language screen also shows the text of menuItemIds[2].
                    Hud.drawLines(graphics, 0, menuItemIds[2], 0, 0, 216, 14, 0, 0);
                }
                break;
            case 7:
                if (listY != 0) {
                    drawBackground(graphics, 0);
                    Menu.drawPanel(graphics, 53, 162);
                    Hud.drawLines(graphics, 0, warningText, 12, listY, 216, 14, 0, -1);
                    Menu.draw(graphics);
                    break;
                }
                // First pass lays out the text to find its line count for centering
                Hud.drawLines(graphics, 0, warningText, 12, listY, 216, 14, 0, 0);
                // A 4 line text gives 94 - 28 = 66 as its top line, centring it on y 94.
                listY = 94 - Hud.lineCount * 14 / 2;
                break;
            case 11:
                drawBackground(graphics, 2);
                Hud.drawLines(graphics, 0, helpPages[selectedIndex], 24, 29, 192, 19, 0, -1);
                // Page counter such as 3/14, from the zero-based selectedIndex.
                Hud.drawText(graphics, 0, new StringBuffer().append(selectedIndex + 1).append("/").append(helpPages.length).toString(), 120, 292, 0, 9);
                break;
            case 12: {
                int lineY = 0;
                // Lines are spaced evenly. Page 0 has 3 entries, so the spacing is 297 / 4 = 74
                // and the lines sit at 74, 148 and 222, each drawn 5 higher. Page 4 has 13 entries
                // and gets 297 / 14 = 21.
                listY = 297 / (creditLines[selectedIndex].length + 1);
                drawBackground(graphics, 2);
                String version = new StringBuffer().append("v")
                        .append(Main.ms_Main.getAppProperty("MIDlet-Version")).toString();
                for (int i = 0; i < creditLines[selectedIndex].length; i++) {
                    String text;
                    if (selectedIndex == 0 && i == 2) {
                        text = version;
                    } else {
                        text = Main.texts[creditLines[selectedIndex][i]];
                    }
                    lineY += listY;
                    Hud.drawText(graphics, 0, text, 120, lineY - 5, 0, 1);
                }
                // CHEAT ON blinks, shown on 15 of every 20 frames.
                if (cheatStep == 8 && Main.ms_iFrame % 20 < 15) {
                    Hud.drawText(graphics, 0, "CHEAT ON", 120, 295, 0, 9);
                }
                break;
            }
            case 14: {
                drawBackground(graphics, 2);
                Hud.drawSprite(7, 120, 148, 0);
                Hud.drawSprite(8, 120, 148, 0);
                if (isEditingName) {
                    // Editing covers y 172 to 244 with a dark band edged by one-pixel lines, then
                    // switches to white for the arrows and letters.
                    graphics.setColor(31, 37, 22);
                    graphics.fillRect(0, 172, 240, 72);
                    graphics.setColor(143, 194, 104);
                    graphics.fillRect(0, 172, 240, 1);
                    graphics.fillRect(0, 244, 240, 1);
                    graphics.setColor(16777215);
                    // Blinking arrows above and below the selected letter
                    if (Main.ms_iFrame % 6 != 1) {
                        // Each arrow is a stack of cursorWidth / 2 rows narrowing by 2 pixels per
                        // row. The upper one narrows upward from y 191, the lower one narrows
                        // downward from below the letters, and both vanish on one frame in six.
                        for (int i = 0; i < cursorWidth / 2; i++) {
                            graphics.fillRect(letterStartX + letterWidth * letterCursor + i - cursorWidth / 2, 191 - i, cursorWidth - i * 2, 1);
                        }
                    }
                    if (Main.ms_iFrame % 6 != 1) {
                        for (int i = 0; i < cursorWidth / 2; i++) {
                            graphics.fillRect(letterStartX + letterWidth * letterCursor + i - cursorWidth / 2, 196 + cursorHeight + 5 + i, cursorWidth - i * 2, 1);
                        }
                    }
                    // All 15 buffer positions are drawn, spaces included.
                    for (int i = 0; i < 15; i++) {
                        Hud.drawText(graphics, 0, String.valueOf(alphabet[nameBuffer[i]]), letterStartX + 1 + letterWidth * i, 196, 0, 1);
                    }
                    Hud.drawText(graphics, 0, Main.texts[S_BASE + 97], 120, 148, 0, 1);
                    break;
                }
                Menu.drawPanel(graphics, 173, Menu.itemHeight);
                Menu.drawPanel(graphics, 221, Menu.itemHeight);
                Hud.drawText(graphics, 0, Main.texts[nameStringIds[0][nameChoices[0]]], 120, 172, 0, 1);
                Hud.drawText(graphics, 0, Main.texts[nameStringIds[1][nameChoices[1]]], 120, 220, 0, 1);
                Hud.drawText(graphics, 0, Main.texts[S_BASE + 60], 120, 149 + labelOffsetA, 0, 1);
                Hud.drawText(graphics, 0, Main.texts[S_BASE + 59], 120, 197 + labelOffsetB, 0, 1);
                // Half the width of the current row's chosen name plus 3 pixels, so the arrows
                // clear the text.
                int halfWidth = Hud.stringWidth(0, Main.texts[nameStringIds[nameSlot][nameChoices[nameSlot]]], 0) / 2 + 3;
                // Slot 0 gives 172 + itemHeight / 2 - 1 and slot 1 gives 220 + itemHeight / 2 - 1,
                // the rows where the two names are drawn. The arrows then move out by stateTimer %
                // 16 / 4, 0 to 3 pixels.
                int arrowY = 148 + (24 + 24 * (nameSlot * 2)) + Menu.itemHeight / 2 - 1;
                graphics.setColor(255, 255, 255);
                graphics.fillRect(120 - halfWidth - stateTimer % 16 / 4 - 6, arrowY, 6, 3);
                graphics.fillRect(120 - halfWidth - stateTimer % 16 / 4 - 7, arrowY + 1, 1, 1);
                graphics.fillRect(120 - halfWidth - stateTimer % 16 / 4 - 5, arrowY - 1, 1, 5);
                graphics.fillRect(120 + halfWidth + stateTimer % 16 / 4, arrowY, 6, 3);
                graphics.fillRect(120 + halfWidth + stateTimer % 16 / 4 + 6, arrowY + 1, 1, 1);
                graphics.fillRect(120 + halfWidth + stateTimer % 16 / 4 + 4, arrowY - 1, 1, 5);
                // The hint blinks, shown on 12 of every 20 ticks.
                if (stateTimer % 20 < 12) {
                    Hud.drawText(graphics, 0,
                            new StringBuffer().append(Main.texts[S_BASE + 96]).append(Main.texts[S_BASE + 97]).toString(),
                            120, 294, 0, 9);
                }
                break;
            }
            case 15: {
                drawBackground(graphics, 2);
                if (stateTimer > 20 && stateTimer < 40) {
                    // The panel grows around y 111 from tick 20 to 40. At tick 30 it is 148 * 10 /
                    // 20 = 74 high at y 111 - 37 = 74, and from tick 40 it is 148 high at y 37.
                    Menu.drawPanel(graphics, 111 - 148 * (stateTimer - 20) / 20 / 2, 148 * (stateTimer - 20) / 20);
                } else if (stateTimer >= 40) {
                    Menu.drawPanel(graphics, 37, 148);
                }
                if (listY != 0) {
                    if (stateTimer > 40) {
                        if (selectedIndex < menuItemIds.length - 1) {
                            Hud.drawLines(graphics, 1, menuItemIds[selectedIndex], 12, listY, 216, 14, 0, stateTimer - 40);
                        } else {
                            // The last page is drawn 37 higher to leave room for its menu.
                            Hud.drawLines(graphics, 1, menuItemIds[selectedIndex], 12, listY - 37, 216, 14, 0, stateTimer - 40);
                        }
                    }
                } else {
                    // First pass lays out the text to find its line count for centering
                    Hud.drawLines(graphics, 1, menuItemIds[selectedIndex], 14, listY, 216, 14, 0, 0);
                    // With 3 lines this gives 111 - 21 = 90, centring the text on the panel's
                    // middle.
                    listY = 111 - Hud.lineCount * 14 / 2;
                }
                // The logo sits spriteMetrics[187][4] above the bottom of the 297 pixel screen.
                int logoY = 297 - Hud.spriteMetrics[187][4];
                int logoTargetX = 240 - Hud.spriteMetrics[187][3];
                int logoStartX = 240 + Hud.spriteMetrics[187][3];
                // Easing stops once logoX equals target + 2, the value the truncating step settles
                // on. Drawing at logoX - 2 then places the sprite at 240 minus
                // spriteMetrics[187][3].
                if (logoX != 240 - Hud.spriteMetrics[187][3] + 2) {
                    if (stateTimer == 40) {
                        logoX = logoStartX;
                    }
                    if (stateTimer > 40 && stateTimer < 990000040) {
                        // Integer division truncates toward zero, so a logo coming from the right
                        // always stops exactly at target + 2. If spriteMetrics[187][3] is 60, it
                        // goes 300, 260, 234, 216, 204, 196, 191, 188, 186, 184, 183, 182 and then
                        // stays.
                        logoX += (logoTargetX - logoX) / 3;
                    }
                }
                if (stateTimer >= 40) {
                    Hud.drawSprite(187, logoX - 2, logoY, 0);
                    // A second sprite flashes over the logo for 4 ticks in every 40.
                    if (stateTimer % 40 < 4) {
                        Hud.drawSprite(188, logoX - 2, logoY, 0);
                    }
                }
                // The menu appears only after the reveal count passes the last page's length, the
                // same test handleInput uses before handing keys to Menu.
                if (selectedIndex == menuItemIds.length - 1
                        && stateTimer - 40 > Main.texts[menuItemIds[selectedIndex][0]].length()) {
                    Menu.draw(graphics);
                }
                break;
            }
        }
        if (flashTimer > 0) {
            graphics.setColor(0);
            for (int i = 0; i < 6; i++) {
                // Six bars start every 49 pixels, each 4 pixels taller than the one above, and
                // shrink by 3 pixels per tick as flashTimer rises.
                graphics.fillRect(0, 49 * i, 240, 49 - (flashTimer - 1) * 3 + i * 4);
            }
        }
        if (fadeTimer > 0) {
            graphics.setColor(0);
            for (int i = 0; i < 6; i++) {
                graphics.fillRect(0, 49 * i, 240, fadeTimer * 3 + i * 4);
            }
        }
    }

    /**
     * Draws one of three backdrops. Style 0 is the animated menu scene, style 1 is sprite 12 with
     * sprite 11 over it, and style 2 is sprite 12 alone; any other style draws nothing.
     */
    private void drawBackground(Graphics graphics, int style) {
        int spriteId;
        int x;
        int y;
        if (style == 0) {
            drawGradientBar(graphics, 30, 24, 180, 124);
            Hud.drawSprite(0, 0, 0, 0);
            graphics.setColor(76, 79, 12);
            graphics.fillRect(0, 218, 240, 2);
            for (int i = 0; i < 6; i++) {
                // Six 2 by 24 ticks, 40 pixels apart, move left 12 pixels per frame along the line
                // at y 218, wrapping every 240 pixels.
                graphics.fillRect(240 - (40 * i + Main.ms_iFrame * 12) % 240, 218, 2, 24);
            }
            // Cycles through sprites 193 to 196, changing every second frame.
            spriteId = 193 + Main.ms_iFrame / 2 % 4;
            x = 120;
            y = 260;
        } else {
            if (style == 1) {
                Hud.drawSprite(12, 0, 0, 0);
                spriteId = 11;
            } else if (style == 2) {
                spriteId = 12;
            } else {
                return;
            }
            x = 0;
            y = 0;
        }
        Hud.drawSprite(spriteId, x, y, 0);
    }

    // Scrolling stripes whose colour brightens towards the middle and darkens again
    private static void drawGradientBar(Graphics graphics, int x, int y, int width, int height) {
        int red = 145;
        int green = 160;
        int blue = 85;
        // For the 180 wide bar, stripeWidth is 9, giving 20 stripes. Outside state 3 the steps are
        // 110 / 9 / 4 = 3, 95 / 9 / 4 = 2 and 170 / 9 / 4 = 4. The colour climbs from 145, 160, 85
        // to 175, 180, 125 at the tenth stripe and falls back.
        int stripeWidth = width / 20;
        int redStep = 110 / stripeWidth / 2;
        int greenStep = 95 / stripeWidth / 2;
        int blueStep = 170 / stripeWidth / 2;
        if (state != 3) {
            redStep = 110 / stripeWidth / 4;
            greenStep = 95 / stripeWidth / 4;
            blueStep = 170 / stripeWidth / 4;
        }
        int scroll = Main.ms_iFrame / 2 % 200;
        for (int offset = 0; offset < width; offset += stripeWidth) {
            if (offset < width / 2) {
                red += redStep;
                green += greenStep;
                blue += blueStep;
            } else {
                red -= redStep;
                green -= greenStep;
                blue -= blueStep;
            }
            // Clamping keeps each channel in the 0 to 255 range that Graphics.setColor(int, int,
            // int) accepts.
            if (red > 255) {
                red = 255;
            }
            if (red < 0) {
                red = 0;
            }
            if (green > 255) {
                green = 255;
            }
            if (green < 0) {
                green = 0;
            }
            if (blue > 255) {
                blue = 255;
            }
            if (blue < 0) {
                blue = 0;
            }
            graphics.setColor(red, green, blue);
            // Each stripe shifts right by one stripe width every second frame and wraps inside the
            // bar; scroll 1 moves the stripe at offset 0 to x + 9.
            graphics.fillRect(x + (scroll * stripeWidth + (offset + width)) % width, y, stripeWidth, height);
        }
    }

    /**
     * Handles keys for the current state and ignores all input while either wipe runs. The
     * back-key check only records a pending state, so the switch still runs for the current state,
     * and a later changeState in the same call wins.
     */
    public final void handleInput() {
        if (flashTimer > 0 || fadeTimer > 0) {
            return;
        }
        // && binds tighter than ||, so state 14 only counts while no name is being edited; during
        // editing, key 5 cancels the edit instead.
        if ((state == 5 || state == 6 || state == 7 || state == 14 && !isEditingName || state == 15 || state == 8 || state == 9
                || state == 10 || state == 11 || state == 12) && Main.isKeyPressed(5, true)) {
            changeState(backStateByState[state]);
        }
        switch (state) {
            case 1:
                Menu.update();
                if (Menu.selected) {
                    // The chosen row index is used directly as the index into Main.languageFiles.
                    languageIndex = Menu.selectedIndex;
                    Main.texts = Main.Load1DStringArray(Main.languageFiles[languageIndex], 0);
                    changeState(2);
                }
                return;
            case 2:
                Menu.update();
                if (Menu.selected) {
                    // Row 0 turns sound on at level 1 and row 1 turns it off; state 3 follows
                    // either way.
                    if (Menu.selectedIndex == 0) {
                        GameCanvas.soundEnabled = true;
                        GameCanvas.soundLevel = 1;
                    } else if (Menu.selectedIndex == 1) {
                        GameCanvas.soundEnabled = false;
                    } else if (Menu.selectedIndex == 2) {
                        GameCanvas.soundEnabled = true;
                        GameCanvas.soundLevel = 1;
                    } else if (Menu.selectedIndex == 3) {
                        GameCanvas.soundEnabled = false;
                    }
                    changeState(3);
                }
                return;
            case 5:
                Menu.update();
                if (Menu.selected) {
                    if (Menu.selectedIndex == 0) {
                        // Row 0 goes to the continue menu, state 6, only when record set 0 reads
                        // back true and continueState is not -2; otherwise it goes straight to
                        // name selection.
                        changeState(Main.accessRecords(0) && continueState != -2 ? 6 : 14);
                    }
                    if (Menu.selectedIndex == 1) {
                        changeState(8);
                    }
                    if (Menu.selectedIndex == 2) {
                        changeState(11);
                    }
                    if (Menu.selectedIndex == 3) {
                        changeState(12);
                    }
                    if (Menu.selectedIndex == 4) {
                        changeState(10);
                    }
                }
                return;
            case 6:
                Menu.update();
                if (Menu.selected) {
                    if (Menu.selectedIndex == 0) {
                        changeState(7);
                    }
                    if (Menu.selectedIndex == 1) {
                        // Row 1 starts the game at once with levelType 0, stopping the current
                        // sound first.
                        GameState.levelType = 0;
                        GameCanvas.stopPlayer();
                        Main.StartMode(new GameState());
                    }
                    if (Menu.selectedIndex == menuSize - 1) {
                        changeState(5);
                    }
                }
                return;
            case 7:
                Menu.update();
                if (Menu.selected) {
                    if (Menu.selectedIndex == 0) {
                        // Resets levelIndex and reloads record 0 before name entry.
                        GameState.levelIndex = -1;
                        Main.accessRecords(0);
                        changeState(14);
                    }
                    if (Menu.selectedIndex == 1) {
                        changeState(6);
                    }
                }
                return;
            case 8:
                Menu.update();
                if (Menu.optionChanged) {
                    if (Menu.selectedIndex == 0) {
                        GameCanvas.stopPlayer();
                        GameCanvas.soundEnabled = true;
                        // Turning sound on sets the countdown to 15, so the sound restarts after
                        // 14 updates; turning it off clears the countdown so nothing restarts.
                        autoAdvanceTimer = 15;
                        if (Menu.optionValues[0] == 0) {
                            GameCanvas.soundLevel = 1;
                        } else if (Menu.optionValues[0] == 1) {
                            GameCanvas.soundEnabled = false;
                            GameCanvas.soundLevel = 0;
                            autoAdvanceTimer = 0;
                        } else if (Menu.optionValues[0] == 2) {
                            GameCanvas.soundLevel = 1;
                        } else if (Menu.optionValues[0] == 3) {
                            GameCanvas.soundEnabled = false;
                            GameCanvas.soundLevel = 0;
                            autoAdvanceTimer = 0;
                        }
                    }
                    if (GameCanvas.canVibrate && Menu.selectedIndex == menuSize - 3) {
                        // Switching vibration on calls GameCanvas.vibrate right away.
                        if (GameCanvas.vibrationOn) {
                            GameCanvas.vibrationOn = false;
                        } else {
                            GameCanvas.vibrationOn = true;
                            GameCanvas.vibrate();
                        }
                    }
                }
                if (Menu.selected) {
                    if (Menu.selectedIndex == menuSize - 2) {
                        changeState(9);
                    }
                    if (Menu.selectedIndex == menuSize - 1) {
                        changeState(5);
                    }
                }
                return;
            case 9:
                Menu.update();
                if (Menu.selected) {
                    languageIndex = Menu.selectedIndex;
                    Main.texts = Main.Load1DStringArray(Main.languageFiles[languageIndex], 0);
                    // The reload discards the state 4 prefixes, so they are applied again here to
                    // the new texts.
                    for (int i = 0; i < 4; i++) {
                        String label = Main.texts[S_BASE + 21 + i];
                        Main.texts[S_BASE + 21 + i] = new StringBuffer().append(Main.texts[S_BASE + 7]).append(label).toString();
                    }
                    changeState(8);
                }
                return;
            case 10:
                Menu.update();
                if (Menu.selected) {
                    if (Menu.selectedIndex == 0) {
                        changeState(13);
                    }
                    if (Menu.selectedIndex == 1) {
                        changeState(5);
                    }
                }
                return;
            case 11:
                // Key 2 pages back without wrapping, and key 3 or 4 pages forward.
                if (Main.isKeyPressed(2, true) && selectedIndex > 0) {
                    selectedIndex--;
                    return;
                }
                if (!Main.isKeyPressed(3, true) && !Main.isKeyPressed(4, true)) {
                    return;
                }
                if (selectedIndex < helpPages.length - 1) {
                    selectedIndex++;
                    return;
                }
                // Paging past the last help page leaves for this state's back target.
                changeState(backStateByState[state]);
                return;
            case 12:
                // A key sequence entered on this screen unlocks the cheat
                if (Main.isKeyPressed(2, true)) {
                    // Key 2 also moves the credits back a page, so the cheat's key 2 steps change
                    // the page as well.
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    }
                    if (cheatStep > 3 && cheatStep < 6) {
                        cheatStep++;
                    }
                    return;
                }
                if (!Main.isKeyPressed(3, true) && !Main.isKeyPressed(4, true)) {
                    if (Main.isKeyPressed(0, true)) {
                        if (cheatStep < 2) {
                            cheatStep++;
                        }
                        return;
                    }
                    if (Main.isKeyPressed(1, true) && cheatStep > 1 && cheatStep < 4) {
                        cheatStep++;
                    }
                    return;
                }
                if (selectedIndex < creditLines.length - 1) {
                    selectedIndex++;
                } else {
                    changeState(backStateByState[state]);
                }
                // The cheat needs namesSet 0, and reaching step 8 sets it to 1. On step 8 it moves
                // levelIndex to three before the end of GameState.levelIds, fixes both names and
                // saves record sets 0 and 1.
                if (cheatStep > 5 && cheatStep < 8 && namesSet == 0) {
                    cheatStep++;
                    if (cheatStep == 8) {
                        GameState.levelIndex = (byte) (GameState.levelIds.length - 3);
                        namesSet = 1;
                        nameChoices[0] = 0;
                        nameChoices[1] = 0;
                        playerNames[0] = "Player One";
                        playerNames[1] = "Typhon";
                        Main.saveRecords(0);
                        Main.saveRecords(1);
                    }
                }
                return;
            case 14:
                if (!isEditingName) {
                    // Key 35 through consumeKey starts editing the current row. It copies that
                    // row's saved name into nameBuffer and puts the cursor on the first letter.
                    if (GameCanvas.consumeKey(35, true)) {
                        isEditingName = true;
                        letterCursor = 0;
                        for (int i = 0; i < 15; i++) {
                            nameBuffer[i] = savedNames[nameSlot][nameChoices[nameSlot]][i];
                        }
                        return;
                    }
                    if (Main.isKeyPressed(0, true)) {
                        if (nameSlot > 0) {
                            nameSlot--;
                        }
                        return;
                    }
                    if (Main.isKeyPressed(1, true)) {
                        if (nameSlot < 1) {
                            nameSlot++;
                        }
                        return;
                    }
                    if (Main.isKeyPressed(2, true)) {
                        // Wraps through the four choices: from 0 it gives (0 + 4 - 1) % 4 = 3, and
                        // key 3 below goes from 3 to 0. Sprites 7 and 8 are reloaded to show the
                        // frames for the new choices.
                        nameChoices[nameSlot] = (byte) ((nameChoices[nameSlot] + choiceCount - 1) % choiceCount);
                        Hud.loadSprites(new short[]{62, 5, 7, 8, 23});
                        Hud.setFrames(7, new byte[]{imageRows[1][nameChoices[1]]});
                        Hud.setFrames(8, new byte[]{imageRows[0][nameChoices[0]]});
                        Hud.commit();
                        return;
                    }
                    if (Main.isKeyPressed(3, true)) {
                        nameChoices[nameSlot] = (byte) ((nameChoices[nameSlot] + choiceCount + 1) % choiceCount);
                        Hud.loadSprites(new short[]{62, 5, 7, 8, 23});
                        Hud.setFrames(7, new byte[]{imageRows[1][nameChoices[1]]});
                        Hud.setFrames(8, new byte[]{imageRows[0][nameChoices[0]]});
                        Hud.commit();
                        return;
                    }
                    if (Main.isKeyPressed(4, true)) {
                        // Key 4 confirms a slot. Passing slot 1 copies both chosen names into
                        // playerNames and, for levelType 0, moves to state 15.
                        nameSlot++;
                        if (nameSlot > 1) {
                            playerNames[0] = Main.texts[nameStringIds[0][nameChoices[0]]];
                            playerNames[1] = Main.texts[nameStringIds[1][nameChoices[1]]];
                            if (GameState.levelType == 0) {
                                changeState(15);
                            }
                        }
                    }
                    return;
                }
                // Leaves editing without storing nameBuffer, so savedNames and playerNames keep
                // their old values.
                if (Main.isKeyPressed(5, true) || GameCanvas.consumeKey(35, true)) {
                    isEditingName = false;
                    return;
                }
                // The cursor stays within positions 0 to 14.
                if (GameCanvas.consumeAction(2, true) && letterCursor > 0) {
                    letterCursor--;
                    return;
                }
                if (GameCanvas.consumeAction(5, true) && letterCursor < 14) {
                    letterCursor++;
                    return;
                }
                if (Main.isKeyPressed(4, true)) {
                    char[] chars = new char[15];
                    for (int i = 0; i < 15; i++) {
                        chars[i] = alphabet[nameBuffer[i]];
                        savedNames[nameSlot][nameChoices[nameSlot]][i] = nameBuffer[i];
                    }
                    // trim drops leading and trailing spaces. Writing the name into Main.texts
                    // makes the selection list show it until the texts are next loaded.
                    playerNames[nameSlot] = new String(chars).trim();
                    Main.texts[nameStringIds[nameSlot][nameChoices[nameSlot]]] = playerNames[nameSlot];
                    isEditingName = false;
                }
                return;
            case 15:
                // Keys go to the closing menu only after the last page's reveal count passes its
                // length.
                if (selectedIndex == menuItemIds.length - 1
                        && stateTimer - 40 > Main.texts[menuItemIds[selectedIndex][0]].length()) {
                    Menu.update();
                    if (Menu.selected) {
                        if (Menu.selectedIndex == 0) {
                            // Choice 0 launches with levelType 2 and choice 1 with 0. fadeTimer++
                            // starts the closing wipe, which then blocks input, so only one choice
                            // counts.
                            GameState.levelType = 2;
                            fadeTimer++;
                        }
                        if (Menu.selectedIndex == 1) {
                            GameState.levelType = 0;
                            fadeTimer++;
                        }
                    }
                    return;
                }
                if (Main.isKeyPressed(4, true)) {
                    // First press shows the whole text, the next one moves on
                    if (stateTimer - 40 < Main.texts[menuItemIds[selectedIndex][0]].length()) {
                        stateTimer = Main.texts[menuItemIds[selectedIndex][0]].length() + 40;
                        // Skipping the reveal also snaps the logo to its eased end position.
                        if (logoX != 240 - Hud.spriteMetrics[187][3] + 2) {
                            logoX = 240 - Hud.spriteMetrics[187][3] + 2;
                        }
                        return;
                    }
                    // On the last page a press after the reveal does nothing here; the menu takes
                    // over on the next tick.
                    if (selectedIndex < menuItemIds.length - 1) {
                        stateTimer = 40;
                        listY = 0;
                        selectedIndex++;
                    }
                }
                return;
            default:
                return;
        }
    }

}
