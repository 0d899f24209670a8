/*
 * Connects the MIDP canvas to the race. Game-action keys set and clear bits in the shared
 * MathUtil.keyState, hiding or showing the canvas pauses or resumes RoadMap.current, and a size
 * change copies the new size into MathUtil. run copies the canvas size once, then runs a
 * fixed-step loop that updates the race, paints it, and sleeps out the rest of each step. paint
 * and run both use RoadMap.current, so it has to be set before the canvas is shown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The race's canvas: keys into MathUtil.keyState, the update loop, and the painting.
public final class Screen extends Canvas implements Runnable {
    /**
     * Volatile, so a false written by another thread is seen at the loop's next check.
     */
    public volatile boolean running = true;

    public Screen() {
        this.setFullScreenMode(true);
    }

    /**
     * Any game action not listed maps to 0, so pressing or releasing it leaves keyState unchanged.
     */
    private static int keyBit(final int action) {
        switch (action) {
            case Canvas.LEFT:
                return 64;
            case Canvas.RIGHT:
                return 32;
            case Canvas.DOWN:
                return 128;
            case Canvas.FIRE:
                return 16;
            default:
                return 0;
        }
    }

    protected void keyPressed(final int keyCode) {
        MathUtil.keyState |= Screen.keyBit(this.getGameAction(keyCode));
    }

    // Fire is cleared by the race once it has acted.
    protected void keyReleased(final int keyCode) {
        // Bit 16 is masked out before clearing. Releasing left clears 64, while releasing fire
        // gives ~(16 & ~16) = ~0 and keeps every bit.
        MathUtil.keyState &= ~(Screen.keyBit(this.getGameAction(keyCode)) & ~16);
    }

    protected void hideNotify() {
        RoadMap.current.paused = true;
    }

    protected void showNotify() {
        RoadMap.current.paused = false;
    }

    protected void sizeChanged(final int w, final int h) {
        MathUtil.width = w;
        MathUtil.height = h;
    }

    protected void paint(final Graphics g) {
        RoadMap.current.paint(g);
    }

    public void run() {
        MathUtil.width = this.getWidth();
        MathUtil.height = this.getHeight();
        // Integer division, so a frame rate of 30 gives 33 ms per step.
        final int step = 1000 / RoadMap.current.frameRate;
        while (this.running) {
            final long start = System.currentTimeMillis();
            RoadMap.current.update(step);
            this.repaint();
            // This blocks until paint has run, so the drawing time is part of the measured step.
            this.serviceRepaints();
            // If update and paint overran, rest is zero or less: a 33 ms step with 40 ms of work
            // gives -7, and the sleep is clamped to 1 ms.
            final long rest = step - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            }
            catch (final InterruptedException e) {
                // An interrupt ends the loop, just as running = false does.
                return;
            }
        }
    }
}
