/*
 * Checks the player's pickups and the parts they arm. A pickup puts its part in state 0, sets the
 * item slot and score, and shows in the HUD. Firing moves each part through its states: missile
 * homing and straight flight, lightning range and bolts, the shield absorbing hits into its
 * charge, turbo stepping acceleration, repair, and part 5's short-range hit. Further tests cover
 * the item slot, re-pickup rules and the auto-pilot ending a turbo. In these tests, kinds 11, 12,
 * 13, 16, 14 and 15 arm parts 0 to 5, and kind 18 is a hazard.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemsTest extends RaceTest {
    private ChaserSprite part(final int i) {
        return this.player.parts[i];
    }

    @Test
    public void pickupsArmTheirPartShowItAndScoreWhileAHazardHurtsOnce() {
        this.drive(40);
        // Picking up kind 11 puts part 0 in state 0, sets itemSlot to 0 and adds 5 to the score.
        final Pickup missile = this.pickUp(11, 0);
        assertFalse(missile.available);
        assertEquals(0, this.part(0).state);
        assertEquals(0, Game.itemSlot);
        assertEquals(5, Game.score);
        this.drive(1);
        assertTrue(this.g.texts.contains("SCORE 5  HP 100  MISSILE"));
        // Kind 18 with strength 1 takes health from 100 to 40 once; ten more updates leave health
        // and score unchanged.
        final Pickup hazard = this.pickUp(18, 1);
        assertTrue(hazard.taken);
        assertEquals(40, this.player.health);
        this.drive(10);
        assertEquals(40, this.player.health);
        assertEquals(5, Game.score);
    }

    @Test
    public void theMissileAimsAtTheFirstLivingOpponentAndHitsIt() {
        this.drive(40);
        // Opponent 0 is put in state 1, the state a hit opponent enters, so opponent 1 is the
        // first living one.
        Game.npcs[0].state = 1;
        Game.npcs[0].respawnTimer = -100000;
        final Npc target = this.place(1, this.player.route + 5);
        this.pickUp(11, 0);
        // In state 1 the missile aims: its x equals its target's x.
        assertTrue(this.driveUntil(() -> this.part(0).state == 1, 30));
        assertEquals(target.x, this.part(0).x);
        this.step(FIRE);
        assertEquals(2, this.part(0).state);
        assertTrue(this.driveUntil(() -> this.part(0).state == -1, 90));
        // After firing (state 2) the missile ends at -1, and the target has lost the part's charge
        // in health.
        assertEquals(100 - this.part(0).charge, target.health);
    }

    @Test
    public void withNoTargetTheMissileFliesStraightAndEnds250Out() {
        this.drive(40);
        for (int i = 0; i < Game.npcs.length; ++i) {
            Game.npcs[i].state = 1;
            Game.npcs[i].respawnTimer = -100000;
        }
        this.pickUp(11, 0);
        this.driveUntil(() -> this.part(0).state == 1, 30);
        this.step(FIRE);
        int far = 0;
        for (int i = 0; i < 60 && this.part(0).state != -1; ++i) {
            this.drive(1);
            final int dx = this.part(0).x - this.player.x >> 10;
            final int dy = this.part(0).y - this.player.y >> 10;
            // Distance is sampled only in state 3, as MathUtil.sqrt of the squared pixel offsets.
            // Its maximum must lie strictly between 200 and 250.
            far = this.part(0).state == 3 ? Math.max(far, MathUtil.sqrt(dx * dx + dy * dy)) : far;
        }
        assertEquals(-1, this.part(0).state);
        assertTrue(far > 200 && far < 250);
    }

    @Test
    public void lightningFlashesBoltsAndHitsOpponentsWithin12PointsUntilItEnds() {
        this.drive(40);
        // Opponents are placed 4, 40 and 50 points ahead; only the one 4 points ahead may lose
        // health.
        final Npc near = this.place(0, this.player.route + 4);
        final Npc far = this.place(1, this.player.route + 40);
        this.place(2, this.player.route + 50);
        this.pickUp(12, 0);
        this.step(FIRE);
        assertTrue(this.driveUntil(() -> this.part(1).state == 2, 30));
        assertEquals(9, Game.itemFlashTimer);
        this.g.triangles = 0;
        this.drive(1);
        // 200 road triangles, 2 for the shadow, and 4 for the bolts.
        assertEquals(200 + 2 + 4, this.g.triangles);
        assertTrue(this.driveUntil(() -> this.part(1).state == -1, 40));
        assertTrue(near.health < 100);
        assertEquals(100, far.health);
    }

    @Test
    public void theShieldTakesHitsIntoItsChargeUntilItsTimeRunsOut() {
        this.drive(40);
        this.pickUp(13, 0);
        // Waits for the pickup animation to stop before firing; the shield is armed some updates
        // later.
        this.driveUntil(() -> !this.part(2).animation.playing, 30);
        this.step(FIRE);
        assertTrue(this.driveUntil(() -> this.part(2).armed, 30));
        final int charge = this.part(2).charge;
        // A hazard hit while the shield is armed leaves health at 100, drops the charge by 30 and
        // shows animation index 3.
        this.pickUp(18, 0);
        assertEquals(100, this.player.health);
        assertEquals(charge - 30, this.part(2).charge);
        assertEquals(3, this.part(2).animation.index);
        assertTrue(this.driveUntil(() -> this.part(2).state == -1, 8 * 30 + 30));
        assertFalse(this.part(2).armed);
    }

    @Test
    public void turboRaisesAccelerationThenTwoThirdsThenRestoresIt() {
        this.drive(40);
        final int acceleration = this.player.acceleration;
        this.pickUp(16, 0);
        this.driveUntil(() -> this.part(3).state == 1, 30);
        this.step(FIRE);
        // The multiply comes before the integer division by 100.
        final int boosted = acceleration * Balance.values[18] / 100;
        assertEquals(boosted, this.player.acceleration);
        this.g.outlines = 0;
        this.drive(1);
        // the car at the boost scale, the opponents, a flame at each rear wheel and the turbo overlay
        assertEquals(1 + 3 + 2 + 3, this.g.outlines);
        assertTrue(this.driveUntil(() -> this.part(3).state == 3, 20));
        // In state 3 acceleration is two thirds of boosted, computed as (boosted << 1) / 3; for
        // example, 300 gives 200.
        assertEquals((boosted << 1) / 3, this.player.acceleration);
        assertTrue(this.driveUntil(() -> this.part(3).state == 4, 100));
        // State 4 restores the acceleration saved at pickup, and the part ends at -1 with its
        // counter back at 0.
        assertEquals(acceleration, this.player.acceleration);
        assertTrue(this.driveUntil(() -> this.part(3).state == -1, 60));
        assertEquals(0, this.part(3).counter);
    }

    @Test
    public void repairScoresWhenItsFirstAnimationEndsThenHeals() {
        this.drive(40);
        this.player.health = 50;
        this.pickUp(14, 0);
        // Kind 14 scores 5 on pickup and 5 more when the part reaches state 1. Health changes only
        // at -1, by Balance.partValues[15].
        assertEquals(5, Game.score);
        assertTrue(this.driveUntil(() -> this.part(4).state == 1, 30));
        assertEquals(10, Game.score);
        assertEquals(50, this.player.health);
        assertTrue(this.driveUntil(() -> this.part(4).state == -1, 30));
        assertEquals(50 + Balance.partValues[15], this.player.health);
    }

    @Test
    public void part5HitsOpponentsWithinTwoPoints() {
        this.drive(40);
        this.pickUp(15, 0);
        // One opponent 1 point ahead and one 6 points ahead; only the near one is hit.
        final Npc near = this.place(0, this.player.route + 1);
        final Npc far = this.place(1, this.player.route + 6);
        this.step(FIRE);
        assertEquals(1, this.part(5).state);
        assertTrue(this.driveUntil(() -> this.part(5).state == -1, 30));
        assertTrue(near.health < 100);
        assertEquals(100, far.health);
    }

    @Test
    public void lightningAndPart5ReachAcrossTheStartLine() {
        final Npc npc = Game.npcs[0];
        // Sets states and routes directly with no updates. Lightning at point 98 must reach an
        // opponent at point 2, and part 5 must reach from the player's point 99 to point 0, both
        // across the wrap.
        this.part(1).setState(2);
        this.part(1).route = 98;
        npc.route = 2;
        assertTrue(this.part(1).checkCollision(npc));
        this.part(5).setState(1);
        this.player.route = 99;
        npc.route = 0;
        assertTrue(this.part(5).checkCollision(npc));
    }

    @Test
    public void fireWithNothingArmedChangesOnlyTheItemSlot() {
        this.drive(40);
        // With no part armed, fire only resets the slot to -1: the score stays 0 and all seven
        // parts stay at -1.
        Game.itemSlot = 3;
        this.step(FIRE);
        assertEquals(-1, Game.itemSlot);
        assertEquals(0, Game.score);
        for (int i = 0; i < 7; ++i) {
            assertEquals(-1, this.part(i).state);
        }
    }

    @Test
    public void anewPickupResetsThePreviousPartOnlyBeforeItIsUsed() {
        this.drive(40);
        // A second pickup before firing resets part 0 to -1. Once lightning is fired (state 1), a
        // turbo pickup leaves it running.
        this.pickUp(11, 0);
        this.pickUp(12, 0);
        assertEquals(-1, this.part(0).state);
        assertEquals(0, this.part(1).state);
        this.step(FIRE);
        this.pickUp(16, 0);
        assertEquals(1, this.part(1).state);
        assertEquals(0, this.part(3).state);
    }

    @Test
    public void anArmedShieldOrMode3TakesNegativeForcesOnly() {
        this.part(2).armed = true;
        // Negative forces go into the armed shield's charge (-10 + -20 = -30) and set state 3,
        // while a positive force still heals, from 50 to 70. With the shield off, mode 3 alone
        // keeps health unchanged on -10.
        this.player.applyForce(-10);
        this.player.applyForce(-20);
        assertEquals(100, this.player.health);
        assertEquals(-30, this.part(2).charge);
        assertEquals(3, this.part(2).state);
        this.player.health = 50;
        this.player.applyForce(20);
        assertEquals(70, this.player.health);
        this.part(2).setState(-1);
        Game.mode = 3;
        this.player.applyForce(-10);
        assertEquals(70, this.player.health);
    }

    @Test
    public void theAutoPilotEndsATurboWithItsSavedAcceleration() {
        this.drive(40);
        final int acceleration = this.player.acceleration;
        this.pickUp(16, 0);
        this.driveUntil(() -> this.part(3).state == 1, 30);
        this.step(FIRE);
        // Turning on the auto-pilot mid-turbo restores the saved acceleration on the next update
        // and ends part 3.
        this.race.autoPilot = true;
        this.step(0);
        assertEquals(acceleration, this.player.acceleration);
        assertEquals(-1, this.part(3).state);
    }
}
