/*
 * Checks RacingCanvas's private static rules without starting a phone: multi-tap name entry,
 * high-score insertion, distance and score formatting, and fixed-point sine and cosine. Each
 * method is reached by name through reflection. The @Before hook resets the name-entry statics,
 * because they carry over between tests and typing depends on the pending letter and the last key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** The rules under the jobs that RacingCanvas keeps in private statics: no phone is started. */
public class RacingRulesTest
{
    static Object call(String name, Object... args) throws Exception
    {
        // Takes the first declared method with that name, so overloads are not told apart; the
        // null receiver works only for static methods, and an exception inside arrives wrapped in
        // InvocationTargetException.
        for (Method m : RacingCanvas.class.getDeclaredMethods())
        {
            if (m.getName().equals(name))
            {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static String type(int... keys) throws Exception
    {
        // Stays null when no key is given; otherwise it holds what typeNameKey returned for the
        // last key, the committed letters plus the pending one.
        String shown = null;
        for (int key : keys)
            shown = (String) call("typeNameKey", key);
        return shown;
    }

    @Before
    public void emptyName()
    {
        RacingCanvas.freshNameEntry = false;
        RacingCanvas.nameBuffer = "";
        RacingCanvas.pendingChar = "";
        RacingCanvas.lastKey = 0;
        RacingCanvas.repeatCount = 0;
        RacingCanvas.cursorBlink = 0;
    }

    @Test
    public void multiTapCyclesCommitsLimitsAndDeletes() throws Exception
    {
        // 50 is the 2 key, cycling a, b, c and back to a.
        assertEquals("a", type(50));
        assertEquals("b", type(50));
        assertEquals("c", type(50));
        assertEquals("repeat cycles back", "a", type(50));
        // The 7 key commits the pending a and needs four presses to reach s; 51, 52 and 53 then
        // add d, g and j.
        assertEquals("the fourth letter of 7, after a new key committed the a", "as", type(55, 55, 55, 55));
        assertEquals("a new key commits the pending letter", "asd", type(51));
        assertEquals("asdgj", type(52, 53));
        // With four letters committed and j pending, the 6 key replaces j with m instead of adding
        // a sixth letter.
        assertEquals("five letters at most: the fifth is replaced", "asdgm", type(54));
        assertEquals("clear drops the pending letter first", "asdg", call("deleteNameChar"));
        assertEquals("then the committed ones", "asd", call("deleteNameChar"));
        type(54);
        assertEquals("asdm", call("finishNameEntry"));
    }

    @Test
    public void pendingLetterCommitsWhenTheCursorTimesOut() throws Exception
    {
        type(50);
        // The letter stays pending for fifteen ticks; the sixteenth call commits it.
        for (int tick = 0; tick < 15; tick++)
            assertEquals("a", call("updateNameEntry"));
        assertEquals("a", RacingCanvas.pendingChar);
        call("updateNameEntry");
        assertEquals("a", RacingCanvas.nameBuffer);
        assertEquals("", RacingCanvas.pendingChar);
        // After that commit the same key starts a new letter instead of cycling: a, then b.
        assertEquals("ab", type(50, 50));
    }

    @Test
    public void theFirstKeyReplacesAnOfferedName() throws Exception
    {
        // An offered name is cut to five letters, four committed and the fifth pending; with
        // freshNameEntry set, the first key starts a new name.
        call("setNameBuffer", "bruno");
        assertEquals("brun", RacingCanvas.nameBuffer);
        assertEquals("o", RacingCanvas.pendingChar);
        RacingCanvas.freshNameEntry = true;
        assertEquals("d", type(51));
    }

    @Test
    public void highScoresKeepOrderDropTheTenthAndRefuseLowerScores() throws Exception
    {
        RacingCanvas.highScores = new int[] {900, 800, 700, 600, 500, 400, 300, 200, 100, 50};
        for (int i = 0; i < 10; i++)
            RacingCanvas.highScoreRecords[i] = "p" + i;
        // 750 lands at index 2 below 800, later rows shift down one, and the old p9 with 50 drops
        // off the end.
        assertEquals(2, call("insertHighScore", 750, "new"));
        assertArrayEquals(new int[] {900, 800, 750, 700, 600, 500, 400, 300, 200, 100}, RacingCanvas.highScores);
        assertEquals("new", RacingCanvas.highScoreRecords[2]);
        assertEquals("p2", RacingCanvas.highScoreRecords[3]);
        assertEquals("the old tenth fell off", "p8", RacingCanvas.highScoreRecords[9]);
        // 10 means no row was taken: a score must beat the last row, not equal it.
        assertEquals("a score equal to the last does not enter", 10, call("insertHighScore", 100, "tie"));
        assertEquals(10, call("insertHighScore", 0, "low"));
        assertEquals("p8", RacingCanvas.highScoreRecords[9]);
        assertEquals("a new best", 0, call("insertHighScore", 901, "top"));
    }

    @Test
    public void distanceIsHundredthsOfMetresPastTheRampAndPrintsPadded() throws Exception
    {
        // Each 5000 units past 189440 add 100 hundredths and 250 adds 5, so 189440 + 60000 + 250
        // gives 1205; anything below 189440 gives 0.
        assertEquals((short) 1205, call("scoreToDistance", 189440 + 12 * 5000 + 250));
        assertEquals("short of the ramp's end", (short) 0, call("scoreToDistance", 189440 - 5000));
        assertEquals("12.05", call("formatScore", 1205));
        assertEquals("12.50", call("formatScore", 1250));
        // The hundredths are padded to two digits, so 7 prints as 0.07.
        assertEquals("0.07", call("formatScore", 7));
    }

    @Test
    public void sineFoldsEveryQuadrant() throws Exception
    {
        // Fixed point with 1 << 20 as 1.0, so half is 0.5; -30 and 390 fold into range like 330
        // and 30.
        int half = 1 << 19;
        int[] degrees = {30, 150, 210, 330, -30, 390, 90, 270};
        int[] sines = {half, half, -half, -half, -half, half, 1 << 20, -(1 << 20)};
        for (int i = 0; i < degrees.length; i++)
            assertEquals("sin " + degrees[i], sines[i], call("sineOf", degrees[i]));
        assertEquals(half, call("cosineOf", 60));
        assertEquals(-half, call("cosineOf", 120));
        assertEquals(-half, call("cosineOf", 240));
        assertEquals(half, call("cosineOf", 300));
    }
}
