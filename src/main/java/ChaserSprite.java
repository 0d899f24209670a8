/*
 * Runs the short-lived effect sprites tied to a lead sprite, with kind choosing one of seven state
 * machines (kinds 0 to 6) and state -1 meaning dead. setState does the entry work for each state,
 * such as starting an animation, snapping to the lead or a target, or scaling the lead's
 * acceleration. update then advances the animation each tick and calls setState when an animation
 * finishes, a counter or timer runs out, or a homing flight arrives. Kind 0 homes in on a target
 * or flies straight along the lead's angle, and alignRoute keeps its route index in step.
 * checkCollision and paint add hit tests and screen effects for the other kinds. The spark and
 * dash tables and the pending burst fields are static, so all instances share them.
 */
import javax.microedition.lcdui.Graphics;

public final class ChaserSprite extends Sprite {
    /**
     * For kind 2, states 2 and 3 end as soon as this is 0 or below. For kind 4 it is the amount
     * handed to the lead's applyForce when the effect dies.
     */
    public int charge;
    /**
     * The sprite a kind-0 effect homes in on or sits on. State 1 sets it to the first NPC not in
     * state 1, and state 2 sets it to the player for a kind 9 or 10 lead. When it is null, state 3
     * flies straight along the lead's angle instead.
     */
    private Sprite target;
    /**
     * Owning sprite whose position, route and direction most states copy every tick, so it must
     * never be null.
     */
    private Sprite lead;
    /**
     * Chooses RoadMap.forward over RoadMap.backward when a kind-0 effect steps its route index.
     */
    private boolean clockwise;
    /**
     * Ticks left in a targeted kind-0 flight. Each tick closes 1/steps of the remaining gap, so
     * the tick with steps 1 lands on the target.
     */
    private int steps;
    /**
     * Set by the first kind-1 burst from a kind 9 or 10 lead, which then only records the pending
     * fields below. Once it is set, every later burst from such a lead draws directly.
     */
    public static boolean burstShown;
    public static int pendingX;
    public static int pendingY;
    public static int pendingScale;
    public static Npc pendingSprite;
    /**
     * Kind 1 adds 7 per update in state 2 and ends at 160. Kind 3 ramps it up to 50, counts past
     * 50 while holding, then counts back down to 0.
     */
    public int counter;
    /**
     * Kind 2 time spent in states 2 and 3, in the same units as dt.
     */
    private int timer;
    /**
     * True only from kind 2 entering state 2 until state 4 or death.
     */
    public boolean armed;
    /**
     * Kind 3 keeps the lead's unscaled acceleration here, and kind 2 reads it as the charge to
     * refill.
     */
    public int savedValue;
    private static int[][] sparks;
    private static int[][] dashes;
    
    static         {
        ChaserSprite.burstShown = false;
        ChaserSprite.pendingX = 0;
        ChaserSprite.pendingY = 0;
        ChaserSprite.pendingScale = 0;
        ChaserSprite.pendingSprite = null;
        // Each spark row holds a used flag plus x and y offsets from the burst origin. Each dash
        // row holds the two end points of one edge segment.
        ChaserSprite.sparks = new int[30][3];
        ChaserSprite.dashes = new int[4][4];
    }
    
    /**
     * Builds an idle effect bound to owner and copies owner's baseSpeed, so owner cannot be null.
     * No state is chosen here; the first setState call picks one and starts an animation.
     */
    public ChaserSprite(final int kind, final int spriteDef, final Sprite owner) {
        super(kind, spriteDef, 0);
        this.target = null;
        this.clockwise = false;
        this.steps = 0;
        this.counter = 0;
        this.armed = false;
        this.lead = owner;
        this.frame = 0;
        this.maxSpeed = 3686;
        this.baseSpeed = this.lead.baseSpeed;
        this.animation.playing = false;
        this.active = false;
    }
    
    /**
     * Only a kind-0 effect reacts, and only to event code 2, which switches it to its impact state
     * 4. The code is unrelated to this.state, and every other kind or code is ignored, including
     * the codes checkCollision sends to this object.
     */
    public final void onEvent(final int state, final Sprite source, final int x, final int y, final int z) {
        if (this.kind == 0) {
            if (state == 2) {
                this.setState(4);
            }
        }
    }
    
