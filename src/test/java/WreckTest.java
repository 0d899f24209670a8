/*
 * Covers wrecks and shaking. A -100 force wrecks the car, which freezes its steering, slides to a
 * stop with its debris left in place, then recovers, blinks and drops its debris. The tests also
 * cover a missile throw and landing, the one-frame road shake at speed, and mode 3's extra
 * friction and shield absorption.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WreckTest extends RaceTest {
    @Test
    public void aWreckSlidesToAStopAmidItsDebrisAndIsBackASecondLater() {
        this.drive(40);
        this.player.applyForce(-100);
        assertEquals(1, this.player.state);
        final int debris = Game.debrisCount;
        // Every debris piece is a type 3 effect, so the count of type 3 effects equals
        // Game.debrisCount.
        assertTrue(debris > 0 && RaceTest.effects(3, -1) == debris);
        final int x = Game.debris[0].x;
        this.step(LEFT);
        assertTrue(this.player.frozen);
        final int steer = this.player.steerInput;
        this.step(LEFT);
        // While frozen, a second update holding left leaves steerInput unchanged.
        assertEquals(steer, this.player.steerInput);
        assertTrue(this.driveUntil(() -> this.player.speed == 0, 20));
        // The debris stays where it fell while the car slides to a stop.
        assertEquals(x, Game.debris[0].x);
        final Effect piece = Game.debris[0];
        assertTrue(this.driveUntil(() -> this.player.state == 0, 30));
        assertEquals(100, this.player.health);
        assertEquals(0, this.player.damage);
        assertEquals(this.player.baseGrip, this.player.grip);
        assertEquals(0, Game.debrisCount);
        // Recovery restores health, damage and grip and empties the debris count; the pieces are
        // released and detached, and they leave the effects list within 30 updates.
        assertTrue(piece.released && !piece.attached);
        final boolean visible = this.player.visible;
        this.step(0);
        // Visibility flips on each update after recovery.
        assertTrue(visible != this.player.visible);
        assertTrue(this.driveUntil(() -> !Game.effects.contains(piece), 30));
    }

    @Test
    public void aMissileThrowsTheCarUpAndItLandsWithSparksSmokeAndAShake() {
        this.drive(40);
        final Npc npc = this.place(0, this.player.route + 2);
        npc.parts[0].setState(2);
        assertTrue(this.driveUntil(() -> this.player.z > 0, 90));
        assertTrue(this.driveUntil(() -> this.player.z == 0, 20));
        // On landing there are 4 type 1 effects of size 2 and 2 of type 0 and size 8, and the
        // shake goes 2, then -1, then another value.
        assertEquals(4, RaceTest.effects(1, 2));
        assertEquals(2, RaceTest.effects(0, 8));
        assertEquals(2, this.player.shakeOffset);
        this.drive(1);
        assertEquals(-1, this.player.shakeOffset);
        this.drive(1);
        assertTrue(this.player.shakeOffset != 2 && this.player.shakeOffset != -1);
    }

    @Test
    public void atSpeedTheRoadShakesOneFrameAtATime() {
        this.drive(40);
        assertTrue(this.driveUntil(() -> this.player.shakeOffset == 1, 300));
        this.drive(1);
        assertEquals(0, this.player.shakeOffset);
    }

    @Test
    public void mode3AddsHalfAgainTheFrictionAndTakesEveryHitIntoTheShield() {
        final int[] speed = new int[4];
        // Modes 0 and 3 each run one auto-pilot update from maxSpeed; the speeds must differ by
        // exactly friction.
        for (int mode = 0; mode <= 3; mode += 3) {
            this.startRace();
            Game.mode = mode;
            this.race.autoPilot = true;
            this.player.speed = this.player.maxSpeed;
            this.step(0);
            speed[mode] = this.player.speed;
        }
        assertEquals(this.player.friction, speed[0] - speed[3]);
        this.drive(40);
        this.pickUp(18, 0);
        assertEquals(100, this.player.health);
        // In mode 3 the hazard's 30 goes into part 2's charge even though the shield is not armed.
        assertEquals(-30, this.player.parts[2].charge);
        assertFalse(this.player.parts[2].armed);
    }
}
