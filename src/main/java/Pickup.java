// An item on the road: kind 11 missile, 12 lightning, 13 shield, 14 repair, 15 part 5, 16 turbo,
// 18 hazard. It lies lane pixels from the centre line of its route point, on the negative side
// for side 0.
public final class Pickup extends Sprite {
    public boolean available = true;
    public boolean taken;
    public Sprite owner;
    public int lane;
    public int side;
    // Hazard: 0 costs 30 health, 1 costs 60.
    public int strength;

    public Pickup(final int kind, final int point, final int lane, final int side, final int strength) {
        super(kind, kind, 0);
        this.route = point;
        this.lane = lane;
        this.side = side;
        this.strength = strength;
        // A 12 px size, in the pixels << 10 scale.
        this.size = 12 << 10;
        this.animation.playing = true;
        // Side 0 puts the pickup on the negative side of the point.
        final int across = side == 0 ? -lane : lane;
        final int heading = Carrier.segmentHeading(point);
        // Lane pixels times a ×1024 cosine land in the points' pixels << 10 scale.
        this.x = Game.routePoints[point][0] + (across * GameMath.cos(heading));
        this.y = Game.routePoints[point][1] + (across * GameMath.sin(heading));
    }
}
