/*
 * Runs a single-screen arcade game on a 176×208 full-screen canvas: two splash logos, a loading
 * screen, an intro, image-based menus with name entry and a high-score table, and a side-scrolling
 * run in which the player aims, launches and steers. loadResources must run first; it loads the
 * image banks, tile maps and lookup tables, builds the menu objects and moves screenState to 7.
 * paint, tick and handleKey each branch on screenState, and gameplay then branches further on
 * gameMode, a state number that tickGame and handleGameKey advance. Most state is shared through
 * static fields, and positions and speeds in the run are integers with 8 fractional bits.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RacingCanvas extends FullCn {

	/**
	 * Vertical centre of the single menu-item row; drawTitleFrame (when not centred), drawArrows
	 * and the default branch of drawCurrentScreen all place their content around it.
	 */
	public int baseY = 145;
	public int topBarHeight = 41;
	public int horizonY = 93;
	public int panelTopOffset = 20;
	public int panelBottomOffset = 166;
	/**
	 * Top of list content on the scrolling screens: 41 + 10 = 51.
	 */
	public int itemRowY = topBarHeight + 10;
	/**
	 * Height left for list content below itemRowY with a 31-pixel bottom margin, 208 - 51 - 31 =
	 * 126; passed to the list screens and to drawSideArrows.
	 */
	public int itemRowSpacing = 208 - itemRowY - 31;
	/**
	 * Top of the options-menu text, 31 pixels below the horizon: 93 + 31 = 124.
	 */
	public int secondRowY = horizonY + 31;
	/**
	 * Height of the options-menu text area: 208 - 124 - 31 = 53.
	 */
	public int thirdRowSpacing = 208 - secondRowY - 31;
	/**
	 * Horizontal offsets of the parallax strips bgImages[4], [5] and [6]; tickGame moves them 4, 2
	 * and 1 pixels per tick and wraps each to 0 at its image width.
	 */
	public int layer4Offset;
	public int layer5Offset;
	public int layer6Offset;
	/**
	 * Cloud offsets subtracted from fixed base positions in drawBackground; tickMenu advances them
	 * and restarts each off-screen with a new random vertical jitter once it has passed its image
	 * width.
	 */
	public int cloud1X;
	public int cloud2X;
	public int cloud3X;
	public int cloud1Y;
	public int cloud2Y;
	public int cloud3Y;
	/**
	 * Stamped by handleIntroKey; once more than 3000 ms have passed since then, every menu tick in
	 * intro phase 1 adds 10 to loadProgress.
	 */
	public long lastTickTime;
	/**
	 * Slide-out progress 0..100 of the intro banner and slider; reaching 100 moves introPhase to
	 * 2.
	 */
	public int loadProgress = 0;
	/**
	 * Twenty drifting particles in screen pixels; obstacleSpawnCount paces how often one that has
	 * left the top is moved back.
	 */
	public int[] obstacleX;
	public int[] obstacleY;
	public int obstacleSpawnCount = 0;
	/**
	 * Six animated sprites; enemyFrame indexes the step and drift tables, and enemyDirection 1
	 * moves left while any other value moves right.
	 */
	public int[] enemyFrame;
	public int[] enemyDirection;
	public int[] enemyX;
	public int[] enemyY;
	/**
	 * Per-frame horizontal step and vertical drift; loadResources triples every entry once. A
	 * frame wraps to 0 as soon as it reaches the last index, so only indices 0..11 are read.
	 */
	public int[] enemyStepTable = {1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2};
	public int[] enemyDriftTable = {-2, -2, -2, -1, 1, 0, 0, 1, 2, 2, 2, 2, 2};
	/**
	 * 85 slots filled from sprites.bin; slots that are empty in the file stay null.
	 */
	public Image[] sprites;
	/**
	 * Picks one of three loading spinners in paint state 3, using frames spriteIndex*3 and
	 * spriteIndex*3 + 1; stays -1 until loadResources sets it.
	 */
	public int spriteIndex = -1;
	/**
	 * Chosen character, 0..2. It offsets the character sprites (in steps of 3, 5 or 2 depending on
	 * the set), selects uiImages[31 + menuSelection] on the summary screen and selects the block
	 * of comment texts.
	 */
	public int menuSelection = 1;
	/**
	 * Animation frame, 0 or 1, of each portrait in the options menu; tickMenu toggles only the
	 * selected one and zeroes the others.
	 */
	public int selectionBob0 = 0;
	public int selectionBob1 = 0;
	public int selectionBob2 = 0;
	/**
	 * Full lengths of the three result-screen gauge lines; gaugeValue counts 0..32 and each line
	 * grows over ten of those steps.
	 */
	public int gaugeLengthA = 145;
	public int gaugeLengthB = 141;
	public int gaugeLengthC = 147;
	public int gaugeValue = 0;
	/**
	 * Alternates 0 and 1 each game tick in moving modes to animate the hero; held at 0 in modes 0,
	 * 10, 12 and 13.
	 */
	public int heroFrame = 0;
	public int heroBlink = 0;
	/**
	 * Rebuilt every gameplay frame from distance and reused as the headline value on the result
	 * gauge screen.
	 */
	public String scoreText;
	/**
	 * Hero x during the mode-11 entry slide; it grows 2 pixels per tick until it reaches
	 * trackX[2].
	 */
	public int introSlideX = 0;
	/**
	 * When set, confirming the result gauge screen goes to summaryMenu instead of straight to
	 * resultMenu.
	 */
	public boolean isHighScoreEntry = false;
	/**
	 * Clip rectangle of the fuel meter; a filled part is meterWidth * value / 256 pixels wide, so
	 * 256 is a full bar.
	 */
	public int meterWidth = 66;
	public int meterHeight = 10;
	public int meterX = 56;
	public int meterY = 5;
	public int scoreY = 25;
	public Font smallFont;
	public Font boldFont;
	public boolean showCharacter = true;
	public int sideSpriteIndex = 0;
	public int sideSpriteX = 114;
	public int sideSpriteYOffset = 10;
	public int labelOffset = 0;
	/**
	 * Counts down each tick in modes 12 and 13; while it is positive the side character's sprite
	 * flickers randomly.
	 */
	public int stateTimer = 20;
	public int menuBoxWidth = 140;
	public int menuBoxHeight = 83;
	public int menuBoxY = 41;
	/**
	 * Rows that fit in the help box, computed in loadResources as 80 % of menuBoxHeight over the
	 * font height; menuScrollIndex is the first row shown and pages forward by this amount.
	 */
	public int menuVisibleRows = 0;
	public int menuScrollIndex = 0;
	/**
	 * Offsets for the 20-frame mode-14 animation, filled by initJumpTrajectory.
	 */
	public int[] trajectoryX;
	public int[] trajectoryY;
	public int jumpFrame;
	public int jumpStepX;
	public int jumpStepY;
	/**
	 * Extra upward camera shift; starts at 52 and drops by 1 each tick in modes 2, 4 and 15, which
	 * changes the lift formula in drawGameplay.
	 */
	public int cameraLift = 52;
	/**
	 * Type of the moving pickup (0, 1 or 2), which sets its motion, sprite and fuel penalty;
	 * bonusDirState and bonusVelocity drive its vertical bob.
	 */
	public int bonusKind;
	public int bonusX;
	public int bonusY;
	public int bonusDirState;
	public int bonusVelocity;
	/**
	 * trackX[2] limits at which respawnBonus switches to richer mixes of bonus kinds.
	 */
	public int phaseThresholdA = 4150;
	public int phaseThresholdB = 8244;
	public int dangerX;
	public int dangerY;
	/**
	 * Extra x shift of the hero's shadow sprite in modes 4, 6 and 15; grows by 4 per tick in the
	 * flight modes and is reset when mode 4 or 15 is entered.
	 */
	public int scrollShift = 0;
	public int commentTextId = 0;
	/**
	 * True only for the tick after the target is collected; drawHero swaps in the alternate
	 * character sprite while it is set.
	 */
	public boolean hitFlag = false;
	public int nameTextWidth;
	/**
	 * Random 0 or 1 each tick, subtracted from the y of bgImages[2] so it jitters.
	 */
	public int shakeOffset;
	/**
	 * While set, resetGame starts in mode 11 (entry slide and dialogue) instead of mode 0, and
	 * tickGame's modeTimer countdown is suspended.
	 */
	public static boolean isFirstRun = true;
	/**
	 * flashTimer drops by 2 and flashAlpha grows by 2 each game tick; while flashTimer is positive
	 * the timing bar gets a widening, fading outline.
	 */
	public static int flashTimer = 0;
	public static int flashAlpha = 0;
	/**
	 * Makes the first typeNameKey call clear any previous name before taking the key.
	 */
	public static boolean freshNameEntry = true;
	/**
	 * Reset to 0 by a hit from a bonus or danger and raised each tick up to 3; drawLevelIcon shows
	 * a marker only at 0 and 1, so it lasts two ticks.
	 */
	public static int hintStage = 2;
	/**
	 * Ten "name;g1;g2;g3" records kept parallel to highScores, both ordered from best to worst by
	 * insertHighScore.
	 */
	public static String[] highScoreRecords = {"stella;0;0;0", "stella;0;0;0", "stella;0;0;0", "stella;0;0;0",
			"stella;0;0;0", "stella;0;0;0", "stella;0;0;0", "stella;0;0;0", "stella;0;0;0", "stella;0;0;0"};
	public static int[] highScores = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public static String topPlayerName = "";
	public static boolean topScoreUnset = true;
	/**
	 * Best table position reached this session; 11 means none yet, and lower is better.
	 */
	public static int bestRank = 11;
	public static boolean hasRankedScore = false;
	public static boolean interplayNeedsSetup = true;
	public static boolean showTitleIntro = true;
	public static boolean paused = false;
	public static String playerName = "";
	public static int score = 0;
	public static int lives = 0;
	public static int level = 0;
	public static int stage = 0;
	public static String password = "";
	public static String currentLevel = "";
	public static boolean helpShown = false;
	public static int coins = 0;
	public static int spareCounter = 0;
	public static int spareTotal = 0;
	public static int spareIndex = 0;
	public static int spareLimit = 0;
	public static Image logoImage;
	public static Image logoTextImage;
	public static long splashStartTime;
	public static int gaugeLevel1 = 0;
	public static int gaugeLevel2 = 0;
	public static int gaugeLevel3 = 0;
	public static int successCount = 0;
	public static int failCount = 0;
	public static int nearMissCount = 0;
	public static int dangerCount = 0;
	public static String textResource = "";
	/**
	 * Top-level display state: 0 blank, 1 and 2 the two splash logos, 3 loading, 7 intro, 4 menus,
	 * 5 gameplay; tick and handleKey route 6 the same way as the menu states.
	 */
	public static int screenState = 0;
	/**
	 * Step inside screenState 7: 0 is the sound prompt, 1 slides the banner and slider out, 2
	 * shows the intro text in the border frame.
	 */
	public int introPhase;
	/**
	 * Built in initTrackTables; for i = 0 the entry is (50000 >> 8) + 803 = 195 + 803 = 998.
	 */
	public static int[] levelThresholds;
	public static MenuScreen currentScreen;
	/**
	 * Seeded from the clock, so each launch gets a different sequence.
	 */
	public static Random random = new Random(System.currentTimeMillis());
	public static int lastKeyCode = 0;
	public static int animFrame = 0;
	/**
	 * Parsed as (randomInt(88) + 176) >> 2, giving 44..65.
	 */
	public int hillX;
	/**
	 * Particle x is in 1/64 pixel and y in 1/256 pixel (drawGameplay shifts by 6 and by 8), and
	 * the negative speeds move them left; 1920 >> 6 puts the first at x 30.
	 */
	public int[] particleX;
	public int[] particleY;
	public int[] particleSpeed;
	/**
	 * Five one-shot effect slots: 0 for the head touching ground, 1 for the tail, 2..4 for the
	 * three followers. A timer of 0 means unused; tickGame counts down only to 1, so each slot
	 * fires at most once until resetGame clears it.
	 */
	public int[] debrisX;
	public int[] debrisY;
	public int[] debrisTimer;
	/**
	 * cameraX eases toward cameraTarget in drawGameplay; cameraTarget = cameraAdjust + cameraBias
	 * - 20, where cameraAdjust follows speed and cameraBias is set from distance.
	 */
	public static int cameraX = -20;
	public static int cameraTarget = 0;
	public static int cameraAdjust = 0;
	public static int cameraBias = 0;
	/**
	 * Collectible target; reaching it in mode 2 gives 45 fuel and counts a success, passing it
	 * counts a failure.
	 */
	public int targetX;
	public int targetY;
	/**
	 * Gameplay state moved by tickGame and handleGameKey: 11 entry slide, 12 dialogue, 13 help
	 * pages, 0 countdown, 3 timing bar, 1 aim sweep, 8, 9 and 5 follow the aim, 2, 4 and 15 share
	 * the flight physics (collisions only in 2, constant drop in 4), 6 sinking after touching
	 * ground, 7 and 10 end screens, 14 closing animation.
	 */
	public static int gameMode = 11;
	/**
	 * Countdown that mode 0 lowers every other frame (driving the dialogue and the switch to mode
	 * 3 below 10) and other modes every frame; suspended while isFirstRun is set and in mode 14.
	 */
	public static int modeTimer = 0;
	/**
	 * World x of the record marker, (highScores[0] * 5000 / 100 + 189440 >> 8) + 63, the inverse
	 * of scoreToDistance; with a best score of 0 it is 740 + 63 = 803.
	 */
	public static int recordMarkerX = 1500;
	/**
	 * Aim position 0..63 into arcX and arcY, advanced by 4 per tick in mode 1; handleGameKey folds
	 * it into 0..32 before it indexes speedTable.
	 */
	public static int trackIndex = 0;
	/**
	 * 64 points on a radius-34 arc built by initTrackTables; they sweep from straight down (0, 34)
	 * through (34, 0) at index 16 to straight up at 32, then back.
	 */
	public static int[] arcX;
	public static int[] arcY;
	/**
	 * 33 launch modifiers indexed by the folded aim: -16 at 0, rising to 0 at 16 and +8 at 24,
	 * then falling back to 0 at 32.
	 */
	public static final int[] speedTable = {-16, -15, -14, -13, -12, -11, -10, -9, -8, -7, -6, -5, -4, -3, -2, -1, 0,
			1, 2, 3, 4, 5, 6, 7, 8, 7, 6, 5, 4, 3, 2, 1, 0};
	/**
	 * Tile images for the rampa.lev row; hudImages[5] is also drawn while the scroll is under 100.
	 */
	public Image[] hudImages;
	/**
	 * Tile rows read by loadTileMap: ids holds each tile's x, ys its y and frames its image index;
	 * tileScroll and groundScroll remember the first visible entry for drawTileRow.
	 */
	public short[] tileIds;
	public short[] tileYs;
	public short[] tileFrames;
	public int tileScroll;
	public short[] groundIds;
	public short[] groundYs;
	public short[] groundFrames;
	public int groundScroll;
	public Image[] bgImages;
	public static Image[] uiImages;
	/**
	 * Angle between the first two body points minus 180, read from slopeIndexA; drawHero maps it
	 * to one of five tilt sprites.
	 */
	public static int slope;
	/**
	 * Built by initTrackTables for segment lengths 20, 18 and 25: indexed by the vertical gap
	 * between two points plus the length, slopeIndex* gives an angle in degrees and slopeOffset*
	 * the horizontal offset of the trailing point.
	 */
	public static int[] slopeIndexA;
	public static int[] slopeIndexB;
	public static int[] slopeIndexC;
	public static int[] slopeOffsetA;
	public static int[] slopeOffsetB;
	public static int[] slopeOffsetC;
	/**
	 * A smoothed copy of fuel that moves toward it by 2 to 7 per tick; besides the meter it also
	 * gates braking, the constant drop and launch power.
	 */
	private int boostLevel;
	/**
	 * Fuel, held in 0..256 by the timing press; drains in most modes and pays for steering.
	 */
	private int fuel;
	/**
	 * Four body points, head first: car* hold positions in 1/256 pixel and track* the pixel values
	 * (27648 >> 8 = 108, 26624 >> 8 = 104); only the head is integrated and the rest trail behind
	 * it.
	 */
	private int[] trackX;
	private int[] trackY;
	private int[] carFixedX;
	private int[] carFixedY;
	/**
	 * Three followers with positions in 1/256 pixel; trailState selects how they move, and
	 * trailFrame holds a vertical value compared against the ground.
	 */
	public int[] trailPosition;
	public int[] trailFrame;
	public int[] trailState;
	public int[] trailSpeed;
	/**
	 * Consecutive ticks with slope above 8; velocity starts gaining only after more than three.
	 */
	public int rapidCount;
	/**
	 * Set negative by a launch with a positive speedTable entry; counts back up by 1 each flight
	 * tick, and while negative it blocks steering integration and speed changes.
	 */
	public static int recoil = 0;
	/**
	 * Timing-bar phase, +32 per tick; mode 3 wraps it at 256 and a timed press sets it to -32.
	 */
	public static int tickPhase = 0;
	/**
	 * In 1/256 pixel: distance 5120 is 20 pixels and velocity 1024 is 4 pixels per tick; steering
	 * is the head's vertical speed and acceleration its change per tick.
	 */
	private int distance;
	private int velocity;
	private int steering;
	private int acceleration;
	/**
	 * Hold state set by keyPressed and keyReleased and read by the flight controls; each tick
	 * count restarts on every press.
	 */
	private static boolean leftHeld = false;
	private static int leftHoldTicks = 0;
	private static boolean rightHeld = false;
	private static int rightHoldTicks = 0;
	/**
	 * Cleared by the confirm-exit menu item.
	 */
	public static boolean running = true;
	public static GameMidlet midlet;
	public static int cursorBlink = 0;
	/**
	 * Multi-tap name entry: nameBuffer holds committed letters, pendingChar the letter still
	 * cycling, lastKey and repeatCount the cycling key, and cursorBlink the ticks left before the
	 * letter commits.
	 */
	public static String nameBuffer = "";
	public static String pendingChar = "";
	public static int lastKey = 0;
	public static int repeatCount = 0;
	/**
	 * Key codes 50..57, the characters '2'..'9', paired by index with keyLetters.
	 */
	public static int[] numericKeys = {50, 51, 52, 53, 54, 55, 56, 57};
	public static String[] keyLetters = {"abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};
	/**
	 * Toggled each menu tick on the name screen; the pending letter is drawn only while it is 0,
	 * so it blinks.
	 */
	public int nameEditMode;
	/**
	 * Sine of 0..90 whole degrees scaled by 2^20: index 30 holds 524288 (one half) and index 90
	 * holds 1048576.
	 */
	private static final int[] sineTable = {0, 18300, 36595, 54878, 73145, 91389, 109606, 127789, 145934, 164033, 182083, 200078,
			218011, 235878, 253673, 271391, 289027, 306574, 324028, 341383, 358634, 375776, 392803, 409711,
			426494, 443147, 459665, 476044, 492277, 508360, 524288, 540057, 555661, 571095, 586356, 601438,
			616338, 631049, 645568, 659890, 674012, 687928, 701634, 715127, 728402, 741455, 754282, 766880,
			779244, 791370, 803256, 814897, 826289, 837430, 848316, 858943, 869309, 879410, 889243, 898805,
			908093, 917105, 925838, 934288, 942454, 950333, 957922, 965219, 972223, 978930, 985339, 991448,
			997255, 1002758, 1007956, 1012847, 1017429, 1021701, 1025662, 1029311, 1032646, 1035666, 1038371, 1040760,
			1042832, 1044586, 1046022, 1047139, 1047937, 1048416, 1048576};
	/**
	 * Images read across all banks; every fifth one triggers a repaint when the caller asks for
	 * updates.
	 */
	public static int imagesLoaded = 0;
	public static MenuScreen mainMenu;
	public static MenuScreen optionsMenu;
	public static MenuScreen highScoreMenu;
	public static MenuScreen aboutMenu;
	public static MenuScreen resultMenu;
	public static MenuScreen gameplayScreen;
	public static MenuScreen creditsMenu;
	public static ScrollableMenu nameEntryScreen;
	public static ScrollableMenu introScreen;
	public static ScrollableMenu summaryMenu;
	public static MenuItem startItem;
	public static MenuItem helpItem;
	public static MenuItem highScoresItem;
	public static MenuItem aboutItem;
	public static MenuItem exitItem;
	public static MenuItem soundItem;
	public static MenuItem confirmExitItem;
	public static MenuItem continueItem;

	// Framed text box whose last line sits at bottomY, centred on centerX.
	private void drawTextPanel(Graphics g, String[] lines, int centerX, int bottomY, boolean bold) {
		// The widest line sets the box, which extends 6 pixels past the text on each side and 5
		// above and below. With two lines of height 10 the fill starts at bottomY - 15 and is 30
		// tall, ending 5 below the last line's bottom.
		g.setFont(bold ? boldFont : smallFont);
		int count = lines.length;
		int maxWidth = 0;
		for (int i = 0; i < count; i++) {
			if (g.getFont().stringWidth(lines[i]) > maxWidth) {
				maxWidth = g.getFont().stringWidth(lines[i]);
			}
		}
		// The outline is drawn one pixel outside the fill.
		g.setColor(250, 236, 182);
		g.fillRect(centerX - maxWidth / 2 - 6, bottomY - (count - 1) * g.getFont().getHeight() - 5, maxWidth + 12,
				g.getFont().getHeight() * count + 10);
		g.setColor(138, 94, 18);
		g.drawRect(centerX - maxWidth / 2 - 7, bottomY - (count - 1) * g.getFont().getHeight() - 6, maxWidth + 13,
				g.getFont().getHeight() * count + 11);
		for (int i = 0; i < count; i++) {
			// Anchor 20 is TOP|LEFT, so each line's top is count - i - 1 font heights above
			// bottomY, all starting at the widest line's left edge.
			g.drawString(lines[i], centerX - maxWidth / 2, bottomY - (count - i - 1) * g.getFont().getHeight(), 20);
		}
	}

	/**
	 * Help page box for mode 13: a fixed box 140 wide starting at x 18, showing menuVisibleRows
	 * lines from menuScrollIndex, left-aligned so that the widest line is centred.
	 */
	private void drawScrollList(Graphics g, String[] lines) {
		g.setFont(smallFont);
		g.setColor(250, 236, 182);
		g.fillRect((176 - menuBoxWidth) / 2, menuBoxY, menuBoxWidth, menuBoxHeight);
		g.setColor(138, 94, 18);
		g.drawRect((176 - menuBoxWidth) / 2 - 1, menuBoxY - 1, menuBoxWidth + 1, menuBoxHeight + 1);
		int count = lines.length;
		int lineHeight = smallFont.getHeight();
		int maxWidth = 0;
		for (int i = 0; i < count; i++) {
			if (smallFont.stringWidth(lines[i]) > maxWidth) {
				maxWidth = smallFont.stringWidth(lines[i]);
			}
		}
		for (int row = 0; row < menuVisibleRows; row++) {
			if (row + menuScrollIndex < count) {
				g.drawString(lines[row + menuScrollIndex], (176 - maxWidth) / 2, menuBoxY + lineHeight * row + 5, 20);
			}
		}
		// The down marker blinks on even animFrame and shows only while lines remain below the
		// visible page; anchor 33 is HCENTER|BOTTOM.
		if (animFrame % 2 == 0 && menuScrollIndex + menuVisibleRows < count) {
			g.drawImage(sprites[67], 88, menuBoxY + menuBoxHeight - 5, 33);
		}
	}

	/**
	 * Fills the mode-14 offsets: frames 0..9 close in from (-171, -45) to (0, 0) in steps of 19
	 * and 5, frame 10 keeps the default 0, and frames 11..19 move out to (152, -40). drawGameplay
	 * keeps the hero at the origin through frame 10 and moves it along these offsets after that.
	 */
	private void initJumpTrajectory() {
		trajectoryX = new int[20];
		trajectoryY = new int[20];
		jumpStepX = 19;
		jumpStepY = 5;
		for (int i = 0; i < 10; i++) {
			trajectoryX[i] = -jumpStepX * (9 - i);
		}
		for (int i = 11; i < 20; i++) {
			trajectoryX[i] = jumpStepX * (i - 11);
		}
		for (int i = 0; i < 10; i++) {
			trajectoryY[i] = -jumpStepY * (9 - i);
		}
		for (int i = 11; i < 20; i++) {
			trajectoryY[i] = -jumpStepY * (i - 11);
		}
	}

	/**
	 * Returns the first slot whose score is strictly lower, so a tie ranks below the existing
	 * entry; 10 means the score does not make the table. For scores 500, 300, 100, a new 300 gets
	 * rank 2.
	 */
	private static int scoreRank(int score) {
		for (int rank = 0; rank < 10; rank++) {
			if (score > highScores[rank]) {
				return rank;
			}
		}
		return 10;
	}

	/**
	 * Shifts the entries below the rank down one place, dropping the tenth, then writes the new
	 * pair; both arrays move together so names stay matched to scores. Returns the rank, or 10
	 * when nothing changed.
	 */
	private static int insertHighScore(int score, String entry) {
		int rank;
		if ((rank = scoreRank(score)) < 10) {
			for (int i = 9; i > rank; i--) {
				highScores[i] = highScores[i - 1];
				highScoreRecords[i] = highScoreRecords[i - 1];
			}
			highScores[rank] = score;
			highScoreRecords[rank] = entry;
		}
		return rank;
	}

	/**
	 * Called once per menu tick on the name screen. While cursorBlink counts down from the 15 set
	 * by typeNameKey the pending letter can still change; at 0 it is committed if fewer than four
	 * letters are stored, and the key history resets so the next press starts a new letter.
	 */
	private static String updateNameEntry() {
		if (cursorBlink == 0) {
			if (pendingChar != "_" && nameBuffer.length() < 4) {
				nameBuffer += pendingChar;
				pendingChar = "";
				repeatCount = 0;
				lastKey = -1;
			}
		} else {
			cursorBlink--;
		}
		return nameBuffer + pendingChar;
	}

	/**
	 * Removes the pending letter if there is one, otherwise the last committed letter; an empty
	 * name stays empty because the copy loop then runs zero times.
	 */
	private static String deleteNameChar() {
		if (pendingChar.length() > 0) {
			pendingChar = "";
		} else {
			String shortened = "";
			for (int i = 0; i < nameBuffer.length() - 1; i++) {
				shortened += nameBuffer.charAt(i);
			}
			nameBuffer = shortened;
		}
		// Forgetting the last key makes the next press start a fresh letter even on the same key.
		repeatCount = 0;
		lastKey = -1;
		return nameBuffer + pendingChar;
	}

	/**
	 * Appends the pending letter to the committed ones, so a name can reach five characters.
	 */
	private static String finishNameEntry() {
		if (pendingChar != "_") {
			nameBuffer += pendingChar;
		}
		return nameBuffer;
	}

	/**
	 * Splits a stored name for editing: names under five characters become the committed part,
	 * longer ones keep their last character as the pending letter, matching the four-plus-one
	 * limit.
	 */
	private static void setNameBuffer(String name) {
		String lastChar;
		if (name.length() < 5) {
			nameBuffer = name;
			lastChar = "";
		} else {
			nameBuffer = name.substring(0, name.length() - 1);
			lastChar = name.substring(name.length() - 1, name.length());
		}
		pendingChar = lastChar;
	}

	// Multi-tap text input on the numeric keys.
	private static String typeNameKey(int key) {
		if (freshNameEntry) {
			nameBuffer = "";
			pendingChar = "";
			freshNameEntry = false;
		}
		int i;
		// Finds the key's slot in numericKeys; i equals the array length when the key is not 2..9.
		for (i = 0; i < numericKeys.length && key != numericKeys[i]; i++) {
		}
		if (i == numericKeys.length) {
			// Outside 2..9 only -8 and -3 do anything, deleting a letter.
			if (key == -8 || key == -3) {
				deleteNameChar();
			}
			return nameBuffer + pendingChar;
		}
		// Pressing the same key again advances through its letters and wraps: key 50 pressed three
		// times gives "a", "b", "c", and a fourth press gives "a" again. A different key first
		// commits the pending letter if fewer than four are stored.
		if (lastKey == key) {
			repeatCount++;
		} else {
			repeatCount = 0;
			if (pendingChar != "_" && nameBuffer.length() < 4) {
				nameBuffer += pendingChar;
			}
		}
		pendingChar = String.valueOf(keyLetters[i].charAt(repeatCount % keyLetters[i].length()));
		// Restarts the 15-tick window before updateNameEntry commits the letter.
		cursorBlink = 15;
		lastKey = key;
		return nameBuffer + pendingChar;
	}

	/**
	 * Sets the same starting physics that resetGame restores, except acceleration, which resetGame
	 * sets to 0; images, tables and menus come later from loadResources.
	 */
	public RacingCanvas(GameMidlet midlet) {
		introPhase = 0;
		hillX = randomInt(88) + 176 >> 2;
		particleX = new int[]{1920, 5760, 9600, 14720, 19840};
		particleY = new int[]{3072, 7680, 5120, 10240, 2048};
		particleSpeed = new int[]{-(randomInt(16) + 16), -(randomInt(32) + 32), -(randomInt(64) + 64),
				-(randomInt(32) + 32), -(randomInt(64) + 64)};
		debrisX = new int[5];
		debrisY = new int[5];
		debrisTimer = new int[5];
		tileIds = new short[69];
		tileYs = new short[69];
		tileFrames = new short[69];
		tileScroll = 0;
		groundIds = new short[36];
		groundYs = new short[36];
		groundFrames = new short[36];
		groundScroll = 0;
		boostLevel = 0;
		fuel = 0;
		trackX = new int[]{108, 88, 70, 45};
		trackY = new int[]{104, 104, 104, 104};
		carFixedX = new int[]{27648, 22528, 17920, 11520};
		carFixedY = new int[]{26624, 26624, 26624, 26624};
		// The shift binds after the subtraction: (108 - 12) << 8 = 24576, and likewise 40 and 69,
		// placing the followers 12, 40 and 69 pixels behind the head.
		trailPosition = new int[]{trackX[0] - 12 << 8, trackX[0] - 40 << 8, trackX[0] - 69 << 8};
		trailFrame = new int[]{156, 157, 154};
		trailState = new int[]{0, 0, 0};
		trailSpeed = new int[]{0, 0, 0};
		rapidCount = 0;
		distance = 5120;
		velocity = 1024;
		steering = 0;
		acceleration = 50;
		nameEditMode = 0;
		setFullScreenMode(true);
		RacingCanvas.midlet = midlet;
	}

	/**
	 * Builds the segment lookup tables, the aim arc and levelThresholds; it has to run before any
	 * game tick, since tickGame indexes slopeOffset* on every flat-track frame.
	 */
	private static void initTrackTables() {
		slopeIndexA = new int[40];
		slopeIndexB = new int[36];
		slopeIndexC = new int[50];
		slopeOffsetA = new int[40];
		slopeOffsetB = new int[36];
		slopeOffsetC = new int[50];
		int i;
		// Each angle from 90 to 179 maps to index floor(sin * r) + r - 1 and stores the angle and
		// floor(cos * r) there; only the first angle to reach an index is kept, and index 0 is
		// never filled. For r = 20, angle 90 gives index 39 with offset 0.
		for (i = 90; i < 180; i++) {
			int x1, idx1;
			x1 = cosineOf(i) * 20 >> 20;
			idx1 = (sineOf(i) * 20 >> 20) + 20 - 1;
			if (idx1 > 0 && slopeIndexA[idx1] == 0) {
				slopeIndexA[idx1] = i;
				slopeOffsetA[idx1] = x1;
			}

			x1 = cosineOf(i) * 18 >> 20;
			idx1 = (sineOf(i) * 18 >> 20) + 18 - 1;
			if (idx1 > 0 && slopeIndexB[idx1] == 0) {
				slopeIndexB[idx1] = i;
				slopeOffsetB[idx1] = x1;
			}

			x1 = cosineOf(i) * 25 >> 20;
			idx1 = (sineOf(i) * 25 >> 20) + 25 - 1;
			if (idx1 > 0 && slopeIndexC[idx1] == 0) {
				slopeIndexC[idx1] = i;
				slopeOffsetC[idx1] = x1;
			}
		}

		// Walking from 270 down to 180 fills the negative-sine side the same way: 270 gives index
		// -1, which is skipped, and 180 gives index 19 with offset -20 for r = 20; slots already
		// filled are kept.
		for (i = 270; i >= 180; i--) {
			int x1, idx1;
			x1 = cosineOf(i) * 20 >> 20;
			idx1 = (sineOf(i) * 20 >> 20) + 20 - 1;
			if (idx1 > 0 && slopeIndexA[idx1] == 0) {
				slopeIndexA[idx1] = i;
				slopeOffsetA[idx1] = x1;
			}

			x1 = cosineOf(i) * 18 >> 20;
			idx1 = (sineOf(i) * 18 >> 20) + 18 - 1;
			if (idx1 > 0 && slopeIndexB[idx1] == 0) {
				slopeIndexB[idx1] = i;
				slopeOffsetB[idx1] = x1;
			}

			x1 = cosineOf(i) * 25 >> 20;
			idx1 = (sineOf(i) * 25 >> 20) + 25 - 1;
			if (idx1 > 0 && slopeIndexC[idx1] == 0) {
				slopeIndexC[idx1] = i;
				slopeOffsetC[idx1] = x1;
			}
		}

		// tmp folds i into 0..32..0, so the angle runs from 450 (the same as 90) down to 270 and
		// back; at i = 16 it is 360, giving (34, 0).
		arcX = new int[64];
		arcY = new int[64];
		for (i = 0; i < 64; i++) {
			int a;
			int tmp = i > 32 ? 64 - i : i;
			a = 450 - 180 * tmp / 32;
			int x1, y1;
			x1 = cosineOf(a) * 34 >> 20;
			y1 = sineOf(a) * 34 >> 20;
			arcX[i] = x1;
			arcY[i] = y1;
		}

		// Each threshold is 803 plus (i + 1) * 50000 >> 8.
		levelThresholds = new int[20];
		for (i = 0; i < 20; i++) {
			levelThresholds[i] = ((i + 1) * 5000 * 10 >> 8) + 740 + 20 + 18 + 25;
		}
	}

	/**
	 * Negates negative draws (~v + 1 equals -v) before taking the remainder by bound.
	 */
	private static int randomInt(int bound) {
		int value;
		if ((value = random.nextInt()) < 0) {
			value = ~value + 1;
		}
		return value % bound;
	}

	/**
	 * Draws the ground shadow or landing marker for body point 2. Before distance 186880 it is a
	 * flat green ellipse, under introSlideX in mode 11; after it a red ellipse on the ground line
	 * at y 235 scales with height, so trackY[2] = 235 gives width 20 and height 20/8 + 20/16 = 3,
	 * and none is drawn once trackY[2] reaches 253 or in mode 7.
	 */
	private void drawShadow(Graphics g) {
		if (this.distance < 186880) {
			g.setColor(29, 87, 36);
			if (gameMode == 11) {
				g.fillArc(introSlideX - 10, this.trackY[2] + 15, 20, 3, 0, 360);
			} else {
				g.fillArc(this.trackX[2] - 10, this.trackY[2] + 15, 20, 3, 0, 360);
			}
		} else if (this.distance > 186880 && this.trackY[2] < 253) {
			if (gameMode != 7) {
				g.setColor(179, 48, 0);
				int shadowWidth = 2 + 18 * this.trackY[2] / 235;
				int shadowHeight = (shadowWidth >> 3) + (shadowWidth >> 4);
				g.fillArc(this.trackX[2] - 10, 235 - (shadowHeight >> 1), shadowWidth, shadowHeight, 0, 360);
			}
		}
		// In mode 7, and in mode 14 up to frame 12, an alternating sprite marks the landing point
		// on the ground.
		if (gameMode == 7 || gameMode == 14 && jumpFrame <= 12) {
			g.drawImage(this.sprites[36 + animFrame % 2], this.trackX[2], 235, 3);
		}
	}

	/**
	 * Clips to the 176×208 screen and draws by screenState; any exception ends the frame quietly
	 * with whatever was already drawn.
	 */
	public final void paint(Graphics g) {
		try {
			g.setClip(0, 0, 176, 208);

			if (screenState == 0) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, 176, 208);
				return;
			} else if (screenState == 1) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, 176, 208);
				g.drawImage(logoImage, 88, 104, 3);
				g.drawImage(logoTextImage, 88, 31, 3);
				// Font.getFont(0, 0, 8) is the system face, plain style, small size.
				g.setFont(Font.getFont(0, 0, 8));
				g.setColor(0x000000);
				g.drawString("www.publisher.example", (176 - g.getFont().stringWidth("www.publisher.example")) / 2, 176, 20);
				return;
			} else if (screenState == 2) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, 176, 208);
				g.drawImage(logoImage, 88, 104, 3);
				g.drawImage(logoTextImage, 88, 72, 3);
				g.setFont(Font.getFont(0, 0, 8));
				g.setColor(0x000000);
				g.drawString("studio.example", (176 - g.getFont().stringWidth("studio.example")) / 2, 176, 20);
				return;
			} else if (screenState == 3) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, 176, 208);
				// The spinner alternates frames spriteIndex*3 and spriteIndex*3 + 1; during
				// loading animFrame is advanced here rather than in tick.
				g.drawImage(sprites[spriteIndex * 3 + animFrame % 2], 88, 104, 3);
				String text = Assets.strings[1][0];
				// The width is measured before the dots are added, so the text stays put while one
				// to three dots cycle after it.
				int textX = Assets.measureText(text, 0, 0);

				if (animFrame % 3 == 0) {
					text += ".";
				} else if (animFrame % 3 == 1) {
					text += "..";
				} else if (animFrame % 3 == 2) {
					text += "...";
				}
				Assets.drawText(text, (176 - textX) / 2, 134, 0, 0, g);
				animFrame++;
				return;
			} else {
				if (screenState == 7) {
					drawMenuScreen(g);
				} else if (screenState == 4) {
					drawCurrentScreen(g);
				} else if (screenState == 5) {
					drawGameplay(g);
				}
				return;
			}
		} catch (Exception e) {
			return;
		}

	}

	/**
	 * Menu backdrop, back to front: sky fills, a tiled top strip placed 25 % of the free height
	 * down, three clouds, a scrolling bottom strip with a static strip above it, three centred
	 * copies of bgImages[3], the particles, then bgImages[2] and [1] with the enemies split around
	 * [1].
	 */
	private void drawBackground(Graphics g) {
		g.setColor(9961472);
		g.fillRect(0, 0, 176, 69);
		g.setColor(15569252);
		g.fillRect(0, 69, 176, 138);

		int i;
		for (i = 0; i < 175 / bgImages[0].getWidth() + 1; ++i) {
			g.drawImage(bgImages[0], bgImages[0].getWidth() * i, (208 - bgImages[0].getHeight()) * 250 / 1000, 20);
		}

		g.drawImage(this.bgImages[8], 88 - this.cloud1X, 52 + this.cloud1Y, 20);
		g.drawImage(this.bgImages[10], 44 - this.cloud3X, 52 + this.cloud3Y, 20);
		g.drawImage(this.bgImages[9], 176 - this.cloud2X, 69 + this.cloud2Y, 20);

		// Two extra copies cover the gap that layer6Offset opens at the right edge.
		for (i = 0; i < 175 / bgImages[6].getWidth() + 2; ++i) {
			g.drawImage(bgImages[6], bgImages[6].getWidth() * i - layer6Offset, 208 - bgImages[6].getHeight(), 20);
		}

		for (i = 0; i < 175 / bgImages[7].getWidth() + 1; ++i) {
			g.drawImage(bgImages[7], bgImages[7].getWidth() * i, 208 - bgImages[7].getHeight() - bgImages[6].getHeight(), 20);
		}

		for (i = 0; i < 3; ++i) {
			g.drawImage(this.bgImages[3], (176 - 3 * bgImages[3].getWidth()) / 2 + i * bgImages[3].getWidth(), 208 - bgImages[6].getHeight() - bgImages[7].getHeight() - bgImages[3].getHeight(), 20);
		}

		for (i = 0; i < obstacleX.length; ++i) {
			g.drawImage(this.bgImages[11], obstacleX[i] - bgImages[11].getWidth() / 2, obstacleY[i] - bgImages[11].getHeight() / 2, 20);
		}

		g.drawImage(this.bgImages[2], (176 - bgImages[2].getWidth()) / 2, 208 - bgImages[6].getHeight() - bgImages[7].getHeight() - bgImages[1].getHeight() - bgImages[2].getHeight() + 4 - shakeOffset, 20);

		// Enemies in frames 0..3 are drawn before bgImages[1], so it covers them; later frames are
		// drawn over it.
		for (i = 0; i < enemyFrame.length; ++i) {
			if (enemyFrame[i] <= 3) {
				g.drawImage(this.bgImages[12], enemyX[i], enemyY[i], 20);
			}
		}

		g.drawImage(this.bgImages[1], (176 - bgImages[1].getWidth()) / 2, 208 - bgImages[6].getHeight() - bgImages[7].getHeight() - bgImages[1].getHeight(), 20);

		for (i = 0; i < enemyFrame.length; ++i) {
			if (enemyFrame[i] > 3) {
				g.drawImage(this.bgImages[12], enemyX[i], enemyY[i], 20);
			}
		}

	}

	/**
	 * Assembles a box from the corner and edge pieces uiImages[17]..[24], centred horizontally and
	 * either centred on the screen or on baseY.
	 */
	private void drawTitleFrame(Graphics g, boolean centered) {
		int frameX = (176 - uiImages[17].getWidth() - uiImages[18].getWidth() - uiImages[21].getWidth()) / 2;
		int frameY = 0;
		if (centered) {
			frameY = (208 - uiImages[17].getHeight() - uiImages[18].getHeight() - uiImages[23].getHeight()) / 2;
		} else {
			frameY = baseY - (uiImages[17].getHeight() + uiImages[18].getHeight() + uiImages[23].getHeight()) / 2;
		}

		int frameWidth = uiImages[17].getWidth() + uiImages[18].getWidth() + uiImages[21].getWidth();
		int frameHeight = uiImages[17].getHeight() + uiImages[23].getHeight() + uiImages[19].getHeight();
		g.setColor(196711);
		g.fillRect(frameX, frameY, frameWidth, frameHeight);
		g.drawImage(uiImages[17], frameX, frameY, 20);
		g.drawImage(uiImages[21], frameX + uiImages[17].getWidth(), frameY, 20);
		g.drawImage(uiImages[18], frameX + uiImages[17].getWidth() + uiImages[21].getWidth(), frameY, 20);
		g.drawImage(uiImages[23], frameX, frameY + uiImages[17].getHeight(), 20);
		g.drawImage(uiImages[24], frameX + uiImages[17].getWidth() + uiImages[18].getWidth() + uiImages[21].getWidth() - uiImages[24].getWidth(), frameY + uiImages[17].getHeight(), 20);
		g.drawImage(uiImages[19], frameX, frameY + uiImages[17].getHeight() + uiImages[23].getHeight(), 20);
		g.drawImage(uiImages[22], frameX + uiImages[17].getWidth(), frameY + uiImages[17].getHeight() + uiImages[23].getHeight() + uiImages[19].getHeight() - uiImages[22].getHeight(), 20);
		g.drawImage(uiImages[20], frameX + uiImages[17].getWidth() + uiImages[22].getWidth(), frameY + uiImages[17].getHeight() + uiImages[23].getHeight(), 20);
	}

	/**
	 * Full-screen menu chrome: a dark top bar, either a sky-and-horizon band or a single fill,
	 * edges tiled from uiImages[21]..[24], the four corner pieces, then the optional bottom
	 * overlays chosen by drawCornerImages.
	 */
	private void drawMenuBackground(Graphics g, boolean drawSky, boolean drawLeftCorners, boolean drawRightCorner) {
		int i;
		g.setColor(0, 0, 64);
		g.fillRect(0, 0, 176, topBarHeight);
		if (drawSky) {
			g.setColor(10658771);
			g.fillRect(0, topBarHeight, 176, horizonY - topBarHeight);
			g.setColor(6514098);
			g.fillRect(0, horizonY, 176, 208 - horizonY);

			for (i = 0; i < 176 / uiImages[21].getWidth() + 1; ++i) {
				g.drawImage(uiImages[21], i * uiImages[21].getWidth(), horizonY - uiImages[21].getHeight(), 20);
			}
		} else {
			g.setColor(6514098);
			g.fillRect(0, topBarHeight, 176, 208 - topBarHeight);
		}

		for (i = 0; i < 176 / uiImages[21].getWidth() + 1; ++i) {
			g.drawImage(uiImages[21], i * uiImages[21].getWidth(), topBarHeight - uiImages[21].getHeight(), 20);
		}

		for (i = 0; i < 176 / uiImages[21].getWidth() + 1; ++i) {
			g.drawImage(uiImages[21], i * uiImages[21].getWidth(), 0, 20);
		}

		for (i = 0; i < 176 / uiImages[22].getWidth() + 1; ++i) {
			g.drawImage(uiImages[22], i * uiImages[22].getWidth(), 208 - uiImages[22].getHeight(), 20);
		}

		for (i = 0; i < 208 / uiImages[23].getHeight(); ++i) {
			g.drawImage(uiImages[23], 0, uiImages[23].getHeight() * i, 20);
		}

		for (i = 0; i < 208 / uiImages[24].getHeight(); ++i) {
			g.drawImage(uiImages[24], 176 - uiImages[24].getWidth(), uiImages[24].getHeight() * i, 20);
		}

		g.drawImage(uiImages[17], 0, 0, 20);
		g.drawImage(uiImages[18], 176 - uiImages[18].getWidth(), 0, 20);
		g.drawImage(uiImages[19], 0, 208 - uiImages[19].getHeight(), 20);
		g.drawImage(uiImages[20], 176 - uiImages[20].getWidth(), 208 - uiImages[20].getHeight(), 20);
		drawCornerImages(g, drawLeftCorners, drawRightCorner, false, uiImages[23].getWidth(), uiImages[21].getHeight());
	}

	/**
	 * Intro text frame: fills the inner area, tiles the top and bottom edges with the clip
	 * narrowed to x 10..165 so they stop short of the side columns, then draws the sides and
	 * corners.
	 */
	private static void drawBorderFrame(Graphics g) {
		g.setColor(16772016);
		g.fillRect(10, 10, 156, 188);
		g.setClip(10, 0, 156, 208);
		for (int i = 0; i < 176 / uiImages[13].getWidth(); i++) {
			g.drawImage(uiImages[13], i * uiImages[13].getWidth(), 0, 20);
		}
		g.setClip(10, 0, 156, 208);
		for (int i = 0; i < 176 / uiImages[14].getWidth(); i++) {
			g.drawImage(uiImages[14], i * uiImages[14].getWidth(), 208 - uiImages[14].getHeight(), 20);
		}
		g.setClip(0, 0, 176, 208);
		for (int i = 0; i < 208 / uiImages[15].getHeight(); i++) {
			g.drawImage(uiImages[15], 0, uiImages[15].getHeight() * i, 20);
		}
		for (int i = 0; i < 208 / uiImages[16].getHeight(); i++) {
			g.drawImage(uiImages[16], 176 - uiImages[16].getWidth(), uiImages[16].getHeight() * i, 20);
		}
		g.drawImage(uiImages[9], 0, 0, 20);
		g.drawImage(uiImages[10], 176 - uiImages[10].getWidth(), 0, 20);
		g.drawImage(uiImages[11], 0, 208 - uiImages[11].getHeight(), 20);
		g.drawImage(uiImages[12], 176 - uiImages[12].getWidth(), 208 - uiImages[12].getHeight(), 20);

	}


	/**
	 * Up and down arrows placed half a text line plus 4 pixels above and below baseY.
	 */
	private void drawArrows(Graphics g, boolean up, boolean down) {
		if (up) {
			g.drawImage(uiImages[7], (176 - uiImages[7].getWidth()) / 2, baseY - uiImages[7].getHeight() / 2 - Assets.imageHeights[0] / 2 - 4, 20);
		}
		if (down) {
			g.drawImage(uiImages[6], (176 - uiImages[6].getWidth()) / 2, baseY - uiImages[7].getHeight() / 2 + Assets.imageHeights[0] / 2 + 4, 20);
		}
	}

	/**
	 * Arrows 3 pixels above originY and 3 below originY + height, showing that a list scrolls.
	 */
	private static void drawSideArrows(Graphics g, boolean up, boolean down, int originY, int height) {
		if (up) {
			g.drawImage(uiImages[7], (176 - uiImages[7].getWidth()) / 2, originY - uiImages[7].getHeight() - 3, 20);
		}
		if (down) {
			g.drawImage(uiImages[6], (176 - uiImages[6].getWidth()) / 2, originY + height + 3, 20);
		}
	}

	/**
	 * uiImages[2] and [4] mark the bottom-left; uiImages[3] is the shared base on the right,
	 * topped by [5] when drawBottomRight is set, otherwise by [8] when drawExtraRight is set. The
	 * insets shift all pieces in from the sides and up from the bottom.
	 */
	private static void drawCornerImages(Graphics g, boolean drawBottomLeft, boolean drawBottomRight, boolean drawExtraRight, int leftInset, int rightInset) {
		if (drawBottomLeft) {
			g.drawImage(uiImages[2], leftInset, 208 - uiImages[2].getHeight() - rightInset, 20);
		}
		if (drawBottomRight || drawExtraRight) {
			g.drawImage(uiImages[3], 176 - uiImages[3].getWidth() - leftInset, 208 - uiImages[3].getHeight() - rightInset, 20);
		}
		if (drawBottomLeft) {
			g.drawImage(uiImages[4], leftInset + 1, 208 - uiImages[4].getHeight() - 1 - rightInset, 20);
		}
		if (drawBottomRight) {
			g.drawImage(uiImages[5], 176 - uiImages[5].getWidth() - 1 - leftInset, 208 - uiImages[5].getHeight() - 1 - rightInset, 20);
		} else if (drawExtraRight) {
			g.drawImage(uiImages[8], 176 - uiImages[8].getWidth() - 1 - leftInset, 208 - uiImages[8].getHeight() - 1 - rightInset, 20);
		}
	}

	/**
	 * Progress 0 puts the banner top at y 8 and progress 100 at -height, just off the top of the
	 * screen.
	 */
	private static void drawTitleBanner(Graphics g, int progress) {
		int bannerY = -((uiImages[0].getHeight() + 8) * progress) / 100 + 8;
		g.drawImage(uiImages[0], (176 - uiImages[0].getWidth()) / 2, bannerY, 20);
	}

	/**
	 * At progress 100 the image is shifted left by half its width.
	 */
	private static void drawLeftSlider(Graphics g, int progress) {
		int slideX = uiImages[1].getWidth() * progress / 2 / 100;
		g.drawImage(uiImages[1], -slideX, 208 - uiImages[1].getHeight(), 20);
	}

	/**
	 * Phase 0 shows the banner, the frame and text sprite 0; phase 1 slides banner and slider out
	 * with loadProgress; phase 2 shows introScreen's text in the border frame with the slider half
	 * hidden.
	 */
	private void drawMenuScreen(Graphics g) {
		drawBackground(g);
		if (introPhase == 0 || introPhase == 1) {
			drawTitleBanner(g, loadProgress);
		}
		if (introPhase == 0) {
			drawTitleFrame(g, false);
			Assets.drawSprite(0, 0, (176 - Assets.measureSprite(0, 0)) / 2, baseY - Assets.imageHeights[0] / 2, g);
			drawCornerImages(g, true, false, true, 0, 0);
		} else if (introPhase == 1) {
			drawLeftSlider(g, loadProgress);
		} else if (introPhase == 2) {
			drawBorderFrame(g);
			g.setClip(0, 0, 176, 208);
			introScreen.drawItems(g, 0, panelTopOffset);
			drawLeftSlider(g, 100);
		}
	}

	/**
	 * Draws whichever screen currentScreen is, compared by identity: name entry, summary, the
	 * gauge screen reached after a run, options, the score table, the two list screens, and
	 * otherwise the single-row main or credits menu.
	 */
	private void drawCurrentScreen(Graphics g) {
		String text;
		if (currentScreen == nameEntryScreen) {
			int titleId = ((ScrollableMenu) currentScreen).titleId;
			drawMenuBackground(g, false, true, true);
			Assets.drawSprite(titleId, 0, (176 - Assets.measureSprite(titleId, 0)) / 2, topBarHeight / 2 - Assets.imageHeights[0] / 2, g);
			// The pending letter is shown only on ticks when nameEditMode is 0, which makes it
			// blink.
			if (nameEditMode == 0 && nameBuffer.length() < 5) {
				text = nameBuffer + pendingChar;
			} else {
				text = nameBuffer;
			}

			Assets.drawText(text, (176 - nameTextWidth) / 2, (208 - Assets.imageHeights[0]) / 2 + topBarHeight / 2, 0, 0, g);
			g.drawImage(sprites[menuSelection * 3 + selectionBob1], 88 - sprites[0].getWidth() / 2, topBarHeight + (horizonY - topBarHeight) / 2 - sprites[0].getHeight() / 2, 20);
			return;
		}

		if (currentScreen == summaryMenu) {
			int titleId = ((ScrollableMenu) currentScreen).titleId;
			drawMenuBackground(g, false, true, false);
			Assets.drawSprite(titleId, 0, (176 - Assets.measureSprite(titleId, 0)) / 2, topBarHeight / 2 - Assets.imageHeights[0] / 2, g);
			g.drawImage(uiImages[31 + this.menuSelection], (176 - uiImages[31 + this.menuSelection].getWidth()) / 2, (208 - uiImages[31 + this.menuSelection].getHeight()) / 2 + topBarHeight, 20);
			currentScreen.drawItems(g, 0, itemRowY);
			return;
		}

		if (currentScreen == gameplayScreen) {
			int titleId = ((ScrollableMenu) currentScreen).titleId;
			drawMenuBackground(g, false, true, false);
			Assets.drawSprite(titleId, 0, (176 - Assets.measureSprite(titleId, 0)) / 2, topBarHeight / 2 - Assets.imageHeights[0] / 2, g);
			// Clips below the top bar so the gauge lines, which start at y 0, appear to drop out
			// of it.
			g.setClip(0, topBarHeight, 176, 208 - topBarHeight);
			g.setColor(255, 255, 255);
			// Each of the three gauges at x 44, 88 and 132 fills over ten steps of gaugeValue,
			// then shows the rating image uiImages[25 + level]. At gaugeValue 5 the first line
			// reaches 5 * 145 / 10 + 15 = 87, with its marker at 72.
			if (gaugeValue <= 10) {
				g.drawLine(44, 0, 44, gaugeValue * gaugeLengthA / 10 + 15);
				g.drawImage(uiImages[25], 44 - uiImages[25].getWidth() / 2, gaugeValue * gaugeLengthA / 10, 20);
			} else {
				g.drawLine(44, 0, 44, gaugeLengthA + 15);
				g.drawImage(uiImages[25 + gaugeLevel1], 44 - uiImages[25].getWidth() / 2, gaugeLengthA, 20);
			}

			if (gaugeValue > 10 && gaugeValue <= 20) {
				g.drawLine(88, 0, 88, (gaugeValue - 10) * gaugeLengthB / 10 + 15);
				g.drawImage(uiImages[25], 88 - uiImages[25].getWidth() / 2, (gaugeValue - 10) * gaugeLengthB / 10, 20);
			} else if (gaugeValue > 20) {
				g.drawLine(88, 0, 88, gaugeLengthB + 15);
				g.drawImage(uiImages[25 + gaugeLevel2], 88 - uiImages[25].getWidth() / 2, gaugeLengthB, 20);
			}

			if (gaugeValue > 20 && gaugeValue <= 30) {
				g.drawLine(132, 0, 132, (gaugeValue - 20) * gaugeLengthC / 10 + 15);
				g.drawImage(uiImages[25], 132 - uiImages[25].getWidth() / 2, (gaugeValue - 20) * gaugeLengthC / 10, 20);
			} else if (gaugeValue > 30) {
				g.drawLine(132, 0, 132, gaugeLengthC + 15);
				g.drawImage(uiImages[25 + gaugeLevel3], 132 - uiImages[25].getWidth() / 2, gaugeLengthC, 20);
			}

			Assets.drawSprite(24, 0, 17, itemRowY, g);
			Assets.drawSprite(51, 0, (176 - Assets.measureSprite(51, 0)) / 2, itemRowY + Assets.imageHeights[0] * 1 + 5, g);
			Assets.drawSprite(25, 0, 35, itemRowY + Assets.imageHeights[0] * 2 + 5, g);
			Assets.drawSprite(26, 0, 35, itemRowY + Assets.imageHeights[0] * 3 + 5, g);
			Assets.drawSprite(27, 0, 35, itemRowY + Assets.imageHeights[0] * 4 + 5, g);
			Assets.drawText(scoreText, 96, itemRowY, 0, 0, g);
			if (gaugeValue > 10) {
				Assets.drawText(Integer.toString(gaugeLevel1), 123, itemRowY + Assets.imageHeights[0] * 2 + 5, 0, 0, g);
			}

			if (gaugeValue > 20) {
				Assets.drawText(Integer.toString(gaugeLevel2), 123, itemRowY + Assets.imageHeights[0] * 3 + 5, 0, 0, g);
			}

			if (gaugeValue > 30) {
				Assets.drawText(Integer.toString(gaugeLevel3), 123, itemRowY + Assets.imageHeights[0] * 4 + 5, 0, 0, g);
			}

			return;
		}

		if (currentScreen == optionsMenu) {
			ScrollableMenu screen = (ScrollableMenu) currentScreen;
			int titleId = screen.titleId;
			drawMenuBackground(g, true, true, true);
			g.drawImage(sprites[0 + selectionBob0], 44 - sprites[3].getWidth() / 2, topBarHeight + (horizonY - topBarHeight) / 2 - sprites[3].getHeight() / 2, 20);
			g.drawImage(sprites[3 + selectionBob1], 88 - sprites[0].getWidth() / 2, topBarHeight + (horizonY - topBarHeight) / 2 - sprites[0].getHeight() / 2, 20);
			g.drawImage(sprites[6 + selectionBob2], 132 - sprites[6].getWidth() / 2, topBarHeight + (horizonY - topBarHeight) / 2 - sprites[6].getHeight() / 2, 20);
			Assets.drawSprite(titleId, 0, (176 - Assets.measureSprite(titleId, 0)) / 2, topBarHeight / 2 - Assets.imageHeights[0] / 2, g);
			((ScrollableMenu) currentScreen).drawItems(g, 0, secondRowY);
			Assets.drawSprite(29 + menuSelection, 0, (176 - Assets.measureSprite(29 + menuSelection, 0)) / 2, horizonY + 4, g);
			// 4400 * (menuSelection + 1) / 100 puts the marker over the chosen portrait at 44, 88
			// or 132.
			g.drawImage(uiImages[6], 4400 * (menuSelection + 1) / 100 - uiImages[6].getWidth() / 2, topBarHeight + 4, 20);
			// Scroll arrows appear only when the list is longer than its window: no up arrow at
			// the top, no down arrow at the bottom.
			if (screen.lineCount > screen.visibleLines) {
				if (screen.scrollOffset == 0) {
					drawSideArrows(g, false, true, secondRowY, thirdRowSpacing);
				} else if (screen.scrollOffset == screen.lineCount - screen.visibleLines) {
					drawSideArrows(g, true, false, secondRowY, thirdRowSpacing);
				} else {
					drawSideArrows(g, true, true, secondRowY, thirdRowSpacing);
				}
			}

			return;
		}

		ScrollableMenu screen;
		if (currentScreen == resultMenu) {
			screen = (ScrollableMenu) currentScreen;
			int titleId = screen.titleId;
			drawMenuBackground(g, false, false, true);
			Assets.drawSprite(titleId, 0, (176 - Assets.measureSprite(titleId, 0)) / 2, topBarHeight / 2 - Assets.imageHeights[0] / 2, g);
			((ScrollableMenu) currentScreen).drawResults(g, 0, itemRowY, highScoreRecords, highScores);
			if (screen.lineCount > screen.visibleLines) {
				if (screen.scrollOffset == 0) {
					drawSideArrows(g, false, true, itemRowY, itemRowSpacing);
				} else if (screen.scrollOffset == screen.lineCount - screen.visibleLines) {
					drawSideArrows(g, true, false, itemRowY, itemRowSpacing);
				} else {
					drawSideArrows(g, true, true, itemRowY, itemRowSpacing);
				}
			}

			return;
		}

		if (currentScreen == highScoreMenu || currentScreen == aboutMenu) {
			screen = (ScrollableMenu) currentScreen;
			int titleId = screen.titleId;
			drawMenuBackground(g, false, false, true);
			Assets.drawSprite(titleId, 0, (176 - Assets.measureSprite(titleId, 0)) / 2, topBarHeight / 2 - Assets.imageHeights[0] / 2, g);
			currentScreen.drawItems(g, 0, itemRowY);
			if (screen.lineCount > screen.visibleLines) {
				if (screen.scrollOffset == 0) {
					drawSideArrows(g, false, true, itemRowY, itemRowSpacing);
				} else if (screen.scrollOffset == screen.lineCount - screen.visibleLines) {
					drawSideArrows(g, true, false, itemRowY, itemRowSpacing);
				} else {
					drawSideArrows(g, true, true, itemRowY, itemRowSpacing);
				}
			}

			return;
		}

		drawBackground(g);
		drawTitleBanner(g, 0);
		drawTitleFrame(g, false);
		currentScreen.drawItems(g, 0, baseY - Assets.imageHeights[0] / 2);
		// Arrows appear only when the menu has more than one item to cycle through.
		if (currentScreen.items.size() != 1) {
			drawArrows(g, true, true);
		}

		if (currentScreen == mainMenu) {
			drawCornerImages(g, true, false, false, 0, 0);
		} else {
			drawCornerImages(g, true, true, false, 0, 0);
		}

	}

	/**
	 * Converts a raw distance to the stored score, metres * 100 + hundredths, counting from 189440
	 * in steps of 5000 per metre: 199440 gives 200, 192440 gives 60, and anything at or below
	 * 189440 gives 0.
	 */
	private static short scoreToDistance(int score) {
		int meters = (score - 189440) / 5000;
		int hundredths = (score - 189440) % 5000 * 100 / 5000;
		if (score > 189440) {
			return (short) (meters * 100 + hundredths);
		} else {
			return 0;
		}
	}

	/**
	 * Draws the hero at (x, y) in a pose chosen by gameMode. In mode 2 the sprites are picked by
	 * tilt = (slope + 30) / 15, so slope -30, 0 and 30 give 0, 2 and 4, and the flat-track slope
	 * of -10 gives 1.
	 */
	private void drawHero(Graphics g, int x, int y) {
		if (gameMode == 2) {
			int tilt = (slope + 30) / 15;
			g.drawImage(this.sprites[9 + tilt], x - this.sprites[9 + tilt].getWidth() / 2, y - this.sprites[9 + tilt].getHeight() / 2, 20);
			if (hitFlag) {
				g.drawImage(this.sprites[70 + menuSelection * 5 + tilt], x - this.sprites[70 + menuSelection * 5 + tilt].getWidth() / 2, y - this.sprites[70 + menuSelection * 5 + tilt].getHeight() / 2, 20);
			} else {
				g.drawImage(this.sprites[15 + menuSelection * 5 + tilt], x - this.sprites[15 + menuSelection * 5 + tilt].getWidth() / 2, y - this.sprites[15 + menuSelection * 5 + tilt].getHeight() / 2, 20);
			}
		} else if (gameMode == 4 || gameMode == 6 || gameMode == 15) {
			// The clip keeps the hero and its shadow above world y 235, the ground line, whatever
			// the current translation; the full-screen clip is restored afterwards.
			g.setClip(-g.getTranslateX(), -g.getTranslateY(), 176, 235 + g.getTranslateY());
			g.drawImage(this.sprites[14], x - this.sprites[14].getWidth() / 2 + 10 + this.scrollShift, y - this.sprites[14].getHeight() / 2 + 10, 20);
			g.drawImage(this.sprites[2 + menuSelection * 3], x - this.sprites[2].getWidth() / 2, y - this.sprites[2].getHeight() / 2, 20);
			g.setClip(-g.getTranslateX(), -g.getTranslateY(), 176, 208);
		} else if (gameMode == 7 || gameMode == 14) {
			g.setClip(-g.getTranslateX(), -g.getTranslateY(), 176, 235 + g.getTranslateY());
			g.drawImage(this.sprites[30 + menuSelection * 2], x, y, 33);
			g.drawImage(this.sprites[30 + menuSelection * 2 + heroBlink], x, y, 33);
			// Chooses the next frame's overlay: 0 on a roll of 2 out of 5, otherwise 1.
			this.heroBlink = randomInt(5) == 2 ? 0 : 1;
			g.setClip(-g.getTranslateX(), -g.getTranslateY(), 176, 208);
		} else {
			g.drawImage(this.sprites[10], x - this.sprites[10].getWidth() / 2, y - this.sprites[10].getHeight() / 2 + 5, 20);
			g.drawImage(this.sprites[0 + menuSelection * 3 + heroFrame], x - this.sprites[0].getWidth() / 2, y - this.sprites[0].getHeight() / 2, 20);
		}
	}

	/**
	 * Draws a gameplay frame: camera easing, backgrounds layered at different fractions of the
	 * scroll, the ramp tiles, world objects and the hero at full scroll, then the HUD in screen
	 * space and the overlay for the current gameMode.
	 */
	private void drawGameplay(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);

		// Speeds above 4 pixels per tick move the camera target forward: velocity 5120 gives (5120
		// - 1024) * 50 / 4096 = 50.
		cameraAdjust = (boostLevel > 0 && gameMode != 6) ? (velocity - 1024) * 50 / 4096 : 0;
		cameraTarget = cameraAdjust + cameraBias - 20;
		int i;

		int cameraPos = distance >> 8;
		// The camera steps 2 pixels toward its target, 4 more when over 15 away, and another 4
		// when over 50 ahead; from -20 toward 30 it moves 6 per frame.
		if (cameraTarget - 15 > cameraX) {
			cameraX += 4;
		}
		if (cameraTarget > cameraX) {
			cameraX += 2;
		}
		if (cameraTarget < cameraX) {
			cameraX -= 2;
		}
		if (cameraTarget + 15 < cameraX) {
			cameraX -= 4;
		}
		if (cameraTarget + 50 < cameraX) {
			cameraX -= 4;
		}
		// World scroll in pixels: the head's distance plus the camera offset.
		int scroll = cameraPos + cameraX;
		int lift;
		// Vertical lift keeps the action on screen: on the flat before 189440 it is 156 -
		// trackY[0], so 17 at y 139; higher up it is 104 + cameraLift - trackY[0], and once the
		// head is low enough it is pinned at -52.
		if (this.trackY[0] < 208 && this.distance <= 189440) {
			lift = -this.trackY[0] + 156;
		} else if (this.trackY[0] < 260 - (104 - cameraLift)) {
			lift = -this.trackY[0] + 104 + cameraLift;
		} else {
			lift = -52;
		}
		// The sky is drawn at half the lift; when lift is positive the strip uncovered above it is
		// filled too.
		g.translate(0, lift >> 1);

		g.setColor(9961472);
		g.fillRect(0, 0, 176, 64);
		if (lift > 0) {
			g.fillRect(0, -lift, 176, lift);
		}

		for (i = 0; i < 3; ++i) {
			g.drawImage(this.bgImages[0], 64 * i, 0, 20);
		}
		g.setColor(15569252);
		g.fillRect(0, 64, 176, 64);
		for (i = 0; i < this.particleX.length; ++i) {
			g.drawImage(this.bgImages[8 + i % 3], this.particleX[i] >> 6, this.particleY[i] >> 8, 3);
		}
		// Only the vertical part of this shift reaches the far strips: the horizontal translation
		// is removed and they scroll by their own layer offsets.
		g.translate(-(scroll >> 6), 0);
		g.translate(0, lift >> 3);
		int translateX = g.getTranslateX();
		g.translate(-translateX, 0);
		for (i = 0; i < 175 / bgImages[6].getWidth() + 2; ++i) {
			g.drawImage(this.bgImages[6], bgImages[6].getWidth() * i - this.layer6Offset, 241 - bgImages[4].getHeight() - bgImages[5].getHeight() - bgImages[6].getHeight(), 20);
		}

		for (i = 0; i < 175 / bgImages[5].getWidth() + 2; ++i) {
			g.drawImage(this.bgImages[5], bgImages[5].getWidth() * i - this.layer5Offset, 241 - bgImages[4].getHeight() - bgImages[5].getHeight(), 20);
		}

		for (i = 0; i < 175 / bgImages[4].getWidth() + 2; ++i) {
			g.drawImage(this.bgImages[4], bgImages[4].getWidth() * i - this.layer4Offset, 241 - bgImages[4].getHeight(), 20);
		}
		g.translate(translateX, 0);
		g.translate(0, -38);
		// The ground tile row, obstacles, bgImages[2] and [1] and the enemies use 1/64 of the
		// scroll, raised by 38 pixels.
		if (this.groundIds != null) {
			groundScroll = drawTileRow(g, groundIds, groundYs, groundFrames, bgImages, -scroll >> 6, groundScroll);
		}
		for (i = 0; i < obstacleX.length; ++i) {
			g.drawImage(bgImages[11], obstacleX[i] - bgImages[11].getWidth() / 2, obstacleY[i] - bgImages[11].getHeight() / 2, 20);
		}
		g.drawImage(this.bgImages[2], 182, 82 - shakeOffset, 20);
		for (i = 0; i < enemyFrame.length; ++i) {
			if (enemyFrame[i] <= 3) {
				g.drawImage(this.bgImages[12], enemyX[i], enemyY[i], 20);
			}
		}
		g.drawImage(this.bgImages[1], 120, 97, 20);
		for (i = 0; i < enemyFrame.length; ++i) {
			if (enemyFrame[i] > 3) {
				g.drawImage(this.bgImages[12], enemyX[i], enemyY[i], 20);
			}
		}
		g.translate(0, 38);
		g.translate(0, -(lift >> 3));
		g.translate(scroll >> 6, 0);
		// These three shifts add up to about the full scroll, so the ramp tiles and everything
		// after them move one-to-one with the world; vertically the world gets two half-lifts, and
		// the tile row an extra eighth.
		g.translate(-(scroll >> 2), 0);
		g.translate(0, lift >> 1);
		g.translate(-(scroll >> 2), 0);
		g.translate(-(scroll >> 1), 0);
		g.translate(0, lift >> 3);
		if (this.tileIds != null) {
			// drawTileRow returns the first visible tile; storing one less, but not below 0,
			// starts the next search one entry earlier.
			tileScroll = drawTileRow(g, tileIds, tileYs, tileFrames, hudImages, -scroll, tileScroll) - 1;
		}
		if (tileScroll < 0) {
			tileScroll++;
		}
		g.translate(0, -(lift >> 3));
		g.translate(scroll >> 2, 0);
		g.translate(scroll >> 2, 0);
		g.translate(scroll >> 1, 0);
		// From here on drawing is in world coordinates at full scroll.
		g.translate(-scroll, 0);
		g.drawImage(this.sprites[41 + animFrame % 2], recordMarkerX, 230, 33);
		g.drawImage(this.sprites[43 + animFrame % 3], recordMarkerX + 2, 190, 24);
		if (this.showCharacter) {
			g.drawImage(this.sprites[50 + this.sideSpriteIndex], this.sideSpriteX, this.trackY[2] - this.sprites[0].getHeight() / 2 - this.sideSpriteYOffset, 20);
		}
		if (gameMode == 11) {
			drawHero(g, this.introSlideX, this.trackY[2]);
		} else if (gameMode == 14) {
			// In mode 14 an animated sprite follows the trajectory every frame, while the hero
			// stays at the ground point through frame 10 and rides the same offsets after it.
			g.drawImage(this.sprites[52 + animFrame % 3], this.trackX[2] + this.trajectoryX[this.jumpFrame] - this.sprites[52].getWidth() / 2, 235 + this.trajectoryY[this.jumpFrame] - this.sprites[52].getHeight() - 12, 20);
			if (this.jumpFrame <= 10) {
				drawHero(g, this.trackX[2], 245);
			} else {
				drawHero(g, this.trackX[2] + this.trajectoryX[this.jumpFrame], 245 + this.trajectoryY[this.jumpFrame]);
			}
		} else if (gameMode == 7) {
			drawHero(g, this.trackX[2], 235 + (modeTimer << 1) + 10);
		} else {
			drawHero(g, this.trackX[2], this.trackY[2]);
		}
		drawLevelIcon(this.trackX[2], this.trackY[2], g);
		drawShadow(g);
		if (scroll < 100) {
			g.drawImage(hudImages[5], 0, 39, 20);
		}

		g.drawImage(this.sprites[46], this.targetX, this.targetY, 3);
		if (this.bonusKind == 0) {
			g.drawImage(this.sprites[55 + animFrame % 2], this.bonusX, this.bonusY, 3);
		} else if (this.bonusKind == 1) {
			g.drawImage(this.sprites[57 + animFrame % 3], this.bonusX, this.bonusY, 3);
		} else if (this.bonusKind == 2) {
			g.drawImage(this.sprites[62 + this.bonusDirState], this.bonusX, this.bonusY, 3);
		}
		g.drawImage(this.sprites[60 + animFrame % 2], this.dangerX, this.dangerY, 3);
		// Back to screen coordinates for the HUD.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, 176, 208);
		g.drawImage(this.sprites[47], 0, 0, 20);
		// Two clipped layers show the gap between fuel and its smoothed copy: rising fuel shows
		// sprites[69] up to fuel's width, falling fuel shows sprites[68] up to boostLevel's width,
		// and sprites[48] fills the smaller width. With meterWidth 66 a value of 128 is 33 pixels.
		if (this.fuel >= this.boostLevel) {
			g.setClip(this.meterX, this.meterY, this.meterWidth * this.fuel / 256, this.meterHeight);
			g.drawImage(this.sprites[69], this.meterX, this.meterY, 20);
			g.setClip(this.meterX, this.meterY, this.meterWidth * this.boostLevel / 256, this.meterHeight);
		} else {
			g.setClip(this.meterX, this.meterY, this.meterWidth * this.boostLevel / 256, this.meterHeight);
			g.drawImage(this.sprites[68], this.meterX, this.meterY, 20);
			g.setClip(this.meterX, this.meterY, this.meterWidth * this.fuel / 256, this.meterHeight);
		}
		g.drawImage(this.sprites[48], this.meterX, this.meterY, 20);
		g.setClip(0, 0, 176, 208);
		// Distance relative to the take-off point; before it both parts are negative, so the
		// hundredths are made positive. Distance 5120 gives -36 and 86, shown as "-36.86".
		int meters = (distance - 189440) / 5000;
		int hundredths = (distance - 189440) % 5000 * 100 / 5000;
		if (hundredths < 0) {
			hundredths = -hundredths;
		}
		String fraction;
		if (hundredths < 10) {
			fraction = "0" + hundredths;
		} else {
			fraction = Integer.toString(hundredths);
		}
		scoreText = meters + "." + fraction;
		int scoreWidth = Assets.measureText(scoreText, 1, 0);
		// The score is hidden during the entry slide, dialogue and help, and until modeTimer drops
		// below 10.
		if (gameMode != 11 && gameMode != 12 && gameMode != 13 && modeTimer < 10) {
			Assets.drawText(scoreText, (176 - scoreWidth) / 2, this.scoreY, 1, 0, g);
		}
		if (gameMode == 12) {
			this.drawTextPanel(g, Assets.strings[35], this.sideSpriteX, this.trackY[2] - this.sprites[50].getHeight() / 2 - this.sideSpriteYOffset - this.labelOffset, false);
			this.sideSpriteIndex = this.stateTimer > 0 ? randomInt(2) : 0;
		}
		if (gameMode == 13) {
			this.drawScrollList(g, Assets.strings[17]);
			if (this.stateTimer > 0) {
				this.sideSpriteIndex = randomInt(2);
			} else {
				this.sideSpriteIndex = 0;
			}
		} else if (gameMode == 7 && modeTimer == 0 || gameMode == 10) {
			// On the end screens the overlay text is sprite 23 for a distance above the current
			// best, otherwise sprite 21.
			if (scoreToDistance(distance) > highScores[0]) {
				drawTitleFrame(g, true);
				drawCornerImages(g, true, false, false, 0, 0);
				Assets.drawSprite(23, 0, (176 - Assets.measureSprite(23, 0)) / 2, (208 - Assets.imageHeights[0]) / 2, g);
			} else {
				drawTitleFrame(g, true);
				drawCornerImages(g, true, false, true, 0, 0);
				Assets.drawSprite(21, 0, (176 - Assets.measureSprite(21, 0)) / 2, (208 - Assets.imageHeights[0]) / 2, g);
			}
		} else {
			// In modes 0 and 3 the timing bar is drawn with its marker at 60 + tickPhase / 4, so
			// phases 0..224 put it at 60..116.
			if (gameMode == 3 || gameMode == 0) {
				if (flashTimer > 0) {
					g.setColor(255 - (flashAlpha << 3), 255 - (flashAlpha << 3), 255);
					g.drawRect(58 - flashAlpha, 66 - flashAlpha, 60 + (flashAlpha << 1), 12 + (flashAlpha << 1));
				}
				g.drawImage(this.sprites[38], 88, 63, 17);
				g.drawImage(this.sprites[39], 60 + (tickPhase >> 2), 67, 17);
			} else if (gameMode == 1 || gameMode == 8) {
				// In modes 1 and 8 the aim line runs from the hero to arc point trackIndex, drawn
				// three times one pixel apart to thicken it.
				g.drawImage(this.sprites[40], this.trackX[2] - scroll - 4, this.trackY[2] + 24, 6);
				g.setColor(16711680);
				g.drawLine(this.trackX[2] - scroll + 2, this.trackY[2] + 24, this.trackX[2] - scroll + arcX[trackIndex], this.trackY[2] + arcY[trackIndex] + 24);
				g.drawLine(this.trackX[2] - scroll + 2 - 1, this.trackY[2] + 24, this.trackX[2] - scroll + arcX[trackIndex] - 1, this.trackY[2] + arcY[trackIndex] + 24);
				g.drawLine(this.trackX[2] - scroll + 2, this.trackY[2] - 1 + 24, this.trackX[2] - scroll + arcX[trackIndex], this.trackY[2] + arcY[trackIndex] - 1 + 24);
			}
		}
		// Mode 0 dialogue: text 36 while modeTimer is 21..25 and text 37 while it is 11..15, with
		// the side character animating while each is shown.
		if (gameMode == 0) {
			if (modeTimer <= 25) {
				if (modeTimer > 20) {
					this.drawTextPanel(g, Assets.strings[36], this.sideSpriteX, this.trackY[2] - this.sprites[50].getHeight() / 2 - this.sideSpriteYOffset - this.labelOffset, true);
					this.sideSpriteIndex = randomInt(2);
				} else if (modeTimer <= 15 && modeTimer > 10) {
					this.drawTextPanel(g, Assets.strings[37], this.sideSpriteX, this.trackY[2] - this.sprites[50].getHeight() / 2 - this.sideSpriteYOffset - this.labelOffset, true);
					this.sideSpriteIndex = 1;
				} else {
					this.sideSpriteIndex = 0;
				}
			} else {
				this.sideSpriteIndex = 0;
			}
		}
		if (paused && gameMode != 7) {
			Assets.drawSprite(18, 0, (176 - Assets.measureSprite(18, 0)) / 2, (208 - Assets.imageHeights[0]) / 2, g);
		}
	}

	/**
	 * Shows marker sprites[65] or [66] for the two ticks after a hit, while hintStage is 0 or 1.
	 */
	private void drawLevelIcon(int x, int y, Graphics g) {
		if (hintStage < 2) {
			g.drawImage(this.sprites[65 + hintStage], x, y, 3);
		}

	}

	/**
	 * Key -1 or 50 marks left as held, and -2, 53 or 56 mark right; every key is also kept in
	 * lastKeyCode.
	 */
	public final void keyPressed(int key) {
		if (key == -1 || key == 50) {
			leftHeld = true;
			leftHoldTicks = 0;
		} else if (key == -2 || key == 53 || key == 56) {
			rightHeld = true;
			rightHoldTicks = 0;
		}
		lastKeyCode = key;
	}

	public final void keyReleased(int key) {
		if (key == -1 || key == 50) {
			leftHeld = false;
			leftHoldTicks = 0;
		} else if (key == -2 || key == 53 || key == 56) {
			rightHeld = false;
			rightHoldTicks = 0;
		}
	}

	public final void startGameThread() {
		new GameLoopThread(this).start();
	}

	/**
	 * States 4, 6 and 7 get the menu tick and all others the game tick; exceptions are swallowed,
	 * so a failing tick just ends early.
	 */
	public final void tick() {
		try {
			if (screenState == 4 || screenState == 7 || screenState == 6) {
				tickMenu();
				return;
			}
			tickGame();
		} catch (Exception e) {
		}
	}

	/**
	 * Advances everything the menus animate: name-entry commit timing, result-gauge sounds, the
	 * intro slide-out, clouds, the bottom strip, particles and enemies, then the portrait and
	 * gauge counters of the current screen.
	 */
	private void tickMenu() {
		shakeOffset = randomInt(2);
		if (currentScreen == nameEntryScreen) {
			updateNameEntry();
			nameTextWidth = Assets.measureText(nameBuffer, 0, 0);
			if (nameEditMode == 0) {
				nameEditMode = 1;
			} else {
				nameEditMode = 0;
			}
		} else if (currentScreen == gameplayScreen) {
			// Each gauge plays track 1 when it completes with a rating of 1 or 2 and track 9
			// otherwise; its half-way point plays track 5.
			if (gaugeValue == 10) {
				MusicPlayer.playTrack(gaugeLevel1 != 1 && gaugeLevel1 != 2 ? 9 : 1);
			} else if (gaugeValue == 20) {
				MusicPlayer.playTrack(gaugeLevel2 != 1 && gaugeLevel2 != 2 ? 9 : 1);
			} else if (gaugeValue == 30) {
				MusicPlayer.playTrack(gaugeLevel3 != 1 && gaugeLevel3 != 2 ? 9 : 1);
			}
			if (gaugeValue == 5 || gaugeValue == 15 || gaugeValue == 25) {
				MusicPlayer.playTrack(5);
			}
		}
		if (introPhase == 1) {
			// loadProgress starts rising 3 s after the intro key and then gains 10 per tick,
			// reaching 100 in ten ticks.
			if (loadProgress >= 100) {
				introPhase = 2;
			} else if (System.currentTimeMillis() - lastTickTime > 3000L && introPhase == 1) {
				loadProgress += 10;
			}
		}
		cloud3X += 3;
		// Each cloud moves left; once fully past the left edge it restarts beyond the right edge
		// (44 + 176 = 220 for this one) with a new vertical jitter.
		if (cloud3X >= 44 + bgImages[10].getWidth()) {
			cloud3Y = randomInt(12);
			cloud3X = -176;
		}
		cloud1X += 2;
		if (cloud1X >= 88 + bgImages[8].getWidth()) {
			cloud1Y = randomInt(8);
			cloud1X = -133;
		}
		cloud2X++;
		if (cloud2X >= 176 + bgImages[9].getWidth()) {
			cloud2Y = randomInt(10);
			cloud2X = -10;
		}
		layer6Offset++;
		if (layer6Offset >= bgImages[6].getWidth()) {
			layer6Offset = 0;
		}
		// Particles rise 1..3 pixels a tick and wander sideways, to the left two times in three.
		for (int i = 0; i < obstacleX.length; i++) {
			obstacleY[i] -= 1 + randomInt(3);
			if (randomInt(3) == 0) {
				obstacleX[i] += 1 + randomInt(2);
			} else {
				obstacleX[i] -= 1 + randomInt(2);
			}
		}
		// Recycle at most one obstacle that has drifted off the top.
		int index = 0;
		while (index < obstacleX.length) {
			if (obstacleY[index] > -10) {
				index++;
				continue;
			}
			// Most such ticks only advance obstacleSpawnCount; the particle is moved back to the
			// centre (88, 104) when the count has reached 3, which then restarts it at 1.
			if (obstacleSpawnCount == 3) {
				obstacleX[index] = 88;
				obstacleY[index] = 104;
				obstacleSpawnCount = 0;
			}
			obstacleSpawnCount++;
			break;
		}
		// Enemies step by their frame's table entries; on reaching the last index they restart at
		// frame 0 near (88..93, 104..109) with a new random direction.
		for (int i = 0; i < enemyFrame.length; i++) {
			if (enemyDirection[i] == 1) {
				enemyX[i] -= enemyStepTable[enemyFrame[i]];
			} else {
				enemyX[i] += enemyStepTable[enemyFrame[i]];
			}
			enemyY[i] += enemyDriftTable[enemyFrame[i]];
			enemyFrame[i]++;
			if (enemyFrame[i] == enemyStepTable.length - 1) {
				enemyFrame[i] = 0;
				enemyDirection[i] = randomInt(2);
				enemyX[i] = 88 + randomInt(6);
				enemyY[i] = 104 + randomInt(6);
			}
		}
		if (currentScreen == nameEntryScreen) {
			selectionBob1 = (selectionBob1 + 1) % 2;
			return;
		}
		// In the options menu the selected portrait animates and text section 14, 15 or 16 for
		// that character is shown.
		if (currentScreen == optionsMenu) {
			if (menuSelection == 0) {
				selectionBob0 = (selectionBob0 + 1) % 2;
				selectionBob1 = 0;
				selectionBob2 = 0;
				((ScrollableMenu) optionsMenu).setSection(14);
				return;
			}
			if (menuSelection == 1) {
				selectionBob0 = 0;
				selectionBob1 = (selectionBob1 + 1) % 2;
				selectionBob2 = 0;
				((ScrollableMenu) optionsMenu).setSection(15);
				return;
			}
			if (menuSelection == 2) {
				selectionBob0 = 0;
				selectionBob1 = 0;
				selectionBob2 = (selectionBob2 + 1) % 2;
				((ScrollableMenu) optionsMenu).setSection(16);
				return;
			}
		} else if (currentScreen == gameplayScreen && gaugeValue <= 31) {
			// Stops at 32, after all three gauges have filled.
			gaugeValue++;
		}
	}

	/**
	 * Restores the per-run state, then runs one tick immediately. It chooses mode 11 when
	 * isFirstRun is set, so callers in this class that want mode 0 set it afterwards.
	 */
	private void resetGame() {
		menuScrollIndex = 0;
		hitFlag = false;
		stateTimer = 20;
		cameraLift = 52;
		gaugeLevel1 = 0;
		gaugeLevel2 = 0;
		gaugeLevel3 = 0;
		successCount = 0;
		failCount = 0;
		nearMissCount = 0;
		dangerCount = 0;
		// Mode 0 lowers this every other tick; the dialogue and the switch to mode 3 read it.
		modeTimer = 30;
		boostLevel = 0;
		hillX = randomInt(88) + 176 >> 2;
		particleX = new int[]{1920, 5760, 9600, 14720, 19840};
		particleY = new int[]{3072, 7680, 5120, 10240, 2048};
		particleSpeed = new int[]{-(randomInt(16) + 16), -(randomInt(32) + 32), -(randomInt(64) + 64),
				-(randomInt(32) + 32), -(randomInt(64) + 64)};
		heroFrame = 0;
		if (isFirstRun) {
			gameMode = 11;
			introSlideX = 0;
		} else {
			gameMode = 0;
		}
		tileScroll = 0;
		groundScroll = 0;
		trackX = new int[]{108, 88, 70, 45};
		trackY = new int[]{104, 104, 104, 104};
		carFixedX = new int[]{27648, 22528, 17920, 11520};
		carFixedY = new int[]{26624, 26624, 26624, 26624};
		distance = 5120;
		trackIndex = 0;
		velocity = 1024;
		steering = 0;
		acceleration = 0;
		recoil = 0;
		tickPhase = 0;
		cameraX = -20;
		cameraTarget = 0;
		cameraAdjust = 0;
		cameraBias = 0;
		fuel = 0;
		trailFrame = new int[]{156, 157, 154};
		trailPosition = new int[]{trackX[0] - 12 << 8, trackX[0] - 40 << 8, trackX[0] - 69 << 8};
		trailState = new int[]{0, 0, 0};
		trailSpeed = new int[]{0, 0, 0};
		// The first target sits 949..964 pixels into the world and the first bonus at 1600.
		targetX = 949 + randomInt(16);
		targetY = 10 + randomInt(140);
		bonusKind = 0;
		bonusX = 1600;
		bonusY = 31 + randomInt(111);
		bonusDirState = 0;
		dangerX = -50;
		dangerY = 0;
		// Freeing every debris slot lets each one-shot effect fire again in the new run.
		for (int i = 0; i < 5; i++) {
			debrisTimer[i] = 0;
		}
		tick();
	}

	/**
	 * Advances one gameplay tick: ambient particles and enemies, timers, the smoothed fuel value,
	 * parallax offsets, the target, bonus and danger objects with their collisions, then the
	 * physics for the current gameMode and the three followers.
	 */
	private void tickGame() {
		shakeOffset = randomInt(2);
		if (gameMode != 0 && gameMode != 12 && gameMode != 13 && gameMode != 10) {
			heroFrame = heroFrame == 0 ? 1 : 0;
		} else {
			heroFrame = 0;
		}
		for (int i = 0; i < obstacleX.length; i++) {
			obstacleY[i] -= 1 + randomInt(3);
			if (randomInt(3) == 0) {
				obstacleX[i] += 1 + randomInt(2);
			} else {
				obstacleX[i] -= 1 + randomInt(2);
			}
		}
		int index = 0;
		while (index < obstacleX.length) {
			if (obstacleY[index] > -10) {
				index++;
				continue;
			}
			// Same recycling as the menu, but to (210, 100), where the game backdrop sits.
			if (obstacleSpawnCount == 3) {
				obstacleX[index] = 210;
				obstacleY[index] = 100;
				obstacleSpawnCount = 0;
			}
			obstacleSpawnCount++;
			break;
		}
		for (int i = 0; i < enemyFrame.length; i++) {
			if (enemyDirection[i] == 1) {
				enemyX[i] -= enemyStepTable[enemyFrame[i]];
			} else {
				enemyX[i] += enemyStepTable[enemyFrame[i]];
			}
			enemyY[i] += enemyDriftTable[enemyFrame[i]];
			enemyFrame[i]++;
			if (enemyFrame[i] == enemyStepTable.length - 1) {
				enemyFrame[i] = 0;
				enemyDirection[i] = randomInt(2);
				// In game coordinates enemies restart near (196..201, 102..107).
				enemyX[i] = 196 + randomInt(6);
				enemyY[i] = 102 + randomInt(6);
			}
		}
		// A flashTimer of 1 reaches -1 after one tick; bigger rewards last longer and grow the
		// outline further.
		if (flashTimer > 0) {
			flashAlpha += 2;
			flashTimer -= 2;
		}
		if (hintStage < 3) {
			hintStage++;
		}
		// In mode 0 modeTimer falls every other frame, elsewhere every frame except in mode 14,
		// and not at all while isFirstRun is set.
		if (!isFirstRun && modeTimer > 0 && gameMode == 0 && animFrame % 2 == 0) {
			modeTimer--;
		}
		if (!isFirstRun && modeTimer > 0 && gameMode != 0 && gameMode != 14) {
			modeTimer--;
		}
		for (int i = 0; i < 5; i++) {
			// Timers stop at 1, not 0, so a used slot is not re-armed until resetGame.
			if (debrisTimer[i] > 1) {
				debrisTimer[i]--;
			}
		}
		// Let the displayed meter follow the real fuel value.
		if (this.fuel - 10 > boostLevel) {
			boostLevel += 5;
		}
		// Fuel far above moves the copy up 5 + 2 = 7, near above up 2; the downward side mirrors
		// this, and when they are equal the +2 and -2 cancel. Fuel 100 against 50 ends the tick at
		// 57.
		if (this.fuel >= boostLevel) {
			boostLevel += 2;
		}
		if (this.fuel + 10 < boostLevel) {
			boostLevel -= 5;
		}
		if (this.fuel <= boostLevel) {
			boostLevel -= 2;
		}
		animFrame++;
		for (int i = 0; i < particleX.length; i++) {
			particleX[i] += particleSpeed[i];
		}
		layer4Offset += 4;
		if (layer4Offset >= bgImages[4].getWidth()) {
			layer4Offset = 0;
		}
		layer5Offset += 2;
		if (layer5Offset >= bgImages[5].getWidth()) {
			layer5Offset = 0;
		}
		layer6Offset++;
		if (layer6Offset >= bgImages[6].getWidth()) {
			layer6Offset = 0;
		}
		// hitFlag is cleared here and may be set again below, so it stays true for exactly one
		// frame after a collection.
		if (hitFlag) {
			hitFlag = false;
		}
		// A squared distance below 650 (about 25 pixels) from body point 2 is a hit, and only in
		// mode 2; a target more than 58 pixels behind counts as missed.
		if ((targetX - trackX[2]) * (targetX - trackX[2]) + (targetY - trackY[2]) * (targetY - trackY[2]) < 650 && gameMode == 2) {
			this.fuel += 45;
			successCount++;
			targetX = trackX[2] + 310 + randomInt(20);
			targetY = 10 + randomInt(140);
			hitFlag = true;
			MusicPlayer.playTrack(3);
		} else if (trackX[2] > targetX + 58) {
			failCount++;
			targetX = trackX[2] + 300 + randomInt(10);
			targetY = 10 + randomInt(140);
		}
		// Kind 0 bobs: its vertical speed ramps to +6, then to -6, and back. Kind 1 slides left 2
		// pixels a tick. Kind 2 bobs the same way with bonusDirState switching between 0 and 2,
		// which also picks its sprite, and drifts left 1 pixel.
		if (bonusKind == 0) {
			if (bonusDirState == 0) {
				if (bonusVelocity < 6) {
					bonusVelocity++;
				} else {
					bonusDirState = 1;
				}
			} else if (bonusVelocity > -6) {
				bonusVelocity--;
			} else {
				bonusDirState = 0;
			}
			bonusY += bonusVelocity;
		} else if (bonusKind == 1) {
			bonusX -= 2;
			bonusDirState = 0;
			bonusVelocity = 0;
		} else if (bonusKind == 2) {
			if (bonusDirState == 2) {
				if (bonusVelocity < 6) {
					bonusVelocity++;
				} else {
					bonusDirState = 0;
				}
			} else if (bonusVelocity > -6) {
				bonusVelocity--;
			} else {
				bonusDirState = 2;
			}
			bonusY += bonusVelocity;
			bonusX--;
		}
		// Touching a bonus in mode 2 costs 12, 24 or 36 fuel by kind, which can end powered
		// flight; passing it by more than 58 pixels counts toward the avoidance rating.
		if ((bonusX - trackX[2]) * (bonusX - trackX[2]) + (bonusY - trackY[2]) * (bonusY - trackY[2]) < 650 && gameMode == 2) {
			nearMissCount++;
			if (bonusKind == 0) {
				this.fuel -= 12;
			} else if (bonusKind == 1) {
				this.fuel -= 24;
			} else if (bonusKind == 2) {
				this.fuel -= 36;
			}
			checkFuelEmpty();
			respawnBonus();
			MusicPlayer.playTrack(7);
			hintStage = 0;
		} else if (trackX[2] > bonusX + 58) {
			dangerCount++;
			respawnBonus();
		}
		// Past x 1600 in modes 2, 4, 6, 7, 14 and 15 the danger falls 10 pixels per tick.
		if ((gameMode == 2 || gameMode == 4 || gameMode == 15 || gameMode == 7 || gameMode == 6 || gameMode == 14) && trackX[2] > 1600) {
			dangerY += 10;
		}
		// A danger hit costs 12 fuel; one left 704 pixels behind respawns ahead.
		if ((dangerX - trackX[2]) * (dangerX - trackX[2]) + (dangerY - trackY[2]) * (dangerY - trackY[2]) < 650 && gameMode == 2) {
			nearMissCount++;
			this.fuel -= 12;
			checkFuelEmpty();
			respawnDanger();
			MusicPlayer.playTrack(7);
			hintStage = 0;
		} else if (trackX[2] > dangerX + 704) {
			dangerCount++;
			respawnDanger();
		}
		// Mode 11 lays the body flat at y 139 and slides the hero in 2 pixels per tick from x 0;
		// when it reaches body point 2 the dialogue, mode 12, starts.
		if (gameMode == 11) {
			sideSpriteIndex = -1;
			slope = -10;
			trackY[3] = 139;
			trackY[2] = 139;
			trackY[1] = 139;
			trackY[0] = 139;
			trackX[0] = 108;
			// Each trailing point is placed from the lookup for its segment length and the
			// vertical gap; with all y equal this reads index 20, 18 and 25.
			trackX[1] = trackX[0] + slopeOffsetA[trackY[1] - trackY[0] + 20];
			trackX[2] = trackX[1] + slopeOffsetB[trackY[2] - trackY[1] + 18];
			trackX[3] = trackX[2] + slopeOffsetC[trackY[3] - trackY[2] + 25];
			if (introSlideX == 0) {
				MusicPlayer.playTrack(6);
			}
			introSlideX += 2;
			if (introSlideX >= trackX[2]) {
				introSlideX = 0;
				heroFrame = 0;
				gameMode = 12;
			}
		} else if (gameMode != 12 && gameMode != 13) {
			// After 20 frames the closing animation records the run, resets and returns to mode 0.
			if (gameMode == 14) {
				jumpFrame++;
				if (jumpFrame == 20) {
					jumpFrame = 0;
					finishRun();
					resetGame();
					gameMode = 0;
				}
			} else if (gameMode == 10) {
				// Mode 10 holds the run statistics and follower speeds at zero while the end
				// screen waits for a key.
				sideSpriteIndex = -1;
				gaugeLevel1 = 0;
				gaugeLevel2 = 0;
				gaugeLevel3 = 0;
				successCount = 0;
				failCount = 0;
				nearMissCount = 0;
				dangerCount = 0;
				trailSpeed[0] = 0;
				trailState[0] = 4;
				trailSpeed[1] = 0;
				trailState[1] = 4;
				trailSpeed[2] = 0;
				trailState[2] = 4;
			} else if (gameMode == 9) {
				// Mode 9 brakes by 512 (2 pixels per tick) each tick: from 1536 it goes 1024, 512,
				// 0, then -512, which switches to mode 10 with velocity 0.
				sideSpriteIndex = -1;
				this.fuel -= 5;
				if (this.fuel < 0) {
					this.fuel = 0;
				}
				this.velocity -= 512;
				if (this.velocity < 0) {
					gameMode = 10;
					this.velocity = 0;
				}
				distance += this.velocity;
				trailSpeed[0] = this.velocity;
				trailSpeed[1] = this.velocity;
				trailSpeed[2] = this.velocity;
				carFixedX[0] += this.velocity;
				carFixedY[0] = 35584;
				trackY[3] = 139;
				trackY[2] = 139;
				trackY[1] = 139;
				trackY[0] = 139;
				trackX[0] = carFixedX[0] >> 8;
				slope = -10;
				trackX[1] = trackX[0] + slopeOffsetA[trackY[1] - trackY[0] + 20];
				trackX[2] = trackX[1] + slopeOffsetB[trackY[2] - trackY[1] + 18];
				trackX[3] = trackX[2] + slopeOffsetC[trackY[3] - trackY[2] + 25];
			} else if (gameMode == 8) {
				// Mode 8 runs along the flat draining 5 fuel a tick; out of fuel before 158720 it
				// brakes in mode 9, and past 179200 it launches into mode 2.
				this.fuel -= 5;
				if (this.fuel <= 0 && distance < 158720) {
					this.fuel = 0;
					gameMode = 9;
				} else if (distance > 179200) {
					this.velocity += 1024;
					gameMode = 2;
					trailState[0] = 2;
					trailState[1] = 2;
					trailState[2] = 2;
					int launchPower;
					// Launch power is half the fuel plus twice speedTable * boostLevel / 20; a
					// positive entry also sets recoil. With fuel 128, boostLevel 128 and
					// trackIndex 24 (entry 8): 64 + (51 << 1) = 166, rating 166 * 6 >> 8 = 3,
					// recoil -4.
					if (speedTable[trackIndex] > 0) {
						launchPower = (this.fuel >> 1) + (speedTable[trackIndex] * boostLevel / 20 << 1);
						recoil = -speedTable[trackIndex] * boostLevel / 128 / 2;
					} else {
						launchPower = (this.fuel >> 1) + (speedTable[trackIndex] * boostLevel / 20 << 1);
					}
					// Initial vertical speed from the aim: index 0 gives 2048 (downward), 16 gives
					// 0 and 32 gives -2048 (upward).
					steering = (trackIndex - 16) * -2048 / 16;
					// The launch rating is held in 1..5.
					gaugeLevel1 = launchPower * 6 >> 8;
					if (gaugeLevel1 > 5) {
						gaugeLevel1 = 5;
					}
					if (gaugeLevel1 < 1) {
						gaugeLevel1 = 1;
					}
				}
				distance += this.velocity;
				trailSpeed[0] = this.velocity;
				trailSpeed[1] = this.velocity;
				trailSpeed[2] = this.velocity;
				carFixedX[0] += this.velocity;
				carFixedY[0] = 35584;
				trackY[3] = 139;
				trackY[2] = 139;
				trackY[1] = 139;
				trackY[0] = 139;
				trackX[0] = carFixedX[0] >> 8;
				slope = -10;
				trackX[1] = trackX[0] + slopeOffsetA[trackY[1] - trackY[0] + 20];
				trackX[2] = trackX[1] + slopeOffsetB[trackY[2] - trackY[1] + 18];
				trackX[3] = trackX[2] + slopeOffsetC[trackY[3] - trackY[2] + 25];
			} else if (gameMode == 0) {
				// Mode 0 holds the body flat at x 108, y 139 until modeTimer drops below 10, then
				// starts the timing bar (mode 3) and sets the followers running.
				slope = -10;
				trackY[3] = 139;
				trackY[2] = 139;
				trackY[1] = 139;
				trackY[0] = 139;
				trackX[0] = 108;
				trackX[1] = trackX[0] + slopeOffsetA[trackY[1] - trackY[0] + 20];
				trackX[2] = trackX[1] + slopeOffsetB[trackY[2] - trackY[1] + 18];
				trackX[3] = trackX[2] + slopeOffsetC[trackY[3] - trackY[2] + 25];
				if (modeTimer < 10) {
					gameMode = 3;
					trailState[0] = 1;
					trailState[1] = 1;
					trailState[2] = 1;
				}
			} else if (gameMode != 3 && gameMode != 1 && gameMode != 5) {
				if (gameMode != 2 && gameMode != 4 && gameMode != 15) {
					// Mode 6 sinks the body 16 pixels a tick; the tail crossing y 217 fires debris
					// slot 1, and passing 285 ends the run in mode 7 with an 8-tick timer.
					if (gameMode == 6) {
						trackY[3] += 16;
						trackY[2] += 16;
						trackY[1] += 16;
						trackY[0] += 16;
						if (trackY[3] > 217 && debrisTimer[1] == 0) {
							debrisX[1] = trackX[3];
							debrisY[1] = 241;
							debrisTimer[1] = 6;
						}
						if (trackY[3] > 285) {
							gameMode = 7;
							modeTimer = 8;
						}
					}
				} else {
					// Flight physics shared by modes 2, 4 and 15.
					scrollShift += 4;
					if (cameraLift > 0) {
						cameraLift--;
					}
					// cameraBias is -100 only while distance is between 174080 and 215040 in mode
					// 2; past that the second test sets it back to 0.
					if (distance > 174080 && gameMode == 2) {
						cameraBias = -100;
					}
					if (distance > 215040 && gameMode == 2) {
						cameraBias = 0;
					}
					if (recoil < 0) {
						recoil++;
					}
					// Left, only with boost remaining and above 16 pixels per tick, pushes upward
					// at -512 for 2 fuel a tick; right pushes downward at 512 for 1 fuel and
					// halves any recoil (-4 becomes -2); with neither, acceleration is 384 with
					// boost or 512 without, plus 256 when slow, for 1 fuel.
					if (leftHeld && boostLevel > 0 && this.velocity > 4096) {
						if (leftHoldTicks < 3) {
							acceleration = -512;
						}
						acceleration = -512;
						this.fuel -= 2;
						leftHoldTicks++;
					} else if (rightHeld) {
						if (rightHoldTicks < 3) {
							acceleration = 256;
						}
						this.fuel--;
						acceleration = 512;
						recoil -= recoil >> 1;
						rightHoldTicks++;
					} else {
						this.fuel--;
						if (boostLevel > 0) {
							this.acceleration = 384;
						} else {
							this.acceleration = 512;
						}
						if (this.velocity <= 4096) {
							acceleration += 256;
						}
					}
					if (this.fuel < 0) {
						this.fuel = 0;
					}
					distance += this.velocity;
					// Each segment of the body follows the one in front of it.
					carFixedX[3] = carFixedX[2];
					carFixedY[3] = carFixedY[2];
					carFixedX[2] = carFixedX[1];
					carFixedY[2] = carFixedY[1];
					carFixedX[1] = carFixedX[0];
					carFixedY[1] = carFixedY[0];
					trackX[3] = trackX[2];
					trackY[3] = trackY[2];
					trackX[2] = trackX[1];
					trackY[2] = trackY[1];
					trackX[1] = trackX[0];
					trackY[1] = trackY[0];
					// With no boost left, or in mode 4, the whole body also drops 8 pixels a tick.
					if (boostLevel <= 0 || gameMode == 4) {
						carFixedY[3] += 2048;
						carFixedY[2] += 2048;
						carFixedY[1] += 2048;
						carFixedY[0] += 2048;
						trackY[3] += 8;
						trackY[2] += 8;
						trackY[1] += 8;
						trackY[0] += 8;
					}
					carFixedX[0] += this.velocity;
					trackX[0] = carFixedX[0] >> 8;
					// Steering integrates acceleration unless recoil is negative; past 3072
					// downward or -2048 upward the step is undone, which holds it near that range.
					if (recoil >= 0) {
						steering += acceleration;
					}
					if (steering > 3072 && acceleration > 0) {
						steering -= acceleration;
					}
					if (steering < -2048 && acceleration < 0) {
						steering -= acceleration;
					}
					carFixedY[0] += steering;
					trackY[0] = carFixedY[0] >> 8;
					// The head's angle comes from the vertical gap to point 1.
					slope = slopeIndexA[trackY[1] - trackY[0] + 20] - 180;
					if (recoil >= 0) {
						// With slope above 8 and velocity under 5120, speed rises by 640 with
						// boost or 512 without once more than three such ticks have passed, except
						// in mode 4. Otherwise speed above 1024 decays: with boost by 2 * -slope
						// when slope is at most 2 (slope -10 removes 20, slope 2 adds 4), without
						// boost by 512.
						if (slope > 8 && this.velocity < 5120) {
							if (gameMode != 4 && rapidCount > 3) {
								if (boostLevel > 0) {
									this.velocity += 640;
								} else {
									this.velocity += 512;
								}
							}
							rapidCount++;
						} else {
							if (this.velocity > 1024 && boostLevel > 0) {
								rapidCount = 0;
								this.velocity -= (slope <= 2 ? 128 * -slope >> 6 : 0);
							} else if (this.velocity > 1024) {
								rapidCount = 0;
								this.velocity -= 512;
							}
						}
					}
					trackX[1] = trackX[0] + slopeOffsetA[trackY[1] - trackY[0] + 20];
					trackX[2] = trackX[1] + slopeOffsetB[trackY[2] - trackY[1] + 18];
					trackX[3] = trackX[2] + slopeOffsetC[trackY[3] - trackY[2] + 25];
					// The first time the head passes y 217 debris slot 0 fires, the mode becomes 6
					// and track 8 plays.
					if (trackY[0] > 217 && debrisTimer[0] == 0) {
						debrisX[0] = trackX[0];
						debrisY[0] = 241;
						debrisTimer[0] = 6;
						gameMode = 6;
						MusicPlayer.playTrack(8);
					}
				}
			} else {
				// Modes 3, 1 and 5 run along the flat.
				sideSpriteIndex = -1;
				if (this.fuel <= 0 && (gameMode == 1 || gameMode == 5) && distance < 158720) {
					this.fuel = 0;
					gameMode = 9;
				} else if (gameMode == 1) {
					this.fuel -= 5;
					// The aim sweeps 4 steps per tick, a full 64-step cycle in 16 ticks.
					trackIndex += 4;
				}
				if (trackIndex >= 64) {
					trackIndex = 0;
				}
				tickPhase += 32;
				// Passing 189440 (194560 while aiming) without launching switches to mode 4 with
				// no fuel at 6 pixels per tick.
				if (distance > 189440 && gameMode != 1 || distance > 194560 && gameMode == 1) {
					this.fuel = 0;
					this.velocity = 1536;
					gameMode = 4;
					scrollShift = 0;
				}
				// Each full 256-phase cycle in mode 3 halves the speed (not below 1024), costs
				// half of boostLevel in fuel and moves the camera 8 pixels.
				if (tickPhase >= 256 && gameMode == 3) {
					this.velocity -= this.velocity >> 1;
					if (this.velocity < 1024) {
						this.velocity = 1024;
					}
					this.fuel -= boostLevel >> 1;
					tickPhase = 0;
					cameraX += 8;
				}
				distance += this.velocity;
				trailSpeed[0] = this.velocity;
				trailSpeed[1] = this.velocity;
				trailSpeed[2] = this.velocity;
				carFixedX[0] += this.velocity;
				carFixedY[0] = 35584;
				trackY[3] = 139;
				trackY[2] = 139;
				trackY[1] = 139;
				trackY[0] = 139;
				trackX[0] = carFixedX[0] >> 8;
				slope = -10;
				trackX[1] = trackX[0] + slopeOffsetA[trackY[1] - trackY[0] + 20];
				trackX[2] = trackX[1] + slopeOffsetB[trackY[2] - trackY[1] + 18];
				trackX[3] = trackX[2] + slopeOffsetC[trackY[3] - trackY[2] + 25];
			}
		} else if (stateTimer > 0) {
			// Modes 12 and 13 only count stateTimer down.
			stateTimer--;
		}
		// Followers: past 205824 (804 pixels) each switches to state 3 unless it has settled in
		// state 5. State 1 moves at trailSpeed, state 3 at speed / 8 plus 768 * i with trailFrame
		// rising 24 a tick, state 2 stops it in state 4, and state 5 slows it by 1 a tick.
		for (int i = 0; i < 3; i++) {
			if (trailPosition[i] > 205824 && trailState[i] != 5) {
				trailState[i] = 3;
			}
			if (trailState[i] == 1) {
				trailPosition[i] += trailSpeed[i];
			} else if (trailState[i] == 3) {
				trailPosition[i] += (trailSpeed[i] >> 3) + (i << 9) + (i << 8);
				trailFrame[i] += 24;
			} else if (trailState[i] == 2) {
				trailSpeed[i] = 0;
				trailState[i] = 4;
			} else if (trailState[i] == 5 && trailSpeed[i] > 0) {
				trailSpeed[i] -= 1;
			}
			// A follower whose trailFrame passes 220 + 4i fires debris slot i + 2 once; past 275 +
			// 4i it settles in state 5 with speed 8.
			if (trailFrame[i] > 235 + (i << 2) - 15 && debrisTimer[i + 2] == 0 && trailState[i] != 5) {
				debrisTimer[i + 2] = 6;
				debrisX[i + 2] = trailPosition[i] >> 8;
				debrisY[i + 2] = 235 + (i << 2) + 8;
			} else if (trailFrame[i] > 275 + (i << 2) && trailState[i] != 5) {
				trailState[i] = 5;
				trailSpeed[i] = 8;
			}
		}
	}

	/**
	 * Entering mode 15 resets scrollShift and plays track 5 only the first time; later calls just
	 * keep the mode.
	 */
	private void checkFuelEmpty() {
		if (fuel <= 0) {
			if (gameMode != 15) {
				scrollShift = 0;
				MusicPlayer.playTrack(5);
			}
			gameMode = 15;
		}
	}

	/**
	 * Before phaseThresholdA only kind 0; before phaseThresholdB kind 0 one time in four, else
	 * kind 1; beyond that kind 0 one in six, kind 1 two in six and kind 2 three in six. The new
	 * one appears 376..471 pixels ahead at y 31..141.
	 */
	private void respawnBonus() {
		if (this.trackX[2] < phaseThresholdA) {
			this.bonusKind = 0;
		} else if (this.trackX[2] < phaseThresholdB) {
			this.bonusKind = randomInt(4) == 1 ? 0 : 1;
		} else {
			int roll;
			if ((roll = randomInt(6)) == 1) {
				this.bonusKind = 0;
			} else if (roll != 2 && roll != 3) {
				this.bonusKind = 2;
			} else {
				this.bonusKind = 1;
			}
		}
		this.bonusX = this.trackX[2] + 376 + randomInt(96);
		this.bonusY = 31 + randomInt(111);
		this.bonusDirState = 0;
	}

	/**
	 * Places the danger 250..299 pixels ahead of, and 200 pixels above, body point 2.
	 */
	private void respawnDanger() {
		dangerX = -50;
		dangerY = 0;
		dangerX = trackX[2] + 250 + randomInt(50);
		dangerY = trackY[2] - 200;
	}

	/**
	 * Reverses the hundredths encoding: 1234 gives "12.34" and 5 gives "0.05".
	 */
	private static String formatScore(int score) {
		int whole = score / 100;
		int hundredths = score % 100;
		String prefix = whole + ".";
		String padding;
		if (hundredths < 10) {
			padding = "0";
		} else {
			padding = "";
		}
		return prefix + padding + hundredths;
	}

	/**
	 * Name part of a "name;..." record, or the whole string when it has no separator.
	 */
	private static String recordName(String record) {
		int separator;
		if ((separator = record.indexOf(';')) != -1) {
			return record.substring(0, separator);
		}
		return record;
	}

	/**
	 * While paused, any non-zero key only unpauses, restarting track 0 on menu screens; otherwise
	 * the key goes to the intro, menu or game handler by screenState. Always returns 0.
	 */
	public final int handleKey(int key) {
		try {
			if (paused) {
				if (key != 0) {
					if (screenState == 4 || screenState == 7) {
						MusicPlayer.playTrack(0);
					}
					paused = false;
				}
				return 0;
			}
			if (screenState == 7) {
				return handleIntroKey(key);
			}
			if (screenState == 4 || screenState == 6) {
				return handleMenuKey(key);
			}
			return handleGameKey(key);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Phase 0: a select key (-6, -5 or 53) turns sound on and starts music, -7 turns it off, and
	 * either starts phase 1; any key restarts the 3-second wait. Phase 1 accepts a select key only
	 * before the slide-out begins. Phase 2 leaves on a select key and passes every key to
	 * introScreen.
	 */
	private int handleIntroKey(int key) {
		switch (introPhase) {
			case 0:
				if (key != -6 && key != -5 && key != 53) {
					if (key == -7) {
						GameMidlet.playSound = false;
						introPhase = 1;
					}
				} else {
					GameMidlet.playSound = true;
					MusicPlayer.playTrack(0);
					soundItem.spriteId = 5;
					introPhase = 1;
				}
				lastTickTime = System.currentTimeMillis();
				break;
			case 1:
				if (loadProgress != 0) {
					return 0;
				}
				if (key != -6 && key != -5 && key != 53) {
					break;
				}
				screenState = 4;
				// Frees the slider and border-frame images once the intro hands over to the menus.
				releaseSomeUiImages();
				break;
			case 2:
				if (key == -6 || key == -5 || key == 53) {
					screenState = 4;
					releaseSomeUiImages();
				}
				introScreen.handleKey(key);
				break;
			default:
				break;
		}
		return 0;
	}

	private void buildScoreLines() {
		String[] names = new String[10];
		String[] scores = new String[10];
		for (int i = 0; i < 10; i++) {
			// Positions below 10 get a leading zero, giving "01. name" through "10. name".
			names[i] = (i < 9 ? "0" : "") + (i + 1) + ". " + recordName(highScoreRecords[i]);
			scores[i] = formatScore(highScores[i]);
		}
	}

	/**
	 * Handles keys on menu screens. Screen-specific keys come first (name typing, summary confirm,
	 * character cycling), then -7 goes back and the select keys -5, 53 and -6 act on the screen or
	 * its selected item; anything not consumed goes to currentScreen.handleKey.
	 */
	private int handleMenuKey(int key) {
		MenuItem selected = currentScreen.getSelectedItem();
		if (currentScreen == nameEntryScreen) {
			if (key == -6 || key == -5) {
				playerName = finishNameEntry();
				screenState = 5;
				// Places the record marker from the current best score, as finishRun does.
				recordMarkerX = (highScores[0] * 5000 / 100 + 189440 >> 8) + 20 + 18 + 25;
				isFirstRun = true;
				// isFirstRun is set so the run opens with the entry slide and dialogue, and
				// screenState 5 is already set so resetGame's tick runs the game tick.
				resetGame();
				initGameObstacles();
				initGameEnemies();
				return 0;
			}
			typeNameKey(key);
		} else {
			if (currentScreen == summaryMenu) {
				if (key == -6 || key == -5) {
					isHighScoreEntry = false;
					currentScreen = resultMenu;
					((ScrollableMenu) currentScreen).scrollOffset = 0;
				}
				return 0;
			}
			if (currentScreen == optionsMenu) {
				// Keys 54 and -4 cycle the character forward and 52 and -3 backward, wrapping
				// within 0..2; each change returns the description to its top.
				if (key != 54 && key != -4) {
					if (key == 52 || key == -3) {
						menuSelection--;
						if (menuSelection < 0) {
							menuSelection = 2;
						}
						((ScrollableMenu) optionsMenu).scrollOffset = 0;
					}
				} else {
					menuSelection = (menuSelection + 1) % 3;
					((ScrollableMenu) optionsMenu).scrollOffset = 0;
				}
			}
		}
		if (key != -5 && key != 53 && key != -6) {
			if (key == -7) {
				if (currentScreen.backMenu != null) {
					currentScreen = currentScreen.backMenu;
				}
				return 0;
			}
		} else {
			if (currentScreen == resultMenu || currentScreen == aboutMenu || currentScreen == highScoreMenu) {
				return 0;
			}
			// Leaving the gauge screen releases held keys and goes to the summary, with one of
			// four comments for the character (texts 39..50), when a new best was set, otherwise
			// to the results table.
			if (currentScreen == gameplayScreen) {
				buildScoreLines();
				leftHeld = false;
				rightHeld = false;
				MenuScreen next;
				if (isHighScoreEntry) {
					commentTextId = 39 + menuSelection * 4 + randomInt(4);
					summaryMenu.setSection(commentTextId);
					next = summaryMenu;
				} else {
					next = resultMenu;
				}
				currentScreen = next;
				((ScrollableMenu) currentScreen).scrollOffset = 0;
				MusicPlayer.playTrack(0);
				return 0;
			}
			// Only the sound item falls through to the screen's own handler; every other selection
			// returns here.
			if (selected != soundItem) {
				if (selected == startItem) {
					currentScreen = optionsMenu;
					menuSelection = 1;
					return 0;
				}
				if (selected == continueItem) {
					currentScreen = nameEntryScreen;
					setNameBuffer(playerName);
					return 0;
				}
				if (selected == helpItem) {
					currentScreen = highScoreMenu;
					((ScrollableMenu) currentScreen).scrollOffset = 0;
					return 0;
				}
				if (selected == highScoresItem) {
					currentScreen = resultMenu;
					((ScrollableMenu) currentScreen).scrollOffset = 0;
					return 0;
				}
				if (selected == aboutItem) {
					currentScreen = aboutMenu;
					((ScrollableMenu) currentScreen).scrollOffset = 0;
					return 0;
				}
				if (selected == exitItem) {
					currentScreen = creditsMenu;
					return 0;
				}
				if (selected == confirmExitItem) {
					running = false;
				}
				return 0;
			}
		}
		currentScreen.handleKey(key);
		return 0;
	}

	/**
	 * Records the finished run: the collection and avoidance rates become ratings 1..5, the launch
	 * rating is clamped to 1..5, and the score with its ratings enters the table. Returns the
	 * score.
	 */
	private int finishRun() {
		int collectRate;
		// The +1 in each denominator avoids division by zero and keeps the rate below 100, so rate
		// / 20 + 1 lies in 1..5: 9 hits and no misses give 900 / 10 = 90, rating 5.
		gaugeLevel3 = (collectRate = successCount * 100 / (successCount + failCount + 1)) / 20 + 1;
		short result = scoreToDistance(distance);
		int dodgeRate;
		gaugeLevel2 = (dodgeRate = dangerCount * 100 / (nearMissCount + dangerCount + 1)) / 20 + 1;
		if (gaugeLevel1 < 1) {
			gaugeLevel1 = 1;
		} else if (gaugeLevel1 > 5) {
			gaugeLevel1 = 5;
		}
		int rank;
		if ((rank = insertHighScore(result,
				playerName + ";" + gaugeLevel1 + ";" + gaugeLevel2 + ";" + gaugeLevel3)) < 10) {
			// Only a table entry updates bestRank and, at rank 0, the top player's name.
			hasRankedScore = true;
			if (rank < bestRank) {
				bestRank = rank;
			}
			if (rank == 0) {
				topScoreUnset = false;
				topPlayerName = playerName;
			}
		}
		recordMarkerX = (highScores[0] * 5000 / 100 + 189440 >> 8) + 20 + 18 + 25;
		return result;
	}

	private int handleGameKey(int key) {
		try {
			// -7 toggles pause except on the end screens, where it confirms instead.
			if (key == -7 && gameMode != 7 && gameMode != 10) {
				paused = !paused;
			}
			// In the dialogue 49 opens the help pages and 51 skips straight to the countdown; both
			// paths end in mode 0 with isFirstRun cleared.
			if (gameMode == 12) {
				if (key == 49) {
					gameMode = 13;
					stateTimer = 40;
				} else if (key == 51) {
					gameMode = 0;
					isFirstRun = false;
				}
			} else if (gameMode == 13) {
				stateTimer = 40;
				// Any key pages the help forward; past the last line it goes to the countdown.
				menuScrollIndex += menuVisibleRows;
				if (menuScrollIndex >= Assets.strings[17].length) {
					gameMode = 0;
					isFirstRun = false;
				}
			} else if (gameMode == 7 && modeTimer == 0 || gameMode == 10) {
				// A new best confirmed with a select key, or -7 in any case, records the run and
				// opens the result gauges, after which distance holds the score value. Otherwise
				// -6 plays the closing animation from mode 7, or records and restarts from mode
				// 10.
				if (scoreToDistance(distance) > highScores[0] && (key == -6 || key == -5 || key == 53) || key == -7) {
					if (scoreToDistance(distance) > highScores[0]) {
						isFirstRun = true;
						this.isHighScoreEntry = true;
					}
					distance = finishRun();
					screenState = 4;
					currentScreen = gameplayScreen;
					gaugeValue = 0;
					animFrame = -10;
					initObstacles();
					initEnemies();
					leftHeld = false;
					rightHeld = false;
				} else if (key == -6) {
					if (gameMode == 7) {
						initJumpTrajectory();
						gameMode = 14;
					} else {
						finishRun();
						resetGame();
						gameMode = 0;
					}
				}
			} else if (gameMode != 14 && gameMode != 0) {
				// In the timing bar, 53 or -5 is a timed press and 50 or -1 starts the aim sweep.
				if (gameMode == 3) {
					if (key != 53 && key != -5) {
						if (key == 50 || key == -1) {
							gameMode = 1;
							trackIndex = 0;
							modeTimer = 6;
						}
					} else {
						// Reward depends on how close the marker is to the centre of the bar.
						int timing;
						// timing is 128 at phase 128 and falls by 32 for every 32 of phase away
						// from it; only exact multiples of 32 earn the flash and the fuel steps of
						// 1, 2, 8, 16 or 32.
						if ((timing = 128 - Math.abs(128 - tickPhase)) == 0) {
							flashAlpha = 0;
							flashTimer = 1;
							this.fuel += 1;
						} else if (timing == 32) {
							flashAlpha = 0;
							flashTimer = 2;
							this.fuel += 2;
						} else if (timing == 64) {
							flashAlpha = 0;
							flashTimer = 4;
							this.fuel += 8;
						} else if (timing == 96) {
							flashAlpha = 0;
							flashTimer = 6;
							this.fuel += 16;
						} else if (timing == 128) {
							flashAlpha = 0;
							flashTimer = 10;
							this.fuel += 32;
						}
						// A press worth at least half of fuel minus 32 speeds up by 6 * timing
						// (128 gives 768) and moves the camera 4 one way; a weaker one slows by 2
						// * timing and moves it 4 the other. Fuel is then held in 0..256 and
						// velocity in 1024..3072.
						if (timing << 1 >= this.fuel - 32) {
							cameraX -= 4;
							this.velocity += (timing << 2) + (timing << 1);
						} else {
							cameraX += 4;
							this.velocity -= timing << 1;
						}
						if (this.fuel > 256) {
							this.fuel = 256;
						}
						if (this.fuel < 0) {
							this.fuel = 0;
						}
						if (velocity > 3072) {
							velocity = 3072;
						}
						if (velocity < 1024) {
							velocity = 1024;
						}
						// -32 plus the next tick's +32 restarts the phase from 0.
						tickPhase = -32;
						lastKeyCode = 0;
					}
				} else if (gameMode == 1 && (key == 53 || key == -5 || key == 50 || key == -1)) {
					MusicPlayer.playTrack(2);
					// The aim folds into 0..32; strictly inside that range it launches via mode 8,
					// while the end points brake in mode 9 before 158720 or go to mode 5 after it.
					trackIndex = trackIndex > 32 ? 64 - trackIndex : trackIndex;
					if (trackIndex > 0 && trackIndex < 32) {
						gameMode = 8;
					} else if (distance < 158720) {
						gameMode = 9;
					} else {
						gameMode = 5;
					}
				}
			}
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Loads everything in order while showing progress: splash 1 while saved data and texts load,
	 * splash 2 while sprites load, each held for at least 4 seconds, then the loading screen while
	 * backgrounds, UI, tiles, tables and menus are built, ending in the intro (screenState 7).
	 * Exceptions in the splash part are swallowed and the rest still runs.
	 */
	public final void loadResources() {
		try {
			splashStartTime = System.currentTimeMillis();
			logoImage = Image.createImage("/l0.png");
			logoTextImage = Image.createImage("/k0.png");
			screenState = 1;
			repaint();
			serviceRepaints();
			boolean loaded = GameMidlet.load();
			Assets.load(midlet, textResource, true);
			// A failed load leaves a zeroed score table.
			if (!loaded) {
				highScores = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
			}
			while (System.currentTimeMillis() - splashStartTime < 4000L) {
				try {
					Thread.sleep(100L);
				} catch (Exception e) {
				}
			}
			splashStartTime = System.currentTimeMillis();
			logoImage = Image.createImage("/l1.png");
			logoTextImage = Image.createImage("/k1.png");
			screenState = 2;
			repaint();
			serviceRepaints();
			loadSprites();
			while (System.currentTimeMillis() - splashStartTime < 4000L) {
				try {
					Thread.sleep(100L);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
		logoImage = null;
		logoTextImage = null;
		System.gc();
		screenState = 3;
		MusicPlayer.setMidlet(midlet);
		spriteIndex = randomInt(3);
		repaint();
		serviceRepaints();
		loadBgImages();
		loadUiImages();
		loadHudImages();
		loadTileMap(tileIds, tileYs, tileFrames, "rampa.lev");
		loadTileMap(groundIds, groundYs, groundFrames, "ground.lev");
		initTrackTables();
		initObstacles();
		initEnemies();
		// The tables are tripled in place, so this has to run only once.
		for (int i = 0; i < enemyStepTable.length; i++) {
			enemyStepTable[i] *= 3;
			enemyDriftTable[i] *= 3;
		}
		repaint();
		serviceRepaints();
		mainMenu = new MenuScreen(176, 208, 9);
		startItem = new MenuItem(3, 9, Assets.imageHeights[0]);
		soundItem = new MenuItem(6, 9, Assets.imageHeights[0]);
		helpItem = new MenuItem(7, 9, Assets.imageHeights[0]);
		highScoresItem = new MenuItem(8, 9, Assets.imageHeights[0]);
		aboutItem = new MenuItem(9, 9, Assets.imageHeights[0]);
		exitItem = new MenuItem(10, 9, Assets.imageHeights[0]);
		mainMenu.addItem(startItem);
		mainMenu.addItem(soundItem);
		mainMenu.addItem(helpItem);
		mainMenu.addItem(highScoresItem);
		mainMenu.addItem(aboutItem);
		mainMenu.addItem(exitItem);
		optionsMenu = new ScrollableMenu(0, 0, 15, 13, 0, this.thirdRowSpacing, 16777215);
		continueItem = new MenuItem(0, 0, 0);
		optionsMenu.addItem(continueItem);
		optionsMenu.backMenu = mainMenu;
		highScoreMenu = new ScrollableMenu(0, 0, 11, 7, 0, itemRowSpacing, 16777215);
		highScoreMenu.backMenu = mainMenu;
		aboutMenu = new ScrollableMenu(0, 0, 12, 9, 0, itemRowSpacing, 16777215);
		aboutMenu.backMenu = mainMenu;
		resultMenu = new ScrollableMenu(0, 0, 8, 9, itemRowSpacing);
		resultMenu.backMenu = mainMenu;
		gameplayScreen = new ScrollableMenu(0, 0, 22, 9, itemRowSpacing);
		creditsMenu = new MenuScreen(176, 208, 9);
		confirmExitItem = new MenuItem(28, 9, Assets.imageHeights[0]);
		creditsMenu.addItem(confirmExitItem);
		creditsMenu.backMenu = mainMenu;
		introScreen = new ScrollableMenu(0, 0, 2, 0, 0, panelBottomOffset, 7562024);
		summaryMenu = new ScrollableMenu(0, 0, 12, 38, 0, itemRowSpacing, 16777215);
		nameEntryScreen = new ScrollableMenu(0, 0, 12, 52, 0, itemRowSpacing, 16777215);
		nameEntryScreen.backMenu = optionsMenu;
		currentScreen = mainMenu;
		repaint();
		serviceRepaints();
		smallFont = Font.getFont(0, 0, 8);
		boldFont = Font.getFont(0, 1, 8);
		// 80 % of the help box height in whole text lines: with a 13-pixel font, 83 * 80 / 100 /
		// 13 = 5.
		menuVisibleRows = menuBoxHeight * 80 / 100 / smallFont.getHeight();
		if (interplayNeedsSetup) {
			interplayNeedsSetup = false;
		}
		screenState = 7;
		repaint();
		serviceRepaints();
		lastKeyCode = 0;
	}

	/**
	 * Menu particles start near the backdrop centre, x 70..86 and y 1..104; menu enemies start at
	 * frames 0..11 near (88..93, 104..109).
	 */
	private void initObstacles() {
		obstacleX = new int[20];
		obstacleY = new int[20];

		for (int i = 0; i < obstacleX.length; ++i) {
			obstacleX[i] = 70 + randomInt(17);
			obstacleY[i] = 104 - randomInt(104);
		}

	}

	private void initEnemies() {
		enemyFrame = new int[6];
		enemyDirection = new int[6];
		enemyX = new int[6];
		enemyY = new int[6];

		for (int i = 0; i < enemyX.length; ++i) {
			enemyFrame[i] = randomInt(12);
			enemyDirection[i] = randomInt(2);
			enemyX[i] = 88 + randomInt(6);
			enemyY[i] = 104 + randomInt(6);
		}

	}

	/**
	 * The game versions use particles at x 210..226, y -3..100 and enemies near (196..201,
	 * 102..107).
	 */
	private void initGameObstacles() {
		obstacleX = new int[20];
		obstacleY = new int[20];

		for (int i = 0; i < obstacleX.length; ++i) {
			obstacleX[i] = 210 + randomInt(17);
			obstacleY[i] = 100 - randomInt(104);
		}

	}

	private void initGameEnemies() {
		enemyFrame = new int[6];
		enemyDirection = new int[6];
		enemyX = new int[6];
		enemyY = new int[6];

		for (int i = 0; i < enemyX.length; ++i) {
			enemyFrame[i] = randomInt(12);
			enemyDirection[i] = randomInt(2);
			enemyX[i] = 196 + randomInt(6);
			enemyY[i] = 102 + randomInt(6);
		}

	}

	private void loadUiImages() {
		uiImages = new Image[34];
		loadImages("ui.bin", uiImages, true);
	}

	public static void releaseUiImages() {
		uiImages = null;
		System.gc();
	}

	/**
	 * Drops uiImages[1] and [9]..[16], the slider and border-frame pieces, which must not be drawn
	 * afterwards.
	 */
	private static void releaseSomeUiImages() {
		uiImages[1] = null;
		uiImages[9] = null;
		uiImages[10] = null;
		uiImages[11] = null;
		uiImages[12] = null;
		uiImages[13] = null;
		uiImages[14] = null;
		uiImages[15] = null;
		uiImages[16] = null;
		System.gc();
	}

	private void loadBgImages() {
		bgImages = new Image[13];
		loadImages("bg.bin", bgImages, true);
	}

	public final void releaseBgImages() {
		bgImages = null;
		System.gc();
	}

	private void loadSprites() {
		sprites = new Image[85];
		loadImages("sprites.bin", sprites, false);
	}

	public final void releaseSprites() {
		sprites = null;
		System.gc();
	}

	private void loadHudImages() {
		hudImages = new Image[6];
		loadImages("hud.bin", hudImages, true);
	}

	public final void releaseHudImages() {
		hudImages = null;
		System.gc();
	}

	/**
	 * Tile x values live in ids. The first loop skips tiles left of -scroll - 130, stopping at the
	 * last entry, and the second draws until a tile lies past the right edge at 176 - scroll; both
	 * rely on entries sorted by x. The returned start index lets the next frame skip the same
	 * tiles.
	 */
	private static int drawTileRow(final Graphics g, final short[] ids, final short[] ys, final short[] frames,
			final Image[] images, final int scroll, int first) {
		int i;
		for (i = first; ids[i] < -scroll - 130 && i < ids.length - 1; ++i) {
			;
		}

		first = i;

		for (i = first; i < ids.length; ++i) {
			short tileX = ids[i];
			short frame = frames[i];
			if (tileX > 176 - scroll) {
				break;
			}

			g.drawImage(images[frame], tileX, ys[i], 20);
		}

		return first;
	}

	/**
	 * File layout: one int that is skipped, a count, then count triples of shorts (x, y, image). A
	 * count larger than the arrays (69 and 36 here) throws, and the exception is swallowed,
	 * keeping the entries read so far.
	 */
	private void loadTileMap(final short[] ids, final short[] ys, final short[] frames, final String name) {
		InputStream is = getClass().getResourceAsStream("/" + name);
		DataInputStream fin = new DataInputStream(is);

		try {
			fin.readInt();
			int i = 0;
			int count = fin.readInt();

			for (i = 0; i < count; ++i) {
				ids[i] = fin.readShort();
				ys[i] = fin.readShort();
				frames[i] = fin.readShort();
			}

			is.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Looks up the folded angle and negates for negative folds: sineOf(200) reads index 20 and
	 * negates it.
	 */
	private static int sineOf(int degrees) {
		degrees = angleToQuadrant(degrees);
		return degrees < 0 ? -sineTable[-degrees] : sineTable[degrees];
	}

	/**
	 * Cosine as the sine shifted by 90 degrees: cosineOf(180) folds 270 to -90 and returns
	 * -1048576.
	 */
	private static int cosineOf(int degrees) {
		degrees = angleToQuadrant(degrees + 90);
		return degrees < 0 ? -sineTable[-degrees] : sineTable[degrees];
	}

	// Folds an angle into -90..90; the sign carries the sine's sign.
	private static int angleToQuadrant(int degrees) {
		if ((degrees %= 360) < 0) {
			degrees += 360;
		}
		if (degrees <= 90) {
			return degrees;
		} else if (degrees <= 180) {
			return 180 - degrees;
		} else {
			// 200 gives -20 and 300 gives -60, since sin 300° = -sin 60°.
			return degrees <= 270 ? -(degrees - 180) : -(360 - degrees);
		}
	}

	// Reads length-prefixed PNG blobs; a length of 1 or less marks an empty slot.
	private int loadImages(final String name, final Image[] images, final boolean updateScreen) {
		InputStream in = getClass().getResourceAsStream("/" + name);
		DataInputStream stream = new DataInputStream(in);

		int index = 0;
		try {
			// Reads until end of file; index counts every slot, empty ones included, so images
			// keep their positions, and the number of slots read is returned.
			while (true) {
				int size;
				if ((size = stream.readInt()) > 1) {
					byte[] data = new byte[size];
					for (int i = 0; i < size; i++) {
						data[i] = stream.readByte();
					}
					images[index] = Image.createImage(data, 0, data.length);
				} else {
					// An empty slot carries one filler byte and leaves its array entry null.
					stream.readByte();
				}
				index++;
				imagesLoaded++;
				if (updateScreen && imagesLoaded % 5 == 0) {
					repaint();
					serviceRepaints();
				}
			}
		} catch (EOFException e) {
			// End of file is the normal way out; other exceptions stop the load early, keeping the
			// slots read so far.
			try {
				stream.close();
			} catch (Exception e2) {
			}
		} catch (Exception e) {
		}

		return index;
	}

}
