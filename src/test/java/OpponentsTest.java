/*
 * Checks the opponents. They start on different route points with kind 9 or 10, draw health bars,
 * and lap below the player's top speed. A hit opponent is wrecked, skipped by a missile, and back
 * a second later. Opponents take turns, with one part in play at a time, and their missile,
 * lightning and part 5 hurt the player unless its shield is armed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OpponentsTest extends RaceTest {
    @Test
    public void opponentsDriveFromTheirStartsBelowTopSpeedWithHealthBars() {
        final int[] start = new int[Game.npcs.length];
        for (int i = 0; i < Game.npcs.length; ++i) {
            start[i] = Game.npcs[i].route;
            assertTrue(Game.npcs[i].kind == 9 || Game.npcs[i].kind == 10);
        }
        // Only neighbouring starts are compared, 0 with 1 and 1 with 2.
        assertTrue(start[0] != start[1] && start[1] != start[2]);
        this.drive(1);
        this.g.fills = 0;
        this.drive(1);
        // the background, then a health bar (two bars) over each opponent and the player
        assertEquals(1 + 2 * 3 + 2, this.g.fills);
        final boolean[][] passed = new boolean[Game.npcs.length][Game.routePoints.length];
        for (int t = 0; t < 300; ++t) {
            this.drive(1);
            for (int i = 0; i < Game.npcs.length; ++i) {
                passed[i][Game.npcs[i].route] = true;
                // On every update, each opponent must stay under the player's maxSpeed.
                assertTrue(Game.npcs[i].speed < this.player.maxSpeed);
            }
        }
        for (int i = 0; i < Game.npcs.length; ++i) {
            int n = 0;
            for (int j = 0; j < Game.routePoints.length; ++j) {
                n += passed[i][j] ? 1 : 0;
            }
            // Each opponent must pass more than 60 distinct points in 300 updates and end within
            // 40 pixels, on each axis, of its route point.
            assertTrue("opponent " + i + " passed " + n, n > 60);
            final int[] p = Game.routePoints[Game.npcs[i].route];
            assertTrue(Math.abs(p[0] - Game.npcs[i].x >> 10) < 40 && Math.abs(p[1] - Game.npcs[i].y >> 10) < 40);
        }
    }

    @Test
    public void aHitOpponentIsWreckedSkippedByTheMissileAndBackAfterASecond() {
        this.drive(40);
        final Npc npc = this.place(0, this.player.route + 1);
        // Health 2 makes part 5's hit a wreck. The opponent is placed again after the pickup,
        // since pickUp drives up to 30 updates while the player moves on.
        npc.health = 2;
        this.pickUp(15, 0);
        this.place(0, this.player.route + 1);
        npc.health = 2;
        this.step(FIRE);
        assertTrue(this.driveUntil(() -> npc.state == 1, 5));
        this.pickUp(11, 0);
        assertTrue(this.driveUntil(() -> this.player.parts[0].state == 1, 20));
        // The missile aims at opponent 1, skipping the wrecked opponent 0.
        assertEquals(Game.npcs[1].x, this.player.parts[0].x);
        assertTrue(this.driveUntil(() -> npc.state == 0, 40));
        assertEquals(100, npc.health);
        assertEquals(0, npc.damage);
    }

    @Test
    public void oneOpponentAtATimeAttacksAndItsPartEndsTheTurn() {
        this.drive(40);
        // Setting the index to -1 clears the turn; an opponent must take it within 3000 updates.
        Npc.attacker = -1;
        assertTrue(this.driveUntil(() -> Npc.attacker != -1, 3000));
        final Npc attacker = Game.npcs[Npc.attacker];
        int inPlay = 0;
        for (int i = 0; i < Game.npcs.length; ++i) {
            for (int k = 0; k < 6; ++k) {
                // Counts the slots across all opponents that are non-null and not in state -1;
                // exactly one may be in play.
                inPlay += Game.npcs[i].parts[k] != null && Game.npcs[i].parts[k].state != -1 ? 1 : 0;
            }
        }
        assertEquals(1, inPlay);
        assertTrue(this.driveUntil(() -> Npc.attacker == -1, 200));
        for (int k = 0; k < 6; ++k) {
            assertTrue(attacker.parts[k] == null || attacker.parts[k].state == -1);
        }
    }

    @Test
    public void anOpponentsMissileLightningAndPart5HitThePlayerUnlessShielded() {
        this.drive(40);
        final Npc npc = this.place(0, this.player.route + 2);
        // Setting state 2 fires the missile straight away. The player is thrown up (z > 0) and
        // loses the part's charge in health.
        npc.parts[0].setState(2);
        assertTrue(this.driveUntil(() -> this.player.z > 0, 90));
        assertEquals(100 - npc.parts[0].charge, this.player.health);
        assertTrue(this.driveUntil(() -> npc.parts[0].state == -1, 30));
        this.place(0, this.player.route + 6);
        npc.parts[1].setState(1);
        assertTrue(this.driveUntil(() -> npc.parts[1].state == 2, 30));
        this.g.triangles = 0;
        this.drive(1);
        // painted after the rest of the scene: its four bolts, and the deferral cleared
        assertEquals(200 + 2 + 4, this.g.triangles);
        // After the paint the deferred-burst flag reads false.
        assertFalse(ChaserSprite.burstShown);
        final int health = this.player.health;
        assertTrue(this.driveUntil(() -> npc.parts[1].state == -1, 40));
        assertTrue(this.player.health < health);
        // With the player's shield armed and part 5 fired at the player's own point, health stays
        // unchanged and the shield's charge goes negative.
        this.player.parts[2].armed = true;
        this.place(0, this.player.route);
        npc.parts[5].setState(1);
        final int shielded = this.player.health;
        assertTrue(this.driveUntil(() -> npc.parts[5].state == -1, 30));
        assertEquals(shielded, this.player.health);
        assertTrue(this.player.parts[2].charge < 0);
    }
}
