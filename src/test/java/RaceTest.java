import java.util.function.BooleanSupplier;
import org.junit.Before;

// A race with no display: the opponents hold their attacks and the road is clear of pickups,
// unless a test lays them.
public abstract class RaceTest {
    /**
     * The same bits Screen.keyBit sets for these keys.
     */
    protected static final int LEFT = 64;
    protected static final int RIGHT = 32;
    protected static final int DOWN = 128;
    protected static final int FIRE = 16;
    protected RoadMap race;
    protected Vehicle player;
    protected final TestGraphics g = new TestGraphics();

    @Before
    public void startRace() {
        // These statics outlive a race, so each test starts them from the same values.
        MathUtil.keyState = 0;
        MathUtil.difficulty = 0;
        Game.mode = 0;
        this.race = new RoadMap(false);
        this.player = Game.player;
        Npc.attacker = 0;
        for (int i = 0; i < Game.routeObjects.length; ++i) {
            // Empty arrays clear every point, so only pickups a test lays are on the road.
            Game.routeObjects[i] = new Sprite[0];
        }
    }

    // One update with these keys held, painted as the screen does.
    protected void step(final int keys) {
        MathUtil.keyState = keys;
        // 33 ms, the step the screen uses at 30 updates a second.
        this.race.update(33);
        this.race.paint(this.g);
    }

    // Updates steered along the road: the keys held are the ones computeInput names.
    protected void drive(final int updates) {
        for (int i = 0; i < updates; ++i) {
            this.step(this.player.computeInput());
        }
    }

    // Counts the effects in play of this type and size.
    protected static int effects(final int type, final int size) {
        int n = 0;
        for (int i = 0; i < Game.effects.size(); ++i) {
            final Effect e = (Effect) Game.effects.elementAt(i);
            n += e.type == type && (size < 0 || e.size == size) ? 1 : 0;
        }
        return n;
    }

    // Drives until the condition holds, for at most this many updates; tells whether it held.
    protected boolean driveUntil(final BooleanSupplier condition, final int updates) {
        for (int i = 0; i < updates && !condition.getAsBoolean(); ++i) {
            this.drive(1);
        }
        return condition.getAsBoolean();
    }

    // The player's offset to the right of its route point's centre line, in pixels.
    protected int lateral() {
        final int[] p = Game.routePoints[this.player.route];
        final int h = this.player.previousSegmentAngle;
        // Dividing first keeps the products in int range; / rather than >> makes left and right
        // offsets round alike.
        return ((this.player.x - p[0]) / 1024 * GameMath.cos(h) + (this.player.y - p[1]) / 1024 * GameMath.sin(h)) / 1024;
    }

    // Lays a pickup two points ahead in the player's lane and drives over it.
    protected Pickup pickUp(final int kind, final int strength) {
        // Two points past the target gives the car room to reach the pickup.
        final int point = RoadMap.forward(RoadMap.forward(this.player.routeTarget));
        final int lane = this.lateral();
        // Side 0 for a negative lateral offset, 1 otherwise.
        final Pickup pickup = new Pickup(kind, point, Math.abs(lane), lane < 0 ? 0 : 1, strength);
        Game.routeObjects[point] = new Sprite[] {pickup};
        // Stops as soon as the pickup is gone or taken, after at most 30 updates.
        this.driveUntil(() -> !pickup.available || pickup.taken, 30);
        return pickup;
    }

    // Puts opponent i on this route point, ready to race.
    protected Npc place(final int i, final int point) {
        final Npc npc = Game.npcs[i];
        // The modulo wraps points past the loop's end back to its start.
        npc.startPoint = point % Game.routePoints.length;
        npc.reset();
        return npc;
    }
}
