import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameMath {
    private static final int[] SIN = new int[360];
    private static final Random RANDOM = new Random();

    static {
        for (int i = 0; i < 360; ++i) {
            final double v = Math.sin(Math.toRadians(i)) * 1024.0;
            // Rounds half away from zero, so sin 90 is exactly 1024 and sin 270 is -1024.
            GameMath.SIN[i] = (int) (v < 0.0 ? v - 0.5 : v + 0.5);
        }
    }

    // Any whole degrees; the result is times 1024.
    public static int sin(final int degrees) {
        // Java's % keeps the sign. For example, -30 stays -30 and is brought to 330.
        int d = degrees % 360;
        if (d < 0) {
            d += 360;
        }
        return GameMath.SIN[d];
    }

    public static int cos(final int degrees) {
        return GameMath.sin(degrees + 90);
    }

    // a - b brought into -180..180.
    public static int angleDiff(final int a, final int b) {
        // For example, 10 - 350 = -340 becomes 20. Both 180 and -180 can be returned.
        int d = (a - b) % 360;
        if (d > 180) {
            d -= 360;
        }
        else if (d < -180) {
            d += 360;
        }
        return d;
    }

    // Direction from (x1, y1) to (x2, y2) in Sprite's convention (0 right, 90 up), 0..359: the
    // angle whose unit vector has the largest dot product with the offset, first to 10 degrees.
    public static int angleBetween(final int x1, final int y1, final int x2, final int y2) {
        final long dx = x2 - x1;
        // y is flipped because screen y grows downward, so 90 points up.
        final long dy = y1 - y2;
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        // First every 10 degrees over 0..350, then every degree within ±9 of that best. A step of
        // 1 - 9 ends the loop.
        for (int step = 10, from = 0, to = 359; step > 0; step -= 9) {
            for (int a = from; a <= to; a += step) {
                // Long avoids int overflow of pixels << 10 times 1024.
                final long dot = dx * GameMath.cos(a) + dy * GameMath.sin(a);
                // Only a strictly larger dot replaces the best, so a zero offset gives 0.
                if (dot > bestDot) {
                    bestDot = dot;
                    best = a;
                }
            }
            from = best - 9;
            to = best + 9;
        }
        // from can go down to -9, so the result is brought back into 0..359.
        return (best + 360) % 360;
    }

    // The difference of the two sprites' angles, -180..180.
    public static int angleBetween(final Sprite a, final Sprite b, final boolean unused) {
        return GameMath.angleDiff(a.angle, b.angle);
    }

    // 0..n-1
    public static int random(final int n) {
        // n must be positive, or nextInt throws.
        return GameMath.RANDOM.nextInt(n);
    }

    // -n..n
    public static int randomOffset(final int n) {
        return GameMath.RANDOM.nextInt(2 * n + 1) - n;
    }

    // A filled triangle from (x, y) to the segment (x1, y1)-(x2, y2).
    public static void drawShape(final Graphics g, final int x, final int y, final int x1, final int y1, final int x2, final int y2) {
        g.fillTriangle(x, y, x1, y1, x2, y2);
    }

    public static void resetClip(final Graphics g) {
        g.setClip(0, 0, MathUtil.width, MathUtil.height);
    }

    // The quad whose corners are given in the order a, b across one end and c, d across the other.
    public static void fillQuad(final Graphics g, final int xa, final int ya, final int xb, final int yb, final int xc, final int yc, final int xd, final int yd) {
        g.fillTriangle(xa, ya, xb, yb, xc, yc);
        // The two triangles share the b-c diagonal, so the corners must come in the order stated
        // above.
        g.fillTriangle(xb, yb, xc, yc, xd, yd);
    }

    // A mark from [xa, xb] at y to [xc, xd] 10 pixels further down.
    public static void drawSkidMark(final Graphics g, final int xa, final int xb, final int y, final int xc, final int xd, final int colour) {
        g.setColor(colour);
        GameMath.fillQuad(g, xa, y, xb, y, xc, y + 10, xd, y + 10);
    }
}
