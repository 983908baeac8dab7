/*
 * Runs one race level as a chain of stages: 1 the route map and level title, 2 the level
 * statistics, 3 the race, 4 a qualifying result that leads on, 5 a failed result with a retry
 * menu, and 6 a closing scroll after the last level is won. enterStage prepares a stage and zeros
 * tick. update advances the timers and, in stage 3, calls updatePhase, which moves each lane,
 * feeds lane 0 from handlePlayerInput and the others from updateLaneAi, and passes every lane
 * through checkEvent for the track events in reach. paint and drawTrack draw from that shared
 * static state but also advance a few counters of their own, such as penaltyTimer, drawCursor,
 * textProgress and, in stage 6, tick. handleInput turns key presses into stage, menu and script
 * changes, and does nothing while a fade runs. Positions and speeds are fixed point with four
 * fractional bits, so shifting right by 4 gives pixels on a 240 by 297 screen.
 */
import javax.microedition.lcdui.Graphics;

public final class GameState extends Modo {
  /**
   * Counts progress through the stage 1 key sequence in handleInput. It reaches 8 after the full
   * sequence and is set back to 0 there; a wrong key does not reset it.
   */
  public static byte skipCodeStep = 0;
  /**
   * 0 while no menu is shown. Stages 1 and 2 set it to 1 when their menu opens and freeze tick
   * while it is above 0. In stage 3, update steps it from 1 to 3, so drawTrack draws the race over
   * the pause menu for two frames and after that redraws only the menu box.
   */
  public static int subState;
  public static final byte stringBase = Main.textBase;
  /**
   * Current stage, 1 to 6. It is written only at the end of enterStage, and update, paint and
   * handleInput each switch on it.
   */
  public static int stage;
  /**
   * Frames since the last enterStage. update adds 1 per frame and stage 6 paint adds another.
   * Stages 4 and 5 use the jumps to 49999999 and 100000000 made in handleInput as skip markers.
   */
  public static int tick;
  /**
   * paint draws only when this is already true, then sets it. Clearing it before a stage change
   * makes the next paint call draw nothing and only re-arm the flag.
   */
  public static boolean painted = false;
  /**
   * Fade-in counter. enterStage starts it at 1 for stages 1 and 6, update counts it past 24 and
   * drops it to 0, and paint draws six black bands that thin by 3 pixels per frame. Input is
   * ignored while it is above 0.
   */
  public static int fadeTimer;
  /**
   * Fade-out counter. Once started at 1 it grows by 1 per update and holds at 29, and paint draws
   * six black bands that thicken by 3 pixels per frame. Stages 4, 5 and 6 leave once it passes 24.
   * Stages 1 and 2 zero it every update, and input is ignored while it is above 0.
   */
  public static int transitionTimer;
  /**
   * Race sub-phase inside stage 3: 2 countdown, 3 racing, 4 finished, 5 player out of lives.
   * setPhase changes it and restarts phaseTimer.
   */
  public static int phase;
  public static int phaseTimer;
  /**
   * Frames that drawTrack has shown the final-lap finish banner. The banner slides in while this
   * is below 6, flashes white at 6 and jitters after that.
   */
  public static int flashCount;
  /**
   * 0 for a normal race, 2 for the single-lane scripted run on the last trackEvents row, which
   * init, enterStage, updatePhase, drawTrack and handleInput each treat separately. updatePhase
   * sets it back to 0 when that run finishes.
   */
  public static byte levelType = 0;
  /**
   * Number of lanes simulated and drawn: 8 for a race, 1 for levelType 2. The per-lane arrays
   * below are sized from its initial value of 8, so it must never go above 8.
   */
  public static byte laneCount = 8;
  /**
   * 1 while the lane is in the final stretch, which selects the higher speed cap and hit window in
   * trackBounds. It is recomputed at the start of each lane's step in updatePhase.
   */
  public static byte[] laneFlag = new byte[laneCount];
  /**
   * Motion state per lane, also the row index into runFrames, riderFrames and shadowFrames: 0
   * standing, 1 running, 2 airborne after a jump, 3 thrown back after a crash, 4 recovery frames
   * after that landing, 5 thrown back with no lives left, 6 out.
   */
  public static byte[] laneState = new byte[laneCount];
  /**
   * State a lane switches to at the end of its step in updatePhase. Writing here instead of
   * laneState keeps the rest of that step working on one state. The switch also resets animFrame
   * and the height offset.
   */
  public static byte[] nextLaneState = new byte[laneCount];
  /**
   * Animation accumulator for running lanes. It is advanced by stepDelta and zeroed whenever the
   * frame changes.
   */
  public static int[] laneTimer = new int[laneCount];
  public static byte[] animFrame = new byte[laneCount];
  /**
   * Horizontal speed in sixteenths of a pixel per frame, added to lanePos each update and capped
   * by trackBounds. Lane 0's value also moves the camera.
   */
  public static short[] laneVelocity = new short[laneCount];
  /**
   * Vertical (depth) speed added to laneY each update. It decays by 63 toward 0 per frame, so a
   * single steering press moves a lane only a few pixels.
   */
  public static short[] laneAccel = new short[laneCount];
  public static byte[] lives = new byte[laneCount];
  /**
   * Index of the last track event that crashed or penalised this lane, so that one event counts
   * only once. Crossing the finish line resets it to 0 because event indexes restart on the next
   * lap.
   */
  public static byte[] hitLane = new byte[laneCount];
  /**
   * World x of each runner in sixteenths of a pixel, starting at 647. In stages 4 and 5, paint and
   * handleInput reuse lanePos[0] as the pixel x of the sliding result icon.
   */
  public static int[] lanePos = new int[laneCount];
  /**
   * Depth row of each runner in sixteenths of a pixel, kept between 2960 and 4752 (screen rows 185
   * to 297). The value 3856 splits the track into the upper and lower halves that events test
   * against.
   */
  public static int[] laneY = new int[laneCount];
  /**
   * Player's rank: 1 plus the number of rivals that still have lives and are ahead of lane 0,
   * recounted in updatePhase.
   */
  public static byte placing;
  /**
   * Pixel gap between the player and the nearest rival. It is set while racing only when the
   * player is first (negative, nearest rival behind) or last (positive, nearest rival ahead), and
   * is 0 otherwise. Rival movement is throttled by it.
   */
  public static int leadGap;
  /**
   * laneCount minus the rivals that have no lives left, counted together with placing.
   */
  public byte activeCount;
  public int idleTicks;
  public int stepDelta;
  /**
   * Frames left on the lost-life blink. checkEvent sets it to 30 and drawTrack counts it down, one
   * per drawn frame.
   */
  public static byte penaltyTimer;
  /**
   * Row 1 is each rival's pace period for updateLaneAi, kept between 4 and 12: a rival speeds up
   * only on frames where ms_iFrame modulo this value is below 3. Row 0 holds the start value 10
   * that row 1 is reset from.
   */
  public static short[][] laneAnimRate = new short[2][laneCount];
  /**
   * Per-lane motion. Row 0 is vertical speed, negative meaning up. Row 1 is the height offset
   * added to laneY when drawing, negative meaning above the ground. Row 2 is the jump charge, 0 to
   * 107, built while the action input is held.
   */
  public static int[][] laneMotion = new int[3][laneCount];
  /**
   * Draw order. Row 1 holds lane indexes and row 0 the laneY of the lane in the same slot.
   * drawTrack refreshes the keys each frame and swaps both rows together.
   */
  public static int[][] rankOrder = new int[2][laneCount];
  /**
   * Two speed caps in sixteenths of a pixel per frame, indexed by laneFlag: 453 normally and 516
   * in the final stretch. checkEvent also uses them as the distance within which a runner touches
   * an event.
   */
  public static final short[] trackBounds = new short[] {453, 516};
  /**
   * 63, the extra speed allowed in the final stretch. drawTrack scales it onto the speed meter.
   */
  public final int trackSpan = trackBounds[1] - trackBounds[0];
  /**
   * Player's speed gain per frame: 516 * 48 / 100 = 247, and 247 / 10 = 24.
   */
  public final int trackStep = (trackBounds[1] * 48 / 100) / 10;
  /**
   * rows are indexed by laneState 0 to 6 and animFrame indexes within a row. runFrames,
   * riderFrames and shadowFrames must therefore keep matching row lengths.
   */
  public final byte[][] runFrames = {{30}, {31, 32, 33, 34}, {35, 36, 37, 38, 39, 40}, {39, 40}, {41, 41, 41, 41, 41, 42}, {39, 40}, {43}};
  public final byte[][] riderFrames = {{44}, {45, 46, 47, 48}, {49, 50, 51, 52, 53, 54}, {53, 54}, {55, 55, 55, 55, 55, 56}, {57, 57}, {58}};
  public final byte[][] shadowFrames = {{60}, {61, 62, 63, 64}, {65, 66, 67, 68, 69, 70}, {69, 70}, {71, 71, 71, 71, 71, 72}, {69, 70}, {59}};
  public static boolean showPenalty;
  /**
   * Camera x in sixteenths of a pixel for the track, runners and events. It runs one frame behind
   * prevScrollX and is shifted back at each lap wrap.
   */
  public static int scrollX;
  public static int prevScrollX;
  /**
   * scrollX at the moment of the last lap wrap. drawTrack adds it to scrollX for the sky, hills,
   * ground and traffic, so the backdrop does not jump back when race positions are shifted.
   */
  public static int scrollBase;
  /**
   * Vertical camera offset in sixteenths of a pixel, a quarter of the player's height above
   * ground, so the scene shifts down while the player is in the air.
   */
  public static int cameraY;
  public static byte lapIndex;
  public static byte lapCount = 2;
  /**
   * Width of sprite 95. It is the tile step for the ground and track strips and the height of the
   * start and finish lines.
   */
  public static final int tileWidth = Hud.spriteMetrics[95][3];
  /**
   * Sprite ids per spriteSet. Column 0 is the ground tile; columns 1 to 5 are base sprites for
   * event types 1 to 5, which drawEvents extends by the offsets in spriteFrameMap.
   */
  public final short[][] carSpriteTable = new short[][] {{95, 111, 106, 101, 116, 121, 121}, {99, 111, 106, 101, 116, 121, 121}, {100, 136, 131, 126, 141, 146, 146}};
  public static final short[][] sideSpriteTable = new short[][] {{6, 15}, {21, 15}, {22, 24}};
  /**
   * Theme of the current level, taken from trackInfo column 1. It selects a carSprites row, the
   * traffic choices and several text ids.
   */
  public static byte carType;
  /**
   * One row per level plus a last row for the scripted run. Column 0 is a sky sprite id from 17 to
   * 20, which also gives the skyColors index after subtracting 17 and decides variant. Column 1 is
   * the carType.
   */
  public static final byte[][] trackInfo = new byte[][] {
      {18, 0}, {18, 5}, {17, 3},
      {19, 2}, {17, 4}, {17, 1},
      {19, 0}, {17, 5}, {18, 3},
      {18, 2}, {20, 4}, {17, 1},
      {17, 0}, {17, 0}};
  /**
   * Sky fill colours as 0xRRGGBB ints, one for each sky id from 17 to 20.
   */
  public static final int[] skyColors = new int[] {10660810, 12829892, 8752533, 16567058};
  public static byte spriteSet;
  public static byte variant;
  /**
   * Per carType: columns 0 and 2 are sprites loaded for the race that get special frames on sky
   * 20; columns 1 and 3 are the two alternating hill sprites; column 4 is the spriteSet.
   */
  public static final byte[][] carSprites = new byte[][] {
      {25, 85, 50, 1, 0}, {26, 86, 51, 2, 0},
      {27, 87, 52, 3, 1}, {28, 88, 53, 4, 0},
      {29, 89, 54, 5, 2}, {30, 90, 55, 6, 0}};
  /**
   * Per level, the sprite id loaded in stage 2. Its length, 13, makes index 12 the last level,
   * whose win leads to stage 6.
   */
  public static final byte[] levelIds = new byte[] {37, 38, 39, 40, 41, 42, 37, 38, 39, 40, 41, 42, 43};
  public final short[] levelSpriteIds = new short[] {159, 160, 161, 162, 163, 164, 159, 160, 161, 162, 163, 164, 165};
  public final int[][] levelTitles = new int[][] {
      {stringBase + 45}, {stringBase + 46}, {stringBase + 47},
      {stringBase + 48}, {stringBase + 49}, {stringBase + 50},
      {stringBase + 51}, {stringBase + 52}, {stringBase + 53},
      {stringBase + 54}, {stringBase + 55}, {stringBase + 56},
      {stringBase + 57}};
  public final int[][] finishTitle = new int[][] {
      {stringBase + 109, stringBase + 110, stringBase + 111}};
  /**
   * Current level, -1 before play. enterStage(1) increments it first, so a stored value names the
   * level before the one to play, and any negative value starts level 0 after the clamp.
   */
  public static byte levelIndex = -1;
  /**
   * First event of the current lap that has not yet been left behind. Event checks and event
   * drawing start scanning here, and it goes back to 0 at each lap wrap.
   */
  public static short eventCursor;
  public static short currentSprite;
  public static int trackLength;
  /**
   * Distance shown on the stats screen for one lap, derived from trackLength in enterStage.
   */
  public static int lapDistance;
  public static int obstacleCount;
  /**
   * Per level, the events in track order as {type, second type, side}. Type 7 is the start line
   * and 6 the finish; 4 and 5 slow a running lane; 1 to 3 crash a lane unless it jumps high
   * enough. A second type of 0 means none; otherwise the second item sits 409 units further on.
   * Side is the half a lane must be in when it reaches the event: 1 either, 0 upper (laneY below
   * 3856), 2 lower. A lane in the other half is penalised instead of crashed.
   */
  public static final byte[][][] trackEvents = new byte[][][] {{{7, 0, 1}, {1, 0, 0}, {4, 1, 2}, {2, 0, 1}, {2, 0, 1}, {4, 5, 1}, {2, 0, 1}, {6, 0, 1}},
      {{7, 0, 1}, {4, 1, 1}, {2, 0, 1}, {2, 0, 1}, {4, 5, 1}, {1, 5, 1}, {2, 0, 1}, {4, 5, 1}, {6, 0, 1}}, {{7, 0, 1}, {4, 5, 1}, {4, 5, 1}, {4, 1, 1}, {2, 0, 1}, {1, 5, 1}, {2, 5, 1}, {4, 5, 1}, {1, 0, 0}, {1, 0, 2}, {6, 0, 1}},
      {{7, 0, 1}, {4, 1, 2}, {4, 2, 2}, {4, 2, 1}, {4, 3, 1}, {4, 5, 1}, {1, 5, 1}, {4, 5, 1}, {1, 0, 1}, {1, 0, 1}, {4, 5, 1}, {4, 5, 1}, {6, 0, 1}},
      {{7, 0, 1}, {1, 5, 1}, {4, 1, 2}, {4, 2, 2}, {4, 2, 1}, {4, 5, 1}, {2, 5, 1}, {4, 5, 1}, {4, 5, 1}, {4, 1, 2}, {4, 2, 2}, {4, 3, 2}, {6, 0, 1}},
      {{7, 0, 1}, {4, 1, 1}, {4, 2, 1}, {4, 3, 1}, {1, 5, 0}, {4, 5, 1}, {4, 2, 2}, {4, 5, 1}, {4, 1, 2}, {1, 2, 2}, {2, 5, 1}, {4, 5, 1}, {2, 5, 1}, {6, 0, 1}},
      {{7, 0, 1}, {4, 5, 1}, {4, 1, 1}, {4, 2, 1}, {4, 3, 1}, {4, 5, 1}, {1, 5, 0}, {4, 2, 2}, {4, 5, 1}, {4, 1, 0}, {4, 5, 1}, {4, 5, 1}, {4, 5, 1}, {4, 1, 0}, {4, 2, 0}, {4, 3, 0}, {6, 0, 1}},
      {{7, 0, 1}, {4, 1, 2}, {4, 2, 0}, {4, 3, 1}, {4, 5, 1}, {4, 2, 2}, {4, 3, 1}, {4, 2, 1}, {4, 5, 1}, {4, 2, 0}, {4, 1, 2}, {4, 1, 0}, {4, 1, 2}, {6, 0, 1}},
      {{7, 0, 1}, {4, 5, 1}, {4, 5, 1}, {4, 1, 2}, {4, 2, 2}, {4, 3, 1}, {4, 5, 1}, {1, 5, 1}, {4, 5, 1}, {4, 2, 2}, {4, 3, 1}, {4, 2, 0}, {4, 5, 1}, {4, 2, 0}, {4, 5, 1}, {4, 3, 1}, {4, 3, 1}, {6, 0, 1}},
      {{7, 0, 1}, {1, 5, 1}, {4, 1, 2}, {4, 2, 0}, {4, 3, 2}, {4, 5, 1}, {1, 5, 1}, {4, 5, 1}, {4, 2, 2}, {4, 1, 2}, {4, 5, 1}, {4, 2, 1}, {4, 5, 1}, {4, 1, 0}, {4, 1, 2}, {4, 1, 0}, {4, 1, 2}, {6, 0, 1}},
      {{7, 0, 1}, {4, 5, 1}, {4, 5, 1}, {4, 5, 1}, {4, 1, 2}, {4, 2, 1}, {4, 5, 1}, {1, 5, 1}, {4, 5, 1}, {4, 2, 2}, {4, 3, 1}, {4, 2, 1}, {4, 5, 1}, {4, 3, 1}, {4, 5, 1}, {4, 2, 1}, {4, 2, 0}, {4, 5, 1}, {4, 2, 2}, {4, 1, 2}, {4, 1, 2}, {4, 1, 2}, {6, 0, 1}},
      {{7, 0, 1}, {4, 1, 2}, {4, 2, 1}, {4, 3, 1}, {4, 5, 1}, {1, 1, 1}, {4, 5, 1}, {1, 5, 2}, {2, 5, 1}, {3, 5, 1}, {4, 5, 1}, {4, 2, 1}, {4, 5, 1}, {4, 2, 1}, {4, 5, 1}, {4, 2, 0}, {4, 5, 1}, {4, 2, 2}, {4, 2, 0}, {4, 5, 1}, {4, 2, 2}, {3, 5, 1}, {4, 5, 1}, {6, 0, 1}},
      {{7, 0, 1}, {4, 5, 1}, {4, 5, 1}, {4, 1, 1}, {4, 2, 1}, {4, 2, 1}, {4, 5, 1}, {1, 5, 1}, {4, 5, 1}, {1, 3, 2}, {4, 2, 1}, {4, 3, 1}, {4, 2, 1}, {4, 5, 1}, {3, 5, 1}, {4, 5, 1}, {4, 1, 0}, {4, 1, 2}, {4, 2, 1}, {4, 2, 0}, {4, 3, 2}, {4, 5, 1}, {1, 3, 0}, {6, 0, 1}},
      {{7, 0, 1}, {1, 5, 1}, {4, 5, 1}, {4, 2, 0}, {4, 5, 1}, {6, 0, 1}}};
  /**
   * World x of each trackEvents entry in sixteenths of a pixel, in the same row and column order.
   * The last value is the finish and becomes trackLength; 1078 is the start line that every lap
   * wrap measures from.
   */
  public static final int[][] eventPositions = new int[][] {{1078, 32359, 47460, 75505, 88449, 92764, 103550, 129438},
      {1078, 30202, 45303, 60404, 64719, 86292, 103550, 107865, 140224}, {1078, 32359, 38831, 47460, 64719, 75505, 86292, 92764, 107865, 125123, 155325},
      {1078, 28044, 36674, 53932, 73348, 75505, 97078, 101393, 114337, 125123, 131595, 135910, 161797}, {1078, 25887, 47460, 60404, 77662, 81977, 103550, 110022, 116494, 133752, 142382, 151011, 181213},
      {1078, 37752, 43146, 60404, 71191, 75505, 107865, 112179, 125123, 135910, 146696, 151011, 170426, 202786},
      {1078, 25887, 43146, 53932, 64719, 69033, 86292, 103550, 114337, 125123, 142382, 153168, 163955, 183370, 192000, 202786, 232988},
      {1078, 32359, 43146, 53932, 60404, 81977, 103550, 114337, 120808, 151011, 163955, 187685, 196314, 226516},
      {1078, 26966, 32359, 53932, 69033, 79820, 84134, 105707, 112179, 129438, 151011, 172584, 183370, 194157, 198471, 209258, 220044, 250247},
      {1078, 21573, 43146, 53932, 64719, 71191, 86292, 97078, 129438, 151011, 155325, 163955, 168269, 200629, 211415, 222202, 232988, 267505},
      {1078, 38831, 45303, 51775, 64719, 75505, 79820, 86292, 92764, 112179, 122966, 133752, 138067, 166112, 176898, 187685, 209258, 220044, 230831, 243775, 254561, 263191, 293393},
      {1078, 21573, 43146, 64719, 71191, 86292, 97078, 107865, 116494, 133752, 138067, 161797, 167191, 194157, 200629, 215730, 226516, 237303, 248089, 258876, 269662, 280449, 286921, 319280},
      {1078, 32359, 38831, 49617, 69033, 88449, 92764, 103550, 116494, 138067, 148853, 176898, 202786, 209258, 224359, 230831, 256719, 267505, 278292, 289078, 308494, 319280, 332224, 340853},
      {1078, 161797, 183370, 204943, 226516, 269662}};
  /**
   * Per event side (0, 1, 2), the offsets from currentSprite of the pieces that drawEvents stacks
   * for one event.
   */
  public final byte[][] spriteFrameMap = new byte[][] {{0, 1, 4}, {0, 1, 2, 3, 4}, {0, 3, 4}};
  public static final short gaugeWidth = Hud.spriteMetrics[151][3];
  public static final short gaugeHeight = Hud.spriteMetrics[151][4];
  public static final short gaugeBarY = (short)(gaugeHeight - 9);
  /**
   * Icon sprite per event type for the upcoming-event marker; 0 for types that have no icon.
   */
  public final short[] eventIcons = new short[] {0, 157, 156, 155, 154, 154, 0, 0};
  /**
   * Next event for the upcoming-event marker. It starts at 1 to skip the start line and advances
   * in drawTrack once that event reaches the right screen edge.
   */
  public static byte drawCursor;
  /**
   * Start depth per lane: (185 + 8 + 14 * i) * 16, so 3088 for lane 0 and 4656 for lane 7, 14
   * pixels apart. Lanes 0 to 3 start above the 3856 split and lanes 4 to 7 below it.
   */
  public static final int[] laneStartY = new int[] {185 + laneCount + 112 / laneCount * 0 << 4, 185 + laneCount + 112 / laneCount * 1 << 4, 185 + laneCount + 112 / laneCount * 2 << 4, 185 + laneCount + 112 / laneCount * 3 << 4, 185 + laneCount + 112 / laneCount * 4 << 4, 185 + laneCount + 112 / laneCount * 5 << 4,
      185 + laneCount + 112 / laneCount * 6 << 4, 185 + laneCount + 112 / laneCount * 7 << 4, 185 + laneCount + 112 / laneCount * 8 << 4};
  /**
   * Background traffic x in parallax pixels. nextInt() % 240 can be negative, so the start value
   * ranges from 1 to 479.
   */
  public static int trafficX = 240 + GameCanvas.random.nextInt() % 240;
  public static int trafficVariant = GameCanvas.random.nextInt() % 2;
  public static final short[][] trafficSprites = new short[][] {{44, 166}, {45, 167}, {46, 168}, {47, 169}, {48, 170}, {49, 171}};
  /**
   * Per carType, the two trafficSprites rows that trafficVariant chooses between.
   */
  public static final byte[][] trafficLanes = new byte[][] {{4, 2}, {5, 0}, {2, 1}, {4, 3}, {3, 0}, {2, 1}};
  /**
   * Script state for levelType 2. stageIndex 0 runs during the countdown and 1 during the race.
   * segmentIndex is the row in stageData and stageTexts, segmentProgress counts countdown frames,
   * and textProgress counts frames of text reveal, with 0 meaning no text is showing.
   */
  public byte segmentIndex = 0;
  public byte stageIndex = 0;
  public int segmentProgress = 0;
  public int textProgress = 0;
  public byte thresholdCol = 0;
  public byte timeCol = 1;
  public byte boxXCol = 2;
  public byte boxYCol = 3;
  public byte boxWCol = 4;
  public byte boxHCol = 5;
  public final int[][][] stageTexts = new int[][][] {
      {{122 + stringBase}, {123 + stringBase}, {124 + stringBase}, {125 + stringBase}, {126 + stringBase}, {127 + stringBase}, {128 + stringBase}, {129 + stringBase}, {130 + stringBase}},
      {{130 + stringBase}, {131 + stringBase}, {132 + stringBase}, {133 + stringBase}}};
  /**
   * Script rows matching stageTexts. Stage 0 rows are {show after, until, box x, y, w, h}: the
   * first two are compared with segmentProgress divided into tenths (value times 10), and a box x
   * of 0 draws no box. Stage 1 rows are {scrollX threshold, duration}.
   */
  public final int[][][] stageData = new int[][][] {
      {{2, 6, 0, 0, 0, 0}, {7, 15, 12, 7, 174, 30}, {16, 24, 3, 39, 129, 16}, {24, 32, 3, 39, 129, 16}, {33, 41, 146, 39, 78, 16}, {41, 49, 146, 39, 78, 16}, {50, 58, 207, 15, 24, 24}, {59, 67, 0, 0, 0, 0},
          {69, 77, 0, 0, 0, 0}},
      {{10786, 8}, {53932, 8}, {97078, 8}, {269662, 8}}};
  public static int textY;
  /**
   * Text ids for the result screen: a heading, and entry 24, which enterStage fills with the
   * result message for stages 4 and 5.
   */
  public final int[] titleText = new int[] {stringBase + 44, 24};
  /**
   * Per level: column 0 is the sprite loaded for stage 1, column 1 the map sprite drawn there.
   */
  public static final short[][] levelSprites = new short[][] {{58, 180}, {57, 179}, {57, 179},
      {58, 180}, {58, 180}, {56, 178}, {56, 178},
      {57, 179}, {57, 179}, {58, 180},
      {58, 180}, {56, 178},
      {56, 178}};
  /**
   * Per level: start marker sprite, end marker sprite, then start x, start y, end x and end y of
   * the dotted route on the stage 1 map. The y values are measured from 30 pixels below the top.
   */
  public final short[][] trackLayout = new short[][] {{181, 181, 110, 36, 110, 36}, {181, 184, 184, 51, 47, 51}, {184, 182, 47, 51, 215, 64}, {182, 183, 154, 51, 127, 72}, {183, 185, 127, 72, 98, 103},
      {185, 186, 37, 88, 195, 77}, {186, 181, 195, 77, 58, 35},
      {181, 184, 184, 51, 47, 51}, {184, 182, 47, 51, 215, 64}, {182, 183, 154, 51, 127, 72}, {183, 185, 127, 72, 98, 103},
      {185, 186, 37, 88, 195, 77}, {186, 181, 195, 77, 58, 35}};
  /**
   * Frame choices for sprites 12 and 13, indexed by GameScreen.nameChoices; index 0 gives -1.
   */
  public static final byte[][] laneSlots = new byte[][] {{-1, 6, 7, 8}, {-1, 9, 10, 11}};
  public static final int[] jumpHeights = new int[] {0, 64, 192 + 2, 320 + 3, 0, 0, 0};
  public static final int gaugeBaseY = 241 - gaugeHeight;
  /**
   * Text ids of the pause menu rows. Rows 2 and 3 hold two options each, and row 3 is added only
   * when the device can vibrate.
   */
  public static final byte[][] pauseMenuRows = new byte[][] {{(byte) (stringBase + 15)}, {(byte) (stringBase + 42)}, {(byte) (stringBase + 21), (byte) (stringBase + 24)}, {(byte) (stringBase + 8), (byte) (stringBase + 9)}, {(byte) (stringBase + 17)}};
  public int randomRoll;
  public int bonusOffset;

