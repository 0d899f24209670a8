import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The MIDlet, and the race's shared state.
public final class Game extends MIDlet {
    private static final int[] OVERLAY_COLOURS = {0xFF3333, 0xFF8800, 0x66CCFF, 0xCC33FF};
    public static Vehicle player;
    public static Npc[] npcs;
    // Route points in pixels << 10, widths in pixels, the objects lying at each point.
    public static int[][] routePoints;
    public static int[] routeWidths;
    public static Sprite[][] routeObjects;
    public static Effect[] debris = new Effect[30];
    public static int debrisCount;
    public static boolean hudDirty;
    public static int mode;
    public static int score;
    public static int itemFlashTimer;
    public static int driftTicks;
    // The part shown in the HUD item slot, -1 empty.
    public static int itemSlot = -1;
    public static Vector effects = new Vector();
    private Screen screen;

    protected void startApp() {
        // The race is built only on the first start, and a resume just shows the screen again.
        if (this.screen == null) {
            // A missing property reads as 0. A value that is not a number makes parseInt throw.
            MathUtil.difficulty = Game.number(this.getAppProperty("Difficulty"));
            Game.mode = Game.number(this.getAppProperty("Mode"));
            // The constructor stores itself in RoadMap.current and fills Game's route and cars.
            new RoadMap("true".equals(this.getAppProperty("AutoPilot")));
            this.screen = new Screen();
            new Thread(this.screen).start();
        }
        Display.getDisplay(this).setCurrent(this.screen);
    }

    // The race pauses through the Screen's hideNotify.
    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
        this.screen.running = false;
    }

    private static int number(final String value) {
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    // The slot shows part (-1 empty); how: 1 picked up, 2 used.
    public static void updateItemSlot(final int part, final int how) {
        Game.itemSlot = part;
        Game.hudDirty = true;
    }

    public static void addEffect(final Effect effect) {
        Game.effects.addElement(effect);
    }

    public static void removeEffect(final Effect effect) {
        Game.effects.removeElement(effect);
    }

    // Lets the debris of a wreck move and fade.
    public static void releaseDebris() {
        // The pieces stay in effects, where update now moves them and drops them when their life
        // ends.
        for (int i = 0; i < Game.debrisCount; ++i) {
            Game.debris[i].finished = true;
            Game.debris[i].attached = false;
            Game.debris[i].released = true;
        }
        Game.debrisCount = 0;
        // A fresh array, so the next wreck fills from 0 while the released pieces live on only in
        // effects.
        Game.debris = new Effect[30];
    }

    // The player's active-item overlay: 0 missile, 1 turbo, 2 lightning or shield, 3 part 5.
    public static void drawOverlay(final Graphics g, final int n) {
        g.setColor(Game.OVERLAY_COLOURS[n]);
        for (int i = 0; i < 3; ++i) {
            // Three nested 1 px rectangles make a 3 px frame inside the screen edge.
            g.drawRect(i, i, MathUtil.width - 1 - 2 * i, MathUtil.height - 1 - 2 * i);
        }
    }
}
