/*
 * A player- or auto-driven racing vehicle that turns key bits into steering, drifting, speed and
 * movement each update, keeps itself between the route's walls, spawns particle effects, paints
 * itself with a shadow and skid marks, and manages seven attached parts that are picked up and
 * triggered. Per update, update() reads input and moves the vehicle, then calls the superclass
 * update; steerAlongRoute() later pushes it back inside the road and sets wallSide, which
 * updateCamera() uses to mask steering toward the wall. effectFlags bits set in update() and
 * steerAlongRoute() are read in spawnEffects() to choose which particles to emit. Negative forces
 * pass through applyForce(), which can divert them into part 2's charge.
 */
import javax.microedition.lcdui.Graphics;

public final class Vehicle extends Carrier
{
	/**
	 * Seven parts, built in the constructor; index 3 also holds the saved acceleration restored in
	 * update(), and index 2 absorbs negative forces in applyForce().
	 */
	public ChaserSprite[ ] parts;
	/**
	 * Index of the part last chosen through switchPart(); part 4 never becomes active because
	 * switchPart() handles it separately.
	 */
	private int activePart = -1; // -1 if none
	/**
	 * Drift direction: 0 after a left drift starts, 1 after a right one, -1 when not drifting.
	 */
	private int steerSide = -1;
	/**
	 * Signed count of consecutive updates steering was held: negative while left is held, positive
	 * while right is held; drift begins once its size reaches steerTimeStep.
	 */
	private int steerTimer = 0;
	/**
	 * Offsets applied to shakeOffset on successive spawnEffects() calls after a landing.
	 */
	private static byte[] shakePattern =
	{
		2,
		-1
	};
	/**
	 * -1 when no landing shake is playing, otherwise the next index into shakePattern.
	 */
	private byte shakeIndex = -1;
	/**
	 * 0 on the call that applied a random road shake, -1 otherwise, so shakes are at least one
	 * call apart.
	 */
	private int roadShake = -1;

