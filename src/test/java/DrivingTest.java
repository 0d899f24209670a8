/*
 * Drives a race with no display through RaceTest's step and drive helpers and checks the player
 * car. The tests cover the first frame's draw counts and HUD text, following the closed route,
 * drifting with smoke and skids, road-edge push-back and damage, start smoke, crossing the route's
 * wrap, the steering limit, settings read from a JAD under the MicroEmulator headless runner, the
 * auto-pilot, and the lane offset. Each test begins from the state startRace leaves: no keys held,
 * difficulty and mode 0, and no pickups laid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class DrivingTest extends RaceTest {
    @Test
    public void startShowsRoadCarsPickupsAndHud() {
        // Replaces the race startRace built, so this test counts what a freshly built race draws.
        this.race = new RoadMap(false);
        Npc.attacker = 0;
        this.step(0);
        // the player blinks while it spawns: drawn on every other update
        this.g.triangles = 0;
        this.g.outlines = 0;
        this.step(0);
        // 100 road quads and the player's shadow, two triangles each; the outlines of the player, the opponents and the pickups
        assertEquals(202, this.g.triangles);
        assertEquals(1 + 3 + 14, this.g.outlines);
        // The trailing "-" is the item field, which ItemsTest later sees change to an item's name.
        assertTrue(this.g.texts.contains("SCORE 0  HP 100  -"));
        assertTrue(this.g.texts.contains("DRIFT 0"));
        assertEquals(30, this.race.frameRate);
    }

    @Test
    public void steeringFollowsTheClosedTrackAtTopSpeedAndDownSlows() {
        // One flag per route point, set from the player's route after each update. Every flag must
        // be set after 400 updates, so the car has to close a lap.
        final boolean[] passed = new boolean[Game.routePoints.length];
        int top = 0;
        for (int i = 0; i < 400; ++i) {
            this.drive(1);
            passed[this.player.route] = true;
            top = Math.max(top, this.player.speed);
            // The gap is the smaller of the distances to the current and the previous segment
            // angle. A car turning through a bend between two segments therefore still counts as
            // on the road, as long as the gap is at most 35 degrees.
            final int off = Math.min(Math.abs(GameMath.angleDiff(this.player.heading, this.player.segmentAngle)),
                    Math.abs(GameMath.angleDiff(this.player.heading, this.player.previousSegmentAngle)));
            assertTrue("heading off the road by " + off, off <= 35);
        }
        for (int i = 0; i < passed.length; ++i) {
            assertTrue("route point " + i, passed[i]);
        }
        assertTrue(top >= 10000);
        // State 0 means not wrecked; WreckTest sees state 1 after a -100 force.
        assertEquals(0, this.player.state);
        final int speed = this.player.speed;
        // Two updates holding only down must leave the speed below its value before them.
        this.step(DOWN);
        this.step(DOWN);
        assertTrue(this.player.speed < speed);
    }

    @Test
    public void heldSteerAtSpeedDriftsWithSmokeAndSkidsUntilReleased() {
        this.drive(40);
        int smoke = 0;
        // Holds right for at most 30 updates, stopping at the first update where drifting starts.
        for (int i = 0; i < 30 && !this.player.drifting; ++i) {
            this.step(RIGHT);
        }
        assertTrue(this.player.drifting);
        // Keeps steering while the steer angle is under 20, for at most 8 updates. Each update
        // records the largest count of type 0, size 4 effects seen.
        for (int i = 0; i < 8 && this.player.steerAngle < 20; ++i) {
            this.step(RIGHT);
            smoke = Math.max(smoke, RaceTest.effects(0, 4));
        }
        assertTrue(this.player.drifting);
        assertTrue(smoke > 0);
        assertTrue(this.player.leftSkid.visible && this.player.rightSkid.visible);
        assertTrue(Game.driftTicks > 0);
        assertTrue(this.g.texts.contains("DRIFT " + Game.driftTicks));
        // counter-steer: six times the steer acceleration
        this.step(LEFT);
        // One update of opposite steering during a drift sets the steer velocity to exactly -6
        // times steerAccel.
        assertEquals(-this.player.steerAccel * 6, this.player.steerVelocity);
        // With no keys held the drift must end within 10 updates, and the left skid reference is
        // dropped to null.
        for (int i = 0; i < 10 && this.player.drifting; ++i) {
            this.step(0);
        }
        assertFalse(this.player.drifting);
        assertEquals(null, this.player.leftSkid);
    }

    @Test
    public void aRoadEdgePushesBackCostsHealthSparksFlashesAndEndsTheDrift() {
        this.drive(40);
        // Holds left while wallSide is not 0, for at most 60 updates. The asserts that follow only
        // pass if a wall was actually hit.
        for (int i = 0; i < 60 && this.player.wallSide != 0; ++i) {
            this.step(LEFT);
        }
        assertEquals(0, this.player.wallSide);
        assertFalse(this.player.drifting);
        assertTrue(this.player.health < 100);
        // Type 1 effects of any size must be present; passing -1 as the size matches every size.
        assertTrue(RaceTest.effects(1, -1) > 0);
        this.step(LEFT);
        // One update later there must be a type 2 effect of size 9 or size 4.
        assertTrue(RaceTest.effects(2, 9) + RaceTest.effects(2, 4) > 0);
        // roadWidth is in pixels << 10, so shifting by 11 halves it and gives pixels: 96 << 10
        // becomes 48.
        final int half = this.player.roadWidth >> 11;
        assertTrue(Math.abs(this.lateral()) <= half);
    }

    @Test
    public void wallsPushInFromEitherSideAndHurtLighterCarsMore() {
        // Side 0 moves the car -48 pixels along the segment's direction vector and side 1 moves it
        // +48. Each side runs with weight 3 and weight 6, each on a fresh race.
        for (int side = 0; side < 2; ++side) {
            final int[] lost = new int[7];
            for (int weight = 3; weight <= 6; weight += 3) {
                this.startRace();
                this.player.weight = weight;
                this.player.speed = this.player.maxSpeed;
                final int h = this.player.previousSegmentAngle;
                final int out = side == 0 ? -48 : 48;
                // cos and sin are scaled by 1024, so out * cos moves the car out pixels in world
                // units of pixels << 10. The heading is also turned by out / 2 = ±24 degrees.
                this.player.x += out * GameMath.cos(h);
                this.player.y += out * GameMath.sin(h);
                this.player.heading = h + out / 2;
                // A single steerAlongRoute call must detect the wall and push back: the car ends
                // within 40 pixels of the centre line and within 24 degrees of the segment.
                this.player.steerAlongRoute();
                assertEquals(side, this.player.wallSide);
                assertTrue(Math.abs(this.lateral()) < 48 - 8);
                assertTrue(Math.abs(GameMath.angleDiff(this.player.heading, h)) < 24);
                lost[weight] = 100 - this.player.health;
            }
            // The lighter car (weight 3) must lose more health than weight 6, and weight 6 must
            // still lose some.
            assertTrue(lost[3] > lost[6] && lost[6] > 0);
        }
    }

    @Test
    public void aStartFromStandstillSmokesAtBothRearWheels() {
        this.step(0);
        // The first update from standstill makes exactly two type 0, size 8 effects. The first
        // lies left of the car on screen and the second right, and the first sits below the car
        // because screen y grows downward.
        assertEquals(2, RaceTest.effects(0, 8));
        final Effect left = (Effect) Game.effects.elementAt(0);
        final Effect right = (Effect) Game.effects.elementAt(1);
        assertTrue(left.x < this.player.screenX && right.x > this.player.screenX);
        assertTrue(left.y > this.player.screenY);
    }

    @Test
    public void theRouteIsFollowedAcrossTheLoopsWrap() {
        // Starts two points before the last index, so 12 updates cross the wrap back to point 0.
        this.player.startPoint = Game.routePoints.length - 2;
        this.player.reset();
        int angle = this.player.previousSegmentAngle;
        for (int i = 0; i < 12; ++i) {
            this.drive(1);
            assertTrue(Math.abs(this.player.previousSegmentAngle - angle) < 15);
            angle = this.player.previousSegmentAngle;
        }
        assertTrue(this.player.route >= 1 && this.player.route < 10);
        // Even after the wrap, routeTarget is the point RoadMap.forward gives after route.
        assertEquals(RoadMap.forward(this.player.route), this.player.routeTarget);
    }

    @Test
    public void steeringStopsAt35DegreesOffTheRoad() {
        this.drive(40);
        // angleDiff against 0 normalises the heading to 34 degrees on the negative side of the
        // segment.
        this.player.heading = GameMath.angleDiff(this.player.segmentAngle - 34, 0);
        this.player.turnRate = -80;
        MathUtil.keyState = LEFT;
        this.player.updateCamera();
        // Turning further off the road is refused, so the heading stays at -34. Turning back
        // toward the road on the next call is allowed.
        assertEquals(-34, GameMath.angleDiff(this.player.heading, this.player.segmentAngle));
        this.player.turnRate = 80;
        MathUtil.keyState = RIGHT;
        this.player.updateCamera();
        assertTrue(GameMath.angleDiff(this.player.heading, this.player.segmentAngle) > -34);
    }

    @Test
    public void settingsComeFromTheMidletPropertiesAndTheRaceRunsAt30() throws Exception {
        final File jad = File.createTempFile("race", ".jad");
        jad.deleteOnExit();
        final FileOutputStream out = new FileOutputStream(jad);
        // The JAD sets difficulty 2 and the auto-pilot. Mode is set to 3 beforehand so that the
        // midlet's reset of mode to 0 can be seen.
        out.write("Difficulty: 2\nAutoPilot: true\n".getBytes());
        out.close();
        Game.mode = 3;
        Headless.main(new String[] {"--usesystemclassloader", "Game", "--propertiesjad", jad.getPath()});
        // Waits up to 100 × 50 ms for the midlet to replace RoadMap.current, then lets it race for
        // 500 ms.
        for (int i = 0; i < 100 && RoadMap.current == this.race; ++i) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
        // spawnTimer is read as the ms raced. It must fall between 150 and 900 for half a second
        // of wall time, so the loop has to run close to real time.
        final int elapsed = Game.player.spawnTimer;
        ((Game) MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        Thread.sleep(100);
        assertEquals(2, MathUtil.difficulty);
        assertEquals(0, Game.mode);
        assertTrue(RoadMap.current.autoPilot);
        assertTrue("ms raced in half a second: " + elapsed, elapsed >= 150 && elapsed <= 900);
    }

    @Test
    public void theAutoPilotDrivesRoundTheTrack() {
        this.race.autoPilot = true;
        final boolean[] passed = new boolean[Game.routePoints.length];
        // The auto-pilot with no keys held must reach every route point within 600 updates.
        for (int i = 0; i < 600; ++i) {
            this.step(0);
            passed[this.player.route] = true;
        }
        for (int i = 0; i < passed.length; ++i) {
            assertTrue("route point " + i, passed[i]);
        }
    }

    @Test
    public void theLaneOffsetIsTheCarsPlaceAcrossTheRoadOnEveryBend() {
        for (int i = 0; i < Game.routePoints.length; ++i) {
            this.player.startPoint = i;
            this.player.reset();
            final int[] next = Game.routePoints[RoadMap.forward(i)];
            final int h = this.player.heading;
            // Moves the car 4/5 of the way to the next point, dividing before multiplying, and
            // then 10 pixels along (cos h, sin h). laneOffset >> 10 must then read 10, within 2.
            this.player.x += (next[0] - this.player.x) / 5 * 4 + 10 * GameMath.cos(h);
            this.player.y += (next[1] - this.player.y) / 5 * 4 + 10 * GameMath.sin(h);
            this.player.alignRoute();
            this.player.steerAlongRoute();
            assertEquals("at point " + i, 10, this.player.laneOffset >> 10, 2);
        }
    }
}
