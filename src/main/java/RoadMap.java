/*
 * Builds and runs one race. The constructor lays a closed track of route points with their road
 * edges and pickups, resets Game's shared race state, places three opponents and the player, and
 * makes itself current. update advances one tick in a fixed order: the player and its route steps,
 * the opponents, every car's parts with their collisions, then the effects. paint draws road,
 * pickups, cars, parts, effects and HUD after update has put the view on the player.
 */
import javax.microedition.lcdui.Graphics;

// The race on its road: the track, the cars, their parts and effects, with no display of its own.
public final class RoadMap {
    /**
     * Route points, edges and screen rows all use this count; forward, backward and gap use
     * routePoints.length, which the constructor makes equal to it.
     */
    private static final int POINTS = 100;
    // Pickup kinds laid along the track, in turn.
    private static final int[] PICKUPS = {11, 12, 13, 14, 15, 16, 18};
    /**
     * Indexed by Game.itemSlot + 1, so the empty slot -1 reads the first entry.
     */
    private static final String[] ITEMS = {"-", "MISSILE", "LIGHTNING", "SHIELD", "TURBO", "REPAIR", "PART 5"};
    public static RoadMap current;
    public static NodeList nodes;
    public boolean paused;
    public boolean autoPilot;
    public int frameRate = 30;
    // The road's edge points, pixels << 10: left x, left y, right x, right y.
    private final int[][] edges = new int[RoadMap.POINTS][4];
    // The same on the screen, made anew for each paint.
    private final int[][] screen = new int[RoadMap.POINTS][4];
    /**
     * Rebuilt only when Game.hudDirty is set, or on the first paint.
     */
    private String hud;

    // The opponents in order: first(), then next(nodeIndex) until -1.
    public static final class NodeList {
        private final int count;

        public NodeList(final int count) {
            this.count = count;
        }

        public int first() {
            // With no opponents this returns -1, the same end mark as next.
            return this.count > 0 ? 0 : -1;
        }

        public int next(final int nodeIndex) {
            return nodeIndex + 1 < this.count ? nodeIndex + 1 : -1;
        }
    }

    // A closed loop of 100 points 19 to 29 px apart, 80 to 100 px wide, with pickups of every
    // kind, the player on point 0 and three opponents ahead of it.
    public RoadMap(final boolean autoPilot) {
        RoadMap.current = this;
        this.autoPilot = autoPilot;
        Game.routePoints = new int[RoadMap.POINTS][2];
        Game.routeWidths = new int[RoadMap.POINTS];
        Game.routeObjects = new Sprite[RoadMap.POINTS][];
        for (int i = 0; i < RoadMap.POINTS; ++i) {
            // At 3.6 degrees a point the loop closes after 100 points; r swings between 300 and
            // 460 px around (600, 600), twice a lap.
            final double t = Math.toRadians(i * 3.6);
            final double r = 380.0 + 80.0 * Math.sin(2.0 * t);
            Game.routePoints[i][0] = (int) (600.0 + r * Math.cos(t)) << 10;
            Game.routePoints[i][1] = (int) (600.0 + r * Math.sin(t)) << 10;
            // sin(18i) repeats every 20 points: point 5 gives 100 px, point 15 gives 80.
            Game.routeWidths[i] = 90 + 10 * GameMath.sin(i * 18) / 1024;
            Game.routeObjects[i] = new Sprite[0];
        }
        for (int i = 0; i < RoadMap.POINTS; ++i) {
            // segmentHeading reads the next point, so this runs in a second pass once every route
            // point exists.
            final int heading = Carrier.segmentHeading(i);
            final int half = Game.routeWidths[i] >> 1;
            // (cos h, sin h) lies across the heading's direction (sin h, -cos h); half in pixels
            // times the 1024 scale lands in pixels << 10, and subtracting gives the left edge.
            this.edges[i][0] = Game.routePoints[i][0] - half * GameMath.cos(heading);
            this.edges[i][1] = Game.routePoints[i][1] - half * GameMath.sin(heading);
            this.edges[i][2] = Game.routePoints[i][0] + half * GameMath.cos(heading);
            this.edges[i][3] = Game.routePoints[i][1] + half * GameMath.sin(heading);
        }
        for (int k = 0; k < 14; ++k) {
            // Points 6, 13, ..., 97: kinds repeat every seven, side alternates, lane is 0..29 px,
            // strength is 0 for the first seven and 1 after, so k = 13 lays a hazard on point 97,
            // lane 19, side 1, strength 1.
            final int point = 6 + 7 * k;
            Game.routeObjects[point] = new Sprite[] {new Pickup(RoadMap.PICKUPS[k % RoadMap.PICKUPS.length], point, k * 13 % 30, k % 2, k / RoadMap.PICKUPS.length)};
        }
        Game.score = 0;
        Game.driftTicks = 0;
        Game.itemFlashTimer = 0;
        Game.itemSlot = -1;
        Game.hudDirty = true;
        Game.effects.removeAllElements();
        Game.debris = new Effect[30];
        Game.debrisCount = 0;
        Npc.attacker = -1;
        ChaserSprite.burstShown = false;
        Game.npcs = new Npc[3];
        RoadMap.nodes = new NodeList(Game.npcs.length);
        for (int i = 0; i < Game.npcs.length; ++i) {
            // Kinds 9, 10, 9 on points 4, 8, 12 with types 1, 2, 1.
            Game.npcs[i] = new Npc(9 + i % 2, 4 + 4 * i, 1 + i % 2, i);
            Game.npcs[i].reset();
        }
        Game.player = new Vehicle(0, 0, 0);
        Game.player.reset();
    }