  /**
   * Sets up a level session. It loads the text table (argument 2 for levelType 2, otherwise 1),
   * prefixes the four option strings, and enters stage 3 directly for the scripted run or stage 1
   * for a normal race. Any other levelType leaves stage unchanged.
   */
  public final void init() {
    levelIndex = GameScreen.continueState;
    painted = false;
    Main.texts = levelType == 2 ? Main.Load1DStringArray(Main.languageFiles[GameScreen.languageIndex], 2) : Main.Load1DStringArray(Main.languageFiles[GameScreen.languageIndex], 1);

    // prefix the four option strings with a shared label
    for (int i = 0; i < 4; ++i) {
      String text = Main.texts[stringBase + 21 + i];
      // The prefix edits the loaded array in place, so it must run exactly once after every load;
      // updatePhase repeats it after reloading the texts.
      Main.texts[stringBase + 21 + i] = Main.texts[stringBase + 7] + text;
    }

    subState = 0;
    if (levelType == 2) {
      enterStage(3);
    } else if (levelType == 0) {
      enterStage(1);
    }

  }

  /**
   * Switches to a stage. Per stage it sets GameCanvas.leftSlot and rightSlot, sound, the sprites
   * to load and the message text, then stores stage and zeros tick. Exceptions thrown while
   * preparing are swallowed, so stage and tick are still set even when loading fails part way.
   */
  private static void enterStage(int state) {
    try {
      // A stage change cancels any running fade-out.
      transitionTimer = 0;
      switch (state) {
        case 1:
          GameCanvas.stopPlayer();
          GameCanvas.playSound(1, 99);
          GameCanvas.leftSlot = 1;
          GameCanvas.rightSlot = 2;
          // The pre-increment moves on to the next level, and the clamp makes any negative stored
          // index start level 0.
          if (++levelIndex < 0)
            levelIndex = 0;
          carType = trackInfo[levelIndex][1];
          spriteSet = carSprites[carType][4];
          lapCount = 2;
          variant = 0;

          // variant picks the text shown for the sky type on the stats screen: 0 for sky 17 or 20,
          // 1 for 18, 2 for 19.
          if (trackInfo[levelIndex][0] == 18) {
            variant = 1;
          } else if (trackInfo[levelIndex][0] == 19) {
            variant = 2;
          }

          Hud.loadSprites(new short[] {62, 3, 5, 23, 35, 60, 61, levelSprites[levelIndex][0]});
          Hud.commit();
          Main.pause(10);
          textY = 0;

          // Starts the fade-in at 1 if none was running.
          fadeTimer++;
          break;
        case 2:
          GameCanvas.leftSlot = 1;
          GameCanvas.rightSlot = 2;
          trackLength = eventPositions[levelIndex][eventPositions[levelIndex].length - 1];
          // Example for level 0: the finish is at 129438, and 129438 >> 4 = 8089 pixels. Then 8089
          // * 178 / 240 = 5999, and 5999 / 870 = 6 per lap.
          lapDistance = (trackLength >> 4) * 178 / 240 / 870;
          obstacleCount = 0;

          // Counts events whose type or second type is 1, 2 or 3, skipping the last entry (the
          // finish). The stats screen multiplies the count by lapCount.
          for (int i = 0; i < trackEvents[levelIndex].length - 1; ++i) {
            if (trackEvents[levelIndex][i][0] == 1 || trackEvents[levelIndex][i][0] == 2 || trackEvents[levelIndex][i][0] == 3 || trackEvents[levelIndex][i][1] == 1 || trackEvents[levelIndex][i][1] == 2 || trackEvents[levelIndex][i][1] == 3) {
              obstacleCount++;
            }
          }

          Hud.loadSprites(new short[] {62, 5, 23, 35, 65, (short) levelIds[levelIndex]});
          Hud.commit();
          Main.pause(10);
          break;
        case 3:
          GameCanvas.stopPlayer();
          GameCanvas.random.setSeed(System.currentTimeMillis());
          Hud.dirty = true;
          // laneCount is reset for every race, so a scripted run does not leave it at 1.
          laneCount = 8;
          if (levelType == 2) {
            laneCount = 1;
            lapCount = 1;
            // The scripted run always uses the last trackEvents row, which has no map, title or
            // stats entries.
            levelIndex = (byte) (trackEvents.length - 1);
            trackLength = eventPositions[levelIndex][eventPositions[levelIndex].length - 1];
          }

          GameCanvas.leftSlot = 0;
          GameCanvas.rightSlot = 4;
          if (levelType == 0) {
            Hud.loadSprites(new short[] {2, 5, 11, 12, 13, 14, 16, 23, sideSpriteTable[spriteSet][0], sideSpriteTable[spriteSet][1], (short) trackInfo[levelIndex][0], (short) carSprites[carType][0], (short) carSprites[carType][2], 31, 32, 33, 34,
                trafficSprites[trafficLanes[carType][0]][0], trafficSprites[trafficLanes[carType][1]][0]});
            // Rival frame lists: the first comes from the player's choice, the other two are
            // rotated by the level. Example: nameChoices[1] of 1 on level 3 gives indexes 1, 1 and
            // 2, so the duplicate second slot is replaced by index 0.
            byte firstSlot = laneSlots[0][GameScreen.nameChoices[1]];
            byte secondSlot = laneSlots[0][(GameScreen.nameChoices[1] + 4 + 1 + levelIndex) % 4];
            byte thirdSlot = laneSlots[0][(GameScreen.nameChoices[1] + 4 + 2 + levelIndex) % 4];
            byte firstAltSlot = laneSlots[1][GameScreen.nameChoices[0]];
            byte secondAltSlot = laneSlots[1][(GameScreen.nameChoices[0] + 4 + 1 + levelIndex) % 4];
            byte thirdAltSlot = laneSlots[1][(GameScreen.nameChoices[0] + 4 + 2 + levelIndex) % 4];
            if (secondSlot == firstSlot) {
              secondSlot = laneSlots[0][(GameScreen.nameChoices[1] + 4 + 3) % 4];
              secondAltSlot = laneSlots[1][(GameScreen.nameChoices[0] + 4 + 3) % 4];
            }

            if (thirdSlot == firstSlot) {
              thirdSlot = laneSlots[0][(GameScreen.nameChoices[1] + 4 + 2) % 4];
              thirdAltSlot = laneSlots[1][(GameScreen.nameChoices[0] + 4 + 2) % 4];
            }

            Hud.setFrames(12, new byte[] {firstSlot, secondSlot, thirdSlot});
            Hud.setFrames(13, new byte[] {firstAltSlot, secondAltSlot, thirdAltSlot});
            // Sky 20 swaps in frames 14 and 15 for the theme sprites.
            if (trackInfo[levelIndex][0] == 20) {
              Hud.setFrames(carSprites[carType][0], new byte[] {14});
              Hud.setFrames(carSprites[carType][2], new byte[] {14});
              Hud.setFrames(sideSpriteTable[spriteSet][0], new byte[] {15});
            }
          } else if (levelType == 2) {
            GameCanvas.leftSlot = 3;
            Hud.loadSprites(new short[] {2, 5, 12, 13, 14, 16, 23, 60, 61, sideSpriteTable[spriteSet][0], sideSpriteTable[spriteSet][1], (short) trackInfo[levelIndex][0], (short) carSprites[carType][0], (short) carSprites[carType][2], 31, 32, 33,
                34, trafficSprites[trafficLanes[carType][0]][0], trafficSprites[trafficLanes[carType][1]][0]});
            Hud.setFrames(12, new byte[] {laneSlots[0][GameScreen.nameChoices[1]]});
            Hud.setFrames(13, new byte[] {laneSlots[1][GameScreen.nameChoices[0]]});
          }

          Hud.commit();
          Main.pause(10);
          // Re-randomises the background traffic. nextInt() % 6 ranges from -5 to 5, so the values
          // -5 to 1 all pick variant 1.
          trafficX = 240 + GameCanvas.random.nextInt() % 240;
          trafficVariant = 0;
          if (GameCanvas.random.nextInt() % 6 < 2) {
            trafficVariant = 1;
          }

          // Every lane starts at x 647 on its own row, standing, with 3 lives and pace period 10.
          for (int lane = 0; lane < laneCount; ++lane) {
            lanePos[lane] = 647;
            laneY[lane] = laneStartY[lane];
            laneState[lane] = nextLaneState[lane] = 0;
            laneVelocity[lane] = 0;
            animFrame[lane] = 0;
            rankOrder[0][lane] = laneY[lane];
            // Draw order starts reversed, with lane 7 in slot 0.
            rankOrder[1][lane] = laneCount - lane - 1;
            lives[lane] = 3;
            laneMotion[0][lane] = laneMotion[1][lane] = laneMotion[2][lane] = 0;
            laneAnimRate[0][lane] = 10;
            laneAnimRate[1][lane] = laneAnimRate[0][lane];
            hitLane[lane] = 0;
          }

          eventCursor = 0;
          drawCursor = 1;
          penaltyTimer = 0;
          lapIndex = 0;
          if (levelType == 2) {
            // 5371 lies beyond the 4752 bottom limit, so the first update clamps the single runner
            // to the bottom row.
            laneY[0] = 5371;
          }

          // Camera, backdrop offset and jump offset start at 0, and setPhase(2) starts the
          // countdown.
          scrollBase = cameraY = prevScrollX = scrollX = 0;
          setPhase(2);
          break;
        case 4:
          GameCanvas.leftSlot = 1;
          GameCanvas.rightSlot = 0;
          GameCanvas.stopPlayer();
          GameCanvas.playSound(2, 1);

          // Win screen. The last level loads sprite 1 in place of 35.
          if (levelIndex == levelIds.length - 1) {
            Hud.loadSprites(new short[] {2, 5, 23, 36, 1, 60, 61});
          } else {
            Hud.loadSprites(new short[] {2, 5, 23, 35, 36, 60, 61});
          }

          Hud.commit();
          // Builds the result message in Main.texts[24] from the two names, a remark chosen by the
          // lives left, and a closing text chosen by carType, or text 143 on the last level.
          // Second place replaces the whole message with text 136.
          Main.texts[24] = GameScreen.playerNames[0] + Main.texts[stringBase + 98] + GameScreen.playerNames[1];
          if (lives[0] == 3) {
            Main.texts[24] = Main.texts[24] + Main.texts[stringBase + 99];
          } else if (lives[0] == 2) {
            Main.texts[24] = Main.texts[24] + Main.texts[stringBase + 100];
          } else {
            Main.texts[24] = Main.texts[24] + Main.texts[stringBase + 101];
          }

          if (levelIndex == levelIds.length - 1) {
            Main.texts[24] = Main.texts[24] + Main.texts[stringBase + 143];
          } else {
            Main.texts[24] = Main.texts[24] + Main.texts[stringBase + 137 + carType];
          }

          if (placing == 2) {
            Main.texts[24] = Main.texts[stringBase + 136];
          }

          Main.pause(10);
          // Records are saved after every qualifying finish except on the last level.
          if (levelIndex < levelIds.length - 1) {
            Main.saveRecords(0);
          }
          break;
        case 5:
          GameCanvas.leftSlot = 1;
          GameCanvas.rightSlot = 0;
          GameCanvas.stopPlayer();
          GameCanvas.playSound(3, 1);
          Hud.loadSprites(new short[] {2, 5, 23, 36, 60, 61});
          Hud.commit();
          // Loss screen: the message is built from the same parts, with text 102 in place of the
          // lives remark.
          Main.texts[24] = GameScreen.playerNames[0] + Main.texts[stringBase + 98] + GameScreen.playerNames[1] + Main.texts[stringBase + 102];
          if (levelIndex == levelIds.length - 1) {
            Main.texts[24] = Main.texts[24] + Main.texts[stringBase + 143];
          } else {
            Main.texts[24] = Main.texts[24] + Main.texts[stringBase + 137 + carType];
          }

          Main.pause(10);
          break;
        case 6:
          GameCanvas.leftSlot = 1;
          GameCanvas.rightSlot = 0;
          Hud.loadSprites(new short[] {5, 23, 35, 59});
          Hud.setFrames(59, new byte[] {-1, 17});
          Hud.commit();

          // Seeds 99 particles down the screen, 3 pixels apart. Each has an x from 1 to 239, a
          // vertical jitter of -14 to 4 pixels, and a colour whose three channels each fall
          // between 100 and 254.
          for (int y = 0; y < 99 * 3; y += 3) {
            Hud.addParticle(120 + GameCanvas.random.nextInt() % 120, y + (-5 + GameCanvas.random.nextInt() % 10), (byte) (GameCanvas.random.nextInt() % 2), (byte) 5, (byte) 0, (byte) 0, (byte) 2, (byte) 2, (byte) 64, (100 + Math.abs(GameCanvas.random.nextInt() % (255 - 100)) << 16) + (100 + Math.abs(GameCanvas.random.nextInt() % (255 - 100)) << 8) + (100 + Math
                .abs(GameCanvas.random.nextInt() % (255 - 100))));
          }

          Main.pause(10);
          textY = 0;
          fadeTimer++;
          break;
        default:
          break;
      }
    } catch (Exception ignored) {
    }

    // Set after the switch, so even a stage whose preparation threw starts from tick 0.
    stage = state;
    tick = 0;
  }