    /**
     * Stores the new state, runs that state's entry actions for this kind, and returns the
     * previous state. A kind and state pair with no branch just records the number.
     */
    public final int setState(final int newState) {
        final int oldState = this.state;
        this.state = newState;
        // Death is handled the same for every kind. It stops the animation and clears the flags
        // and counter, but leaves target, charge, timer and position as they were.
        if (this.state == -1) {
            if (this.animation != null) {
                this.animation.playing = false;
            }
            this.active = false;
            this.clockwise = false;
            this.counter = 0;
            this.armed = false;
            // Dying with a lead of kind 9 or 10 also resets Npc.attacker.
            if (this.lead != null && (this.lead.kind == 9 || this.lead.kind == 10)) {
                Npc.attacker = -1;
            }
            return oldState;
        }
        if (this.kind == 0) {
            if (this.state == 0) {
                this.active = false;
                this.animation.play(0, false);
                this.animation.playing = true;
                this.x = this.lead.x;
                this.y = this.lead.y;
                this.route = this.lead.route;
                this.direction = this.lead.direction;
            }
            else if (this.state == 1) {
                this.active = false;
                int lowestIndex;
                // skip NPCs that are already in state 1
                for (lowestIndex = RoadMap.nodes.first(); lowestIndex != -1 && Game.npcs[lowestIndex].state == 1; lowestIndex = RoadMap.nodes.next(Game.npcs[lowestIndex].nodeIndex)) {}
                // With no nodes, or with every NPC already in state 1, nothing is targeted and the
                // effect sits idle in state 1.
                if (lowestIndex == -1) {
                    animation.playing = false;
                    target = null;
                }
                else {
                    this.animation.play(2, true);
                    this.animation.playing = true;
                    this.target = Game.npcs[lowestIndex];
                    this.x = this.target.x;
                    this.y = this.target.y;
                    this.route = this.target.route;
                    this.direction = this.target.direction;
                }
            }
            else if (this.state == 2) {
                // Only a kind 9 or 10 lead retargets at the player; any other lead keeps whatever
                // target state 1 found.
                if (this.lead.kind == 10 || this.lead.kind == 9) {
                    this.target = Game.player;
                    // Counterclockwise when the lead's route index is at or below the player's by
                    // at most routePoints.length - 12. For example, with 100 points a difference
                    // of -5 gives false, while 3 or -95 gives true.
                    if (this.lead.route - this.target.route <= 0 && this.lead.route - this.target.route >= -(Game.routePoints.length - 12)) {
                        this.clockwise = false;
                    }
                    else {
                        this.clockwise = true;
                    }
                }
                this.active = false;
                this.animation.play(3, false);
                this.animation.playing = true;
                this.x = this.lead.x;
                this.y = this.lead.y;
                this.route = this.lead.route;
                this.direction = this.lead.direction;
            }
            else if (this.state == 3) {
                this.active = true;
                this.animation.play(1, true);
                this.animation.playing = true;
                this.x = this.lead.x;
                this.y = this.lead.y;
                this.route = this.lead.route;
                this.speed = this.baseSpeed;
                if (this.target != null) {
                    // Distance is taken in whole units after shifting out 10 bits, then divided by
                    // twice the speed in whole units. For example, speed 3072 gives 6 per step, so
                    // a distance of 120 takes 20 steps.
                    final int dx = this.target.x - this.x >> 10;
                    final int dy = this.target.y - this.y >> 10;
                    final int dist = MathUtil.sqrt(dx * dx + dy * dy);
                    this.steps = dist / (2 * this.speed >> 10);
                }
                else {
                    // With no target, the effect takes the lead's heading and flies at four times
                    // base speed.
                    this.angle = this.lead.angle;
                    this.speed <<= 2;
                }
                if (this.clockwise) {
                    this.routeTarget = RoadMap.forward(this.route);
                    // Clockwise aims at the next forward point along its angle. Otherwise it copies
                    // the lead's target and lookahead.
                    this.lookahead = this.routeDistance(Game.routePoints[this.routeTarget][0], Game.routePoints[this.routeTarget][1], this.angle);
                }
                else {
                    this.routeTarget = this.lead.routeTarget;
                    this.lookahead = this.lead.lookahead;
                }
                this.lastRoute = this.lead.lastRoute;
            }
            else if (this.state == 4) {
                // Impact plays the one-shot animation 4 pinned to the target, so target must be
                // set before this state is entered.
                this.active = false;
                this.animation.play(4, false);
                this.animation.playing = true;
                this.x = this.target.x;
                this.y = this.target.y;
                this.route = this.target.route;
                this.direction = this.target.direction;
            }
        }
        else if (this.kind == 1) {
            if (this.state == 0) {
                this.animation.play(0, false);
                this.animation.playing = true;
                this.x = this.lead.x;
                this.y = this.lead.y;
                this.route = this.lead.route;
                this.direction = this.lead.direction;
            }
            else if (this.state == 1) {
                this.animation.play(1, false);
                this.animation.playing = true;
                this.x = this.lead.x;
                this.y = this.lead.y;
                this.route = this.lead.route;
                this.direction = this.lead.direction;
            }
            else if (this.state == 2) {
                // Entering the burst zeroes counter, which paint reads to time the sparks and end
                // the burst.
                this.active = true;
                this.counter = 0;
            }
        }
        else if (this.kind == 4) {
            if (this.state == 0) {
                this.animation.play(0, false);
                this.animation.playing = true;
                this.x = this.lead.x;
                this.y = this.lead.y;
                this.route = this.lead.route;
                this.direction = this.lead.direction;
            }
            else if (this.state == 1) {
                this.animation.play(1, false);
                this.animation.playing = true;
                this.x = this.lead.x;
                this.y = this.lead.y;
                this.route = this.lead.route;
                this.direction = this.lead.direction;
            }
        }
        else if (this.kind == 3) {
            if (this.state == 0) {
                this.animation.play(0, false);
                this.animation.playing = true;
                this.x = this.lead.x;
                this.y = this.lead.y;
                this.route = this.lead.route;
                this.direction = this.lead.direction;
            }
            else if (this.state == 1) {
                this.animation.playing = false;
            }
            else if (this.state == 2) {
                this.animation.play(1, false);
                this.animation.playing = true;
                this.savedValue = this.lead.acceleration;
                // The acceleration is scaled by a percent, e.g. 900 at 80 becomes 720. savedValue keeps
                // the original, so state 4 can restore it.
                this.lead.acceleration = this.savedValue * Balance.values[18 + MathUtil.difficulty] / 100;
            }
            else if (this.state == 3) {
                // The hold phase cuts the already scaled acceleration to two thirds; for example,
                // 720 becomes 1440 / 3 = 480.
                this.lead.acceleration = (this.lead.acceleration << 1) / 3;
            }
            else if (this.state == 4) {
                this.animation.playing = false;
                // Restores the acceleration saved on entering state 2, which undoes both the
                // percent scaling and the cut to two thirds.
                this.lead.acceleration = this.savedValue;
            }
        }
        else if (this.kind == 2) {
            if (this.state == 0) {
                this.animation.play(0, false);
                this.animation.playing = true;
                this.x = this.lead.x;
                this.y = this.lead.y;
                this.z = this.lead.z;
                this.route = this.lead.route;
                this.direction = this.lead.direction;
            }
            else if (this.state == 1) {
                // Entering state 1 refills charge from savedValue; state 4 zeroes it with the
                // timer.
                this.charge = this.savedValue;
                this.animation.playing = true;
                this.animation.play(1, false);
            }
            else if (this.state == 2) {
                this.armed = true;
                this.animation.play(2, true);
            }
            else if (this.state == 3) {
                // Animation 3 is restarted only if it is not already showing, so entering state 3
                // again mid-animation does not rewind it.
                if (this.animation.index != 3) {
                    this.animation.play(3, false);
                }
            }
            else if (this.state == 4) {
                // Ending clears charge and timer together. Because update never advances the timer
                // in state 4, it stays at 0 until the effect dies.
                this.charge = 0;
                this.timer = 0;
                this.armed = false;
                if (this.animation.index != 4) {
                    this.animation.play(4, false);
                }
            }
        }
        else if (this.kind == 5) {
            if (this.state == 0) {
                this.animation.play(0, false);
                this.animation.playing = true;
                this.x = this.lead.x;
                this.y = this.lead.y;
                this.route = this.lead.route;
                this.direction = this.lead.direction;
            }
            else if (this.state == 1) {
                // The strike phase plays animation 2, not animation 1, re-snaps to the lead and
                // marks the effect active.
                this.animation.play(2, false);
                this.animation.playing = true;
                this.active = true;
                this.x = this.lead.x;
                this.y = this.lead.y;
                this.route = this.lead.route;
                this.direction = this.lead.direction;
            }
        }
        else if (this.kind == 6 && this.state == 0) {
            // Animation 0 restarts only when none has been chosen yet (index below 0) or the last
            // one finished, so re-entering state 0 does not rewind it.
            if (this.animation != null && (this.animation.index < 0 || this.animation.isFinished())) {
                this.animation.play(0, false);
            }
            this.animation.playing = true;
            this.active = false;
            this.x = this.lead.x;
            this.y = this.lead.y;
            this.route = this.lead.route;
            this.direction = this.lead.direction;
        }
        return oldState;
    }
    