    public static int forward(final int i) {
        return (i + 1) % Game.routePoints.length;
    }

    public static int backward(final int i) {
        // Adding the length first keeps the remainder positive: backward(0) is 99.
        return (i + Game.routePoints.length - 1) % Game.routePoints.length;
    }

    // Points between route points a and b, counted the shorter way round the closed track.
    public static int gap(final int a, final int b) {
        // gap(2, 97) is min(95, 5) = 5.
        final int d = Math.abs(a - b);
        return Math.min(d, Game.routePoints.length - d);
    }

    public void update(final int dt) {
        final Vehicle player = Game.player;
        player.update(dt);
        // Fire acts once per press.
        MathUtil.keyState &= ~16;
        player.updateCamera();
        player.steerAlongRoute();
        player.collectPickups();
        player.spawnEffects();
        for (int i = 0; i < Game.npcs.length; ++i) {
            Game.npcs[i].update(dt);
            Game.npcs[i].spawnEffects();
        }
        // Parts run after every car has moved, so their collisions use this tick's positions.
        this.updateParts(player.parts, player, dt);
        for (int i = 0; i < Game.npcs.length; ++i) {
            this.updateParts(Game.npcs[i].parts, Game.npcs[i], dt);
        }
        // Walking backward lets removeElementAt drop an effect without skipping the next one.
        for (int i = Game.effects.size() - 1; i >= 0; --i) {
            if (!((Effect) Game.effects.elementAt(i)).update()) {
                Game.effects.removeElementAt(i);
            }
        }
        if (Game.itemFlashTimer > 0) {
            --Game.itemFlashTimer;
        }
    }

    // Each living part moves on and, while active, meets every car but its lead.
    private void updateParts(final ChaserSprite[] parts, final Carrier lead, final int dt) {
        for (int i = 0; i < parts.length; ++i) {
            final ChaserSprite part = parts[i];
            if (part == null || part.state == -1) {
                continue;
            }
            part.update(dt);
            // A part never meets its own lead: the player is checked only for opponents' parts,
            // and each opponent only when it is not the lead.
            if (part.active && lead != Game.player) {
                part.checkCollision(Game.player);
            }
            // The check stops once part.active turns false, so a part that goes inactive meets no
            // further car.
            for (int j = 0; j < Game.npcs.length && part.active; ++j) {
                if (Game.npcs[j] != lead) {
                    part.checkCollision(Game.npcs[j]);
                }
            }
        }
    }