  /**
   * updatePhase and drawTrack time every phase from phaseTimer. A phaseTimer of 0 while in phase 4
   * marks the frame on which the finish was reached.
   */
  private static void setPhase(int newPhase) {
    phase = newPhase;
    phaseTimer = 0;
  }

  /**
   * Per-frame logic: advances tick, applies the stage's timing rules, then steps the fade-in and
   * fade-out counters.
   */
  public final void update() {
    tick++;
    idleTicks++;
    switch (stage) {
      case 1: // fall through
      case 2:
        // While a menu is open, the tick increment is undone so the intro reveal waits.
        if (subState > 0) {
          --tick;
        }

        // Zeroed every frame, so stages 1 and 2 never fade out; they leave through enterStage or a
        // new mode.
        transitionTimer = 0;
        break;
      case 3:
        // Race logic runs only with no pause menu. While a menu is open, subState counts 1, 2, 3
        // and then stays at 3.
        if (subState == 0) {
          this.updatePhase();
        } else if (subState == 1 || subState == 2) {
          ++subState;
        }
        break;
      case 4:
        // Once the fade-out has covered the screen, a win on the last level goes to the closing
        // scroll and any other win to the next level's intro.
        if (transitionTimer > 24) {
          enterStage(levelIndex == levelIds.length - 1 ? 6 : 1);
          painted = false;
        }
        break;
      case 5:
        if (tick == 99999999)
          Menu.create(GameScreen.modeMenus[7], Main.texts[stringBase + 16], (short) 120, (short) 222, 0);
        if (transitionTimer > 24) {
          Hud.dirty = true;
          Main.StartMode(new GameScreen(4));
        }
        break;
      case 6:
        // tick also advances in paint in this stage. The fade starts once every 37-pixel line,
        // scrolling up from y 297 after tick 50, has passed.
        if (tick - 50 - 99 * 3 > 37 * (Hud.lineCount + 1) && transitionTimer == 0)
          transitionTimer++;
        if (transitionTimer > 24) {
          Hud.dirty = true;
          Main.StartMode(new GameScreen(4));
        }
        break;
      default:
        break;
    }

    // The fade-in lasts 24 frames after it starts.
    if (fadeTimer > 0) {
      fadeTimer++;
      if (fadeTimer > 24)
        fadeTimer = 0;
    }

    // The fade-out counts up and holds at 29 until the stage changes.
    if (transitionTimer > 0) {
      transitionTimer++;
      if (transitionTimer > 29)
        --transitionTimer;
    }

  }

