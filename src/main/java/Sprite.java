import javax.microedition.lcdui.Graphics;

// Everything drawn on the road. x, y are world pixels << 10; angle is in degrees, 0 right, 90 up.
public class Sprite {
    // Outline colours of the placeholder art, by kind.
    private static final int[] COLOURS = {
        0xFFFF00, 0x66CCFF, 0x3399FF, 0xFF8800, 0x33FF33, 0xCC33FF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFF3333,
        0xFF9933, 0xFFFF00, 0x66CCFF, 0x3399FF, 0x33FF33, 0xCC33FF, 0xFF8800, 0xFFFFFF, 0x000000
    };
    // The view the player's updateCamera set: where it is, its heading, and its spot on the screen.
    private static int viewX;
    private static int viewY;
    private static int viewHeading;
    public int kind;
    public int state = -1;
    public int x;
    public int y;
    public int z;
    public int route;
    public int routeTarget;
    public int lookahead;
    public int lastRoute;
    public int direction;
    public int angle;
    public int speed;
    public int maxSpeed;
    public int baseSpeed;
    public int acceleration;
    public int frame;
    public int screenX;
    public int screenY;
    public boolean active;
    public Animation animation = new Animation();
    // Size of the placeholder outline, pixels << 10.
    public int size = 16 << 10;

    public Sprite(final int kind, final int spriteDef, final int frame) {
        this.kind = kind;
        this.frame = frame;
    }

    public void update(final int dt) {
        this.alignRoute();
    }

    // A plain sprite stays at its route point; movers override this.
    public void alignRoute() {
    }

    // A plain sprite has no rule for events.
    public void onEvent(final int event, final Sprite source, final int x, final int y, final int z) {
    }

    public boolean checkCollision(final Sprite other) {
        // Subtraction binds tighter than the shift, so this is the difference in whole pixels.
        final int dx = this.x - other.x >> 10;
        final int dy = this.y - other.y >> 10;
        // Half the summed sizes, in pixels: two 16 << 10 sizes give (32 << 10) >> 11 = 16 pixels.
        final int reach = (this.size + other.size) >> 11;
        // Squared distances avoid a root; centres exactly reach apart still count as touching.
        if (dx * dx + dy * dy > reach * reach) {
            return false;
        }
        // Only the other sprite hears event 0; this one gets no event from its own check.
        other.onEvent(0, this, this.x, this.y, this.z);
        return true;
    }

    public void paint(final Graphics g, final int cameraX, final int cameraY, final int scale) {
        // A sprite whose animation is not playing is not drawn at all.
        if (!this.animation.playing) {
            return;
        }
        // scale is a percentage: a 16 pixel sprite at 150 is drawn 24 pixels wide.
        final int s = (this.size >> 10) * scale / 100;
        // kind indexes COLOURS, so it must lie in 0 to 18.
        g.setColor(Sprite.COLOURS[this.kind]);
        g.drawRect(this.screenX + cameraX - (s >> 1), this.screenY + cameraY - (s >> 1), s, s);
    }

    // Forward distance from (x, y) to (px, py) along angle, pixels << 10.
    public int routeDistance(final int px, final int py, final int angle) {
        // The y term is subtracted because 90 degrees points up, toward smaller y.
        return (px - this.x) * GameMath.cos(angle) - (py - this.y) * GameMath.sin(angle) >> 10;
    }

    public static void setView(final int x, final int y, final int heading) {
        Sprite.viewX = x;
        Sprite.viewY = y;
        Sprite.viewHeading = heading;
    }

    // World to screen: the view's heading points up, its position sits at the player's spot.
    public static int screenXOf(final int wx, final int wy) {
        // Offsets are cut to whole pixels before the rotation, keeping the products in int range.
        final int dx = wx - Sprite.viewX >> 10;
        final int dy = wy - Sprite.viewY >> 10;
        // The player's spot is the horizontal centre, three quarters of the way down: (120, 240)
        // on a 240 by 320 screen.
        return (MathUtil.width >> 1) + (dx * GameMath.cos(Sprite.viewHeading) + dy * GameMath.sin(Sprite.viewHeading) >> 10);
    }

    public static int screenYOf(final int wx, final int wy) {
        final int dx = wx - Sprite.viewX >> 10;
        final int dy = wy - Sprite.viewY >> 10;
        return MathUtil.height * 3 / 4 + (dy * GameMath.cos(Sprite.viewHeading) - dx * GameMath.sin(Sprite.viewHeading) >> 10);
    }

    public void project() {
        this.screenX = Sprite.screenXOf(this.x, this.y);
        this.screenY = Sprite.screenYOf(this.x, this.y);
    }
}
