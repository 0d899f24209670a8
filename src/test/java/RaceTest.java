import org.junit.Before;

// A race with no display: the opponents hold their attacks and the road is clear of pickups,
// unless a test lays them.
public abstract class RaceTest {
    protected static final int LEFT = 64;
    protected static final int RIGHT = 32;
    protected static final int DOWN = 128;
    protected static final int FIRE = 16;
    protected RoadMap race;
    protected Vehicle player;
    protected final TestGraphics g = new TestGraphics();

    @Before
    public void startRace() {
        MathUtil.keyState = 0;
        MathUtil.difficulty = 0;
        Game.mode = 0;
        this.race = new RoadMap(false);
        this.player = Game.player;
        Npc.blinkPattern = 0;
        for (int i = 0; i < Game.routeObjects.length; ++i) {
            Game.routeObjects[i] = new Sprite[0];
        }
    }

    // One update with these keys held, painted as the screen does.
    protected void step(final int keys) {
        MathUtil.keyState = keys;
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
}