  /**
   * One race frame. Phase rules come first (countdown, script, finish and loss timing), then the
   * camera, then for each lane: position, depth, state machine, input or AI, event hits and
   * friction. The player's placing is recounted last.
   */
  private void updatePhase() {
    int extraDelay;
    phaseTimer++;
    // Keys pressed during the countdown are cleared every frame rather than buffered.
    if (phase < 3)
      GameCanvas.clearKeyState();
    switch (phase) {
      case 2:
        // In a scripted run the countdown is held by undoing phaseTimer while script stage 0 runs.
        // segmentProgress keeps counting until the last segment's end has passed; then script
        // stage 1 begins and the countdown continues.
        if (levelType == 2 && stageIndex == 0) {
          --phaseTimer;
          ++segmentProgress;
          if (segmentProgress > stageData[stageIndex][segmentIndex][timeCol] * 10 && segmentIndex >= stageData[stageIndex].length - 1) {
            segmentIndex = 0;
            textProgress = 0;
            segmentProgress = 0;
            stageIndex++;
            GameCanvas.leftSlot = 0;
          }
        }

        // The countdown ends after 31 frames.
        if (phaseTimer > 10 * 3)
          setPhase(3);
        break;
      case 3:
        if (levelType == 2) {
          // Scripted run: a new segment starts when the camera passes the next row's scrollX
          // threshold.
          if (segmentIndex < stageData[stageIndex].length - 1 && scrollX > stageData[stageIndex][segmentIndex + 1][thresholdCol]) {
            ++segmentIndex;
            textProgress = 0;
            segmentProgress = 0;
          }

          // While script text is on screen, the rest of the frame is skipped, so the race stays
          // paused until handleInput dismisses the text.
          if (textProgress > 0) {
            GameCanvas.leftSlot = 1;
            return;
          }
        }

        if (placing == 1) {
          // Player first: the largest difference is the nearest rival behind, a negative gap.
          // Example: rivals at -2400 and -4000 units give -2400, and -2400 >> 4 = -150 pixels.
          leadGap = lanePos[1] - lanePos[0];
          for (int lane = 2; lane < laneCount; ++lane) {
            if (lanePos[lane] - lanePos[0] > leadGap) {
              leadGap = lanePos[lane] - lanePos[0];
            }
          }

          leadGap >>= 4;
        } else if (placing == laneCount) {
          // Player last: the smallest difference is the nearest rival ahead, a positive gap.
          leadGap = lanePos[1] - lanePos[0];
          for (int lane = 2; lane < laneCount; ++lane) {
            if (lanePos[lane] - lanePos[0] < leadGap) {
              leadGap = lanePos[lane] - lanePos[0];
            }
          }

          leadGap >>= 4;
        } else {
          leadGap = 0;
        }
        break;
      case 4:
        // The finish pause lasts 31 frames, or 61 for the scripted run.
        extraDelay = 0;
        if (levelType == 2) {
          extraDelay = 10 * 3;
        }

        if (phaseTimer > 10 * 3 + extraDelay) {
          if (levelType == 2) {
            // Scripted run done: switch to a normal race, reload and re-prefix the normal texts,
            // and let enterStage(1) turn -2 into level 0.
            levelType = 0;
            levelIndex = -2;
            Main.texts = Main.Load1DStringArray(Main.languageFiles[GameScreen.languageIndex], 1);

            for (int i = 0; i < 4; ++i) {
              String text = Main.texts[stringBase + 21 + i];
              Main.texts[stringBase + 21 + i] = Main.texts[stringBase + 7] + text;
            }

            enterStage(1);
          } else {
            // On the last level only first place wins; on other levels first or second place does.
            // A win goes to stage 4, anything else to stage 5.
            enterStage(levelIndex == levelIds.length - 1 ? (placing == 1 ? 4 : 5) : (placing < 3 ? 4 : 5));
          }
        }
        break;
      case 5:
        // Out of lives: the loss screen follows after 40 frames, and the lanes keep moving until
        // then.
        if (phaseTimer > 40 && levelType == 0) {
          enterStage(5);
        }
        break;
      default:
        break;
    }

    // Net effect: prevScrollX gains the player's speed each frame and scrollX takes last frame's
    // prevScrollX. The camera therefore follows one frame behind and moves by the same
    // laneVelocity[0] as lanePos[0].
    scrollX = prevScrollX;
    scrollX += laneVelocity[0];
    prevScrollX = scrollX;
    scrollX -= laneVelocity[0];
    // Height is negative in the air, so cameraY is positive and pushes the scene down by a quarter
    // of the jump height.
    cameraY = -(laneMotion[1][0] / 4);

    for (int lane = 0; lane < laneCount; ++lane) {
      laneFlag[lane] = 0;
      // Final stretch: the cursor is past the last event, or the next event is the finish on the
      // last lap.
      if (eventCursor >= trackEvents[levelIndex].length || trackEvents[levelIndex][eventCursor][0] == 6 && lapIndex == lapCount - 1) {
        laneFlag[lane] = 1;
      }

      // rivals keep pace when far behind a leading player and wait when far ahead of a trailing one
      if (lane != 0) {
        // A leadGap below -120 means the player leads the nearest rival by more than 120 pixels,
        // so rivals move at least at the player's speed. When the player is last with the nearest
        // rival 252 or more pixels ahead, rivals do not move at all.
        if (leadGap < -120) {
          if (laneVelocity[0] > laneVelocity[lane]) {
            lanePos[lane] += laneVelocity[0];
          } else {
            lanePos[lane] += laneVelocity[lane];
          }
        } else if (leadGap < 63 * 4) {
          lanePos[lane] += laneVelocity[lane];
        }
      } else {
        lanePos[lane] += laneVelocity[lane];
      }

      // Depth moves by laneAccel and is clamped to 4752 at the bottom. The top test adds cameraY,
      // which is non-zero only while lane 0 is off the ground, and always resets the value to
      // 2960.
      laneY[lane] += laneAccel[lane];
      if (laneY[lane] > 297 * 16) {
        laneY[lane] = 297 * 16;
      }

      if (laneY[lane] < cameraY + 185 * 16) {
        laneY[lane] = 185 * 16;
      }

      // Per-lane state machine. Transitions are written to nextLaneState and take effect at the
      // end of this lane's step.
      switch (laneState[lane]) {
        case 0:
          if (laneVelocity[lane] > 0)
            nextLaneState[lane] = 1;
          laneMotion[0][lane] = laneMotion[2][lane] = 0;
          break;

        case 1:
          // Run animation speed scales with velocity. At 453, 12000 * 453 / 516 = 10534, which
          // passes 8000 every frame. At 200 the step is 4651, so the frame changes every second
          // update. The remainder is dropped on each change.
          stepDelta = 1500 * 8 * laneVelocity[lane] / trackBounds[1];
          laneTimer[lane] += stepDelta;
          if (laneTimer[lane] >= 100 * 80) {
            ++animFrame[lane];
            laneTimer[lane] = 0;
            if (animFrame[lane] > runFrames[laneState[lane]].length - 1)
              animFrame[lane] = 0;
          }

          if (laneVelocity[lane] == 0) {
            nextLaneState[lane] = 0;
          }
          break;
        case 2:
          // Airborne: gravity adds 30 to vertical speed, and height grows by 3 times the speed.
          // The frame follows the speed: fast rising shows frame 0, near the apex frame 2, falling
          // frames 4 and 5.
          laneMotion[0][lane] += 30;
          laneMotion[1][lane] += laneMotion[0][lane] * 30 / 10;
          if (laneMotion[0][lane] < -30 * 3)
            animFrame[lane] = 0;
          else if (laneMotion[0][lane] < -20 * 3)
            animFrame[lane] = 1;
          else if (laneMotion[0][lane] < 10 * 3)
            animFrame[lane] = 2;
          else if (laneMotion[0][lane] > 30 * 3)
            animFrame[lane] = 5;
          else if (laneMotion[0][lane] > 10 * 3)
            animFrame[lane] = 4;
          else if (laneMotion[0][lane] > 0) {
            animFrame[lane] = 3;
          }

          // The lane lands once height goes past 0 and runs again.
          if (laneMotion[1][lane] > 0) {
            ++animFrame[lane];
            laneMotion[1][lane] = 0;
            nextLaneState[lane] = 1;
          }
          break;
        // Thrown back after a crash: same gravity, but height is advanced twice per frame, so the
        // fall is faster. From speed -86 the lane peaks at -492 and lands after five frames.
        case 3:
          laneMotion[0][lane] += 30;
          laneMotion[1][lane] += laneMotion[0][lane] * 30 / 10;
          if (laneMotion[0][lane] < 0) {
            animFrame[lane] = 0;
          } else {
            animFrame[lane] = 1;
          }

          laneMotion[1][lane] += laneMotion[0][lane] * 30 / 10;
          if (laneMotion[1][lane] > 0) {
            laneMotion[1][lane] = 0;
            laneVelocity[lane] = 0;
            nextLaneState[lane] = 4;
            // When no lives are left the lane drops out, and for the player this starts the loss
            // phase.
            if (lives[lane] < 1) {
              nextLaneState[lane] = 6;
              if (lane == 0) {
                setPhase(5);
              }
            }
          }
          break;
        case 4:
          // Recovery plays the six frames of runFrames row 4, one per update, then the lane stands
          // with speed 453 / 4 = 113.
          ++animFrame[lane];
          if (animFrame[lane] > runFrames[laneState[lane]].length - 1) {
            nextLaneState[lane] = 0;
            laneVelocity[lane] = (short) (trackBounds[0] / 4);
            laneMotion[2][lane] = 0;
            laneMotion[0][lane] = 0;
            laneMotion[1][lane] = 0;
          }
          break;
        case 5:
          // Thrown back with no lives left: it lands the same way as state 3, then the lane is
          // out; for the player this starts the loss phase.
          laneMotion[0][lane] += 30;
          laneMotion[1][lane] += laneMotion[0][lane] * 30 / 10;
          if (laneMotion[0][lane] < 0) {
            animFrame[lane] = 0;
          } else {
            animFrame[lane] = 1;
          }

          laneMotion[1][lane] += laneMotion[0][lane] * 30 / 10;
          if (laneMotion[1][lane] > 0) {
            laneMotion[1][lane] = 0;
            laneVelocity[lane] = 0;
            nextLaneState[lane] = 6;
            if (lane == 0) {
              setPhase(5);
            }
          }
          break;
        default:
          break;
      }

      // Lane 0 reads player input and, while standing or running in phases 3 and 4, gains 24 per
      // frame up to its cap. The other lanes run updateLaneAi.
      if (lane == 0) {
        handlePlayerInput();
        if ((phase == 3 || phase == 4) && (laneState[0] == 0 || laneState[0] == 1)) {
          if (laneVelocity[0] <= trackBounds[laneFlag[0]]) {
            laneVelocity[0] += trackStep;
          }
          if (laneVelocity[0] > trackBounds[laneFlag[0]]) {
            laneVelocity[0] = trackBounds[laneFlag[0]];
          }
        }
      } else {
        updateLaneAi(lane);
      }

      // Checks every event from eventCursor up to 290 pixels past the camera's left edge, and the
      // second type 409 units further on. checkEvent itself limits hits to runners within the cap
      // distance.
      if (eventCursor < trackEvents[levelIndex].length) {
        for (int index = eventCursor; index < trackEvents[levelIndex].length && eventPositions[levelIndex][index] >> 4 <= (scrollX >> 4) + 240 + 200 / 4; index++) {
          checkEvent(lane, trackEvents[levelIndex][index][0], eventPositions[levelIndex][index], trackEvents[levelIndex][index][2], index);
          if (trackEvents[levelIndex][index][1] != 0) {
            checkEvent(lane, trackEvents[levelIndex][index][1], eventPositions[levelIndex][index] + 519 - 110, trackEvents[levelIndex][index][2], index);
          }
        }

        // eventCursor advances by at most one per lane step, once its event is 1200 units (75
        // pixels) behind the camera.
        if (eventPositions[levelIndex][eventCursor] < scrollX - 300 * 4) {
          ++eventCursor;
        }
      }

      // Friction while racing or finished: a running lane loses 12 per frame. A rival above 453
      // that is ahead of the player loses 12 + speed / 180 instead, for example 14 at 516.
      if (phase == 3 || phase == 4) {
        if (laneVelocity[lane] < 0) {
          laneVelocity[lane] = 0;
        }

        if (laneState[lane] == 1 && laneVelocity[lane] > 0) {
          if (lane != 0) {
            if (laneVelocity[lane] > trackBounds[0] && lanePos[lane] > lanePos[0]) {
              laneVelocity[lane] -= 12 + laneVelocity[lane] / 180;
            } else {
              laneVelocity[lane] -= 12;
            }
          } else {
            laneVelocity[lane] -= 12;
          }
        }
      } else if (phase == 5) {
        // Out of lives: lanes slow by 12 per frame until they are at about 172, a third of the top
        // cap, or below.
        if (laneVelocity[lane] > trackBounds[1] / 3) {
          laneVelocity[lane] -= 12;
        }
      }

      // Depth speed decays by 63 toward 0 per frame. A single upward press sets -129, which decays
      // to -66 in the same frame, then to -3, then to 0, moving the lane 69 units, about 4 pixels.
      if (laneAccel[lane] > 0) {
        laneAccel[lane] -= 63;
        if (laneAccel[lane] < 0) {
          laneAccel[lane] = 0;
        }
      }

      if (laneAccel[lane] < 0) {
        laneAccel[lane] += 63;
        if (laneAccel[lane] > 0) {
          laneAccel[lane] = 0;
        }
      }

      // Final speed clamp at 516 for every lane.
      if (laneVelocity[lane] > trackBounds[1]) {
        laneVelocity[lane] = trackBounds[1];
      }

      // A state change resets the animation frame and the height, so a new state always starts
      // from frame 0 on the ground.
      if (laneState[lane] != nextLaneState[lane]) {
        laneState[lane] = nextLaneState[lane];
        animFrame[lane] = 0;
        laneMotion[1][lane] = 0;
      }
    }

    // Placing is recounted during the countdown and the race. In phase 4 it is recounted only on
    // the frame on which checkEvent called setPhase(4), because updatePhase has already raised
    // phaseTimer above 0 on every other frame; the result is frozen at the finish.
    if (phase == 2 || phase == 3 || phase == 4 && phaseTimer == 0) {
      for (int lane = 0; lane < laneCount; ++lane) {
        if (lane == 0) {
          placing = 1;
          activeCount = laneCount;
        }

        if (lives[lane] > 0) {
          if (lanePos[lane] > lanePos[0]) {
            ++placing;
          }
        } else if (lane != 0) {
          --activeCount;
        }
      }
    }

  }

