// An opponent (kind 9 or 10): drives the route below the player's top speed and now and then
// attacks the player with one of its parts.
public final class Npc extends Carrier {
    // -1 while no opponent's part is in play, else the index of the opponent whose part is.
    public static int attacker = -1;
    private static final int[] ATTACKS = {0, 1, 5};
    public int nodeIndex;
    // Attack parts by kind: 0 missile, 1 lightning, 5 part 5.
    public ChaserSprite[] parts = new ChaserSprite[6];

    public Npc(final int kind, final int level, final int type, final int nodeIndex) {
        super(kind, level, 0, type);
        this.nodeIndex = nodeIndex;
        // Slots are indexed by part kind, so slots 2, 3 and 4 stay null.
        this.animation.playing = true;
        for (int i = 0; i < Npc.ATTACKS.length; ++i) {
            final int k = Npc.ATTACKS[i];
            this.parts[k] = new ChaserSprite(k, k + 1, this);
            // The charge is the difficulty value scaled by the type's part strength percent. For
            // example, 40 * 80 / 100 = 32.
            this.parts[k].charge = Balance.partValues[3 * i + MathUtil.difficulty] * Balance.vehicleStats[type][10] / 100;
        }
    }

    public void update(final int elapsed) {
        if (this.state == 1) {
            this.speed = Math.max(0, this.speed - this.friction);
            this.respawnTimer += elapsed;
            // After more than 1000 ms wrecked, the opponent comes back repaired at its current
            // route point.
            if (this.respawnTimer > 1000) {
                this.health = 100;
                this.damage = 0;
                this.grip = this.baseGrip;
                this.state = 0;
                this.respawnTimer = 0;
                this.x = Game.routePoints[this.route][0];
                this.y = Game.routePoints[this.route][1];
                Game.releaseDebris();
            }
        }
        else {
            final int[] aim = Game.routePoints[this.routeTarget];
            final int turn = GameMath.angleDiff(90 - GameMath.angleBetween(this.x, this.y, aim[0], aim[1]), this.heading);
            // It turns at most 8 degrees per update, and the heading is kept in -180..180.
            this.heading = GameMath.angleDiff(this.heading + Math.max(-8, Math.min(8, turn)), 0);
            // It gains a quarter of its acceleration per update, capped at the cruise speed.
            this.speed = Math.min(this.baseSpeed, this.speed + (this.acceleration >> 2));
            // Only one opponent part is in play at a time, and each free update has a 1 in 600
            // chance.
            if (Npc.attacker == -1 && GameMath.random(600) == 0) {
                final int k = Npc.ATTACKS[GameMath.random(Npc.ATTACKS.length)];
                Npc.attacker = this.nodeIndex;
                // A missile starts in state 2 and the other parts in 1.
                this.parts[k].setState(k == 0 ? 2 : 1);
            }
        }
        // The shift applies to the product, taking the ×1024 sine back out.
        this.x += this.speed * GameMath.sin(this.heading) >> 10;
        this.y -= this.speed * GameMath.cos(this.heading) >> 10;
        // Runs after moving, so direction and angle follow the new heading.
        super.update(elapsed);
    }
}
