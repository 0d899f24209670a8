/*
 * Models one car on the closed route. The constructor takes its handling from
 * Balance.vehicleStats, reset puts it on its start point facing along the road, and alignRoute
 * moves route and routeTarget on as each target is passed. update keeps Sprite's direction and
 * angle in step with heading, lowers z back toward groundLevel and turns wall contact and hit bits
 * into effectFlags, which spawnEffects clears again later in the same tick. applyForce changes
 * health, wears grip down with damage and, at zero health, wrecks the car (state 1) and leaves
 * debris.
 */
import javax.microedition.lcdui.Graphics;

// A car. heading is in degrees, 0 up the screen, clockwise positive; angle = 90 - heading.
public class Carrier extends Sprite {
    public int typeIndex;
    public int startPoint;
    public int heading;
    public int segmentAngle;
    public int previousSegmentAngle;
    public int health;
    public int damage;
    public int grip;
    public int baseGrip;
    public int weight;
    public int width;
    public int dragFactor;
    public int friction;
    public int deceleration;
    public int stage;
    public int steerAccel;
    public int steerVelocity;
    public int steerInput;
    public int steerAngle;
    public int maxSteer;
    /**
     * Holds the steering angle of each frame for updateFrame to search; it is not set here and
     * must be set before updateFrame runs.
     */
    public byte[] steerTable;
    public int turnRate;
    public boolean drifting;
    public boolean frozen;
    public boolean visible = true;
    public int spawnTimer;
    public int respawnTimer;
    public int effectFlags;
    public int hitFlags;
    /**
     * -1 while no wall is touched; 0 and 1 name the side, which update turns into effect bits 4
     * and 8.
     */
    public int wallSide = -1;
    public int laneOffset;
    public int roadWidth;
    public int shakeOffset;
    public int groundLevel;
    public int previousAltitude;
    public int previousGroundLevel;
    public int heightScale = 1000;
    // Screen offsets from the car: pairs 0-1 centre, 2-3 rear left, 4-5 rear right, 6-7 front left, 8-9 front right.
    public int[] anchors;
    public Effect leftSkid;
    public Effect rightSkid;

    public Carrier(final int kind, final int level, final int frame, final int type) {
        super(kind, kind, frame);
        final int[] stats = Balance.vehicleStats[type];
        this.typeIndex = type;
        this.startPoint = level;
        this.maxSpeed = stats[2];
        // For type 0 this is 10240 * 4 / 5 = 8192, the cap Npc.update drives at.
        this.baseSpeed = this.maxSpeed * 4 / 5;
        this.dragFactor = stats[3];
        this.friction = stats[4];
        this.steerAccel = stats[5];
        this.maxSteer = stats[6];
        this.weight = stats[7];
        // Pixels << 10, like positions: 16 px becomes 16384.
        this.width = stats[8] << 10;
        this.size = this.width;
        this.grip = stats[9];
        this.baseGrip = this.grip;
        final int half = stats[8] >> 1;
        // With 16 px, half is 8: rear corners at (-8, 10) and (8, 10), front corners 10 above the
        // centre.
        this.anchors = new int[] {0, 0, -half, 10, half, 10, -half, -10, half, -10};
    }

    public void update(final int elapsed) {
        super.update(elapsed);
        this.direction = this.heading;
        this.angle = 90 - this.heading;
        // A raised car (see onEvent) drops 10 per call and never below groundLevel.
        if (this.z > this.groundLevel) {
            this.z = Math.max(this.groundLevel, this.z - 10);
        }
        this.frozen = this.state == 1;
        // The wall hits of the last steerAlongRoute become this frame's hit flash.
        if ((this.hitFlags & 2) != 0) {
            this.effectFlags |= 128;
        }
        else if ((this.hitFlags & 1) != 0) {
            this.effectFlags |= 64;
        }
        this.hitFlags = 0;
        if (this.wallSide == 0) {
            this.effectFlags |= 4;
        }
        else if (this.wallSide == 1) {
            this.effectFlags |= 8;
        }
    }

    // Steps on along the route once the target point is passed.
    public void alignRoute() {
        // Measured along previousSegmentAngle, the heading of the segment being driven, in pixels
        // << 10; zero or less means the target is level with the car or behind it.
        this.lookahead = this.distanceAlong(Game.routePoints[this.routeTarget][0], Game.routePoints[this.routeTarget][1], this.previousSegmentAngle) >> 10;
        // One call can step over several points when the car has passed more than one.
        while (this.lookahead <= 0) {
            this.lastRoute = this.route;
            this.route = this.routeTarget;
            this.routeTarget = RoadMap.forward(this.route);
            this.previousSegmentAngle = this.segmentAngle;
            // Adding the -180..180 difference keeps segmentAngle unwrapped, so it can pass 360
            // without jumping back.
            this.segmentAngle += GameMath.angleDiff(Carrier.segmentHeading(this.routeTarget), this.segmentAngle);
            this.lookahead = this.distanceAlong(Game.routePoints[this.routeTarget][0], Game.routePoints[this.routeTarget][1], this.previousSegmentAngle) >> 10;
        }
    }

    // Heading of the segment from route point i to the next.
    public static int segmentHeading(final int i) {
        final int[] to = Game.routePoints[RoadMap.forward(i)];
        // angleBetween counts 0 right and 90 up, so 90 minus it is a heading: a point straight up
        // gives 0, one to the right gives 90. The result is not brought into range; callers pass
        // it through angleDiff.
        return 90 - GameMath.angleBetween(Game.routePoints[i][0], Game.routePoints[i][1], to[0], to[1]);
    }

