/*
 * Plays the game start to finish on one emulated phone started once in startPhone. Fifteen tests,
 * job01 to job14 with job11b between job11 and job12, press keys through Phone and assert on the
 * statics of RacingCanvas, GameMidlet and MusicPlayer. Every key count assumes the screen, menu
 * selection, offered name and table that the test before left behind, so running a test alone or
 * in another order breaks its presses. Phone.press waits until the frame loop has handled a key,
 * while Phone.await polls for states the loop reaches on its own ticks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The jobs of ../shared/jobs.md, played in their order on one started MIDlet: each test goes on from where
 * the one before it left the game, as a player would.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest
{
    /**
     * Set once in startPhone from GameMidlet.gameScreen and read by every test.
     */
    static RacingCanvas game;
    /**
     * Distance of the first jump in hundredths of a metre, read in job10 and checked against the
     * table in job11 and the saved record in job13; a score text of "12.05" stores 1205.
     */
    static int recordHundredths;

    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.start();
        game = GameMidlet.gameScreen;
    }

    static boolean on(MenuScreen screen)
    {
        // Compares references, so it holds only for the very instance RacingCanvas keeps in that
        // field.
        return RacingCanvas.currentScreen == screen;
    }

    @Test
    public void job01_startUpLoadsEverythingAndOpensTheIntro() throws Exception
    {
        assertEquals(0, game.introPhase);
        // Ten zeros: no score came from a record store at start-up.
        assertArrayEquals("nothing saved yet", new int[10], RacingCanvas.highScores);
        assertEquals(53, Assets.strings.length);
        assertNotNull(game.sprites[84]);
        assertNotNull(game.bgImages[12]);
        assertNotNull(RacingCanvas.uiImages[33]);
        assertNotNull(game.hudImages[5]);
        assertTrue("the last ramp and ground tiles", game.tileIds[68] > 0 && game.groundIds[35] > 0);
        assertEquals(6, RacingCanvas.mainMenu.items.size());
        // Phone.start already saw the frame loop move the clouds, so this checks that resuming the
        // MIDlet leaves a single loop thread rather than starting another.
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals("one frame loop after the phone resumes the MIDlet", 1,
                Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof GameLoopThread).count());
    }

    @Test
    public void job02_introAsksForSoundThenShowsItsText() throws Exception
    {
        // FIRE answers the intro's sound question with yes: the flag turns on, the item shows
        // sprite 5 and a music player exists.
        Phone.press(Phone.FIRE);
        assertTrue(GameMidlet.playSound);
        assertEquals(5, RacingCanvas.soundItem.spriteId);
        assertNotNull("track 0 started", MusicPlayer.player);
        // The banner moves on frame ticks, so the test polls for introPhase 2 before the next FIRE
        // leaves the intro for screenState 4.
        Phone.await("the banner to slide away", 10000, () -> game.introPhase == 2);
        Phone.press(Phone.FIRE);
        assertEquals(4, RacingCanvas.screenState);
        assertTrue(on(RacingCanvas.mainMenu));
    }

    @Test
    public void job03_mainMenuWrapsAtBothEnds() throws Exception
    {
        // UP wraps past the top to exitItem, and two DOWNs wrap back through the first item onto
        // soundItem; the following tests count their presses from there.
        Phone.press(Phone.UP);
        assertSame(RacingCanvas.exitItem, RacingCanvas.mainMenu.getSelectedItem());
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertSame(RacingCanvas.soundItem, RacingCanvas.mainMenu.getSelectedItem());
    }

    @Test
    public void job04_soundItemTogglesSoundAndItsSprite() throws Exception
    {
        // The same item toggles both ways: sprite 6 and no player when off, sprite 5 and a player
        // again when on.
        Phone.press(Phone.FIRE);
        assertFalse(GameMidlet.playSound);
        assertEquals(6, RacingCanvas.soundItem.spriteId);
        assertNull(MusicPlayer.player);
        Phone.press(Phone.FIRE);
        assertTrue(GameMidlet.playSound);
        assertEquals(5, RacingCanvas.soundItem.spriteId);
        assertNotNull(MusicPlayer.player);
    }

    @Test
    public void job05_helpScrollsAndGoesBack() throws Exception
    {
        // One DOWN from soundItem opens help, section 11 with title 7; DOWN then scrolls the text
        // by a line instead of moving a selection.
        Phone.press(Phone.DOWN, Phone.FIRE);
        ScrollableMenu help = (ScrollableMenu) RacingCanvas.currentScreen;
        assertEquals(11, help.sectionIndex);
        assertEquals(7, help.titleId);
        Phone.press(Phone.DOWN);
        assertEquals(1, help.scrollOffset);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(on(RacingCanvas.mainMenu));
    }

    @Test
    public void job06_aboutShowsItsTextAndGoesBack() throws Exception
    {
        // Two DOWNs from the help item reach about, which shows that returning with RIGHT_SOFT
        // kept the menu's selection.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        ScrollableMenu about = (ScrollableMenu) RacingCanvas.currentScreen;
        assertEquals(12, about.sectionIndex);
        assertEquals(9, about.titleId);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(on(RacingCanvas.mainMenu));
    }

    @Test
    public void job07_highScoresShowTenRowsAndScroll() throws Exception
    {
        // One UP from about opens the table through resultMenu; its ten rows scroll by one even
        // when all scores are zero.
        Phone.press(Phone.UP, Phone.FIRE);
        ScrollableMenu table = (ScrollableMenu) RacingCanvas.resultMenu;
        assertTrue(on(table));
        Phone.press(Phone.DOWN);
        assertEquals("rows drawn", 10, table.lineCount);
        assertEquals(1, table.scrollOffset);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(on(RacingCanvas.mainMenu));
    }

    @Test
    public void job08_characterChoicePicksOneOfThree() throws Exception
    {
        // Three UPs reach the jumper choice, which opens on the middle of three, menuSelection 1.
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        ScrollableMenu choice = (ScrollableMenu) RacingCanvas.optionsMenu;
        assertTrue(on(choice));
        assertEquals(1, game.menuSelection);
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        // RIGHT twice goes 1, 2, then wraps to 0; LEFT wraps from 0 back to 2.
        assertEquals("wraps after the third", 0, game.menuSelection);
        Phone.press(Phone.LEFT);
        assertEquals(2, game.menuSelection);
        // The description follows the selection on a later frame, so the test waits for section 16
        // before FIRE.
        Phone.await("the third one's description", 1000, () -> choice.sectionIndex == 16);
        Phone.press(Phone.FIRE);
        assertTrue(on(RacingCanvas.nameEntryScreen));
    }

    @Test
    public void job09_nameEntryTypesByMultiTapAndStartsTheRun() throws Exception
    {
        // 50 and 54 are the 2 and 6 keys: three 2s cycle a, b, c; the first 6 commits c and leaves
        // m pending; CLEAR drops m; three 6s cycle m, n, o, leaving "c" committed and "o" pending.
        Phone.press(50, 50, 50, 54, Phone.CLEAR, 54, 54, 54);
        assertEquals("co", RacingCanvas.nameBuffer + RacingCanvas.pendingChar);
        Phone.press(Phone.FIRE);
        assertEquals("co", RacingCanvas.playerName);
        assertEquals(5, RacingCanvas.screenState);
    }

    @Test
    public void job10_runPumpsAimsLaunchesAndLands() throws Exception
    {
        // A fixed seed makes the run's random choices and the landing distance repeat.
        RacingCanvas.random.setSeed(7);
        Phone.await("the coach's question", 10000, () -> RacingCanvas.gameMode == 12);
        // Key 51, the 3 key, answers the coach's question (gameMode 12); the countdown then leads
        // to the pump bar, gameMode 3.
        Phone.press(51);
        Phone.await("the pump bar after the countdown", 10000, () -> RacingCanvas.gameMode == 3);
        // Each FIRE waits for tickPhase 128, so all eight pumps hit the marker's middle.
        for (int i = 0; i < 8; i++)
        {
            Phone.await("the marker in the middle", 3000, () -> RacingCanvas.tickPhase == 128);
            Phone.press(Phone.FIRE);
        }
        // UP ends pumping and starts aiming, gameMode 1; FIRE at trackIndex 24 launches, gameMode
        // 8.
        Phone.press(Phone.UP);
        assertEquals(1, RacingCanvas.gameMode);
        Phone.await("an aim of 45 degrees up", 3000, () -> RacingCanvas.trackIndex == 24);
        Phone.press(Phone.FIRE);
        assertEquals(8, RacingCanvas.gameMode);
        Phone.await("the flight", 10000, () -> RacingCanvas.gameMode == 2);
        // scoreText is only final once gameMode is 7 and modeTimer has reached 0.
        Phone.await("the landing", 20000, () -> RacingCanvas.gameMode == 7 && RacingCanvas.modeTimer == 0);
        // Rounding drops floating-point error: "12.05" times 100 may not be exactly 1205.
        recordHundredths = (int) Math.round(Double.parseDouble(game.scoreText) * 100);
        assertTrue("metres flown: " + game.scoreText, recordHundredths > 500);
    }

    @Test
    public void job11_recordGoesThroughStatsAndCommentIntoTheTable() throws Exception
    {
        // The three gauges fill over frames; once gaugeValue passes 31, FIRE opens the coach's
        // comment.
        Phone.press(Phone.FIRE);
        assertTrue(on(RacingCanvas.gameplayScreen));
        Phone.await("the three gauges", 10000, () -> game.gaugeValue > 31);
        Phone.press(Phone.FIRE);
        assertTrue(on(RacingCanvas.summaryMenu));
        int comment = ((ScrollableMenu) RacingCanvas.summaryMenu).sectionIndex;
        // Sections 47 to 50 belong to the third jumper picked in job08.
        assertTrue("a comment of the third jumper: " + comment, comment >= 47 && comment <= 50);
        Phone.press(Phone.FIRE);
        assertTrue(on(RacingCanvas.resultMenu));
        assertEquals(recordHundredths, RacingCanvas.highScores[0]);
        // A table row's text is the name and the three gauge levels, joined by semicolons.
        assertEquals("co;" + RacingCanvas.gaugeLevel1 + ";" + RacingCanvas.gaugeLevel2 + ";" + RacingCanvas.gaugeLevel3,
                RacingCanvas.highScoreRecords[0]);
        assertEquals(0, RacingCanvas.highScores[1]);
    }

    @Test
    public void job11b_leftSoftJumpsAgainAfterASlip() throws Exception
    {
        // RIGHT_SOFT and two FIREs lead from the table back to name entry, which offers "co"
        // again.
        Phone.press(Phone.RIGHT_SOFT, Phone.FIRE, Phone.FIRE);
        assertEquals("the last name is offered again", "co", RacingCanvas.nameBuffer);
        Phone.press(Phone.FIRE);
        Phone.await("the coach's question", 10000, () -> RacingCanvas.gameMode == 12);
        Phone.press(51);
        Phone.await("the pump bar", 10000, () -> RacingCanvas.gameMode == 3);
        // UP with no pumps brings the slip, gameMode 10, and LEFT_SOFT restarts the countdown
        // within screenState 5.
        Phone.press(Phone.UP);
        Phone.await("the slip with no fuel", 10000, () -> RacingCanvas.gameMode == 10);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("a new countdown", 0, RacingCanvas.gameMode);
        assertEquals(5, RacingCanvas.screenState);
        assertEquals("a slip does not enter the table", 0, RacingCanvas.highScores[1]);
    }

    @Test
    public void job12_pauseFreezesTheRunAndHidingPauses() throws Exception
    {
        // RIGHT_SOFT pauses the countdown left by job11b; modeTimer unchanged after half a second
        // shows the loop stopped counting.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(RacingCanvas.paused);
        int timer = RacingCanvas.modeTimer;
        Thread.sleep(500);
        assertEquals("the countdown stands still", timer, RacingCanvas.modeTimer);
        Phone.press(Phone.DOWN);
        assertFalse(RacingCanvas.paused);
        Phone.await("the countdown to go on", 2000, () -> RacingCanvas.modeTimer != timer);

        // Music starts first so its stop can be seen; showing a Form hides the canvas, which
        // pauses the game and clears the player.
        MusicPlayer.playTrack(0);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("elsewhere"));
        Phone.await("the pause of a hidden canvas", 2000, () -> RacingCanvas.paused);
        assertNull("music stopped", MusicPlayer.player);
        display.setCurrent(game);
        // The canvas must be current again, or FIRE would not reach the game.
        Phone.await("the canvas shown again", 2000, () -> game.isShown());
        Phone.press(Phone.FIRE);
        assertFalse(RacingCanvas.paused);
    }

    @Test
    public void job13_exitSavesTheRecordStoreAndALoadReadsItBack() throws Exception
    {
        // The countdown left running by job12 reaches the pump bar; an early UP slips, and
        // RIGHT_SOFT, FIRE, RIGHT_SOFT return to the main menu.
        Phone.await("the pump bar", 10000, () -> RacingCanvas.gameMode == 3);
        Phone.press(Phone.UP);
        Phone.await("the slip", 10000, () -> RacingCanvas.gameMode == 10);
        Phone.press(Phone.RIGHT_SOFT, Phone.FIRE, Phone.RIGHT_SOFT);
        assertTrue(on(RacingCanvas.mainMenu));
        Phone.press(Phone.UP, Phone.FIRE);
        assertTrue(on(RacingCanvas.creditsMenu));
        Phone.press(Phone.FIRE);
        // The test takes uiImages turning null as the end of the MIDlet, after its save.
        Phone.await("the save and the end of the MIDlet", 5000, () -> RacingCanvas.uiImages == null);

        RecordStore store = RecordStore.openRecordStore("Stella", false);
        assertEquals(1, store.getNumRecords());
        // The newest record sits at the id just below getNextRecordID.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1)));
        store.closeRecordStore();
        assertEquals("co", in.readUTF());
        assertTrue("sound", in.readBoolean());
        // After the name and sound flag, 2 + 4 * 4 bytes and one string are skipped; then come row
        // 0's text and score.
        in.skipBytes(2 + 4 * 4);
        in.readUTF();
        assertEquals(RacingCanvas.highScoreRecords[0], in.readUTF());
        assertEquals(recordHundredths, in.readInt());

        // Clearing these shows that load refills them and returns true.
        RacingCanvas.playerName = "";
        RacingCanvas.highScores = new int[10];
        RacingCanvas.highScoreRecords[0] = "";
        assertTrue(GameMidlet.load());
        assertEquals("co", RacingCanvas.playerName);
        assertEquals(recordHundredths, RacingCanvas.highScores[0]);
        assertTrue(RacingCanvas.highScoreRecords[0].startsWith("co;"));
    }

    @Test
    public void job14_musicPlaysTheAskedTracksOnlyWhileSoundIsOn() throws Exception
    {
        // With sound off, playTrack leaves no player.
        GameMidlet.playSound = false;
        MusicPlayer.playTrack(0);
        assertNull(MusicPlayer.player);
        GameMidlet.playSound = true;
        int[] asked = {0, 1, 2, 3, 5, 6, 7, 8, 9};
        // Each asked track must get a new player object and a /N.mid resource that MidiSystem can
        // parse.
        for (int track : asked)
        {
            Object before = MusicPlayer.player;
            MusicPlayer.playTrack(track);
            assertNotNull(MusicPlayer.player);
            assertTrue("a new player for each track", MusicPlayer.player != before);
            assertNotNull(MidiSystem.getSequence(GameMidlet.class.getResourceAsStream("/" + track + ".mid")));
        }
        MusicPlayer.playTrack(10);
        assertNull(MusicPlayer.player);
    }
}
