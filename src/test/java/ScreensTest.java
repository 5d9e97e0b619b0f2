/*
 * Tests drawing, menus and the record store against a running phone without pressing keys into the
 * game. Drawing tests paint into a 176 by 208 offscreen image filled with BACKGROUND, then compare
 * changed columns with measured widths, or pixels with a reference drawing. Menus are built fresh
 * and driven by calling handleKey directly. The record-store test uses the same store and statics
 * that GameMidlet.save and load work on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.Consumer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Drawing, menus and the record store, on a started phone whose game waits at its intro. */
public class ScreensTest
{
    /**
     * span counts any pixel of another colour as drawn.
     */
    static final int BACKGROUND = 0xff203040;

    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.start();
    }

    /**
     * Pixels come back row by row at index y * 176 + x.
     */
    static int[] render(Consumer<Graphics> drawing)
    {
        Image image = Image.createImage(176, 208);
        Graphics g = image.getGraphics();
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, 176, 208);
        drawing.accept(g);
        int[] pixels = new int[176 * 208];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 208);
        return pixels;
    }

    /** Columns of row y that the drawing changed, as {first, last + 1}. */
    static int[] span(int[] pixels, int y)
    {
        // Both stay -1 when the row has no drawn pixel.
        int first = -1, end = -1;
        for (int x = 0; x < 176; x++)
        {
            if (pixels[y * 176 + x] != BACKGROUND)
            {
                if (first < 0)
                    first = x;
                end = x + 1;
            }
        }
        return new int[] {first, end};
    }

    @Test
    public void textAndSpriteWidthsAreWhereTheyAreDrawn()
    {
        // an opaque glyph sheet paints each glyph's whole cell, so the painted span is the drawn width
        Image font = Assets.images[0];
        // A new mutable MIDP image is filled with white, so each glyph cell paints solid; finally
        // puts the real sheet back because the running game shares Assets.images.
        Assets.images[0] = Image.createImage(font.getWidth(), font.getHeight());
        try
        {
            // Spacing takes 0 and 2; in row 2 the text must start at x 10 and be exactly as wide
            // as measureText says.
            for (int spacing = 0; spacing <= 2; spacing += 2)
            {
                final int s = spacing;
                int[] drawn = span(render(g -> Assets.drawText("Jump 12!", 10, 0, 0, s, g)), 2);
                assertArrayEquals("spacing " + s, new int[] {10, 10 + Assets.measureText("Jump 12!", 0, s)}, drawn);
            }
            // Every sprite with frame indices, drawn at x 5, must cover exactly measureSprite
            // columns in row 2.
            for (int id = 0; id < Assets.frameIndices.length; id++)
            {
                if (Assets.frameIndices[id] == null)
                    continue;
                final int sprite = id;
                int[] drawn = span(render(g -> Assets.drawSprite(sprite, 0, 5, 0, g)), 2);
                assertArrayEquals("sprite " + id, new int[] {5, 5 + Assets.measureSprite(id, 0)}, drawn);
            }
        }
        finally
        {
            Assets.images[0] = font;
        }
    }

    @Test
    public void tableShowsHundredthsAsPaddedMetresRightAligned()
    {
        // Only row 0 has a score, 1205 hundredths; its right part must match "12.05m" drawn alone
        // so that it ends at x 158.
        ScrollableMenu table = new ScrollableMenu(0, 0, 8, 9, 126);
        String[] names = new String[10];
        java.util.Arrays.fill(names, "ann;1;2;3");
        int[] scores = new int[10];
        scores[0] = 1205;
        int[] row = render(g -> table.drawResults(g, 0, 0, names, scores));
        int[] alone = render(g -> Assets.drawText("12.05m", 158 - Assets.measureText("12.05m", 0, 0), 0, 0, 0, g));
        // Only the first row's height and columns from 100 on are compared, where the distance
        // sits.
        for (int y = 0; y < Assets.imageHeights[0]; y++)
            for (int x = 100; x < 176; x++)
                assertEquals("pixel " + x + "," + y, alone[y * 176 + x], row[y * 176 + x]);
    }

    @Test
    public void scrollingStopsAtBothEndsAndShortTextsDoNotScroll()
    {
        ScrollableMenu help = new ScrollableMenu(0, 0, 11, 7, 0, 126, 0xffffff);
        // The help text is longer than the view, so it can scroll.
        assertTrue(help.lineCount > help.visibleLines);
        for (int i = 0; i < 20; i++)
            help.handleKey(Phone.DOWN);
        // Twenty presses exceed the overflow, so the offset stops at lineCount minus visibleLines
        // going down and at 0 going up.
        assertEquals("the last line in the bottom row", help.lineCount - help.visibleLines, help.scrollOffset);
        for (int i = 0; i < 20; i++)
            help.handleKey(Phone.UP);
        assertEquals(0, help.scrollOffset);
        for (int i = 0; i < 20; i++)
            help.handleKey(Phone.DOWN);
        // The offset is checked after a draw: switching to the shorter about section brings it
        // back to 0.
        help.setSection(12);
        render(g -> help.drawItems(g, 0, 0));
        assertEquals("a shorter text opens at its top", 0, help.scrollOffset);

        ScrollableMenu about = new ScrollableMenu(0, 0, 12, 9, 0, 126, 0xffffff);
        // A text that fits in the view ignores DOWN.
        assertTrue(about.lineCount <= about.visibleLines);
        about.handleKey(Phone.DOWN);
        assertEquals(0, about.scrollOffset);
    }

    @Test
    public void menuWrapsAndSkipsWhatCannotBeSelected() throws Exception
    {
        MenuScreen menu = new MenuScreen(176, 208, 9);
        for (int id = 7; id <= 9; id++)
            menu.addItem(new MenuItem(id, 9, Assets.imageHeights[0]));
        ((MenuItem) menu.items.elementAt(1)).selectable = false;
        int[] keys = {Phone.DOWN, Phone.DOWN, Phone.UP, Phone.UP};
        int[] selected = {2, 0, 2, 0};
        for (int i = 0; i < keys.length; i++)
        {
            menu.handleKey(keys[i]);
            assertEquals("after key " + i, selected[i], menu.selectedIndex);
        }
    }

    @Test
    public void saveAndLoadRoundTripAndAnEmptyStoreLoadsNothing() throws Exception
    {
        // With the store deleted, load finds nothing and returns false.
        RecordStore.deleteRecordStore("Stella");
        assertFalse(GameMidlet.load());

        RacingCanvas.playerName = "zoe";
        RacingCanvas.highScores[3] = 4321;
        RacingCanvas.highScoreRecords[3] = "zoe;1;2;3";
        RacingCanvas.password = "pw";
        GameMidlet.playSound = true;
        GameMidlet.save();
        // A second save still leaves one record: each save replaces the last one.
        GameMidlet.save();
        RecordStore store = RecordStore.openRecordStore("Stella", false);
        assertEquals("each save replaces the last", 1, store.getNumRecords());
        store.closeRecordStore();

        RacingCanvas.playerName = "";
        RacingCanvas.highScores[3] = 0;
        RacingCanvas.highScoreRecords[3] = "";
        RacingCanvas.password = "";
        // The flag is set false before loading and stays false, because load does not restore it.
        GameMidlet.playSound = false;
        assertTrue(GameMidlet.load());
        assertEquals("zoe", RacingCanvas.playerName);
        assertEquals(4321, RacingCanvas.highScores[3]);
        assertEquals("zoe;1;2;3", RacingCanvas.highScoreRecords[3]);
        assertEquals("pw", RacingCanvas.password);
        assertFalse("the stored sound flag is skipped", GameMidlet.playSound);
    }
}