    /**
     * Per-tick step that follows the lead or target for the current kind and state. It advances
     * the animation by dt and moves on when an animation ends or a counter or timer runs out. Dead
     * effects do nothing.
     */
    public final void update(final int dt) {
        if (this.state == -1) {
            return;
        }
        if (this.kind == 0) {
            if (this.state == 0) {
                this.animation.playing = true;
                this.x = this.lead.x;
                this.y = this.lead.y;
                this.z = this.lead.z;
                this.route = this.lead.route;
                this.direction = this.lead.direction;
            }
            else if (this.state == 1) {
                int lowestIndex;
                // skip NPCs that are already in state 1
                for (lowestIndex = RoadMap.nodes.first(); lowestIndex != -1 && Game.npcs[lowestIndex].state == 1; lowestIndex = RoadMap.nodes.next(Game.npcs[lowestIndex].nodeIndex)) {}
                // Unlike setState, this keeps the previous target when no NPC qualifies.
                if (lowestIndex == -1) {
                    this.animation.playing = false;
                    this.animation.play(2, true);
                }
                else {
                    this.animation.playing = true;
                    this.target = Game.npcs[lowestIndex];
                    this.x = this.target.x;
                    this.y = this.target.y;
                    this.z = this.target.z;
                    this.route = this.target.route;
                    this.direction = this.target.direction;
                }
            }
            else if (this.state == 2) {
                this.animation.playing = true;
                this.x = this.lead.x;
                this.y = this.lead.y;
                this.z = this.lead.z;
                this.route = this.lead.route;
                this.direction = this.lead.direction;
            }
            else if (this.state == 3) {
                this.animation.playing = true;
                // Straight flight adds speed times cosine to x and subtracts speed times sine from
                // y, each shifted by 10 bits. The effect dies once it is 250 whole units from the
                // lead.
                if (this.target == null) {
                    this.y += -this.speed * GameMath.sin(this.angle) >> 10;
                    this.x += this.speed * GameMath.cos(this.angle) >> 10;
                    final int dx = this.x - this.lead.x >> 10;
                    final int dy = this.y - this.lead.y >> 10;
                    final int dist = MathUtil.sqrt(dx * dx + dy * dy);
                    if (dist >= 250) {
                        this.setState(-1);
                    }
                }
                else if (this.steps == 0) {
                    final int dx = this.x - this.lead.x >> 10;
                    final int dy = this.y - this.lead.y >> 10;
                    final int dist = MathUtil.sqrt(dx * dx + dy * dy);
                    if (dist >= 250) {
                        this.setState(-1);
                    }
                    else {
                        this.onEvent(2, this.target, 0, 0, 0);
                        if (Math.abs(GameMath.angleBetween(this.target, this.lead, false)) <= 12) {
                            this.target.onEvent(1, this, 0, 0, 0);
                        }
                    }
                }
                else {
                    // Integer division moves 1/steps of the remaining gap; for example, a 100-unit
                    // gap with 4 steps moves 25.
                    this.y += (this.target.y - this.y) / this.steps;
                    this.x += (this.target.x - this.x) / this.steps;
                    --this.steps;
                    final int dx = this.x - this.lead.x >> 10;
                    final int dy = this.y - this.lead.y >> 10;
                    // A squared distance of 6250 is about 79 whole units from the lead. Within
                    // that and with fewer than 2 steps left, the flight counts as a hit and clears
                    // steps.
                    if (this.steps < 2 && dx * dx + dy * dy <= 6250) {
                        this.onEvent(2, this.target, 0, 0, 0);
                        this.target.onEvent(1, this, 0, 0, 0);
                        this.steps = 0;
                    }
                }
                // Sprite.update runs only while the effect is in flight.
                super.update(dt);
            }
            else if (this.state == 4) {
                this.x = this.target.x;
                this.y = this.target.y;
                this.z = this.target.z;
                this.route = this.target.route;
                this.direction = this.target.direction;
            }
            // The animation advances only while playing. Its end moves state 0 to 1, 2 to 3 and 4
            // to death, returning at once so the new state first acts on the next tick.
            if (this.animation != null && this.animation.playing) {
                this.animation.advance(dt);
                if (this.state == 0 && this.animation.isFinished()) {
                    this.setState(1);
                    return;
                }
                if (this.state == 2 && this.animation.isFinished()) {
                    this.setState(3);
                    return;
                }
                if (this.state == 4 && this.animation.isFinished()) {
                    this.setState(-1);
                    return;
                }
            }
        }
        else if (this.kind == 1) {
            this.x = this.lead.x;
            this.y = this.lead.y;
            this.z = this.lead.z;
            this.route = this.lead.route;
            this.direction = this.lead.direction;
            if (this.animation != null && this.animation.playing) {
                this.animation.advance(dt);
                // The intro animation just stops, and the effect waits in state 0 until
                // setState(1).
                if (this.state == 0 && this.animation.isFinished()) {
                    this.animation.playing = false;
                }
                if (this.state == 1 && this.animation.isFinished()) {
                    // Animation 2 is started here because setState(2) for kind 1 only sets active
                    // and counter. itemFlashTimer is set to 10 as the burst begins.
                    this.animation.play(2, true);
                    this.setState(2);
                    Game.itemFlashTimer = 10;
                    return;
                }
                if (this.state == 2) {
                    this.counter += 7;
                    return;
                }
            }
        }
        else if (this.kind == 4) {
            this.x = this.lead.x;
            this.y = this.lead.y;
            this.z = this.lead.z;
            this.route = this.lead.route;
            this.direction = this.lead.direction;
            if (this.animation != null && this.animation.playing) {
                this.animation.advance(dt);
                // After animation 0, the effect moves to state 1, which starts animation 1, and
                // adds 5 to the score for a kind-7 lead.
                if (this.state == 0 && this.animation.isFinished()) {
                    this.animation.playing = false;
                    this.setState(1);
                    if (this.lead.kind == 7) {
                        Game.score += 5;
                    }
                }
                if (this.state == 1 && this.animation.isFinished()) {
                    // Dies first and then passes charge to the lead as a Carrier; setState(-1)
                    // does not touch charge, so the value still holds.
                    this.setState(-1);
                    ((Carrier)this.lead).applyForce(this.charge);
                }
            }
        }
        else if (this.kind == 3) {
            if (this.state == 0) {
                this.x = this.lead.x;
                this.y = this.lead.y;
                this.z = this.lead.z;
                this.route = this.lead.route;
                this.direction = this.lead.direction;
            }
            else if (this.state == 2) {
                // Integer division sets the ramp rate. With a Balance value of 10, counter gains 5
                // per tick and, starting from 0, passes 50 on the 11th tick. There it is clamped
                // to 50 and the hold state begins.
                this.counter += 50 / Balance.values[21 + MathUtil.difficulty];
                if (this.counter > 50) {
                    this.counter = 50;
                    this.setState(3);
                }
            }
            else if (this.state == 3) {
                ++this.counter;
                // The hold lasts Balance.values[24 + difficulty] ticks counted up from 50, and the
                // == test needs counter to hit that sum exactly.
                if (this.counter == Balance.values[24 + MathUtil.difficulty] + 50) {
                    this.counter = 50;
                    this.setState(4);
                }
            }
            else if (this.state == 4) {
                // Wind-down counts from 50 to 0, so it lasts 50 ticks before death.
                --this.counter;
                if (this.counter == 0) {
                    this.setState(-1);
                }
            }
            if (this.animation != null && this.animation.playing) {
                this.animation.advance(dt);
                // After the intro animation, the effect goes idle in state 1, which stops the
                // animation.
                if (this.state == 0 && this.animation.isFinished()) {
                    this.setState(1);
                    return;
                }
            }
        }
        else if (this.kind == 2) {
            this.x = this.lead.x;
            this.y = this.lead.y;
            this.z = this.lead.z;
            this.route = this.lead.route;
            this.direction = this.lead.direction;
            if (this.animation != null && this.animation.playing) {
                this.animation.advance(dt);
                if (this.state == 0 && this.animation.isFinished()) {
                    this.animation.playing = false;
                    this.timer = 0;
                }
                else if (this.state == 1 && this.animation.isFinished()) {
                    this.setState(2);
                    this.timer = 0;
                }
                else if (this.state == 2) {
                    this.timer += dt;
                }
                else if (this.state == 3) {
                    // State 3 keeps the timer running while animation 3 plays once, then falls
                    // back to the looping state 2.
                    this.timer += dt;
                    if (this.animation.isFinished()) {
                        this.setState(2);
                    }
                }
                else if (this.state == 4 && this.animation.isFinished()) {
                    this.setState(-1);
                }
                // This runs after the branch above whenever the animation is playing, so a timeout
                // or an empty charge ends states 2 and 3. For example, a Balance value of 8 ends
                // them once the timer passes 8000. The explicit playing = true keeps the end
                // animation advancing.
                if ((this.state == 2 || this.state == 3) && (this.timer > Balance.values[12 + MathUtil.difficulty] * 1000 || this.charge <= 0)) {
                    this.setState(4);
                    this.animation.playing = true;
                    return;
                }
            }
        }
        else if (this.kind == 5) {
            this.x = this.lead.x;
            this.y = this.lead.y;
            this.z = this.lead.z;
            this.route = this.lead.route;
            this.direction = this.lead.direction;
            if (this.animation != null && this.animation.playing) {
                this.animation.advance(dt);
                if (this.state == 0 && this.animation.isFinished()) {
                    // The intro animation just stops, and the effect waits in state 0 until
                    // setState(1).
                    this.animation.playing = false;
                }
                if (this.state == 1 && this.animation.isFinished()) {
                    this.setState(-1);
                    return;
                }
            }
        }
        else if (this.kind == 6 && this.state == 0) {
            this.x = this.lead.x;
            this.y = this.lead.y;
            this.z = this.lead.z;
            this.route = this.lead.route;
            this.direction = this.lead.direction;
            if (this.animation != null && this.animation.playing) {
                this.animation.advance(dt);
                // Kind 6 is a one-shot: it dies as soon as animation 0 finishes.
                if (this.animation.isFinished()) {
                    this.animation.playing = false;
                    this.setState(-1);
                }
            }
        }
    }
    
