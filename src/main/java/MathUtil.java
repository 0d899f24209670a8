import javax.microedition.media.Manager;

public final class MathUtil {
    public static int difficulty = 0;
    // Key bits: 64 left, 32 right, 128 throttle off, 16 fire.
    public static int keyState = 0;
    public static int width = 240;
    public static int height = 320;

    public static int sqrt(final int n) {
        // The result is truncated. A negative n gives NaN, which casts to 0.
        return (int) Math.sqrt(n);
    }

    // a..b inclusive
    public static int randomBetween(final int a, final int b) {
        // b must not be below a.
        return a + GameMath.random(b - a + 1);
    }

    public static void playStartSound() {
        try {
            // MIDI note 72 for 150 ms at volume 80.
            Manager.playTone(72, 150, 80);
        }
        catch (final Exception e) {
            // no sound device: the race goes on in silence
        }
    }
}