  /**
   * Applies one event to one lane when the runner is within its speed cap of pos. It handles the
   * finish and lap wrap, a miss penalty for a lane in the wrong half, slowing on types 4 and 5,
   * and crashes when running into other types or jumping too low over them. eventIndex keeps a
   * repeat hit from counting twice.
   */
  private static void checkEvent(int lane, int type, int pos, int flag, int eventIndex) {
    if (Math.abs(lanePos[lane] - pos) <= trackBounds[laneFlag[lane]]) {
      // Crossing the finish clears the lane's last-hit index, since event indexes restart on the
      // next lap.
      if (type == 6)
        hitLane[lane] = 0;
      if (type == 6 && lane == 0)
        if (lapIndex < lapCount - 1) {
          // wrap everything back to the start line for the next lap
          scrollBase = scrollX;
          // Lap wrap: scrollX and every lanePos move back by the lap length (finish minus start
          // line), which keeps all relative positions. The next three lines set prevScrollX to
          // scrollX + laneVelocity[0], so the next frame's camera step continues from the shifted
          // position.
          scrollX -= pos - eventPositions[0][0];
          scrollX += laneVelocity[0];
          prevScrollX = scrollX;
          scrollX -= laneVelocity[0];

          for (int slot = 0; slot < laneCount; ++slot) {
            lanePos[slot] -= pos - eventPositions[0][0];
          }

          eventCursor = 0;
          drawCursor = 1;
          ++lapIndex;
        } else if (phase != 4) {
          setPhase(4);
        }
      if (type == 7 || type == 6) {
        return;
      }
      // A lane outside the half the event requires is penalised once, as it passes the event. Only
      // the player loses a life, and the missed-event text is shown.
      if (!(flag == 1 || flag == 0 && laneY[lane] < 3856 || flag == 2 && laneY[lane] > 3856)) {
        if (hitLane[lane] < eventIndex && lanePos[lane] > pos) {
          hitLane[lane] = (byte) eventIndex;
          if (lane == 0) {
            --lives[lane];
            penaltyTimer = 30;
            showPenalty = true;
            if (lives[0] < 1) {
              setPhase(5);
            }
          }
        }
      } else {
        // Running into the event: types 4 and 5 only take an eighth of the speed per frame in
        // range (453 drops to 397); any other type crashes the lane.
        if (laneState[lane] == 1) {
          if (type == 4 || type == 5) {
            laneVelocity[lane] -= laneVelocity[lane] / 8;
            return;
          }

          if (lane == 0) {
            --lives[lane];
            penaltyTimer = 30;
            showPenalty = false;
            GameCanvas.playSound(4, 1);
            GameCanvas.vibrate();
          }

          // Crash: the lane is thrown back with vertical speed -86 and forward speed 258. It goes
          // to state 5 if that was the last life, otherwise to state 3.
          nextLaneState[lane] = lives[lane] <= 0 ? (byte) 5 : (byte) 3;
          laneMotion[2][lane] = 0;
          laneMotion[0][lane] = -86;
          laneVelocity[lane] = 258;
          hitLane[lane] = (byte) eventIndex;
          return;
        }

        // a jumping lane crashes unless its height is past jumpHeights[type], so types 1, 2 and 3
        // need more than 64, 194 and 323 subunits.
        if (laneState[lane] == 2 && type != 4 && type != 5 && laneMotion[1][lane] > -jumpHeights[type]) {
          if (lane == 0) {
            --lives[lane];
            penaltyTimer = 30;
            showPenalty = false;
            GameCanvas.playSound(4, 1);
            GameCanvas.vibrate();
          }

          nextLaneState[lane] = lives[lane] <= 0 ? (byte) 5 : (byte) 3;
          laneMotion[2][lane] = 0;
          laneMotion[0][lane] = -86;
          laneVelocity[lane] = 258;
          hitLane[lane] = (byte) eventIndex;
        }
      }
    }
  }

  /**
   * Draws the current stage, then the fade overlays. Nothing is drawn on the first call after
   * painted was cleared.
   */
  public final void paint(Graphics g) {
    if (painted) {
      switch (stage) {
        case 1:
          // Intro screen: title, map, the route between the two trackLayout markers, and the level
          // text in a panel. With a menu open, only a black menu box is drawn.
          if (subState == 0) {
            Hud.drawSprite(12, 0, 0, 0);
            if (levelIndex == levelSpriteIds.length - 1) {
              Hud.drawText(g, 0, Main.texts[stringBase + 104 + carType] + Main.texts[stringBase + 74] + " - " + Main.texts[15], 120, 14, 0, 17);
            } else {
              Hud.drawText(g, 0, Main.texts[stringBase + 74] + (levelIndex + 1) + " - " + Main.texts[stringBase + 65 + carType], 120, 14, 0, 17);
            }

            Hud.drawSprite(levelSprites[levelIndex][1], 0, 10 * 3, 0);
            // The route is drawn with a Bresenham line, which steps along the longer axis and
            // carries an error term for the other. Dots are placed on every third step, and none
            // are drawn on level 0.
            short startX = this.trackLayout[levelIndex][2];
            short endX = this.trackLayout[levelIndex][4];
            short startY = this.trackLayout[levelIndex][3];
            short endY = this.trackLayout[levelIndex][5];
            int dx = endX - startX;
            int dy = endY - startY;
            int y = startY;
            int x = startX;
            int error = 0;
            int stepX = 1;
            int stepY = 1;
            if (dx < 0) {
              stepX = -1;
              dx = -dx;
            }

            if (endY < startY) {
              stepY = -1;
              dy = -dy;
            }

            // dotted route between the two map markers, with a pulsing colour
            if (dx > dy) {
              for (int i = 0; i < dx; ++i) {
                int shade;
                // Colour wave: shade = ((tick * 5 + dx - i) * 10) % 510. Values of 255 and up fade
                // from white back to red; lower values are plain red, so a pale band travels along
                // the route. Example: tick 0, dx 100 and i 74 give 260, which is colour (255, 250,
                // 250).
                if ((shade = ((tick * 5 + dx - i) * 10) % (255 << 1)) > 255 - 1) {
                  g.setColor(255, 510 - shade, 510 - shade);
                } else {
                  g.setColor(255, 0, 0);
                }

                if (i % 3 == 0 && levelIndex != 0) {
                  g.fillRect(startX + i * stepX, y + 10 * 3, 2, 2);
                }

                error += dy;
                if (error << 1 >= dx) {
                  y += stepY;
                  error -= dx;
                }
              }
            } else {
              for (int i = 0; i <= dy; ++i) {
                int shade;
                if ((shade = ((tick * 5 + dy - i) * 10) % (255 << 1)) > 255 - 1) {
                  g.setColor(255, (255 << 1) - shade, (255 << 1) - shade);
                } else {
                  g.setColor(255, 0, 0);
                }

                if (i % 3 == 0 && levelIndex != 0) {
                  g.fillRect(x, startY + i * stepY + 10 * 3, 2, 2);
                }

                error += dx;
                if (error << 1 >= dy) {
                  x += stepX;
                  error -= dy;
                }
              }
            }

            // Three overlapping rectangles form a small plus-shaped blob on the end point.
            g.fillRect(trackLayout[levelIndex][4] - 2, trackLayout[levelIndex][5] + 10 * 3 - 2, 5, 5);
            g.fillRect(trackLayout[levelIndex][4] - 1, trackLayout[levelIndex][5] + 10 * 3 - 3, 3, 7);
            g.fillRect(trackLayout[levelIndex][4] - 3, trackLayout[levelIndex][5] + 10 * 3 - 1, 7, 3);
            // The marker lower on screen is drawn last, so it overlaps the other.
            if (trackLayout[levelIndex][3] > trackLayout[levelIndex][5]) {
              Hud.drawSprite(this.trackLayout[levelIndex][1], this.trackLayout[levelIndex][4], this.trackLayout[levelIndex][5] + 10 * 3, 0);
              Hud.drawSprite(this.trackLayout[levelIndex][0], this.trackLayout[levelIndex][2], this.trackLayout[levelIndex][3] + 10 * 3, 0);
            } else {
              Hud.drawSprite(this.trackLayout[levelIndex][0], this.trackLayout[levelIndex][2], this.trackLayout[levelIndex][3] + 10 * 3, 0);
              Hud.drawSprite(this.trackLayout[levelIndex][1], this.trackLayout[levelIndex][4], this.trackLayout[levelIndex][5] + 10 * 3, 0);
            }

            // The panel runs from just below the map sprite down to 15 pixels above the bottom of
            // the screen.
            int textTop = 10 * 3 + (Hud.spriteMetrics[levelSprites[levelIndex][1]][4] + 7);
            int textHeight = 99 * 3 - (textTop + 15);
            Menu.drawPanel(g, textTop, textHeight);
            // After tick 24 the last drawLines argument grows by 2 per frame. Before that it is 0,
            // and textY is centred in the panel from Hud.lineCount.
            if (tick - 24 > 0) {
              Hud.drawLines(g, 1, levelTitles[levelIndex], 7, textY, 144, 14, 0, (tick - 24) * 2);
            } else {
              Hud.drawLines(g, 1, levelTitles[levelIndex], 7, textY, 144, 14, 0, 0);
              textY = textTop + textHeight / 2 - Hud.lineCount * 14 / 2;
            }

            int iconY = 99 * 3 - Hud.spriteMetrics[187][4];
            int iconX = 240 - Hud.spriteMetrics[187][3];
            Hud.drawSprite(187, iconX, iconY, 0);
            // Blink overlay shown for 4 frames out of every 40.
            if (tick % 40 < 4) {
              Hud.drawSprite(188, iconX, iconY, 0);
            }
          } else {
            g.setColor(0);
            g.fillRect(0, 74, 240, 124);
            g.setColor(143, 194, 104);
            g.fillRect(0, 74, 240, 1);
            g.fillRect(0, 198, 240, 1);
            Menu.draw(g);
          }
          break;
        case 2:
          // Stats screen: rows appear one per frame from tick 4, so the table builds up line by
          // line.
          if (subState == 0) {
            Hud.drawSprite(12, 0, 0, 0);
            if (tick > 2) {
              Hud.drawSprite(levelSpriteIds[levelIndex], 120 - Hud.spriteMetrics[levelSpriteIds[levelIndex]][3] / 2, 22 * 3, 0);
            }

            if (levelIndex == levelSpriteIds.length - 1) {
              Hud.drawText(g, 0, Main.texts[stringBase + 104 + carType] + Main.texts[stringBase + 74] + " - " + Main.texts[15], 120, 14, 0, 17);
            } else {
              Hud.drawText(g, 0, Main.texts[stringBase + 74] + (levelIndex + 1) + " - " + Main.texts[stringBase + 65 + carType], 120, 14, 0, 17);
            }

            int rowY = 22 * 3 + Hud.spriteMetrics[levelSpriteIds[levelIndex]][4];

            for (int x = 0; x < 240; x += Hud.spriteMetrics[9][3]) {
              for (int row = 0; row < 2; ++row) {
                Hud.drawSprite(9, x, rowY + 22 - Hud.spriteMetrics[9][4] / 8 + Hud.spriteMetrics[9][4] * row, 0);
              }
            }

            // The labels use texts 61, 63 and 64; 62 is skipped.
            for (int i = 0; i < 3; ++i) {
              if (i < 1) {
                if (tick > 3 + i) {
                  Hud.drawText(g, 0, Main.texts[stringBase + 61 + i], 30, rowY + 22 * (i + 1), 0, 4);
                }
              } else if (tick > 3 + i) {
                Hud.drawText(g, 0, Main.texts[stringBase + 61 + i + 1], 30, rowY + 22 * (i + 1), 0, 4);
              }
            }

            if (tick > 3) {
              rowY += 22;
              Hud.drawText(g, 0, Main.texts[stringBase + 106 + variant], 210, rowY, 0, 6);
            }

            // Obstacle count and distance are stored per lap, so both are multiplied by lapCount
            // to give the total, for example 6 per lap over 2 laps gives 12.
            if (tick > 4) {
              rowY += 22;
              Hud.drawText(g, 0, String.valueOf(obstacleCount * lapCount), 210, rowY, 0, 6);
            }

            if (tick > 5) {
              rowY += 22;
              Hud.drawText(g, 0, lapDistance * lapCount + Main.texts[5] + Main.texts[25], 210, rowY, 0, 6);
            }
          } else {
            g.setColor(0);
            g.fillRect(0, 74, 240, 124);
            g.setColor(143, 194, 104);
            g.fillRect(0, 74, 240, 1);
            g.fillRect(0, 198, 240, 1);
            Menu.draw(g);
          }
          break;
        case 3:
          drawTrack(g);
          break;
        case 4: // fall through
        case 5: {
          // At tick 10 the title and message are drawn once to fix textY from Hud.lineCount,
          // centring the message on row 202.
          if (tick == 10) {
            Hud.drawLines(g, 0, finishTitle[0], 0, 0, 240, 37, 0, 1);
            Hud.drawLines(g, 1, titleText, 12, textY, 240 - Hud.spriteMetrics[187][3], 14, 16, 0);
            textY = 202 - Hud.lineCount * 14 / 2;
          }

          int bannerY = 0;
          // The banner slides up from the bottom at 29 pixels per frame, from row 297 to row 36 at
          // tick 9.
          if (tick < 10) {
            bannerY = 297 - 29 * tick;
          }

          Hud.drawSprite(23, 0, bannerY, 0);
          if (stage == 4) {
            Hud.drawSprite(levelIndex == levelIds.length - 1 ? 24 : 22, 2, bannerY + 20, 0);
          }

          if (tick < 10) {
            break;
          }

          // Ticks 10 to 29: an animated sprite runs right at 24 pixels per frame from x -120,
          // trailing a line on row 202.
          if (tick < 30) {
            Hud.drawSprite(174 + tick / 2 % 4, 24 * (tick - 10) - 120, 202, 0);
            g.setColor(31, 37, 22);
            g.fillRect(0, 202, 24 * (tick - 10) - 120, 1);
            g.setColor(143, 194, 104);
            g.fillRect(0, 201, 24 * (tick - 10) - 120, 1);
            g.fillRect(0, 203, 24 * (tick - 10) - 120, 1);
            break;
          }

          if (tick < 40) {
            // Ticks 30 to 39: the panel opens around row 202 until it is 148 pixels tall, growing
            // evenly above and below.
            Menu.drawPanel(g, 202 - 148 * (tick - 30) / 10 / 2, 1 + 148 * (tick - 30) / 10);
            break;
          }

          // Until handleInput sets tick past 99999999, the message is shown and the icon slides in
          // from the right, closing a third of the remaining gap each frame; lanePos[0] holds its
          // x here.
          if (tick <= 99999999) {
            Menu.drawPanel(g, 128, 148);
            Hud.drawLines(g, 1, titleText, 12, textY, 240 - Hud.spriteMetrics[187][3], 14, 16, (tick - 40) * 2);
            int iconY = 276 - Hud.spriteMetrics[187][4] - 1;
            int targetX = 240 - Hud.spriteMetrics[187][3];
            int startX = 240 + Hud.spriteMetrics[187][3];
            if (tick == 40) {
              lanePos[0] = startX;
            }

            if (tick > 40) {
              lanePos[0] += (targetX - lanePos[0]) / 3;
            }

            Hud.drawSprite(187, lanePos[0] - 2, iconY, 0);
            int labelSprite;
            if (stage == 5) {
              labelSprite = 192;
            } else {
              Hud.drawSprite(189, lanePos[0] - 2, iconY, 0);
              labelSprite = 190;
            }
            Hud.drawSprite(labelSprite, lanePos[0] - 2, iconY, 0);
            break;
          }

          if (stage == 5) {
            Menu.draw(g);
          }
          break;
        }
        case 6:
          g.setColor(130, 151, 76);
          g.fillRect(0, 0, 240, 99 * 3);
          Hud.drawSprite(27, 0, 0, tick < 50 ? 0 : 1);

          for (int i = 0; i < 2; ++i) {
            Hud.addParticle(120 + GameCanvas.random.nextInt() % 120, -20 + GameCanvas.random.nextInt() % 15, (byte) (GameCanvas.random.nextInt() % 2), (byte) 5, (byte) 0, (byte) 0, (byte) 2, (byte) 2, (byte) 64,
                (100 + Math.abs(GameCanvas.random.nextInt() % (255 - 100)) << 16) + (100 + Math.abs(GameCanvas.random.nextInt() % (255 - 100)) << 8) + (100 + Math.abs(GameCanvas.random.nextInt() % (255 - 100))));
          }

          Hud.drawLayer(g, 1);
          // Once tick passes 50, the text starts at row 297 and rises by one row per tick.
          if (tick++ > 50)
            Hud.drawLines(g, 0, finishTitle[0], 24, 99 * 3 - (tick - 50), 16 * 12, 37, 0, -1);
          break;
        default:
          break;
      }

      // Fade-in bands: each of the six 49-pixel strips is covered from its top by 49 - 3 *
      // fadeTimer + 4 * i pixels, so lower strips clear later.
      if (fadeTimer > 0) {
        g.setColor(0);
        for (int i = 0; i < 6; ++i) {
          g.fillRect(0, 49 * i, 240, 49 - fadeTimer * 3 + i * 4);
        }
      }

      // Fade-out bands grow by 3 pixels per frame, each strip staying 4 pixels ahead of the one
      // above it.
      if (transitionTimer > 0) {
        g.setColor(0);
        for (int i = 0; i < 6; ++i) {
          g.fillRect(0, 49 * i, 240, transitionTimer * 3 + i * 4);
        }
      }

    }

    painted = true;
  }