    public void updateCamera() {
        // RoadMap.update calls this for the player each tick, so the view follows the player's
        // car.
        Sprite.setView(this.x, this.y, this.heading);
        this.project();
    }

    public void spawnEffects() {
        this.effectFlags = 0;
        this.previousAltitude = this.z;
        this.previousGroundLevel = this.groundLevel;
    }

    public void applyForce(final int pVal) {
        this.health = Math.min(100, this.health + pVal);
        if (pVal < 0) {
            this.damage -= pVal;
            // Only losses wear grip: baseGrip 40 with 40 damage gives 40 * 200 / 240 = 33.
            this.grip = this.baseGrip * 200 / (200 + this.damage);
        }
        // Since state 1 marks the wreck, a second lethal hit adds no more debris.
        if (this.health <= 0 && this.state != 1) {
            this.state = 1;
            this.respawnTimer = 0;
            // Six pieces at most, fewer when the shared array of 30 is nearly full; attached and
            // unfinished, they stay still until Game.releaseDebris.
            for (int i = 0; i < 6 && Game.debrisCount < Game.debris.length; ++i) {
                final Effect piece = new Effect(this.screenX + GameMath.randomOffset(12), this.screenY + GameMath.randomOffset(12), 2, 3, 15);
                piece.attached = true;
                piece.finished = false;
                piece.released = false;
                piece.velocityX = GameMath.randomOffset(3);
                piece.velocityY = GameMath.randomOffset(3);
                piece.active = true;
                Game.addEffect(piece);
                Game.debris[Game.debrisCount++] = piece;
            }
        }
    }

    public void reset() {
        this.route = this.startPoint;
        this.routeTarget = RoadMap.forward(this.route);
        this.lastRoute = RoadMap.backward(this.route);
        this.x = Game.routePoints[this.route][0];
        this.y = Game.routePoints[this.route][1];
        this.heading = GameMath.angleDiff(Carrier.segmentHeading(this.route), 0);
        this.previousSegmentAngle = this.heading;
        this.segmentAngle = this.heading + GameMath.angleDiff(Carrier.segmentHeading(this.routeTarget), this.heading);
        this.angle = 90 - this.heading;
        this.direction = this.heading;
        this.lookahead = this.distanceAlong(Game.routePoints[this.routeTarget][0], Game.routePoints[this.routeTarget][1], this.heading) >> 10;
        this.speed = 0;
        this.health = 100;
        this.damage = 0;
        this.state = 0;
        this.z = this.groundLevel;
        this.wallSide = -1;
        final int[] stats = Balance.vehicleStats[this.typeIndex];
        // Type 0: 20 * 10240 / 4 / 10 = 5120; type 1: 16 * 9216 / 4 / 10 = 3686.
        this.acceleration = stats[1] * this.maxSpeed / stats[0] / 10;
    }

    // Autopilot keys: steer toward the third point ahead, throttle off while wrecked.
    public int computeInput() {
        if (this.state == 1) {
            return 128;
        }
        final int[] aim = Game.routePoints[RoadMap.forward(RoadMap.forward(this.routeTarget))];
        final int off = GameMath.angleDiff(90 - GameMath.angleBetween(this.x, this.y, aim[0], aim[1]), this.heading);
        // Positive off means the aim lies clockwise, to the right: heading 0 with the aim at
        // heading 10 gives off 10 and key 32; within 3 degrees no key is pressed.
        return off < -3 ? 64 : off > 3 ? 32 : 0;
    }

    public int turnFactor() {
        return this.grip;
    }

    // The frame for steerAngle: the steerTable entry nearest it.
    public void updateFrame() {
        int best = 0;
        for (int i = 1; i < this.steerTable.length; ++i) {
            // Strict less-than keeps the lower index on a tie.
            if (Math.abs(this.steerTable[i] - this.steerAngle) < Math.abs(this.steerTable[best] - this.steerAngle)) {
                best = i;
            }
        }
        this.frame = best;
    }

    // (px - x)·sin θ - (py - y)·cos θ, not shifted.
    public int distanceAlong(final int px, final int py, final int theta) {
        // For heading θ the forward unit is (sin θ, -cos θ) because y grows down, so a positive
        // result means the point is ahead; the extra factor 1024 is why callers shift right by 10.
        return (px - this.x) * GameMath.sin(theta) - (py - this.y) * GameMath.cos(theta);
    }

    // The health bar over the car.
    public void drawOverlay(final Graphics g) {
        final int w = this.width >> 10;
        final int left = this.screenX - (w >> 1);
        final int top = this.screenY - 16;
        g.setColor(0x000000);
        g.fillRect(left, top, w, 3);
        g.setColor(this.health > 30 ? 0x00FF00 : 0xFF0000);
        // Width 16 at health 50 fills 8 px; negative health fills nothing.
        g.fillRect(left, top, w * Math.max(0, this.health) / 100, 3);
    }

    // Hits by a part: 1 missile, 3 lightning, 5 part 5. A missile also throws the car up.
    public void onEvent(final int event, final Sprite source, final int x, final int y, final int z) {
        if (this.state == 1 || (event != 1 && event != 3 && event != 5)) {
            return;
        }
        // source must be a ChaserSprite; its charge is the damage dealt.
        this.applyForce(-((ChaserSprite) source).charge);
        if (event == 1) {
            // update lowers this 100 back to the ground in ten calls.
            this.z = this.groundLevel + 100;
        }
    }
}