	public void update(int elapsed)
	{
		int keys = 0;
		// Input is generated by computeInput() while the player is in state 1, while the map runs
		// on autopilot, or during the first 1000 time units after a spawn.
		boolean autoDriven = (this == Game.player && state == 1)
				|| RoadMap.current.autoPilot || spawnTimer < 1000;

		if (autoDriven)
		{
			keys = computeInput();
			if (speed > 0)
			{
				effectFlags |= 4096;
			}
			// Auto-driven vehicles always get half the friction as extra deceleration; state 1
			// adds another half (full friction), and mode 3 adds a full friction instead (1.5
			// times in total).
			deceleration += friction >> 1;

			if (state == 1)
			{
				deceleration += friction >> 1;
			}
			else if (Game.mode == 3)
			{
				deceleration += friction;
			}

			// Leaving part 3 in state 2 or 3 under auto-drive restores the acceleration it saved
			// and switches the part off with -1.
			if (parts[3].state == 2 || parts[3].state == 3)
			{
				acceleration = parts[3].savedValue;
				parts[3].setState(-1);
			}
		}
		else
		{
			keys = MathUtil.keyState;
		}

		if (spawnTimer < 1000)
		{
			spawnTimer += elapsed;
			// Toggling every update makes the vehicle flash until spawnTimer reaches 1000.
			visible = !visible;
		}
		else
		{
			visible = true;
		}

		if (state == 1)
		{
			respawnTimer += elapsed;

			// After 1000 time units in state 1 the vehicle is restored: full health, no damage,
			// base grip, x put back at the current route point's x, and timers and speed zeroed so
			// the spawn flashing starts again.
			if (respawnTimer > 1000)
			{
				grip = baseGrip;
				health = 100;
				damage = 0;
				state = 0;
				x = Game.routePoints[route][0];
				respawnTimer = spawnTimer = speed = 0;
				Game.hudDirty = true;
				Game.releaseDebris();
			}
		}

		if (speed == 0)
		{
			// A stopped vehicle ignores left and right.
			keys &= ~64;
			keys &= ~32;
		}

		if (!RoadMap.current.paused && !frozen)
		{
			// steerTimeStep is the number of held-steer updates needed before a drift starts; it
			// shrinks as speed rises, e.g. at speed == maxSpeed it is 10, at half of maxSpeed it
			// is 20.
			int steerTimeStep = 16;

			if (speed != 0)
			{
				steerTimeStep = maxSpeed * 10 / speed;
			}

			boolean leftPress = (keys & 64) != 0;
			boolean rightPress = (keys & 32) != 0;

			if (leftPress)
			{
				// Already drifting left: holding left keeps steerVelocity at least steerAccel to
				// the left; while drifting right, pressing left counter-steers at six times
				// steerAccel.
				if (steerSide == 0)
				{
					if (steerVelocity > -steerAccel)
					{
						steerVelocity = -steerAccel;
					}
				}
				else if (steerSide == 1)
				{
					steerVelocity = -steerAccel * 6;
				}
				else if (speed >= 5120 && (!leftPress || steerTimer <= -steerTimeStep))
				{
					steerVelocity = -steerAccel;
					drifting = true;
					steerSide = 0;
					steerTimer = 0;
				}
				else
				{
					if (steerInput > -4)
					{
						steerInput--;
					}

					if (steerTimer > 0)
					{
						steerTimer = 0;
					}

					steerTimer--;
				}
			}
			else if (rightPress)
			{
				if (steerSide == 1)
				{
					if (steerVelocity < steerAccel)
					{
						steerVelocity = steerAccel;
					}
				}
				else if (steerSide == 0)
				{
					// Pressing right during a left drift counter-steers at six times steerAccel.
					steerVelocity = steerAccel * 6;
				}
				else if (speed >= 5120 && (!rightPress || steerTimer >= steerTimeStep))
				{
					steerVelocity = steerAccel;
					drifting = true;
					steerSide = 1;
					steerTimer = 0;
				}
				else
				{
					if (steerInput < 4)
					{
						steerInput++;
					}

					if (steerTimer < 0)
					{
						steerTimer = 0;
					}

					steerTimer++;
				}
			}
			else
			{
				steerTimer = 0;

				// With no steer key held, a drift keeps turning back at three quarters of
				// steerAccel, opposite to its side; without a drift steerInput relaxes one step
				// per update toward 0.
				if (drifting)
				{
					if (steerSide == 0)
					{
						steerVelocity = steerAccel * 3 / 4;
					}
					else
					{
						steerVelocity = -steerAccel * 3 / 4;
					}
				}
				else if (steerInput > 0)
				{
					steerInput--;
				}
				else if (steerInput < 0)
				{
					steerInput++;
				}
			}

			if (!drifting)
			{
				// steerInput lies in [-4, 4], so the table index is 4 + steerInput / 2, from 2 to
				// 6; e.g. steerInput -4 gives index 2 and steerAngle -15, so the outermost entries
				// are never reached this way.
				turnRate = turnFactor() * steerInput / 2;
				steerAngle = steerTable[(steerTable.length >> 1) + steerInput / 2];
			}
			else
			{
				// While drifting, steerAngle is driven by steerVelocity further down instead of by
				// the table.
				Game.driftTicks++;
			}
		}

		// Drag grows with the square of speed, scaled by dragFactor and then by 1024.
		int inducedDrag = speed * speed / dragFactor >> 10;
		int previousSpeed = speed;

		// With bit 128 clear, acceleration is applied scaled by the cosine of the steer angle
		// (GameMath trig values are used here as multiples of 1024); a drift gets only a quarter
		// of it. With bit 128 set, a full friction is added to deceleration instead.
		if (!RoadMap.current.paused && (keys & 128) == 0)
		{
			if (drifting)
			{
				speed += acceleration * GameMath.cos(Math.abs(steerAngle)) >> 10 >> 2;
			}
			else
			{
				speed += acceleration * GameMath.cos(Math.abs(steerAngle)) >> 10;
			}
		}
		else
		{
			if (previousSpeed > 0)
			{
				effectFlags |= 4096;
			}
			deceleration += friction;
		}

		speed += -inducedDrag - deceleration;

		// Speed never goes negative, so the vehicle cannot reverse.
		if (speed < 0)
		{
			speed = 0;
		}

		// Bit 2048 marks a start from standstill; spawnEffects() turns it into start smoke and a
		// sound for the player.
		if (previousSpeed == 0 && speed > 0)
		{
			effectFlags |= 2048;
		}

		if (speed > 0)
		{
			// The travel angle adds a quarter of the turn rate minus the change between this and
			// the previous road segment's angle; forward motion lowers y.
			int finalAngle = heading + (turnRate - segmentAngle + previousSegmentAngle) / 4;

			// drifting moves the vehicle at three quarters of its speed
			if (drifting)
			{
				y -= speed * GameMath.cos(finalAngle) * 3 >> 2 >> 10;
				x += speed * GameMath.sin(finalAngle) * 3 >> 2 >> 10;
			}
			else
			{
				y -= speed * GameMath.cos(finalAngle) >> 10;
				x += speed * GameMath.sin(finalAngle) >> 10;
			}
		}

		if (drifting && !frozen)
		{
			// A drift ends when the turn rate is within 15 with no steer key held, or when speed
			// falls below 5120; turnRate then takes the drift's steer angle.
			if ((Math.abs(turnRate) <= 15 && (keys & 64) == 0 && (keys & 32) == 0)
					|| speed < 5120)
			{
				drifting = false;
				steerSide = -1;
				turnRate = steerAngle;
			}
			else
			{
				// steerAngle advances by steerVelocity and is clamped to [-maxSteer, maxSteer];
				// turnRate then follows it.
				steerAngle += steerVelocity;

				if (steerAngle > maxSteer)
				{
					steerAngle = maxSteer;
				}
				else if (steerAngle < -maxSteer)
				{
					steerAngle = -maxSteer;
				}

				int rotStep;
				// Base step falls from 4 at speed 5120 to 0 at maxSpeed, and 0 is raised to 1;
				// e.g. maxSpeed 10240 and speed 7680 give 4 - 2 = 2. A gap of 60 between
				// steerAngle and turnRate adds 4 * 60 / 120 = 2 more.
				if ((rotStep = 4 - 4 * (speed - 5120) / (maxSpeed - 5120)) == 0)
				{
					rotStep = 1;
				}

				rotStep += 4 * Math.abs(steerAngle - turnRate) / 120;

				if (steerAngle > turnRate)
				{
					turnRate += rotStep;
				}
				else if (steerAngle < turnRate)
				{
					turnRate -= rotStep;
				}

				steerSide = turnRate > 0 ? 1 : 0;
			}
		}

		// Bit 16 uses the first part found in a usable state, checked in the order 0, 1, 3, 4, 2,
		// 5; if part 4 is in state 0 nothing is used. Nothing is switched until some part has been
		// made active by a pickup.
		if ((keys & 16) != 0)
		{
			if (activePart != -1)
			{
				if (parts[0].state == 1)
				{
					switchPart(0, 2);
					Game.score += 5;
				}
				else if (parts[1].state == 0)
				{
					switchPart(1, 1);
					Game.score += 5;
				}
				else if (parts[3].state == 0 || parts[3].state == 1)
				{
					switchPart(3, 2);
					Game.itemFlashTimer = 10;
					Game.score += 5;
				}
				else if (parts[4].state == 0)
				{
					// no operation
					;
				}
				else if (parts[2].state == 0)
				{
					switchPart(2, 1);
					Game.score += 5;
				}
				else if (parts[5].state == 0)
				{
					switchPart(5, 1);
					Game.score += 5;
				}
			}

			Game.updateItemSlot(-1, 2);
		}

		// The superclass update runs after all input handling, so it sees this update's speed,
		// heading and steer values.
		super.update(elapsed);

		if (parts[3].state >= 1)
		{
			updateFrame();
		}
	}

