import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** GameMidlet started in MicroEmulator in this JVM, as the phone starts it; keys go in as the phone sends them. */
final class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

    static void start() throws Exception
    {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
        await("the intro after loading", 30000, () -> RacingCanvas.screenState == 7);
        // the frame loop has taken over from the loader once the clouds move
        final int cloud = GameMidlet.gameScreen.cloud1X;
        await("the frame loop", 2000, () -> GameMidlet.gameScreen.cloud1X != cloud);
    }

    /** Sends each key and returns once the frame loop has handled it. */
    static void press(int... keys) throws Exception
    {
        for (int key : keys)
        {
            AtomicBoolean delivered = new AtomicBoolean();
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            // the display's events run in order, so this runs once the key has reached the canvas
            Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> delivered.set(true));
            await("key " + key + " handled", 3000, () -> delivered.get() && RacingCanvas.lastKeyCode == 0);
        }
    }

    static void await(String what, long millis, BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }
}
