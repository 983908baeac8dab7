/*
 * Plays the race mode through the headless phone with its loop stopped, so every test decides
 * exactly how many frames run. Before each test the statics are reset and saved records deleted,
 * so no test depends on another. The helpers build on each other: routeMap opens a course, race
 * carries on through the stats page to the start of running, runTowards and jump write the
 * player's lane arrays to stage a fence or the finish within a few frames, and finish places
 * rivals and waits for the result. The tests read stage 1 as the route map, 2 the stats page, 3
 * the race, 4 a qualifying result, 5 a failed one and 6 the ending, and GameScreen state 4 as
 * where quitting lands.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The race mode's stages (route map to ending, tutorial, pause, sound) and its rules. The test runs the frames. */
public class RaceTest {

    /**
     * The emulator boots once for the whole class; each test then steps frames itself.
     */
    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.stopLoop();
    }

    @Before
    public void newPhone() {
        // Deleting the records stops saved progress from an earlier test from changing which
        // course or stage a test opens on.
        Phone.restart();
        Phone.deleteRecords();
    }

    /** The route map of course level, after its fade-in. */
    static void routeMap(int level) {
        // The test stores the course before the one wanted and asserts that the mode opens on
        // level. For example, level 12 stores 11, and level 0 stores -1.
        GameScreen.continueState = (byte) (level - 1);
        Main.StartMode(new GameState());
        assertEquals(1, GameState.stage);
        assertEquals(level, GameState.levelIndex);
        Phone.frames(25);
    }

    /** From the route map through the stats page to the race, at its start. */
    static void race(int level) {
        routeMap(level);
        // FIRE is pressed up to three times until the map gives way to the stats page (stage 2);
        // one more press then starts the race.
        for (int i = 0; i < 3 && GameState.stage == 1; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.press(Phone.FIRE);
        assertEquals(3, GameState.stage);
        // Phase 2 is the countdown and phase 3 running; the start must come within 40 frames.
        Phone.framesUntil("the start", () -> GameState.phase == 3, 40);
    }

    /** The player running at 300 a tick, 400 before event, the camera on him, all lives. */
    static void runTowards(int event) {
        // If the speed holds at 300, the player goes from 400 before the event to 100 before it
        // and then 200 past it. The event is therefore crossed on the second frame, which is why
        // the fence checks run three frames.
        int position = GameState.eventPositions[GameState.levelIndex][event];
        GameState.lanePos[0] = position - 400;
        GameState.scrollX = GameState.prevScrollX = position - 2000;
        GameState.eventCursor = (short) event;
        GameState.laneVelocity[0] = 300;
        // State 1 is running on the ground, as the tests read it; 2 is in the air and 3 knocked
        // back. All three motion rows are cleared, so no leftover jump speed or charge carries
        // over.
        GameState.laneState[0] = GameState.nextLaneState[0] = 1;
        GameState.laneMotion[0][0] = GameState.laneMotion[1][0] = GameState.laneMotion[2][0] = 0;
        GameState.lives[0] = 3;
        GameState.hitLane[0] = 0;
    }

    /** As if FIRE was released with this take-off speed (the charge + 21, at most 107). */
    static void jump(int speed) {
        GameState.laneState[0] = GameState.nextLaneState[0] = 2;
        // A negative motion is the upward take-off. For example, 71 is a charge of 50 plus 21, and
        // 107 is the highest speed.
        GameState.laneMotion[0][0] = -speed;
    }

    /** Runs the last lap's finish with rivalsAhead rivals past the player; returns the stage that follows. */
    static int finish(int rivalsAhead) {
        // Being on the last lap makes the finish event end the race instead of wrapping back to
        // the start, as lapWrapsToTheStart shows.
        GameState.lapIndex = (byte) (GameState.lapCount - 1);
        runTowards(GameState.eventPositions[GameState.levelIndex].length - 1);
        for (int lane = 1; lane < GameState.laneCount; lane++) {
            // Lanes 1 to rivalsAhead go 3000 ahead and the rest 3000 behind. For example,
            // finish(2) leaves the player third.
            GameState.lanePos[lane] = GameState.lanePos[0] + (lane <= rivalsAhead ? 3000 : -3000);
        }
        Phone.framesUntil("the finish", () -> GameState.stage != 3, 40);
        return GameState.stage;
    }

    @Test
    public void routeMapSkipCodeGoesToTheNextCourseAndItsQuitBoxLeaves() {
        routeMap(0);
        // The up, up, down, down, left, right, left, right sequence on the map moves to course 1
        // and stays on the map.
        Phone.press(Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.LEFT, Phone.RIGHT);
        assertEquals(1, GameState.stage);
        assertEquals(1, GameState.levelIndex);
        Phone.frames(25);
        // The right soft key opens a yes/no box, and FIRE on it leaves for GameScreen state 4.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, GameState.subState);
        assertEquals("yes / no", 1, Menu.style);
        Phone.press(Phone.FIRE);
        assertTrue(Main.screen instanceof GameScreen);
        assertEquals(4, GameScreen.state);
    }

    @Test
    public void statsPageShowsBothLapsFencesAndDistanceThenFireStartsTheRace() {
        routeMap(0);
        for (int i = 0; i < 3 && GameState.stage == 1; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(2, GameState.stage);
        Phone.frames(6);
        // Rows are measured from 66 plus the height stored for sprite 159. The fences row, 44
        // below, must read 10, which is 5 fences on each of 2 laps. The distance row, 66 below, is
        // right-aligned at x 210.
        int rowY = 66 + Hud.spriteMetrics[159][4];
        assertTrue("5 fences a lap", Phone.shows("10", 0, 210, rowY + 44, 6));
        assertTrue(Phone.shows("12" + Main.texts[5] + Main.texts[25], 0, 210, rowY + 66, 6));
        Phone.press(Phone.FIRE);
        assertEquals(3, GameState.stage);
        assertEquals("the countdown", 2, GameState.phase);
    }

    @Test
    public void raceCountsDownThenChargesJumpsSteersBrakesAndFencesCostLives() {
        routeMap(0);
        // Three FIRE presses take a fresh map straight into the race.
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(3, GameState.stage);
        // After 20 frames the countdown is still running, and the start must follow within 15
        // more.
        Phone.frames(20);
        assertEquals(2, GameState.phase);
        Phone.framesUntil("the start", () -> GameState.phase == 3, 15);
        Phone.frames(2);
        // Three held frames build a charge of 45, and releasing FIRE makes the jump on the next
        // frame.
        Phone.hold(Phone.FIRE);
        Phone.frames(3);
        assertEquals(45, GameState.laneMotion[2][0]);
        Phone.release(Phone.FIRE);
        Phone.frame();
        assertEquals("in the air", 2, GameState.laneState[0]);
        Phone.framesUntil("the landing", () -> GameState.laneState[0] == 1, 20);
        // DOWN moves the player to a lower row (a larger laneY), and UP moves him back above it.
        Phone.hold(Phone.DOWN);
        Phone.frames(3);
        Phone.release(Phone.DOWN);
        assertTrue(GameState.laneY[0] > GameState.laneStartY[0]);
        int lowerRow = GameState.laneY[0];
        Phone.hold(Phone.UP);
        Phone.frames(5);
        Phone.release(Phone.UP);
        assertTrue(GameState.laneY[0] < lowerRow);
        Phone.frames(10);
        int speed = GameState.laneVelocity[0];
        // Holding LEFT for 10 frames must take off more than 40 of the speed.
        Phone.hold(Phone.LEFT);
        Phone.frames(10);
        Phone.release(Phone.LEFT);
        assertTrue("braked from " + speed, GameState.laneVelocity[0] < speed - 40);
        for (int lane = 1; lane < 8; lane++) {
            // 647 is the start position, the same value the restart check expects, so every rival
            // must have run more than 4000 past it.
            assertTrue("rival " + lane + " runs", GameState.lanePos[lane] > 647 + 4000);
        }
        // Running on ends at the first fence: one life is lost and the player is knocked back.
        Phone.framesUntil("the first fence", () -> GameState.lives[0] < 3, 200);
        assertEquals(2, GameState.lives[0]);
        assertEquals("knocked back", 3, GameState.laneState[0]);
    }

    @Test
    public void jumpsClearFencesByHeightElseTheyCostLivesUntilTheRaceIsLost() {
        race(0);
        // level 0: event 1 a low fence on the upper half, event 3 a high one across
        runTowards(1);
        Phone.frame();
        assertEquals("ran into it", 3, GameState.laneState[0]);
        assertEquals(2, GameState.lives[0]);
        runTowards(1);
        jump(71);
        Phone.frames(3);
        assertEquals("a small jump clears it", 3, GameState.lives[0]);
        runTowards(3);
        jump(71);
        Phone.frames(3);
        assertEquals("but not a high one", 2, GameState.lives[0]);
        runTowards(3);
        jump(107);
        Phone.frames(3);
        assertEquals(3, GameState.lives[0]);
        runTowards(1);
        // Lane 6's starting row puts the player off the half the fence covers. At speed 150 he
        // stays in reach for several frames, yet only one life goes and he keeps running instead
        // of being knocked back.
        GameState.laneY[0] = GameState.laneStartY[6];
        GameState.laneVelocity[0] = 150; // several frames past the fence within its reach
        Phone.frames(5);
        assertEquals("passed on the wrong side, once", 2, GameState.lives[0]);
        assertEquals(1, GameState.laneState[0]);
        runTowards(3);
        // With one life left, the high fence taken without a jump costs the last one. Phase 5
        // follows, then the failed result.
        GameState.lives[0] = 1;
        Phone.frame();
        assertEquals(0, GameState.lives[0]);
        Phone.framesUntil("out of the race", () -> GameState.phase == 5, 20);
        Phone.framesUntil("the failed result", () -> GameState.stage == 5, 50);
    }

    @Test
    public void lapWrapsToTheStartAndPlacingFreezesAtTheFinish() {
        race(0);
        // Event 7 ends the lap on level 0. With two rivals ahead and five behind, the lap wraps
        // 100 before event 0 with the player third.
        runTowards(7);
        GameState.lanePos[1] = GameState.lanePos[2] = GameState.lanePos[0] + 2000;
        for (int lane = 3; lane < 8; lane++) {
            GameState.lanePos[lane] = GameState.lanePos[0] - 5000;
        }
        Phone.frame();
        assertEquals(1, GameState.lapIndex);
        assertEquals("on the start line again", GameState.eventPositions[0][0] - 100, GameState.lanePos[0]);
        assertTrue(GameState.eventCursor <= 1);
        assertEquals(3, GameState.phase);
        assertEquals(3, GameState.placing);
        // On the last lap one rival is ahead, so the player finishes second (phase 4). That
        // placing stays frozen even after the rival drops back.
        runTowards(7);
        GameState.lanePos[1] = GameState.lanePos[0] + 2000;
        GameState.lanePos[2] = GameState.lanePos[0] - 5000;
        Phone.frame();
        assertEquals("finished", 4, GameState.phase);
        assertEquals(2, GameState.placing);
        GameState.lanePos[1] = GameState.lanePos[0] - 5000;
        Phone.frame();
        assertEquals(2, GameState.placing);
        Phone.framesUntil("the result", () -> GameState.stage != 3, 40);
        assertEquals("second qualifies", 4, GameState.stage);
    }

    @Test
    public void firstOrSecondQualifiesButTheLastCourseNeedsAWin() {
        race(0);
        // On course 0 a third place fails. Course 12, the last, fails a second place and only a
        // win qualifies.
        assertEquals(5, finish(2));
        race(12);
        assertEquals(5, finish(1));
        race(12);
        assertEquals(4, finish(0));
    }

    @Test
    public void resultsSaveAQualifyingRaceAndGoOnElseOfferARetry() {
        GameScreen.playerNames = new String[] {"Ann", "Bob", null, null};
        race(0);
        assertEquals(4, finish(1));
        // After a qualifying race, accessRecords(0) must report saved progress, and continueState
        // is 0 after course 0.
        assertTrue("progress saved", Main.accessRecords(0));
        assertEquals(0, GameScreen.continueState);
        // After 11 frames, two FIRE presses leave the result page. A qualifying race goes on to
        // the next map; a failed one opens a two-row retry menu whose first row restarts the same
        // course at its countdown.
        Phone.frames(11);
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.framesUntil("the next route map", () -> GameState.stage == 1, 30);
        assertEquals(1, GameState.levelIndex);

        race(1);
        assertEquals(5, finish(3));
        Phone.frames(11);
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals("retry?", 2, Menu.rows.length);
        Phone.press(Phone.FIRE);
        assertEquals(3, GameState.stage);
        assertEquals(2, GameState.phase);
        assertEquals(1, GameState.levelIndex);
    }

    @Test
    public void lastCourseWonLeadsToTheEndingAndBackToTheMenu() {
        race(12);
        assertEquals(4, finish(0));
        // A win on the last course leads to the ending, which must show more than 50 particles,
        // and then back to GameScreen state 4 within 600 frames.
        Phone.frames(11);
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.framesUntil("the ending", () -> GameState.stage == 6, 30);
        assertTrue("confetti", Hud.particleCount > 50);
        Phone.framesUntil("the menu", () -> Main.screen instanceof GameScreen, 600);
        assertEquals(4, GameScreen.state);
    }

    @Test
    public void pauseMenuResumesRestartsSwitchesSoundAndVibrationAndQuits() {
        race(0);
        Phone.frames(5);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, GameState.subState);
        assertEquals("resume, restart, sound, vibration, quit", 5, Menu.rows.length);
        int position = GameState.lanePos[0];
        Phone.frames(5);
        // While the pause menu is open the player does not move; resume lets him run on.
        assertEquals("stopped", position, GameState.lanePos[0]);
        Phone.press(Phone.FIRE);
        assertEquals(0, GameState.subState);
        Phone.frames(2);
        assertTrue(GameState.lanePos[0] > position);
        // Row 1, restart, puts the player back on the start line at 647 in the countdown.
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        assertEquals("restarted", 647, GameState.lanePos[0]);
        assertEquals(2, GameState.phase);
        // Row 2 turns sound on, since restart left it off. The menu stays open, so each further
        // DOWN and FIRE acts on the next row: vibration on row 3, then quit on row 4.
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(GameCanvas.soundEnabled);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertFalse(GameCanvas.vibrationOn);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertTrue(Main.screen instanceof GameScreen);
        assertEquals(4, GameScreen.state);
    }

    @Test
    public void interruptionStopsTheMusicAndPausesTheRaceResumingOpensItsPauseMenu() throws Exception {
        race(0);
        GameCanvas.soundEnabled = true;
        GameCanvas.playSound(1, 99);
        // The player starts outside frame(), so the test waits on the clock for it to report
        // STARTED.
        Phone.waitUntil("music", () -> GameCanvas.currentPlayer != null && GameCanvas.currentPlayer.getState() == Player.STARTED, 3000);
        MIDletAccess phone = MIDletBridge.getMIDletAccess(Main.ms_Main);
        // Through MIDletBridge, pauseApp acts as the phone hiding the MIDlet: the music stops,
        // Main.paused is set and FIRE does not reach the race. startApp restarts the music and
        // opens the pause menu.
        phone.pauseApp(); // the canvas is hidden
        assertNotEquals(Player.STARTED, GameCanvas.currentPlayer.getState());
        assertTrue(Main.paused);
        Phone.press(Phone.FIRE);
        assertEquals("keys do not reach the race", 0, GameState.subState);
        phone.startApp();
        assertFalse(Main.paused);
        assertEquals(Player.STARTED, GameCanvas.currentPlayer.getState());
        assertEquals("the pause menu", 1, GameState.subState);
    }

    @Test
    public void soundOnPlaysTracksAndAFenceHitPlaysTheStrikeAndVibrates() {
        GameCanvas.playSound(2, 1);
        Main.pause(200);
        // With sound off, even after 200 ms no player exists for track 2.
        assertNull("sound off", GameCanvas.players[2]);
        GameCanvas.soundEnabled = true;
        GameCanvas.playSound(0, 99);
        Phone.waitUntil("track 0", () -> GameCanvas.players[0] != null && GameCanvas.currentPlayer == GameCanvas.players[0], 3000);
        race(0);
        GameCanvas.playerState = 1; // the emulator's players send no events: as if the last track had ended
        runTowards(1);
        Phone.frame();
        // A fence hit plays track 4 and vibrates once. Once vibration is off, the next hit still
        // costs a life but adds no vibration.
        Phone.waitUntil("the strike", () -> GameCanvas.players[4] != null && GameCanvas.currentPlayer == GameCanvas.players[4], 3000);
        assertEquals(1, VibratingDevice.vibrations);
        GameCanvas.vibrationOn = false;
        runTowards(3);
        Phone.frame();
        assertEquals(2, GameState.lives[0]);
        assertEquals("vibration switched off", 1, VibratingDevice.vibrations);
    }

    @Test
    public void tutorialWalksItsHintsRacesOneLapThenHandsOverToCourseOne() {
        // levelType 2 is the tutorial, which starts straight in the race stage with a single lane.
        GameState.levelType = 2;
        Main.StartMode(new GameState());
        GameState tutorial = (GameState) Main.screen;
        assertEquals(3, GameState.stage);
        assertEquals(1, GameState.laneCount);
        int lastHint = 0;
        // FIRE steps through the opening hints until stageIndex leaves 0, and the highest
        // segmentIndex seen must be 8, that is hints 0 to 8.
        for (int i = 0; i < 100 && tutorial.stageIndex == 0; i++) {
            Phone.press(Phone.FIRE);
            Phone.frame();
            lastHint = Math.max(lastHint, tutorial.segmentIndex);
        }
        assertEquals("nine hints", 8, lastHint);
        Phone.framesUntil("the start", () -> GameState.phase == 3, 40);
        int hints = 0;
        for (int i = 0; i < 3000 && GameState.levelType == 2; i++) {
            // A positive textProgress means a hint is on screen. The player must not move during
            // it, and two FIRE presses dismiss it.
            if (tutorial.textProgress > 0) {
                int position = GameState.lanePos[0];
                Phone.frame();
                assertEquals("a hint stops the race", position, GameState.lanePos[0]);
                Phone.press(Phone.FIRE, Phone.FIRE);
                hints++;
            }
            Phone.frame();
        }
        assertTrue("hints on the way: " + hints, hints >= 3);
        // Once the tutorial's lap is done, levelType goes back to 0 and the map of course index 0
        // opens.
        assertEquals(0, GameState.levelType);
        assertEquals(1, GameState.stage);
        assertEquals(0, GameState.levelIndex);
        String[] raceTexts = Main.Load1DStringArray("/en.txt", 1);
        // Entry 21 of the shared texts must equal entry 7 followed by entry 21 of a fresh load of
        // /en.txt, so a prefix added a second time would fail this.
        assertEquals("the sound rows keep one prefix", raceTexts[Main.textBase + 7] + raceTexts[Main.textBase + 21], Main.texts[Main.textBase + 21]);
    }
}