	public void spawnEffects()
	{
		// shakeOffset is cleared every call and only set again by a landing or a road shake below.
		shakeOffset = 0;

		// Bits 1 and 2 come from wall contact in steerAlongRoute(); their sparks sit at a corner
		// chosen by the sign of steerAngle.
		if ((effectFlags & 1) != 0)
		{
			int xOne;
			int yOne = xOne = 0;

			if (steerAngle == 0)
			{
				xOne = screenX + anchors[2];
				yOne = screenY + anchors[3];
			}
			else if (steerAngle < 0)
			{
				xOne = screenX + anchors[6];
				yOne = screenY + anchors[7];
			}

			Effect newParticle;
			(newParticle = Effect.obtain(1)).initSpark(xOne, yOne, 0, 20);
			newParticle.active = true;
			Game.addEffect(newParticle);
		}
		else if ((effectFlags & 4) != 0)
		{
			Effect newParticle;
			(newParticle = Effect.obtain(0)).initSmoke(0, false, 0);
			newParticle.setPosition(screenX + anchors[2], screenY + anchors[3]);
			newParticle.velocityX = -1 - GameMath.randomOffset(3);
			newParticle.velocityY = -1 - GameMath.randomOffset(3);
			newParticle.active = true;
			Game.addEffect(newParticle);
		}

		if ((effectFlags & 2) != 0)
		{
			int xTwo;
			int yTwo = xTwo = 0;

			if (steerAngle == 0)
			{
				xTwo = screenX + anchors[4];
				yTwo = screenY + anchors[5];
			}
			else if (steerAngle > 0)
			{
				xTwo = screenX + anchors[8];
				yTwo = screenY + anchors[9];
			}

			Effect newParticle;
			(newParticle = Effect.obtain(1)).initSpark(xTwo, yTwo, 1, 20);
			newParticle.active = true;
			Game.addEffect(newParticle);
		}
		else if ((effectFlags & 8) != 0)
		{
			Effect newParticle;
			(newParticle = Effect.obtain(0)).initSmoke(0, false, 0);
			newParticle.setPosition(screenX + anchors[4], screenY + anchors[5]);
			newParticle.velocityX = 1 + GameMath.randomOffset(3);
			newParticle.velocityY = -1 - GameMath.randomOffset(3);
			newParticle.active = true;
			Game.addEffect(newParticle);
		}

		if ((effectFlags & 128) != 0 || (effectFlags & 64) != 0)
		{
			Effect newParticle;
			if ((effectFlags & 128) != 0)
			{
				newParticle = new Effect(screenX
						+ anchors[6], screenY + anchors[7], 9, 2, 2);
			}
			else
			{
				newParticle = new Effect(screenX
						+ anchors[6], screenY + anchors[7], 4, 2, 2);
			}

			newParticle.active = true;
			Game.addEffect(newParticle);
		}

		// While drifting, each of three wheel smoke puffs appears only on a random draw; the third
		// uses the rear corner on the steering side. A turn rate above 10 or below -10 nudges puff
		// drift against the turn.
		if (drifting)
		{
			if (GameMath.random(2) != 0)
			{
				Effect newParticle;
				(newParticle = Effect.obtain(0)).initSmoke(0, false, 0);
				newParticle.setPosition(screenX + anchors[2], screenY + anchors[3]);
				newParticle.velocityX = GameMath.random(2);

				if (turnRate > 10)
				{
					newParticle.velocityX--;
				}
				else if (turnRate < -10)
				{
					newParticle.velocityX++;
				}

				newParticle.velocityY = GameMath.randomOffset(2) + 3;
				newParticle.active = true;
				Game.addEffect(newParticle);
			}

			if (GameMath.random(2) != 0)
			{
				Effect newParticle;
				(newParticle = Effect.obtain(0)).initSmoke(0, false, 0);
				newParticle.setPosition(screenX + anchors[4], screenY + anchors[5]);
				newParticle.velocityX = GameMath.random(2);

				if (turnRate > 10)
				{
					newParticle.velocityX--;
				}
				else if (turnRate < -10)
				{
					newParticle.velocityX++;
				}

				newParticle.velocityY = GameMath.randomOffset(2) + 3;
				newParticle.active = true;
				Game.addEffect(newParticle);
			}

			if (GameMath.random(2) != 0)
			{
				if (steerAngle > 0)
				{
					Effect newParticle;
					(newParticle = Effect.obtain(0)).initSmoke(0, false, 0);
					newParticle.setPosition(screenX + anchors[8], screenY + anchors[9]);
					newParticle.velocityX = GameMath.random(2);

					if (turnRate > 10)
					{
						newParticle.velocityX--;
					}
					else if (turnRate < -10)
					{
						newParticle.velocityX++;
					}

					newParticle.velocityY
							= GameMath.randomOffset(2) + 3;

					newParticle.active = true;
					Game.addEffect(newParticle);
				}
				else
				{
					Effect newParticle;
					(newParticle = Effect.obtain(0)).initSmoke(0, false, 0);
					newParticle.setPosition(screenX + anchors[6], screenY + anchors[7]);
					newParticle.velocityX = GameMath.random(2);

					if (turnRate > 10)
					{
						newParticle.velocityX--;
					}
					else if (turnRate < -10)
					{
						newParticle.velocityX++;
					}

					newParticle.velocityY
							= GameMath.randomOffset(2) + 3;

					newParticle.active = true;
					Game.addEffect(newParticle);
				}
			}

			if (!frozen)
			{
				// Skid effects are created once per drift and stay registered until the drift ends
				// or the vehicle is frozen; they are shown only at full steer lock.
				if (leftSkid == null)
				{
					leftSkid = Effect.obtain(0);
					leftSkid.initSmoke(1, true, 0);
					Game.addEffect(leftSkid);
					rightSkid = Effect.obtain(0);
					rightSkid.initSmoke(1, true, 0);
					Game.addEffect(rightSkid);
				}

				if (steerAngle <= steerTable[0])
				{
					leftSkid.setVisible(true);
					leftSkid.setPosition(screenX + anchors[6], screenY + anchors[7]);
					rightSkid.setVisible(true);
					rightSkid.setPosition(screenX
							+ anchors[2], screenY + anchors[3]);
				}
				else if (steerAngle >= steerTable[steerTable.length - 1])
				{
					leftSkid.setVisible(true);
					leftSkid.setPosition(screenX + anchors[8], screenY + anchors[9]);
					rightSkid.setVisible(true);
					rightSkid.setPosition(screenX
							+ anchors[4], screenY + anchors[5]);
				}
				else
				{
					leftSkid.setVisible(false);
					rightSkid.setVisible(false);
				}
			}
		}
		else if (leftSkid != null)
		{
			Game.removeEffect(leftSkid);
			Game.removeEffect(rightSkid);
			leftSkid = null;
			rightSkid = null;
		}

		if (frozen && leftSkid != null)
		{
			Game.removeEffect(leftSkid);
			Game.removeEffect(rightSkid);
			leftSkid = null;
			rightSkid = null;
		}

		if ((effectFlags & 2048) != 0 && this == Game.player)
		{
			Effect newParticle;
			(newParticle = Effect.obtain(0)).initSmoke(2, false, 0);
			newParticle.setPosition(screenX + anchors[2], screenY + anchors[3]);
			newParticle.active = true;
			Game.addEffect(newParticle);
			Effect newParticle2;
			(newParticle2 = Effect.obtain(0)).initSmoke(2, false, 2);
			newParticle2.setPosition(screenX
					+ anchors[4], screenY + anchors[5]);
			newParticle2.active = true;
			Game.addEffect(newParticle2);
			MathUtil.playStartSound();
		}

		if ((effectFlags & 4096) != 0)
		{
			Effect newParticle;
			(newParticle = Effect.obtain(0)).initSmoke(0, false, 0);
			newParticle.setPosition(screenX + anchors[2], screenY + anchors[3]);
			newParticle.velocityX = GameMath.random(2) - 1;
			newParticle.velocityY = GameMath.randomOffset(2) + 3;
			newParticle.active = true;
			Game.addEffect(newParticle);
			Effect newParticle2;
			(newParticle2 = Effect.obtain(0)).initSmoke(0, false, 0);
			newParticle2.setPosition(screenX + anchors[4], screenY + anchors[5]);
			newParticle2.velocityX = GameMath.random(2) + 1;
			newParticle2.velocityY = GameMath.randomOffset(2) + 3;
			newParticle2.active = true;
			Game.addEffect(newParticle2);
		}

		// touching the ground again after being in the air
		if (previousAltitude != previousGroundLevel && z == groundLevel)
		{
			int midLineX = screenX
					+ anchors[2] + (anchors[4] - anchors[2] >> 1);

			for (int i = 0; i < 4; i++)
			{
				Effect newParticle;
				if (i < 2)
				{
					(newParticle = Effect.obtain(1)).initSpark(midLineX - 3, screenY, 0, 2);
				}
				else
				{
					(newParticle = Effect.obtain(1)).initSpark(midLineX + 3, screenY, 1, 2);
				}

				newParticle.active = true;
				Game.addEffect(newParticle);
			}

			Effect newParticle;
			(newParticle = Effect.obtain(0)).initSmoke(2, false, 0);
			newParticle.setPosition(screenX + anchors[2], screenY + anchors[3]);
			newParticle.active = true;
			Game.addEffect(newParticle);
			Effect newParticle2;
			(newParticle2 = Effect.obtain(0)).initSmoke(2, false, 2);
			newParticle2.setPosition(screenX
					+ anchors[4], screenY + anchors[5]);
			newParticle2.active = true;
			Game.addEffect(newParticle2);
			// Reset to 0, this index is used in this same call, so the landing call shakes by 2
			// and the next call by -1.
			shakeIndex = 0;
		}
		else if (z <= groundLevel && speed > 0)
		{
			if (roadShake == -1)
			{
				// A random road shake needs the draw to return 0, and the bound falls as steering
				// grows: steerAngle 0 gives 11, steerAngle 20 gives 11 - 3 = 8.
				if (GameMath.random(11 - Math.abs(steerAngle) * 10 / 60) == 0)
				{
					shakeOffset = 1;
					roadShake = 0;
				}
			}
			else
			{
				roadShake = -1;
			}
		}

		if (shakeIndex >= 0)
		{
			shakeOffset = shakePattern[shakeIndex];

			if (++shakeIndex >= shakePattern.length)
			{
				shakeIndex = -1;
			}
		}

		super.spawnEffects();
	}