    /**
     * Acts for kind 0 only. It turns the heading toward the target if there is one, then steps the
     * route index forward or backward past points the heading has already reached.
     */
    public final void alignRoute() {
        if (this.kind == 0) {
            if (this.target != null) {
                this.angle = GameMath.angleBetween(this.x, this.y, this.target.x, this.target.y);
            }
            if (this.clockwise) {
                this.routeTarget = RoadMap.forward(this.route);
            }
            else {
                this.routeTarget = RoadMap.backward(this.route);
            }
            this.lookahead = this.routeDistance(Game.routePoints[this.routeTarget][0], Game.routePoints[this.routeTarget][1], this.angle);
            // Each pass moves route one point on. The loop stops when lookahead turns positive, or
            // returns early when the segment from route to routeTarget points more than 90 degrees
            // away from the heading.
            while (this.lookahead <= 0) {
                final int turnAngle = GameMath.angleBetween(Game.routePoints[this.route][0], Game.routePoints[this.route][1], Game.routePoints[this.routeTarget][0], Game.routePoints[this.routeTarget][1]);
                if (Math.abs(GameMath.angleDiff(turnAngle, this.angle)) > 90) {
                    return;
                }
                this.route = this.routeTarget;
                if (this.clockwise) {
                    this.routeTarget = RoadMap.forward(this.route);
                }
                else {
                    this.routeTarget = RoadMap.backward(this.route);
                }
                this.lookahead = this.routeDistance(Game.routePoints[this.routeTarget][0], Game.routePoints[this.routeTarget][1], this.angle);
            }
        }
    }
    
