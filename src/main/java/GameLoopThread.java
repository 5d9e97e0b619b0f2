/**
 * Runs the game on its own thread: loads resources once, then each frame passes any pending key
 * code to the canvas, ticks only while shown and unpaused, repaints and waits for the paint, then
 * sleeps. Hiding the canvas stops music and sets the shared pause flag. Once the running flag
 * clears, it stops music, saves, frees images and asks the midlet to be destroyed.
 */
public final class GameLoopThread extends Thread {

    private final RacingCanvas game;

    GameLoopThread(RacingCanvas game) {
        this.game = game;
    }

    public final void run() {
        try {
            this.game.loadResources();
        } catch (Exception e) {
        }

        // The loop runs only while RacingCanvas.running is true; clearing it triggers the
        // shutdown below.
        while (RacingCanvas.running) {
            long frameStart = System.currentTimeMillis();
            if (RacingCanvas.lastKeyCode != 0) {
                // Whatever handleKey returns becomes the pending code, so returning 0 consumes the
                // key.
                RacingCanvas.lastKeyCode = this.game.handleKey(RacingCanvas.lastKeyCode);
            }

            if (this.game.isShown()) {
                if (!RacingCanvas.paused) {
                    this.game.tick();
                }
            } else if (!RacingCanvas.paused) {
                MusicPlayer.stopTrack();
                RacingCanvas.paused = true;
            }

            this.game.repaint();
            this.game.serviceRepaints();
            // Aim for a 100 ms frame, but always sleep at least 30 ms
            long sleep = 100L - (System.currentTimeMillis() - frameStart);
            // A 60 ms frame leaves 40 ms of sleep, while an 85 ms frame leaves 15, so 30 is used
            // instead.
            if (sleep > 30L) {
                try {
                    Thread.sleep(sleep);
                } catch (Exception e) {
                }
            } else {
                try {
                    Thread.sleep(30L);
                } catch (Exception e) {
                }
            }
        }

        MusicPlayer.stopTrack();
        GameMidlet.save();
        RacingCanvas.releaseUiImages();
        this.game.releaseBgImages();
        this.game.releaseSprites();
        this.game.releaseHudImages();
        RacingCanvas.midlet.notifyDestroyed();
    }
}