	public void updateCamera()
	{
		super.updateCamera();
		int keys = MathUtil.keyState;

		// Steering toward a wall the vehicle touches is ignored: wallSide 0 clears bit 64 and
		// wallSide 1 clears bit 32.
		if (wallSide == 0)
		{
			keys &= ~64;
		}
		else if (wallSide == 1)
		{
			keys &= ~32;
		}

		if ((keys & 64) != 0 || (keys & 32) != 0 || drifting)
		{
			int savedHeading = heading;
			int turnSpeed = speed;

			// Speed is floored at a third of maxSpeed, so the heading step is at most three times
			// its value at maxSpeed; e.g. turnRate 48 at maxSpeed adds 48 / 24 = 2 degrees, or 4
			// while drifting.
			if (turnSpeed < maxSpeed / 3)
			{
				turnSpeed = maxSpeed / 3;
			}

			if (turnSpeed != 0)
			{
				if (!drifting)
				{
					heading += turnRate * maxSpeed / turnSpeed / 24;
				}
				else
				{
					heading += turnRate * maxSpeed / turnSpeed / 12;
				}
			}

			// use is the heading's offset from the road segment, folded into about (-180, 180];
			// e.g. heading 170 against segment -170 gives 340, then -20.
			int use = heading - segmentAngle;

			for (; use < -360; use += 360)
			{
				;
			}

			for (; use > 360; use -= 360)
			{
				;
			}

			if (use < -180)
			{
				use += 360;
			}

			if (use > 180)
			{
				use -= 360;
			}

			// too far off the road direction: keep the old heading
			if (Math.abs(use) > 35)
			{
				heading = savedHeading;
			}

			if (heading < -180)
			{
				heading += 360;
			}

			if (heading > 180)
			{
				heading -= 360;
			}
		}
	}