    public void paint(final Graphics g) {
        final Vehicle player = Game.player;
        final int shake = player.shakeOffset;
        GameMath.resetClip(g);
        g.setColor(0x2E7D32);
        g.fillRect(0, 0, MathUtil.width, MathUtil.height);
        final int[][] screen = this.screen;
        for (int i = 0; i < RoadMap.POINTS; ++i) {
            for (int e = 0; e < 4; e += 2) {
                // Edges are projected afresh for every paint, with the shake added to x only.
                screen[i][e] = Sprite.screenXOf(this.edges[i][e], this.edges[i][e + 1]) + shake;
                screen[i][e + 1] = Sprite.screenYOf(this.edges[i][e], this.edges[i][e + 1]);
            }
        }
        for (int i = 0; i < RoadMap.POINTS; ++i) {
            final int[] a = screen[i];
            // forward(99) is 0, so the last quad closes the loop.
            final int[] b = screen[RoadMap.forward(i)];
            g.setColor(0x555555);
            GameMath.fillQuad(g, a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
            g.setColor(0xFFFFFF);
            g.drawLine(a[0], a[1], b[0], b[1]);
            g.drawLine(a[2], a[3], b[2], b[3]);
        }
        for (int i = 0; i < RoadMap.POINTS; ++i) {
            for (int j = 0; j < Game.routeObjects[i].length; ++j) {
                // The cast needs every route object to be a Pickup, as the constructor lays them.
                final Pickup pickup = (Pickup) Game.routeObjects[i][j];
                if (pickup.available && !pickup.taken) {
                    pickup.project();
                    pickup.paint(g, shake, 0, 100);
                }
            }
        }
        for (int i = 0; i < Game.npcs.length; ++i) {
            Game.npcs[i].project();
            Game.npcs[i].paint(g, shake, 0, 100);
            Game.npcs[i].drawOverlay(g);
        }
        player.paint(g, shake, 0);
        RoadMap.paintParts(g, player.parts, shake);
        for (int i = 0; i < Game.npcs.length; ++i) {
            RoadMap.paintParts(g, Game.npcs[i].parts, shake);
        }
        // An opponent's lightning is painted last, over the rest of the scene.
        if (ChaserSprite.burstShown) {
            // burstShown is cleared after this paint, so the burst is drawn only in paints where
            // it has been set again.
            ChaserSprite.pendingSprite.parts[1].paint(g, ChaserSprite.pendingX, ChaserSprite.pendingY, ChaserSprite.pendingScale);
            ChaserSprite.burstShown = false;
        }
        for (int i = 0; i < Game.effects.size(); ++i) {
            ((Effect) Game.effects.elementAt(i)).paint(g, shake);
        }
        GameMath.resetClip(g);
        // While the countdown runs, odd values turn the whole screen white, so it blinks every
        // other tick.
        if (Game.itemFlashTimer % 2 == 1) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, MathUtil.width, MathUtil.height);
        }
        if (Game.hudDirty || this.hud == null) {
            this.hud = "SCORE " + Game.score + "  HP " + player.health + "  " + RoadMap.ITEMS[Game.itemSlot + 1];
            Game.hudDirty = false;
        }
        g.setColor(0xFFFFFF);
        g.drawString(this.hud, 4, 4, Graphics.TOP | Graphics.LEFT);
        g.drawString("DRIFT " + Game.driftTicks, 4, 22, Graphics.TOP | Graphics.LEFT);
    }

    // The living parts, but the player's part 3, which Vehicle paints over the car.
    private static void paintParts(final Graphics g, final ChaserSprite[] parts, final int shake) {
        for (int i = 0; i < parts.length; ++i) {
            // parts == Game.player.parts compares references, so only the player's array skips
            // index 3.
            if (parts[i] != null && parts[i].state != -1 && !(parts == Game.player.parts && i == 3)) {
                parts[i].project();
                parts[i].paint(g, shake, 0, 100);
            }
        }
    }
}