    /**
     * Reports a hit only for a kind-1 burst in state 2 or a kind-5 effect in state 1. The pair
     * must be a kind-7 lead against a kind 9 or 10 sprite, or a kind 9 or 10 lead against a kind-7
     * sprite. Kind 0 never collides.
     */
    public final boolean checkCollision(final Sprite other) {
        final int dist = RoadMap.gap(this.route, other.route);
        if (this.kind == 0) {
            return false;
        }
        // The burst needs a route gap under 12 from the effect itself. It sends event 3 to the
        // other sprite; event 4 to itself changes nothing, since onEvent only acts for kind 0.
        if (this.kind == 1 && this.state == 2 && dist < 12
                && ((this.lead.kind == 7 && (other.kind == 9 || other.kind == 10)) || ((this.lead.kind == 10 || this.lead.kind == 9) && other.kind == 7))) {
            this.onEvent(4, other, 0, 0, 0);
            other.onEvent(3, this, 0, 0, 0);
            return true;
        }
        // Kind 5 measures the gap from the lead's route rather than its own, and needs a gap under
        // 2.
        if (this.kind == 5 && this.state == 1 && RoadMap.gap(this.lead.route, other.route) < 2
                && ((this.lead.kind == 7 && (other.kind == 9 || other.kind == 10)) || ((this.lead.kind == 10 || this.lead.kind == 9) && other.kind == 7))) {
            this.onEvent(6, other, 0, 0, 0);
            other.onEvent(5, this, 0, 0, 0);
            return true;
        }
        // Other pairs go to Sprite's test only when lead and other differ in kind, and that result
        // is dropped, so false is returned.
        if (this.lead.kind != other.kind) {
            super.checkCollision(other);
        }
        return false;
    }
    