	public void steerAlongRoute()
	{
		// wallSide and deceleration are rebuilt here every call, so wallSide stays -1 unless a
		// wall is touched this time.
		wallSide = -1;
		deceleration = 0;
		int sinHeading = GameMath.sin(heading);
		int cosHeading = GameMath.cos(heading);
		int tPx = Game.routePoints[route][0] - x;
		int tPy = y - Game.routePoints[route][1];
		// route points rotated into the vehicle's frame
		int tP0x = tPx * cosHeading - tPy * sinHeading >> 10;
		// The extra >>10 keeps the forward distance small enough for the interpolation products
		// below to stay in int range.
		int ldist = tPx * sinHeading + tPy * cosHeading >> 10 >> 10;
		int leftWall0 = tP0x - (Game.routeWidths[route] << 10 >> 1);
		int rightWall0 = tP0x + (Game.routeWidths[route] << 10 >> 1);
		int tPi0c = Game.routePoints[routeTarget][0] - x;
		int tPi0y = y - Game.routePoints[routeTarget][1];
		int tP1x = tPi0c * cosHeading - tPi0y * sinHeading >> 10;
		int tP1y = tPi0c * sinHeading + tPi0y * cosHeading >> 10 >> 10;
		int leftWall1 = tP1x - (Game.routeWidths[routeTarget] << 10 >> 1);
		int rightWall1 = tP1x + (Game.routeWidths[routeTarget] << 10 >> 1);
		boolean parallel = false;

		// Equal forward distances would make the interpolation below divide by zero, so this case
		// is flagged and treated as touching the left wall.
		if (tP1y == ldist)
		{
			parallel = true;
		}

		int moveL = 0;
		int moveR = 0;

		if (!parallel)
		{
			// Linear interpolation of each wall's sideways offset at forward distance 0, where the
			// vehicle stands: (L0 * y1 - L1 * y0) / (y1 - y0) is the value at 0 of the line
			// through (y0, L0) and (y1, L1).
			moveL = (leftWall0 * tP1y - leftWall1 * ldist) / (tP1y - ldist);
			moveR = (rightWall0 * tP1y - rightWall1 * ldist) / (tP1y - ldist);
		}

		int tRe1x = Game.routePoints[routeTarget][0] - x;
		int tRe1y = y - Game.routePoints[routeTarget][1];
		int orP1x = tRe1x * GameMath.cos(segmentAngle) - tRe1y
				* GameMath.sin(segmentAngle) >> 10;
		int theta3;
		int tempDiv = GameMath.cos(theta3 = segmentAngle - previousSegmentAngle);

		if (tempDiv == 0)
		{
			tempDiv = 1;
		}

		// useTheta blends from the previous segment angle toward the current one by how much of
		// tTheta remains after lookahead.
		int tTheta = 32768 + orP1x * GameMath.sin(theta3) / tempDiv;
		int useTheta = previousSegmentAngle + theta3 * (tTheta - lookahead) / tTheta;
		int useLen = Game.routePoints[routeTarget][0] * GameMath.sin(useTheta) - Game.routePoints[routeTarget][1]
				* GameMath.cos(useTheta) - (Game.routePoints[route][0]
					* GameMath.sin(useTheta) - Game.routePoints[route][1] * GameMath.cos(useTheta));
		int useDist = distanceAlong(Game.routePoints[routeTarget][0], Game.routePoints[routeTarget][1], useTheta);
		tRe1x = Game.routePoints[routeTarget][0] - x;
		tRe1y = y - Game.routePoints[routeTarget][1];
		int P0T = -(tRe1x * GameMath.cos(useTheta) - tRe1y
				* GameMath.sin(useTheta)) >> 10;
		tRe1x = Game.routePoints[route][0] - x;
		tRe1y = y - Game.routePoints[route][1];
		int PiT = -(tRe1x * GameMath.cos(useTheta) - tRe1y
				* GameMath.sin(useTheta)) >> 10;
		// laneOffset interpolates between the offsets of the two route points by (useLen -
		// useDist) / useLen; the product is done in long so it cannot overflow int.
		laneOffset = PiT + (int) ((long) (P0T - PiT) * (useLen - useDist) / useLen);
		roadWidth = Game.routeWidths[route] << 10;
		int nextWidth = Game.routeWidths[routeTarget] << 10;

		if (roadWidth != nextWidth)
		{
			// The road width is interpolated the same way; e.g. widths 10 and 6 (10240 and 6144)
			// with useDist half of useLen give 4096 / 2 + 6144 = 8192.
			roadWidth = (roadWidth - nextWidth) * useDist / useLen + nextWidth;
		}

		int halfRoad = roadWidth >> 1;
		int leftEdge = -halfRoad;
		int slope = GameMath.sin(GameMath.angleDiff(heading, useTheta));

		// The slope is floored at 512, half of the 1024 scale used by GameMath.sin here.
		if (slope < 512)
		{
			slope = 512;
		}

		int aleftComp = laneOffset - (width >> 1);
		int arightComp = laneOffset + (width * slope >> 10);

		// Touching the left wall: the vehicle is pushed back along the heading's perpendicular by
		// its overlap, its heading is bent toward the road by an amount that grows with speed and
		// falls with weight, and a negative force is applied.
		if (moveL > -(width >> 1) || parallel)
		{
			wallSide = 0;
			x += ((width >> 1) + moveL) * cosHeading >> 10;
			y += ((width >> 1) + moveL) * sinHeading >> 10;
			int dOffPose = GameMath.angleDiff(heading, useTheta)
					* speed / maxSpeed / weight;

			for (; dOffPose - 90 > 0; dOffPose -= 90)
			{
				;
			}

			for (; dOffPose + 90 < 0; dOffPose += 90)
			{
				;
			}

			heading -= dOffPose;
			int deriv = Math.abs(steerAngle);

			for (; deriv - 90 > 0; deriv -= 90)
			{
				;
			}

			// The angle, folded to at most 90, is scaled to 1024 per 180 degrees, with 204 used
			// for 0; e.g. 45 gives 256, then weight 3 gives -(14 * 256 >> 10) = -3. A hard hit
			// doubles it, and any result that is not negative becomes -1.
			if ((deriv = (deriv << 10) / 180) == 0)
			{
				deriv = 204;
			}

			if ((leftEdge - aleftComp) * speed / maxSpeed >= 1024)
			{
				hitFlags |= 2;
				deriv <<= 1;
			}
			else
			{
				hitFlags |= 1;
			}

			deriv = -1 * ((5 + 3 * (6 - weight)) * deriv
					>> 10);

			if (deriv >= 0)
			{
				deriv = -1;
			}

			if (speed != 0)
			{
				applyForce(deriv);
			}

			// A wall contact while moving ends any drift, sets the spark bit for that side and
			// brakes in proportion to speed, up to 512 at maxSpeed.
			if (speed != 0 && !frozen)
			{
				effectFlags |= 1;
				drifting = false;
				steerSide = -1;
				deceleration += 512 * speed / maxSpeed;
			}
		}

		// The right wall is handled the same way, except the force angle is taken from
		// segmentAngle - steerAngle.
		if (moveR < width >> 1)
		{
			wallSide = 1;
			x -= ((width >> 1) - moveR) * cosHeading >> 10;
			y -= ((width >> 1) - moveR) * sinHeading >> 10;
			int dOffPose = GameMath.angleDiff(heading, useTheta)
					* speed / maxSpeed / weight;

			for (; dOffPose - 90 > 0; dOffPose -= 90)
			{
				;
			}

			for (; dOffPose + 90 < 0; dOffPose += 90)
			{
				;
			}

			heading -= dOffPose;
			int deriv = Math.abs(segmentAngle - steerAngle);

			for (; deriv - 90 > 0; deriv -= 90)
			{
				;
			}

			if ((deriv = (deriv << 10) / 180) == 0)
			{
				deriv = 204;
			}

			if ((arightComp - halfRoad) * speed / maxSpeed >= 1024)
			{
				hitFlags |= 2;
				deriv <<= 1;
			}
			else
			{
				hitFlags |= 1;
			}

			deriv = -1 * ((5 + 3 * (6 - weight)) * deriv
					>> 10);

			if (deriv >= 0)
			{
				deriv = -1;
			}

			if (speed != 0)
			{
				applyForce(deriv);
			}

			if (speed != 0 && !frozen)
			{
				effectFlags |= 2;
				drifting = false;
				steerSide = -1;
				deceleration += 512 * speed / maxSpeed;
			}
		}

		if (heading < -180)
		{
			heading += 360;
		}

		if (heading > 180)
		{
			heading -= 360;
		}
	}