  /**
   * Draws the race: backdrop layers with parallax from worldX, the track events, shadows and
   * runners in depth order, then the HUD (progress, lives, speed, placing, charge gauge,
   * next-event marker) and the phase overlays.
   */
  private void drawTrack(Graphics g) {
    // The backdrop position in pixels includes scrollBase, so it keeps moving across the lap wrap;
    // the track itself uses scrollX alone.
    int worldX = scrollX + scrollBase >> 4;
    int cameraOffset = cameraY >> 4;
    // Pause menu: the box is drawn first. While subState is 1 or 2 the race is drawn over it; from
    // 3 on, only the box is redrawn.
    if (subState > 0) {
      g.setColor(0);
      g.fillRect(0, 74, 240, 168);
      g.setColor(143, 194, 104);
      g.fillRect(0, 74, 240, 1);
      g.fillRect(0, 242, 240, 1);
      Menu.draw(g);
      if (subState > 2) {
        return;
      }
    }

    // Sky band colour chosen by sky id 17 to 20.
    g.setColor(skyColors[trackInfo[levelIndex][0] - 17]);
    g.fillRect(0, 99, 240, 74);

    // The sky scrolls at a tenth of the ground speed and repeats every 240 pixels, so it is drawn
    // twice to cover the wrap.
    int skyScroll = worldX / 10 % 240;
    int skyY = cameraOffset * 2 / 3 - 2 * 3;
    Hud.drawSprite(trackInfo[levelIndex][0] + 74, -skyScroll, skyY, 0);
    Hud.drawSprite(trackInfo[levelIndex][0] + 74, -skyScroll + 240, skyY, 0);
    short groundSprite = carSpriteTable[spriteSet][0];
    // Hills scroll at a fifth of the ground speed over a 480-pixel cycle of two alternating
    // sprites, drawn four copies wide.
    int hillScroll = worldX / 5 % (240 << 1);
    Hud.drawSprite(carSprites[carType][3], 0 - hillScroll, 99 * 3 - Hud.spriteMetrics[groundSprite][4] + cameraOffset, 0);
    Hud.drawSprite(carSprites[carType][1], 240 - hillScroll, 99 * 3 - Hud.spriteMetrics[groundSprite][4] + cameraOffset, 0);
    Hud.drawSprite(carSprites[carType][3], 240 * 2 - hillScroll, 99 * 3 - Hud.spriteMetrics[groundSprite][4] + cameraOffset, 0);
    Hud.drawSprite(carSprites[carType][1], 240 * 3 - hillScroll, 99 * 3 - Hud.spriteMetrics[groundSprite][4] + cameraOffset, 0);

    // Ground tiles move at full speed; four tiles cover the 240-pixel width when tileWidth is at
    // least 60.
    for (int i = 0; i < 4; ++i) {
      Hud.drawSprite(groundSprite, 0 - worldX % tileWidth + i * tileWidth, 99 * 3 + cameraOffset, 0);
    }

    // Traffic moves at half speed. Once it is 150 pixels past the left edge, it respawns 241 to
    // 719 pixels ahead of the screen's left edge.
    Hud.drawSprite(trafficSprites[trafficLanes[carType][trafficVariant]][1], trafficX - worldX / 2, 99 * 3 - Hud.spriteMetrics[groundSprite][4] + cameraOffset, 0);
    if (trafficX - worldX / 2 < -50 * 3) {
      trafficX = worldX / 2 + 240 + 240 + GameCanvas.random.nextInt() % 240;
      trafficVariant = 0;
      if (GameCanvas.random.nextInt() % 6 < 2) {
        trafficVariant = 1;
      }
    }

    if (levelType == 0) {
      for (int i = 0; i < 4; ++i) {
        // The track strip follows scrollX only, so the lap wrap shifts it along with the runners.
        Hud.drawSprite(97, -((scrollX >> 4) % tileWidth) + i * tileWidth, 143 + cameraOffset, 0);
      }
    }

    // First event pass, drawn under the shadows: type-5 second items, type-4 items, the start line
    // on the first lap and the finish line on the last.
    if (eventCursor < trackEvents[levelIndex].length) {
      for (int index = eventCursor; index < trackEvents[levelIndex].length && eventPositions[levelIndex][index] >> 4 <= (scrollX >> 4) + 240 + 200 / 4; index++) {
        if (trackEvents[levelIndex][index][1] == 5) {
          currentSprite = carSpriteTable[spriteSet][trackEvents[levelIndex][index][1]];
          drawEvents(index, (eventPositions[levelIndex][index] - scrollX + 519 - 110) >> 4);
        }

        if (trackEvents[levelIndex][index][0] == 4) {
          currentSprite = carSpriteTable[spriteSet][trackEvents[levelIndex][index][0]];
          drawEvents(index, (eventPositions[levelIndex][index] - scrollX) >> 4);
        } else if (trackEvents[levelIndex][index][0] == 7 && lapIndex == 0 || trackEvents[levelIndex][index][0] == 6 && lapIndex == lapCount - 1) {
          g.setColor(16777215);
          g.fillRect((eventPositions[levelIndex][index] - scrollX) >> 4, (185 * 16 + cameraY) >> 4, 3, tileWidth);
          Hud.drawSprite(20, (eventPositions[levelIndex][index] - scrollX) >> 4, (185 * 16 + cameraY) >> 4, 0);
        }
      }
    }

    // Shadows stay on the ground row without the height offset, so they separate from the runner
    // during a jump.
    for (int lane = 0; lane < laneCount; ++lane) {
      Hud.drawSprite(shadowFrames[laneState[lane]][animFrame[lane]], (lanePos[lane] - scrollX) >> 4, (laneY[lane] + cameraY) >> 4, 0);
    }

    // Second pass, drawn over the shadows but under the runners: primary types below 4, and second
    // types other than 0 and 5.
    if (eventCursor < trackEvents[levelIndex].length) {
      for (int index = eventCursor; index < trackEvents[levelIndex].length && eventPositions[levelIndex][index] >> 4 <= (scrollX >> 4) + 240 + 200 / 4; index++) {
        if (trackEvents[levelIndex][index][0] < 4) {
          currentSprite = carSpriteTable[spriteSet][trackEvents[levelIndex][index][0]];
          drawEvents(index, (eventPositions[levelIndex][index] - scrollX) >> 4);
        }

        if (trackEvents[levelIndex][index][1] != 5 && trackEvents[levelIndex][index][1] != 0) {
          currentSprite = carSpriteTable[spriteSet][trackEvents[levelIndex][index][1]];
          drawEvents(index, (eventPositions[levelIndex][index] - scrollX + 519 - 110) >> 4);
        }
      }
    }

    // The keys are refreshed from each lane's current laneY. The slot order from the previous
    // frame is kept, so each frame's passes start from it.
    for (int i = 0; i < laneCount; ++i) {
      rankOrder[0][i] = laneY[rankOrder[1][i]];
    }

    // sort lanes by depth so nearer runners are drawn last
    for (int pass = 0; pass < laneCount - 1; ++pass) {
      // Swapping whenever a slot's key is smaller than the next one pushes small laneY values
      // toward the end, so slot 0 tends to hold the lane nearest the bottom.
      for (int j = 0; j + pass < laneCount - 1; ++j) {
        if (rankOrder[0][j + pass] < rankOrder[0][j + pass + 1]) {
          int swap = rankOrder[0][j + pass];
          rankOrder[0][j + pass] = rankOrder[0][j + pass + 1];
          rankOrder[0][j + pass + 1] = swap;
          swap = rankOrder[1][j + pass];
          rankOrder[1][j + pass] = rankOrder[1][j + pass + 1];
          rankOrder[1][j + pass + 1] = swap;
        }
      }
    }

    // Slots are drawn from the last one backward, so lanes nearer the bottom of the screen are
    // drawn later and overlap the others.
    for (int i = laneCount - 1; i >= 0; --i) {
      int lane = rankOrder[1][i];
      if (lane == 0) {
        Hud.drawSprite(runFrames[laneState[lane]][animFrame[lane]], (lanePos[lane] - scrollX) >> 4, (laneY[lane] + cameraY + laneMotion[1][lane]) >> 4, 0);
        Hud.drawSprite(riderFrames[laneState[lane]][animFrame[lane]], (lanePos[lane] - scrollX) >> 4, (laneY[lane] + cameraY + laneMotion[1][lane]) >> 4, 0);
      } else {
        // Rivals pass 1 + lane % 2 as the last drawSprite argument, alternating between
        // neighbouring lanes; the player passes 0.
        Hud.drawSprite(runFrames[laneState[lane]][animFrame[lane]], (lanePos[lane] - scrollX) >> 4, (laneY[lane] + cameraY + laneMotion[1][lane]) >> 4, 1 + lane % 2);
        Hud.drawSprite(riderFrames[laneState[lane]][animFrame[lane]], (lanePos[lane] - scrollX) >> 4, (laneY[lane] + cameraY + laneMotion[1][lane]) >> 4, 1 + lane % 2);
      }
    }

    // progress bar
    g.setColor(0);
    g.fillRect(18, 13, 162, 18);
    g.setColor(230, 180, 24);
    if (phase == 4) {
      g.fillRect(18, 13, 162, 18);
    } else {
      // Bar width adds the fraction of this lap to the laps already done. Example: a lane at 64719
      // of 129438 on lap index 1 gives 64719 * 162 / 129438 = 81, divided by 2 is 40, plus 81
      // gives 121 pixels.
      g.fillRect(18, 13, lanePos[0] * 162 / trackLength / lapCount + 162 / lapCount * lapIndex, 18);
    }

    Hud.drawSprite(98, 4, 2, 0);
    Hud.drawSprite(158, 4, 41, 0);

    int life;
    // One icon per life from x 146, 26 pixels apart. After a loss, the next slot blinks while
    // penaltyTimer runs.
    for (life = 0; life < lives[0]; ++life) {
      Hud.drawSprite(84, 146 + 26 * life, 35, 0);
    }

    // The icon is visible when penaltyTimer % 10 is above 2. The message is shown only while
    // racing and not at the finish, and text 114 is added for a missed event.
    if (penaltyTimer > 0) {
      if (penaltyTimer % 10 > 2) {
        Hud.drawSprite(84, 146 + 26 * life, 35, 0);
        if (trackEvents[levelIndex][eventCursor][0] != 6 && phase == 3) {
          Hud.drawText(g, 0, Main.texts[stringBase + 105], 120, 136, 0, 9);
          if (showPenalty) {
            Hud.drawText(g, 0, Main.texts[stringBase + 114], 120, 136, 0, 5);
          }
        }
      }

      --penaltyTimer;
    }

    // speed meter
    for (int i = 0; i < laneVelocity[0] * 125 / trackBounds[1] && 5 + i < 125; i += 7) {
      // Bars are drawn every 7 pixels up to speed * 125 / 516; at 453 that is 109, giving 16 bars.
      // Their colour shifts from yellow toward red.
      g.setColor(200 + i / 4, 250 - i * 2, 0);
      g.fillRect(5 + i + 1, 43, 6, 8);
    }

    // White box over the top of the meter. trackSpan scales to 63 * 125 / 516 = 15, so the box
    // spans x 111 to 132 on the last lap before the finish event, and x 118 to 132 on earlier
    // laps. It is hidden once the race is finished.
    if (phase != 4) {
      if (lapIndex == lapCount - 1) {
        if (trackEvents[levelIndex][eventCursor][0] != 6) {
          g.setColor(255, 255, 255);
          g.fillRect(130 - trackSpan * 125 / trackBounds[1] + 1 - 5, 42, trackSpan * 125 / trackBounds[1] + 6, 10);
        }
      } else {
        g.setColor(255, 255, 255);
        g.fillRect(130 - trackSpan * 125 / trackBounds[1] + 1 - 5 + 7, 42, trackSpan * 125 / trackBounds[1] + 6 - 7, 10);
      }
    }

    Hud.drawText(g, 0, placing + "/" + laneCount, 219, 15, 0, 1);
    // The jump charge gauge is shown when the charge is above 15. Its colour steps up above 53 and
    // again at the 107 maximum, and the fill is charge / 107 of the gauge sprite's height.
    if (laneMotion[2][0] > 15) {
      g.setColor(16772608);
      if (laneMotion[2][0] > 53) {
        g.setColor(16755200);
      }

      if (laneMotion[2][0] == 107) {
        g.setColor(16711680);
      }

      int gaugeX = 240 - gaugeWidth - gaugeWidth / 3 + 1 + Hud.spriteMetrics[152][3];
      int fill = (Hud.spriteMetrics[152][4] - 1) * laneMotion[2][0] / 107;
      g.fillRect(gaugeX, gaugeBaseY + Hud.spriteMetrics[152][4] - 1 - fill, 4, fill);
      g.setColor(16777215);
      g.fillRect(gaugeX - 1, gaugeBaseY, 1, Hud.spriteMetrics[152][4] - 1);
      g.fillRect(gaugeX + 4, gaugeBaseY, 1, Hud.spriteMetrics[152][4] - 1);
      g.fillRect(gaugeX, gaugeBaseY - 1, 4, 1);
      g.fillRect(gaugeX, gaugeBaseY + Hud.spriteMetrics[152][4] - 1, 4, 1);
    }

    // The next-event marker appears when that event is within 10786 units (674 pixels) past the
    // right screen edge; the finish gets no marker.
    if (drawCursor < trackEvents[levelIndex].length && eventPositions[levelIndex][drawCursor] - scrollX - 240 * 16 < 10786) {
      if (trackEvents[levelIndex][drawCursor][0] != 6) {
        drawEventMarker(g, trackEvents[levelIndex][drawCursor][0], trackEvents[levelIndex][drawCursor][1]);
      }

      // drawCursor moves on once the event is on screen, by at most one event per frame.
      if (eventPositions[levelIndex][drawCursor] < scrollX + 240 * 16) {
        ++drawCursor;
      }
    }

    switch (phase) {
      case 2: {
        if (levelType == 2 && stageIndex == 0) {
          // Script stage 0 text shows once segmentProgress passes this segment's start times 10.
          // The box and the background, which is sized from Hud.lineCount, are drawn from the
          // second frame on, once textProgress is above 0.
          if (segmentProgress > stageData[stageIndex][segmentIndex][thresholdCol] * 10) {
            if (textProgress > 0) {
              if (stageData[stageIndex][segmentIndex][boxXCol] != 0) {
                // The highlight box shows white on one frame in five and red otherwise, with tick
                // marks at the middle of each side and a dot in the centre.
                if (Main.ms_iFrame % 5 < 1) {
                  g.setColor(16777215);
                } else {
                  g.setColor(16711680);
                }

                int boxX = stageData[stageIndex][segmentIndex][boxXCol];
                int boxY = stageData[stageIndex][segmentIndex][boxYCol];
                int boxW = stageData[stageIndex][segmentIndex][boxWCol];
                int boxH = stageData[stageIndex][segmentIndex][boxHCol];
                g.drawRect(boxX, boxY, boxW, boxH);
                g.drawRect(boxX - 1, boxY - 1, boxW + 2, boxH + 2);
                g.fillRect(boxX - boxW / 10, boxY + boxH / 2 - 1, boxW / 5, 2);
                g.fillRect(boxX + boxW - boxW / 10, boxY + boxH / 2 - 1, boxW / 5, 2);
                g.fillRect(boxX + boxW / 2, boxY - boxH / 10, 2, boxH / 5);
                g.fillRect(boxX + boxW / 2, boxY + boxH - boxH / 10, 2, boxH / 5);
                g.fillRect(boxX + boxW / 2 - 1, boxY + boxH / 2 - 1, 3, 3);
              }

              g.setColor(0);
              g.fillRect(11, 68, 215, Hud.lineCount * 14 + 2 + 4);
              g.setColor(13421772);
              g.drawRect(11, 68, 215, Hud.lineCount * 14 + 2 + 4);
            }

            // textProgress advances here in paint, so the reveal speed follows drawn frames.
            ++textProgress;
            Hud.drawLines(g, 1, this.stageTexts[stageIndex][segmentIndex], 15, 72, 210, 14, 0, textProgress * 2);
          }

          int iconY = 99 * 3 - Hud.spriteMetrics[187][4];
          Hud.drawSprite(187, 240 - Hud.spriteMetrics[187][3], iconY, 0);
          // Returns before the countdown text, so script stage 0 has the screen to itself.
          return;
        }

        // Script stage 1: the icon slides off to the right at 4 pixels per frame.
        if (levelType == 2 && stageIndex == 1) {
          int iconY = 99 * 3 - Hud.spriteMetrics[187][4];
          Hud.drawSprite(187, 240 - Hud.spriteMetrics[187][3] + phaseTimer * 4, iconY, 0);
        }

        g.setColor(16777215);
        // Countdown: text 27 blinks, shown 7 frames in 10, until frame 24. After that, two copies
        // of text 28 converge from 240 pixels either side and meet at the centre at frame 30.
        if (phaseTimer < 24) {
          if (phaseTimer % 10 > 2) {
            Hud.drawText(g, 0, Main.texts[stringBase + 27], 120, 136, 0, 9);
          }
        } else {
          Hud.drawText(g, 0, Main.texts[stringBase + 28], 120 - (30 - phaseTimer) * 40, 136, 0, 9);
          Hud.drawText(g, 0, Main.texts[stringBase + 28], 120 + (30 - phaseTimer) * 40, 136, 0, 9);
        }

        // blinking arrow pointing at the player's runner
        int arrowX = 80;
        if (Main.ms_iFrame % 10 < 5) {
          arrowX -= 5;
        }

        for (int i = 0; i < 4; ++i) {
          g.fillRect(arrowX + i, (laneY[0] >> 4) - i - 4 - 24, 1, (i + 1) * 2);
        }

        Hud.drawText(g, 0, Main.texts[stringBase + 75], 92, (laneY[0] >> 4) - 24, 0, 8);
        break;
      }
      case 3:
        // Race script text is shown while the camera is past this segment's threshold and
        // segmentProgress is below its duration times 10.
        if (levelType == 2 && scrollX > stageData[stageIndex][segmentIndex][thresholdCol] && segmentProgress < stageData[stageIndex][segmentIndex][timeCol] * 10) {
          if (textProgress > 0) {
            g.setColor(0);
            g.fillRect(12, 69, 214, Hud.lineCount * 14 + 2 + 2);
            g.setColor(13421772);
            g.drawRect(12, 69, 214, Hud.lineCount * 14 + 2 + 2);
          }

          ++textProgress;
          Hud.drawLines(g, 1, this.stageTexts[stageIndex][segmentIndex], 15, 72, 210, 14, 0, textProgress * 2);
        }

        // First 30 racing frames: a white flash on frame 1, and text 28 shown 3 frames in 5.
        if (phaseTimer < 10 * 3) {
          if (phaseTimer == 1) {
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 99 * 3);
          }

          if (phaseTimer % 5 < 3) {
            Hud.drawText(g, 0, Main.texts[stringBase + 28], 120, 136, 0, 9);
          }
        }

        // With the final-lap finish ahead, text 76 converges over 6 frames from 240 pixels out,
        // flashes white at 6, then jitters by up to 7 pixels sideways and 9 up or down.
        if (trackEvents[levelIndex][eventCursor][0] == 6 && lapIndex == lapCount - 1) {
          ++flashCount;
          if (flashCount == 6) {
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 99 * 3);
          }

          if (flashCount < 6) {
            Hud.drawText(g, 0, Main.texts[stringBase + 76], 120 - (6 - flashCount) * 40, 136, 0, 9);
            Hud.drawText(g, 0, Main.texts[stringBase + 76], 120 + (6 - flashCount) * 40, 136, 0, 9);
          } else {
            int shakeX = GameCanvas.random.nextInt() % 240 / 32;
            int shakeY = GameCanvas.random.nextInt() % 297 / 32;
            Hud.drawText(g, 0, Main.texts[stringBase + 76], 120 + shakeX, 136 + shakeY, 0, 9);
          }
        }
        break;
      case 4:
        // The scripted run's closing text comes from the last stageTexts entry of the current
        // script stage and is revealed with phaseTimer.
        if (levelType == 2) {
          if (phaseTimer > 0) {
            g.setColor(0);
            g.fillRect(12, 67, 214, Hud.lineCount * 14 + 5 + 2 + 0);
            g.setColor(13421772);
            g.drawRect(12, 67, 214, Hud.lineCount * 14 + 5 + 2 + 0);
          }

          Hud.drawLines(g, 1, this.stageTexts[stageIndex][this.stageTexts[stageIndex].length - 1], 15, 74, 210, 14, 0, phaseTimer * 2);
        }