    public final void paint(final Graphics g, final int cameraX, final int cameraY, final int scale) {
        if (this.kind == 1 && this.state == 2) {
            // The first burst from a kind 9 or 10 lead draws nothing and only records the camera,
            // scale and lead below. After the flag is set, every such burst draws here.
            if ((this.lead.kind != 10 && this.lead.kind != 9) || ChaserSprite.burstShown) {
                final int originX = this.screenX + cameraX;
                // The burst origin sits scale * 52 / 100 above the sprite, for example 52 at scale
                // 100.
                final int originY = this.screenY + cameraY - scale * 52 / 100;
                final int tick = this.counter;
                // Each free slot has a one-in-two chance to spawn a spark whose x and y offsets
                // each take randomBetween(10, 38) with a random sign.
                for (int i = 0; i < ChaserSprite.sparks.length; ++i) {
                    if (ChaserSprite.sparks[i][0] == 0 && GameMath.random(2) == 0) {
                        ChaserSprite.sparks[i][0] = 1;
                        int dx = MathUtil.randomBetween(10, 38);
                        if (GameMath.random(2) == 0) {
                            dx = -dx;
                        }
                        int dy = MathUtil.randomBetween(10, 38);
                        if (GameMath.random(2) == 0) {
                            dy = -dy;
                        }
                        ChaserSprite.sparks[i][1] = dx;
                        ChaserSprite.sparks[i][2] = dy;
                    }
                }
                // Each spawned spark is drawn once as a line toward the origin, in a random pick
                // of two colours, then freed. All flags are 0 again before the next paint, and
                // about half of the 30 slots draw each frame.
                for (int i = 0; i < ChaserSprite.sparks.length; ++i) {
                    if (ChaserSprite.sparks[i][0] == 1) {
                        if (GameMath.random(2) == 0) {
                            g.setColor(0x35DFFF);
                        }
                        else {
                            g.setColor(0xFFFFFF);
                        }
                        g.drawLine(originX + ChaserSprite.sparks[i][1], originY + ChaserSprite.sparks[i][2], originX, originY);
                        ChaserSprite.sparks[i][0] = 0;
                    }
                }
                g.setColor(0xFFFFFF);
                // pick new dash positions along the four screen edges every 21 ticks
                if (tick % 21 == 0) {
                    final int topX = MathUtil.randomBetween(0, MathUtil.width);
                    final int topLength = MathUtil.randomBetween(5, 18);
                    ChaserSprite.dashes[0][0] = topX;
                    ChaserSprite.dashes[0][1] = 0;
                    ChaserSprite.dashes[0][2] = topX + topLength;
                    ChaserSprite.dashes[0][3] = 0;
                    final int bottomX = MathUtil.randomBetween(0, MathUtil.width);
                    final int bottomLength = MathUtil.randomBetween(5, 18);
                    ChaserSprite.dashes[1][0] = bottomX;
                    ChaserSprite.dashes[1][1] = MathUtil.height;
                    ChaserSprite.dashes[1][2] = bottomX + bottomLength;
                    ChaserSprite.dashes[1][3] = MathUtil.height;
                    final int leftY = MathUtil.randomBetween(0, MathUtil.height);
                    final int leftLength = MathUtil.randomBetween(5, 18);
                    ChaserSprite.dashes[2][0] = 0;
                    ChaserSprite.dashes[2][1] = leftY;
                    ChaserSprite.dashes[2][2] = 0;
                    ChaserSprite.dashes[2][3] = leftY + leftLength;
                    final int rightY = MathUtil.randomBetween(0, MathUtil.height);
                    final int rightLength = MathUtil.randomBetween(5, 18);
                    ChaserSprite.dashes[3][0] = MathUtil.width;
                    ChaserSprite.dashes[3][1] = rightY;
                    ChaserSprite.dashes[3][2] = MathUtil.width;
                    ChaserSprite.dashes[3][3] = rightY + rightLength;
                }
                // Each dash row passes its two end points on one screen edge to
                // GameMath.drawShape, together with the burst origin.
                for (int j = 0; j < ChaserSprite.dashes.length; ++j) {
                    GameMath.drawShape(g, originX, originY, ChaserSprite.dashes[j][0], ChaserSprite.dashes[j][1], ChaserSprite.dashes[j][2], ChaserSprite.dashes[j][3]);
                }
                // The burst ends once counter reaches 160, which happens at 161 on the 23rd
                // update. The sprite is painted before setState(-1) so the last frame still shows.
                final int elapsed = tick - 30;
                if (elapsed >= 130) {
                    super.paint(g, cameraX, cameraY, scale);
                    this.setState(-1);
                }
                super.paint(g, cameraX, cameraY, scale);
                if (this.lead.kind == 7) {
                    Game.drawOverlay(g, 2);
                }
                return;
            }
            // defer the burst so it is painted later for this NPC
            ChaserSprite.burstShown = true;
            ChaserSprite.pendingX = cameraX;
            ChaserSprite.pendingY = cameraY;
            ChaserSprite.pendingScale = scale;
            ChaserSprite.pendingSprite = (Npc)this.lead;
            return;
        }
        else if (this.kind == 3 && (this.state == 2 || this.state == 3)) {
            if (this.lead.kind == 7) {
                GameMath.resetClip(g);
                Game.drawOverlay(g, 1);
            }
            final int x1 = this.lead.screenX + ((Carrier)this.lead).anchors[2];
            final int y1 = this.lead.screenY + ((Carrier)this.lead).anchors[3];
            final int x2 = this.lead.screenX + ((Carrier)this.lead).anchors[4];
            final int y2 = this.lead.screenY + ((Carrier)this.lead).anchors[5];
            this.screenX = x1;
            this.screenY = y1;
            // Drawn only while the one-shot animation is still running. screenX and screenY are
            // left at whichever anchor was set last.
            if (this.animation.isRunning() && !this.animation.isFinished()) {
                super.paint(g, cameraX, cameraY, scale);
                this.screenX = x2;
                this.screenY = y2;
                super.paint(g, cameraX, cameraY, scale);
            }
        }
        else {
            // For a kind-7 lead, Game.drawOverlay gets 3 during a kind-5 strike and 0 while kind 0
            // is in states 2 or 3. For kind 2 it gets 2 while the timer is under 1000, which also
            // covers all of state 4 because the timer stays 0 there.
            if (this.lead.kind == 7 && this.kind == 5 && this.state == 1) {
                Game.drawOverlay(g, 3);
            }
            else if (this.lead.kind == 7 && this.kind == 2 && this.state >= 1 && this.timer < 1000) {
                Game.drawOverlay(g, 2);
            }
            else if (this.lead.kind == 7 && this.kind == 0 && this.state > 1 && this.state < 4) {
                Game.drawOverlay(g, 0);
            }
            super.paint(g, cameraX, cameraY, scale);
        }
    }
    
    /**
     * Kills every effect that has not reached its working phase: kinds 4 and 6 always, kind 0
     * before state 3, kinds 1 and 3 before state 2, and kinds 2 and 5 before state 1. Dead effects
     * in state -1 match too and go through setState(-1) again, which repeats the Npc.attacker
     * reset for a kind 9 or 10 lead.
     */
    public final void resetIfInvalid() {
        if (this.kind == 4 || this.kind == 6 || (this.kind == 0 && this.state < 3) || (this.kind == 1 && this.state < 2) || (this.kind == 2 && this.state < 1) || (this.kind == 3 && this.state < 2) || (this.kind == 5 && this.state < 1)) {
            this.setState(-1);
        }
    }
}