	public void paint(Graphics g, int nx, int ny)
	{
		if (!visible)
		{
			return;
		}

		int x1, y1;
		int x2, y2;
		int x3, y3;
		int x4, y4;
		// Corners from anchors 2..9, shifted by nx horizontally only: (x1, y1) and (x4, y4) from
		// anchors 2..5, (x2, y2) and (x3, y3) from anchors 6..9.
		x1 = screenX + nx + anchors[2];
		y1 = screenY + anchors[3];
		x4 = screenX + nx + anchors[4];
		y4 = screenY + anchors[5];
		x2 = screenX + nx + anchors[6];
		y2 = screenY + anchors[7];
		x3 = screenX + nx + anchors[8];
		y3 = screenY + anchors[9];
		// the shadow drops further below the vehicle the higher it is
		int shadowOffset = (z - groundLevel) * 200 / heightScale;
		g.setColor(2236962);
		GameMath.fillQuad(
			g,
			x2 - 4,
			y2 + shadowOffset - 4,
			x3 + 4,
			y3 + shadowOffset - 4,
			x1 - 4,
			y1 + shadowOffset + 4,
			x4 + 4,
			y4 + shadowOffset + 4);
		g.setColor(2236962);

		// Skid marks are drawn only at full steer lock while drifting, behind three of the four
		// corners.
		if (drifting && !frozen)
		{
			if (steerAngle >= steerTable[steerTable.length - 1])
			{
				GameMath.drawSkidMark(g, x1 - 3, x1, y1, x1 - 14, x1 - 8, Palette.skidColor);
				GameMath.drawSkidMark(g, x4 - 3, x4, y4, x4 - 8, x4 - 2, Palette.skidColor);
				GameMath.drawSkidMark(g, x3 - 3, x3, y3, x3 - 4, x3 + 2, Palette.skidColor);
			}
			else if (steerAngle <= steerTable[0])
			{
				GameMath.drawSkidMark(g, x1, x1 + 3, y1, x1 + 2, x1 + 8, Palette.skidColor);
				GameMath.drawSkidMark(g, x4, x4 + 3, y4, x4 + 8, x4 + 14, Palette.skidColor);
				GameMath.drawSkidMark(g, x2, x2 + 3, y2, x2 - 2, x2 + 4, Palette.skidColor);
			}
		}

		if (parts[3].counter > 0)
		{
			// With part 3's counter running, both the vehicle and that part are painted with a
			// value of 36864 / frameRate / 10 instead of 100; e.g. frameRate 20 gives 184.
			int dim0 = 36864 / RoadMap.current.frameRate / 10;
			super.paint(g, nx, 0, dim0);
			parts[3].paint(g, nx, 0, dim0);
		}
		else
		{
			super.paint(g, nx, 0, 100);
		}

		drawOverlay(g);
	}