        // White flash on the first finished frame. A normal race also blinks text 26 for 30
        // frames.
        if (phaseTimer == 1) {
          g.setColor(16777215);
          g.fillRect(0, 0, 240, 99 * 3);
        }

        if (phaseTimer < 10 * 3 && levelType != 2 && phaseTimer % 5 < 3) {
          Hud.drawText(g, 0, Main.texts[stringBase + 26], 120, 136, 0, 9);
        }
        break;
      case 5:
        // Loss text 25 blinks, shown 7 frames in 10.
        if (phaseTimer % 10 > 2) {
          Hud.drawText(g, 0, Main.texts[stringBase + 25], 120, 136, 0, 9);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Draws the upcoming-event gauge at the bottom right: a side arrow for events in one half, a
   * gauge sprite that depends on whether type 3 or type 2 is present, a black bar that grows as
   * the event approaches, and one or two type icons.
   */
  private void drawEventMarker(Graphics g, int event1, int event2) {
    int markerX = 240 - gaugeWidth - gaugeWidth / 3;
    int markerY = gaugeBaseY;
    // Side 0 shows arrow 172 and side 2 shows arrow 173, each bobbing 2 pixels every 5 frames;
    // side 1 shows no arrow.
    if (trackEvents[levelIndex][drawCursor][2] == 0) {
      Hud.drawSprite(172, markerX - Hud.spriteMetrics[172][3] - 1, markerY + (tick % 10 / 5) * 2, 0);
    } else if (trackEvents[levelIndex][drawCursor][2] == 2) {
      Hud.drawSprite(173, markerX - Hud.spriteMetrics[172][3] - 1, markerY + (tick % 10 / 5) * 2, 0);
    }

    Hud.drawSprite(event1 == 3 || event2 == 3 ? 153 : (event1 != 2 && event2 != 2 ? 151 : 152), markerX, markerY, 0);
    g.setColor(0);
    // Black width = (gaugeWidth - 4) minus distance * (gaugeWidth - 4) / 10786, where distance is
    // measured from the right screen edge. It is 0 at 10786 units away and the full width at the
    // edge.
    g.fillRect(markerX + 1, markerY + gaugeBarY, gaugeWidth - 4 - (eventPositions[levelIndex][drawCursor] - scrollX - 240 * 16) * (gaugeWidth - 4) / 10786, 6);
    // A single icon is centred; two icons are placed near one third and two thirds of the gauge.
    int iconX = markerX + (event2 == 0 ? gaugeWidth / 2 : gaugeWidth / 3 + 2);
    Hud.drawSprite(eventIcons[event1], iconX, markerY, 0);
    if (event2 != 0) {
      Hud.drawSprite(eventIcons[event2], iconX + gaugeWidth / 3 - 2, markerY, 0);
    }

  }

  /**
   * Draws one event's sprite pieces at screen x, stacking the pieces listed in spriteFrameMap
   * downward from ground row 297 plus the camera offset.
   */
  private void drawEvents(int index, int screenX) {
    int offsetY = 0;
    // Lower-half events start further down, by the heights of pieces 1 and 2 less 4 pixels.
    if (trackEvents[levelIndex][index][2] == 2) {
      offsetY = Hud.spriteMetrics[currentSprite + 1][4] - 4 + Hud.spriteMetrics[currentSprite + 2][4];
    }

    for (int part = 0; part < spriteFrameMap[trackEvents[levelIndex][index][2]].length; ++part) {
      Hud.drawSprite(currentSprite + spriteFrameMap[trackEvents[levelIndex][index][2]][part], screenX, 99 * 3 + (cameraY >> 4) + offsetY, 0);
      offsetY += Hud.spriteMetrics[currentSprite + part][4];
    }

  }

  /**
   * Handles keys for the current stage; nothing reacts while either fade is running.
   */
  public final void handleInput() {
    if (fadeTimer <= 0 && transitionTimer <= 0) {
      switch (stage) {
        case 1:
          if (subState == 0) {
            // hidden key sequence skips straight to the next level
            if (skipCodeStep < 2 && Main.isKeyPressed(0, true))
              skipCodeStep++;

            if (skipCodeStep >= 2 && skipCodeStep < 4 && Main.isKeyPressed(1, true)) {
              skipCodeStep++;
            }

            if ((skipCodeStep == 4 || skipCodeStep == 6) && Main.isKeyPressed(2, true)) {
              skipCodeStep++;
            }

            if ((skipCodeStep == 5 || skipCodeStep == 7) && Main.isKeyPressed(3, true)) {
              skipCodeStep++;
            }

            // reached after keys 0, 0, 1, 1, 2, 3, 2, 3 in order. Other keys leave skipCodeStep
            // unchanged.
            if (skipCodeStep == 8) {
              skipCodeStep = 0;
              if (levelIndex < levelIds.length - 1)
                enterStage(1);
            }
          }

          // Intro menu: key 5 closes it, choice 0 leaves for GameScreen(4), and choice 1 closes
          // it.
          if (subState > 0) {
            Menu.update();
            if (Main.isKeyPressed(5, true)) {
              GameCanvas.leftSlot = 1;
              GameCanvas.rightSlot = 2;
              subState = 0;
            } else if (Menu.selected) {
              if (Menu.selectedIndex == 0) {
                GameCanvas.stopPlayer();
                Hud.dirty = true;
                Main.StartMode(new GameScreen(4));
                painted = false;
                return;
              }

              if (Menu.selectedIndex == 1) {
                GameCanvas.leftSlot = 1;
                GameCanvas.rightSlot = 2;
                subState = 0;
              }
            }
          } else if (Main.isKeyPressed(4, true)) {
            // The first key 4 press, while less than half the title is revealed, jumps tick to the
            // title length; the next press goes on to the stats screen.
            if (tick < Main.texts[levelTitles[levelIndex][0]].length() / 2) {
              tick = Main.texts[levelTitles[levelIndex][0]].length();
              return;
            }

            painted = false;
            enterStage(2);
          } else if (Main.isKeyPressed(5, true)) {
            // Key 5 opens the menu and sets subState, which freezes tick in update.
            Menu.create(GameScreen.modeMenus[7], Main.texts[stringBase + 103], (short) 120, (short) 148, 1);
            GameCanvas.leftSlot = 1;
            GameCanvas.rightSlot = 2;
            subState = 1;
          }
          break;
        case 2:
          // The stats menu responds only after tick 5; key 4 starts the race.
          if (subState > 0 && tick > 5) {
            Menu.update();
            if (Main.isKeyPressed(5, true)) {
              GameCanvas.leftSlot = 1;
              GameCanvas.rightSlot = 2;
              subState = 0;
            }

            if (Menu.selected) {
              if (Menu.selectedIndex == 0) {
                GameCanvas.stopPlayer();
                Hud.dirty = true;
                Main.StartMode(new GameScreen(4));
                painted = false;
                return;
              }

              if (Menu.selectedIndex == 1) {
                GameCanvas.leftSlot = 1;
                GameCanvas.rightSlot = 2;
                subState = 0;
              }
            }
          } else if (Main.isKeyPressed(4, true)) {
            enterStage(3);
          } else if (tick > 5 && Main.isKeyPressed(5, true)) {
            Menu.create(GameScreen.modeMenus[7], Main.texts[stringBase + 103], (short) 120, (short) 148, 1);
            GameCanvas.leftSlot = 1;
            GameCanvas.rightSlot = 2;
            subState = 1;
          }
          break;
        case 3:
          // Scripted run, stage 0. Key 4 first jumps to the segment's start with textProgress at
          // 100, then fully reveals a half-shown text, then moves to the next segment. On the last
          // segment it ends stage 0 so the countdown can run.
          if (levelType == 2 && subState == 0) {
            if (stageIndex == 0 && Main.isKeyPressed(4, true)) {
              if (segmentProgress < stageData[stageIndex][segmentIndex][thresholdCol] * 10) {
                segmentProgress = stageData[stageIndex][segmentIndex][thresholdCol] * 10;
                textProgress = 100;
              } else if (segmentIndex < stageData[stageIndex].length - 1) {
                if (textProgress < Main.texts[stageTexts[stageIndex][segmentIndex][0]].length() / 2) {
                  textProgress = Main.texts[stageTexts[stageIndex][segmentIndex][0]].length() / 2;
                } else {
                  ++segmentIndex;
                  segmentProgress = stageData[stageIndex][segmentIndex][thresholdCol] * 10;
                  textProgress = 0;
                }
              } else {
                textProgress = 0;
                segmentProgress = 0;
                segmentIndex = 0;
                ++stageIndex;
                GameCanvas.leftSlot = 0;
              }
            }

            // Stage 1: key 4 fully reveals a half-shown text, then dismisses it. A textProgress of
            // 0 lets updatePhase run the race again.
            if (stageIndex == 1 && textProgress > 0 && Main.isKeyPressed(4, true)) {
              if (textProgress < Main.texts[this.stageTexts[stageIndex][segmentIndex][0]].length() / 2) {
                textProgress = Main.texts[stageTexts[stageIndex][segmentIndex][0]].length() / 2;
              } else {
                segmentProgress = 0;
                textProgress = 0;
                ++segmentIndex;
                GameCanvas.leftSlot = 0;
              }
            }
          }

          // Key 5 toggles the pause menu. Closing it restores the race's slots. Opening it builds
          // 4 rows, or 5 with a vibration row, and preselects the sound and vibration options from
          // the current settings.
          if (Main.isKeyPressed(5, true)) {
            if (subState > 0) {
              subState = 0;
              GameCanvas.leftSlot = levelType == 2 && (textProgress > 0 || stageIndex == 0) ? (byte) 3 : (byte) 0;
              GameCanvas.rightSlot = 4;
            } else {
              GameCanvas.leftSlot = 1;
              GameCanvas.rightSlot = 2;
              GameScreen.menuSize = 3;
              ++GameScreen.menuSize;
              if (GameCanvas.canVibrate) {
                ++GameScreen.menuSize;
              }

              byte[][] items = new byte[GameScreen.menuSize][];
              items[0] = pauseMenuRows[0];
              items[1] = pauseMenuRows[1];
              items[2] = pauseMenuRows[2];
              if (GameCanvas.canVibrate) {
                items[GameScreen.menuSize - 2] = pauseMenuRows[3];
              }

              // The last row always holds pauseMenuRows[4]; when vibration is unavailable, row 3
              // is that last row.
              items[GameScreen.menuSize - 1] = pauseMenuRows[4];
              Menu.create(items, Main.texts[stringBase + 14], (short) 120, (short) 174, 0);
              // The sound option index is 1 - soundLevel when sound is on (0 for level 1) and 1
              // when it is off.
              Menu.setOption(2, GameCanvas.soundEnabled ? 1 - GameCanvas.soundLevel : 1);
              if (GameCanvas.canVibrate) {
                Menu.setOption(GameScreen.menuSize - 2, GameCanvas.vibrationOn ? 0 : 1);
              }

              subState = 1;
            }
          }

          if (subState > 0) {
            Menu.update();
            if (Menu.optionChanged) {
              if (Menu.selectedIndex == 2) {
                // Sound values 0 and 2 turn sound on at level 1; values 1 and 3 turn it off.
                if (Menu.optionValues[2] == 0) {
                  GameCanvas.soundEnabled = true;
                  GameCanvas.soundLevel = 1;
                } else if (Menu.optionValues[2] == 1) {
                  GameCanvas.soundEnabled = false;
                } else if (Menu.optionValues[2] == 2) {
                  GameCanvas.soundEnabled = true;
                  GameCanvas.soundLevel = 1;
                } else if (Menu.optionValues[2] == 3) {
                  GameCanvas.soundEnabled = false;
                }
              }

              if (GameCanvas.canVibrate && Menu.selectedIndex == GameScreen.menuSize - 2) {
                if (GameCanvas.vibrationOn) {
                  GameCanvas.vibrationOn = false;
                } else {
                  GameCanvas.vibrationOn = true;
                  GameCanvas.vibrate();
                }
              }
            } else if (Menu.selected) {
              // Choice 0 closes the menu and clears pending keys. Choice 1 resets the script
              // fields and restarts the race through enterStage(3). The last choice leaves for
              // GameScreen(4).
              if (Menu.selectedIndex == 0) {
                subState = 0;
                GameCanvas.leftSlot = levelType == 2 && (textProgress > 0 || stageIndex == 0) ? (byte) 3 : (byte) 0;
                GameCanvas.rightSlot = 4;
                GameCanvas.clearKeyState();
              }

              if (Menu.selectedIndex == 1) {
                subState = 0;
                segmentIndex = 0;
                stageIndex = 0;
                segmentProgress = 0;
                textProgress = 0;
                tick = 0;
                enterStage(3);
              }

              if (Menu.selectedIndex == GameScreen.menuSize - 1) {
                Hud.dirty = true;
                Main.StartMode(new GameScreen(4));
                painted = false;
                return;
              }
            }
          }
          break;
        case 4:
          // Result input waits 10 ticks. The first key 4 press jumps tick to 49999999 and the icon
          // to its resting x, skipping the animation; a later press starts the fade-out.
          if (tick <= 10) {
            return;
          }

          if (Main.isKeyPressed(4, true)) {
            if (tick < 49999999) {
              if (tick > 10) {
                tick = 49999999;
                lanePos[0] = 240 - Hud.spriteMetrics[187][3] + 2;
              }

              return;
            }

            ++transitionTimer;
          }
          break;
        case 5:
          if (tick <= 10) {
            return;
          }

          // the first press skips to the final layout at 49999999. The second sets 100000000, past
          // the 99999999 limit paint uses, and opens the retry menu, where choice 0 replays
          // the race.
          if (tick <= 99999999) {
            if (tick < 49999999) {
              tick = 49999999;
              lanePos[0] = 240 - Hud.spriteMetrics[187][3] + 2;
              return;
            }

            tick = 100000000;
            Menu.create(GameScreen.modeMenus[7], Main.texts[stringBase + 16], (short) 120, (short) 222, 0);
            GameCanvas.clearKeyState();
            Menu.selected = false;
            return;
          }

          // Retry menu: choice 0 restarts the race, and any other choice starts the fade-out.
          Menu.update();
          if (Menu.selected) {
            if (Menu.selectedIndex == 0) {
              enterStage(3);
              return;
            }

            ++transitionTimer;
          }
          break;
        case 6:
          if (Main.isKeyPressed(4, true)) {
            ++transitionTimer;
          }
          break;
        default:
          break;
      }

    }
  }

  /**
   * Player controls, active only while racing: charge and jump with the action input, steer up and
   * down with keys 0 and 1, brake with key 2. Each direction also accepts a second key code.
   */
  private void handlePlayerInput() {
    if (phase != 3) {
      return;
    }

    // holding the action key charges a jump, releasing it jumps
    if (laneState[0] == 1) {
      // While the action input is held, the charge grows by 15 per frame up to 107 and speed drops
      // by 12, or 24 on even frames. On release with some charge, the jump starts with vertical
      // speed -(21 + charge), capped at -107.
      if (!GameCanvas.consumeAction(8, false) && !GameCanvas.consumeKey(53, false)) {
        if (laneMotion[2][0] > 0) {
          nextLaneState[0] = 2;
          // Examples: a charge of 15 (one frame) gives -36, which peaks 18 units up, too low for
          // any type. A charge of 90 (six frames) reaches the -107 cap and peaks 423 units up,
          // above type 3's 323.
          laneMotion[0][0] = -Math.min(107, 7 * 3 + laneMotion[2][0]);
          laneMotion[2][0] = 0;
        }
      } else {
        idleTicks = 0;
        laneMotion[2][0] += 15;
        laneVelocity[0] -= 12;
        if (Main.ms_iFrame % 2 == 0) {
          laneVelocity[0] -= 12;
        }

        if (laneMotion[2][0] > 107) {
          laneMotion[2][0] = 107;
        }
      }
    }

    // Steering is refused once laneAccel is already past 75 in that direction, so holding a key
    // adds 129 about every other frame.
    if ((Main.isKeyPressed(0, false) || GameCanvas.consumeKey(50, false)) && laneAccel[0] >= -75) {
      laneAccel[0] -= 129;
    }

    if ((Main.isKeyPressed(1, false) || GameCanvas.consumeKey(56, false)) && laneAccel[0] <= 75) {
      laneAccel[0] += 129;
    }

    // Braking removes 12 per frame, 24 on even frames.
    if (Main.isKeyPressed(2, false) || GameCanvas.consumeKey(52, false)) {
      laneVelocity[0] -= 12;
      if (Main.ms_iFrame % 2 == 0) {
        laneVelocity[0] -= 12;
      }
    }

  }

  /**
   * Rival behaviour per frame: accelerate from standing, adjust pace toward the player, jump the
   * next event when it is in reach, and steer toward the half the upcoming event requires or at
   * random.
   */
  private void updateLaneAi(int lane) {
    // randomRoll is drawn every frame, even during the countdown, before the phase check.
    randomRoll = GameCanvas.random.nextInt();
    if (phase == 2) {
      return;
    }
    switch (laneState[lane]) {
      case 0:
        // Standing rivals gain 63 per frame until they switch to running.
        laneVelocity[lane] = (short) (laneVelocity[lane] + 21 * 3);
        break;
      case 1:
        // Pace is adjusted on 3 frames of every laneAnimRate[1]. A rival ahead of the player
        // lengthens its period by 1 when randomRoll % 4 is 0, up to 12; a rival behind shortens it
        // by 1 when randomRoll % 8 is 0, down to 4. With a period of 10, the rival gains 63 on 3
        // frames out of every 10.
        if (Main.ms_iFrame % laneAnimRate[1][lane] < 3) {
          if (lanePos[lane] > lanePos[0]) {
            if (randomRoll % 4 == 0) {
              ++laneAnimRate[1][lane];
              if (laneAnimRate[1][lane] > 3 * 4) {
                laneAnimRate[1][lane] = (short) (3 * 4);
              }
            }
          } else if (lanePos[lane] < lanePos[0] && randomRoll % 8 == 0) {
            --laneAnimRate[1][lane];
            if (laneAnimRate[1][lane] < 4) {
              laneAnimRate[1][lane] = 4;
            }
          }

          if (laneVelocity[lane] < trackBounds[laneFlag[lane]]) {
            laneVelocity[lane] = (short) (laneVelocity[lane] + 21 * 3);
          }

          if (laneVelocity[lane] > trackBounds[laneFlag[lane]]) {
            laneVelocity[lane] = trackBounds[laneFlag[lane]];
          }
        }

        // jump over the next obstacle when it is within reach
        if (eventCursor < trackEvents[levelIndex].length && trackEvents[levelIndex][eventCursor][0] < 6) {
          // The target is the event position, or 409 units further for a type-4 event, where its
          // second item sits.
          bonusOffset = 0;
          if (trackEvents[levelIndex][eventCursor][0] == 4) {
            bonusOffset = 519 - 110;
          }

          // A rival jumps when its position on the next frame would be within the cap of the
          // target while it is still short of it.
          if (Math.abs(lanePos[lane] + laneVelocity[lane] - (eventPositions[levelIndex][eventCursor] + bonusOffset)) < trackBounds[laneFlag[lane]] && lanePos[lane] < eventPositions[levelIndex][eventCursor] + bonusOffset) {
            nextLaneState[lane] = 2;
            laneVelocity[lane] -= 12;
            // A normal jump speed of -71 peaks 156 units up, enough for type 1 (64) but not type 2
            // (194). Types 2 or 3 in either column get -107, which peaks 423 units up.
            laneMotion[0][lane] = -71;
            laneMotion[2][lane] = 0;
            if (trackEvents[levelIndex][eventCursor][0] == 2 || trackEvents[levelIndex][eventCursor][1] == 2 || trackEvents[levelIndex][eventCursor][0] == 3 || trackEvents[levelIndex][eventCursor][1] == 3) {
              laneVelocity[lane] -= 12;
              laneMotion[0][lane] = -107;
            }

            // Jumping rivals keep a forward speed of at least 126.
            if (laneVelocity[lane] < 2 * 21 * 3) {
              laneVelocity[lane] = (short) (laneVelocity[lane] + 2 * 21 * 3);
            }
          }
        }

        // Random steering uses randomRoll % steerRange: 0 or 1 steers up, 2 or 3 steers down. The
        // range is 24, or 24 + x / 240 for a rival more than 240 pixels right of the camera, for
        // example 26 at x 480, which makes steering rarer.
        int steerRange = 3 * 8;
        if (drawCursor < trackEvents[levelIndex].length) {
          // Steers toward the upcoming event's half. Side 0 pulls a rival below row 3857 upward
          // and side 2 pulls one above 3855 downward, each with a speed gain of 12. Side 1 lets
          // the rival drift back toward its start row on a roll of 4.
          if (trackEvents[levelIndex][drawCursor][2] == 0) {
            if (laneY[lane] > 3857) {
              laneVelocity[lane] += 12;
              if (laneAccel[lane] >= -75) {
                laneAccel[lane] = (short) (laneAccel[lane] - 129);
              }
            }
          } else if (trackEvents[levelIndex][drawCursor][2] == 2) {
            if (laneY[lane] < 3855) {
              laneVelocity[lane] += 12;
              if (laneAccel[lane] <= 75) {
                laneAccel[lane] = (short) (laneAccel[lane] + 129);
              }
            }
          } else if (laneY[lane] < laneStartY[lane]) {
            if (randomRoll % (3 * 8) == 4) {
              laneAccel[lane] = (short) (laneAccel[lane] + 129);
            }
          } else if (randomRoll % (3 * 8) == 4) {
            laneAccel[lane] = (short) (laneAccel[lane] - 129);
          }
        }

        if (lanePos[lane] - scrollX >> 4 > 240) {
          steerRange = 24 + (lanePos[lane] - scrollX >> 4) / 240;
        }

        if (randomRoll % steerRange == 0 || randomRoll % steerRange == 1) {
          laneVelocity[lane] += 12;
          if (laneAccel[lane] >= -75) {
            laneAccel[lane] = (short) (laneAccel[lane] - 129);
          }
        } else if (randomRoll % steerRange == 2 || randomRoll % steerRange == 3) {
          laneVelocity[lane] += 12;
          if (laneAccel[lane] <= 75) {
            laneAccel[lane] = (short) (laneAccel[lane] + 129);
          }
        }
        break;
      default:
        break;
    }
  }
}