	public boolean collectPickups()
	{
		boolean hasPickups = false;
		// The vehicle's lane interval in units shifted down by 10 bits; a pickup counts as hit
		// when the closed intervals overlap.
		int vL = laneOffset - (width >> 1) >> 10;
		int vR = laneOffset + (width >> 1) >> 10;

		for (int i = 0; i < Game.routeObjects[route].length; i++)
		{
			// Only kinds 11 to 16 and 18 are handled; other kinds and null slots are skipped.
			if (Game.routeObjects[route][i] == null || Game.routeObjects[route][i].kind < 11
					|| Game.routeObjects[route][i].kind > 16 && Game.routeObjects[route][i].kind != 18)
			{
				continue;
			}

			Pickup pk = (Pickup) Game.routeObjects[route][i];

			if (!pk.available)
			{
				continue;
			}

			int pkLane = pk.lane;

			// Side 0 pickups lie on the negative side of the lane axis; pk.size >> 11 is half the
			// size, shifted down by the same 10 bits.
			if (pk.side == 0)
			{
				pkLane = -pkLane;
			}

			int pL = pkLane - (pk.size >> 11);
			int pR = pkLane + (pk.size >> 11);

			if (pk.kind == 18)
			{
				// Kind 18 is taken once, records this vehicle as owner and applies a force of -30
				// or -60 by strength; it then skips the hasPickups flag.
				if (!pk.taken && pR >= vL && pL <= vR)
				{
					pk.taken = true;
					pk.owner = this;
					int pVal = 0;

					if (pk.strength == 0)
					{
						pVal = -30;
					}
					else if (pk.strength == 1)
					{
						pVal = -60;
					}

					applyForce(pVal);
					continue;
				}
			}
			else if (pk.kind == 11)
			{
				// Each part pickup is collected only while its part is in state -1, so a second
				// pickup of the same kind is left on the road.
				if (parts[0].state == -1 && pR >= vL && pL <= vR)
				{
					switchPart(0, 0);
					Game.updateItemSlot(0, 1);
					pk.available = false;
					Game.score += 5;
				}
			}
			else if (pk.kind == 12)
			{
				if (parts[1].state == -1 && pR >= vL && pL <= vR)
				{
					switchPart(1, 0);
					Game.updateItemSlot(1, 1);
					pk.available = false;
					Game.score += 5;
				}
			}
			else if (pk.kind == 16)
			{
				if (parts[3].state == -1 && pR >= vL && pL <= vR)
				{
					switchPart(3, 0);
					Game.updateItemSlot(3, 1);
					pk.available = false;
					Game.score += 5;
				}
			}
			else if (pk.kind == 13)
			{
				if (parts[2].state == -1 && pR >= vL && pL <= vR)
				{
					switchPart(2, 0);
					Game.updateItemSlot(2, 1);
					pk.available = false;
					Game.score += 5;
				}
			}
			else if (pk.kind == 14)
			{
				if (parts[4].state == -1 && pR >= vL && pL <= vR)
				{
					switchPart(4, 0);
					pk.available = false;
					Game.score += 5;
				}
			}
			else if (pk.kind == 15)
			{
				if (parts[5].state == -1 && pR >= vL && pL <= vR)
				{
					switchPart(5, 0);
					Game.updateItemSlot(5, 1);
					pk.available = false;
					Game.score += 5;
				}
			}

			// Set for any available pickup of a handled kind, whether or not it was collected this
			// call.
			hasPickups = true;
		}

		return hasPickups;
	}

	private int switchPart(int enabling, int newActiveState)
	{
		// Part 4 is set directly and does not replace activePart.
		if (enabling == 4)
		{
			return parts[enabling].setState(newActiveState);
		}

		// The previously active part is reset only while still in its early state (0, or 0 or 1
		// for parts 0 and 3); with activePart -1 no test matches, so parts[-1] is never read.
		if ((activePart == 4 && parts[activePart].state == 0)
				|| (activePart == 0 && parts[activePart].state <= 1)
				|| (activePart == 1 && parts[activePart].state == 0)
				|| (activePart == 2 && parts[activePart].state == 0)
				|| (activePart == 3 && parts[activePart].state <= 1)
				|| (activePart == 5 && parts[activePart].state == 0))
		{
			parts[activePart].resetIfInvalid();
		}

		activePart = enabling;
		return parts[enabling].setState(newActiveState);
	}

	public void applyForce(int pVal)
	{
		// A negative force is absorbed into part 2's charge, putting it in state 3, when part 2 is
		// armed, already in state 1 to 3, or in mode 3; any other force marks the HUD for redraw
		// and goes to the superclass.
		if ((pVal < 0 && parts[2].armed)
				|| (pVal < 0
					&& (parts[2].state == 1 || parts[2].state == 2 || parts[2].state == 3))
				|| (pVal < 0 && Game.mode == 3))
		{
			parts[2].charge += pVal;
			parts[2].setState(3);
		}
		else
		{
			Game.hudDirty = true;
			super.applyForce(pVal);
		}
	}

	public void reset()
	{
		super.reset();
		grip = baseGrip;
		stage = 1;
		steerSide = -1;
		drifting = false;
		steerTimer = 0;

		// The centre steer frame is restored only once animation and steerTable exist.
		if (animation != null && steerTable != null)
		{
			animation.setFrame(steerTable.length / 2, true);
			updateFrame();
			steerAngle = 0;
		}

		for (int i = 0; i < 7; i++)
		{
			if (parts == null || parts[i] == null)
			{
				continue;
			}

			parts[i].resetIfInvalid();
		}

		activePart = -1;
		int numGears = Balance.vehicleStats[typeIndex][0];
		// Acceleration is stat 1 times maxSpeed, divided by the stat 0 count and by 10; e.g. 8,
		// 10240 and 5 give 8 * 10240 / 5 / 10 = 1638.
		acceleration = Balance.vehicleStats[typeIndex][1] * maxSpeed / numGears / 10;
	}

	public Vehicle(int spriteDef, int level, int vehicleType)
	{
		super(7, level, 0, vehicleType);
		// Steering acceleration and lock are cut from the superclass values to a fifth and three
		// fifths.
		steerAccel /= 5;
		maxSteer = maxSteer * 3 / 5;
		grip = Balance.vehicleStats[vehicleType][9];
		baseGrip = grip;
		parts = new ChaserSprite[7];

		for (int i = 0; i < 7; i++)
		{
			if (i == 6)
			{
				parts[i] = new ChaserSprite(i, 27, this);
			}
			else
			{
				parts[i] = new ChaserSprite(i, i + 1, this);
			}

			if (i == 0)
			{
				// Part charges are difficulty-indexed base values scaled by the vehicle's stat 10
				// as a percentage; part 4 is not scaled, and parts 3 and 6 get no charge here.
				parts[i].charge = Balance.partValues[0
						+ MathUtil.difficulty] * Balance.vehicleStats[vehicleType][10] / 100;
			}
			else if (i == 1)
			{
				parts[i].charge = Balance.partValues[3
						+ MathUtil.difficulty] * Balance.vehicleStats[vehicleType][10] / 100;
			}
			else if (i == 2)
			{
				parts[i].charge = Balance.partValues[9
						+ MathUtil.difficulty] * Balance.vehicleStats[vehicleType][10] / 100;
				// Part 2 keeps its value as savedValue and starts with zero charge.
				parts[i].savedValue = parts[i].charge;
				parts[i].charge = 0;
			}
			else if (i == 5)
			{
				parts[i].charge = Balance.partValues[6
						+ MathUtil.difficulty] * Balance.vehicleStats[vehicleType][10] / 100;
			}
			else if (i == 4)
			{
				parts[i].charge = Balance.partValues[15 + MathUtil.difficulty];
			}
		}

		// Nine steer angles with 0 at the centre index 4; the frame set just after matches that
		// centre.
		steerTable = (new byte[]
		{
			-20,
			-17,
			-15,
			-5,
			0,
			5,
			15,
			17,
			20
		});
		animation.setFrame(steerTable.length / 2, true);
		updateFrame();
		visible = true;
	}
}
