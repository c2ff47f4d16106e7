/*
 * Drives the controllable actor. load fills it from an eleven-short spawn record, and each frame
 * updateMove adds velocity to position before adding acceleration to velocity. updateAI runs a
 * state machine keyed first by type (0, 1, 3 or 7, which also picks the animation set) and then by
 * state; it reads keys through GameCanvas and switches with setState or setType. syncSprites
 * handles the star and pound item keys and keeps actors[1] and actors[3] pinned to the player.
 * Positions and velocities are fixed point with 8 fractional bits, so posX >> 8 is a pixel
 * coordinate. Static state in GameBase, GameCanvas and ItemStore is read and written throughout.
 */
package main;

public final class Player extends Actor {
	/**
	 * Used only by type 0 state 15 when HP is 0: the first finished pass calls
	 * GameMode.exchange(0) and clears it, and the next calls gameOver and sets it again. It is
	 * also reset to true whenever HP is positive there.
	 */
	private boolean toggle;

	/**
	 * lastTime and currentTime hold the previous and latest isDoubleTap call times. Every caller
	 * shares them, so two taps of different keys within 300 ms also count as a double tap.
	 */
	private long lastTime;
	private long currentTime;

	public Player() {
		this.toggle = true;
		this.lastTime = 0L;
		this.currentTime = 0L;
	}

	/**
	 * Reads the eleven shorts of a spawn record starting at index: type, state, a flag bitmask,
	 * spawnParam, spawnArg, two params, x, y, triggerKind (not kept) and wait time.
	 */
	final void load(final short[] array, int index, final int slot) {
		// A fresh Mover is made on every load, so effects from an earlier spawn do not carry over.
		this.effects = new Mover();
		this.effects.reset();
		this.slot = slot;
		this.type = array[index++];
		// type indexes GameBase.anims directly, so the record's type must be a valid index there.
		this.anim = GameBase.anims[this.type];
		this.state = array[index++];
		final short bits = array[index++];
		// Bit 0 gives flags[0], the facing that setFacing(true) selects for left; bit 3 gives
		// flags[3], which both update methods require. For example, bits = 9 sets flags[0] and
		// flags[3].
		this.flags[0] = (bits & 1) != 0;
		this.flags[1] = (bits & 2) != 0;
		this.flags[2] = (bits & 4) != 0;
		this.flags[3] = (bits & 8) != 0;
		this.moveStep = (this.flags[0] ? (-this.baseStep) : this.baseStep);
		this.spawnParam = array[index++];
		this.spawnArg = array[index++];
		this.params[0] = array[index++];
		this.params[1] = array[index++];
		// Tile coordinates become fixed point here, so x = 100 is stored as 25600.
		this.posX = (array[index++] << 8);
		this.posY = (array[index++] << 8);
		// After these two reads, waitTime holds the eleventh short unshifted; the tenth is read
		// only to move index past it.
		this.waitTime = array[index++] << 8;
		this.waitTime = array[index];
		this.setState(this.state, true);
		this.topOffset = this.hitBox[1];
		this.scriptIndex = -1;
	}

	final void draw(final int cameraX, final int cameraY) {
		// Attached actors are repositioned before drawing; passing false keeps the potion keys
		// from being read on the draw path.
		this.syncSprites(false);
		if (Collider.isVisible(this)) {
			// Drops the 8 fractional bits to get pixels, then makes them relative to the camera.
			final int screenX = (this.posX >> 8) - cameraX;
			final int screenY = (this.posY >> 8) - cameraY;
			this.anim.draw(screenX, screenY + 6, this.flags[0], this.flags[1], this.frame);
			this.effects.draw(this);
		}
		// Frames only advance here during state 7; in other states the animation is stepped
		// elsewhere.
		if (GameBase.state == 7) {
			this.advanceFrame(false);
		}
	}

	/**
	 * Returns true only when motion was applied. The player is held still while the game is
	 * frozen, the flower HUD has work pending or a dialog selection is open.
	 */
	final boolean updateMove() {
		if (!this.flags[3]) {
			return false;
		}
		if (this.frame == -1) {
			return false;
		}
		if (this.paused) {
			return false;
		}
		if (!GameBase.frozen && !GameCanvas.flowerHud.hasPending && GameCanvas.dialogSelect < 0) {
			if (this.cooldown > 0) {
				--this.cooldown;
			}
			// Velocity is applied before acceleration is added, so a change in acceleration first
			// shows in position on the following frame.
			this.applyVelocity(false);
			this.velX += this.accelX;
			this.velY += this.accelY;
			return true;
		}
		return false;
	}

	final boolean updateAI() {
		if (!this.flags[3]) {
			return false;
		}
		if (this.frame == -1) {
			return false;
		}
		// The script advances even while frozen, during a dialog or when paused, since it runs
		// before those checks.
		this.updateScript();
		if (GameBase.frozen || GameCanvas.flowerHud.hasPending || GameCanvas.dialogSelect >= 0) {
			return false;
		}
		if (this.paused) {
			return false;
		}
		byType: switch (this.type) {
		case 0: {
			switch (this.state) {
			case 0: {
				if (this.tickTimer(5000)) {
					this.setState(26, true);
					break;
				}
				// States 0 and 26 share this body and differ only in how they leave: a timer here,
				// and the animation end or floorType 1 there.
				this.checkVerticalMove(1, true);
				this.snapToTile(true);
				if (!this.isAirborne()) {
					this.setState(4, true);
					this.hasHit = true;
					break;
				}
				this.handleStandKeys();
				break;
			}
			case 1:
				if (!this.tryCrossWall(19)) {
					if (!this.isAirborne()) {
						this.setState(4, true);
						this.hasHit = true;
						break;
					}
					if (!this.tryJump(2)) {
						if (GameCanvas.isDownPressed(false)) {
							this.setState(20, true);
							break;
						}
						if (!GameBase.scriptBusy) {
							if (this.flags[0] && !GameCanvas.isLeftPressed(false)) {
								this.stand();
								break;
							}
							if (!this.flags[0] && !GameCanvas.isRightPressed(false)) {
								this.stand();
								break;
							}
							// Clamps horizontal speed to 4096 either way, which is 16 pixels per
							// update in the 8-bit fixed point.
							if (this.velX >= 4096) {
								this.velX = 4096;
							}
							if (this.velX <= -4096) {
								this.velX = -4096;
							}
						}
					}
				}
				break;
			case 2:
				if (!this.tryWallJump(25) && !this.tryCrossWall(19)) {
					if (this.isAnimFinished()) {
						this.setState(this.state + 1, true);
					}
					this.tryJump(6);
				}
				break;
			case 3:
				if (!this.tryWallJump(25) && !this.tryCrossWall(19) && !this.tryDash() && !this.tryJump(6)
						&& this.isAnimFinished()) {
					this.setState(this.state + 1, true);
				}
				break;
			case 4:
				if (this.tryWallJump(25)) {
					this.lockTimer = 0;
					break;
				}
				if (this.tryCrossWall(19)) {
					this.lockTimer = 0;
					break;
				}
				if (this.tryDash()) {
					this.lockTimer = 0;
					break;
				}
				if (this.isAnimFinished()) {
					this.setState(5, true);
				}
				if (this.tryJump(6)) {
					this.lockTimer = 0;
				}
				break;
			case 5:
				// lockTimer is set to 3 or 4 by the floor double tap in handleStandKeys; state 5
				// ignores input until it reaches 0.
				if (this.lockTimer > 0) {
					--this.lockTimer;
					break;
				}
				if (!this.tryWallJump(25) && !this.tryCrossWall(19) && !this.tryDash()) {
					this.tryJump(6);
					if (this.isAirborne()) {
						this.spawnActor(this.slot, 7, 8, 2);
						this.stand();
					}
				}
				break;
			case 6:
				if (!this.tryWallJump(25) && !this.tryCrossWall(19) && !this.tryDash()) {
					if (this.isAnimFinished()) {
						this.setState(this.state + 1, true);
					}
					this.applySteering();
				}
				break;
			case 7:
				if (!this.tryWallJump(25) && !this.tryCrossWall(19) && !this.tryDash()) {
					if (this.isAnimFinished()) {
						this.setState(this.state + 1, true);
					}
					this.applySteering();
				}
				break;
			case 8:
				if (!this.tryWallJump(25) && !this.tryCrossWall(19) && !this.tryDash()) {
					this.applySteering();
					if (this.isAirborne()) {
						this.spawnActor(this.slot, 7, 8, 2);
						this.stand();
					}
				}
				break;
			case 9:
				if (this.isAnimFinished()) {
					this.stand();
				}
				break;
			case 10:
				if (this.isAnimFinished()) {
					// At the end of the animation, positive HP returns the player to standing;
					// otherwise the chain runs 11, then 13, then 14 (once isAirborne is true),
					// then 15.
					if (ItemStore.playerHp(0) > 0) {
						this.stand();
						break;
					}
					this.setState(11, true);
				}
				break;
			case 11:
				if (this.isAnimFinished()) {
					this.setState(13, true);
				}
				break;
			case 12:
				// Stays in state 12 until the side it is moving toward (velX < 0 means left) is
				// blocked or it reaches a horizontal edge.
				if (!this.isBlockedSide(this.velX < 0) && !this.isAtHorizontalEdge()) {
					break;
				}
				this.setState(13, true);
				GameCanvas.flowerHud.setFlowerPhase(6, 8);
				break;
			case 13:
				if (this.isAirborne()) {
					this.spawnActor(this.slot, 7, 8, 2);
					this.setState(14, true);
				}
				break;
			case 14:
				if (this.isAnimFinished()) {
					this.setState(15, true);
				}
				break;
			case 15:
				if (this.isAnimFinished()) {
					if (ItemStore.playerHp(0) > 0) {
						this.setState(16, true);
						this.toggle = true;
						break;
					}
					if (this.toggle) {
						GameMode.exchange(0);
						this.toggle = false;
						// Leaving by the label skips the syncSprites call after the inner switch
						// for this frame.
						break byType;
					}
					this.toggle = true;
					GameCanvas.gameOver();
				}
				break;
			case 16:
				if (this.isAnimFinished()) {
					this.stand();
				}
				break;
			case 19:
				if (this.isAnimFinished()) {
					this.setState(27, true);
				}
				break;
			case 20:
				if (!this.isAirborne()) {
					this.setState(4, true);
					this.hasHit = true;
					break;
				}
				if (this.isAnimFinished()) {
					this.stand();
					// Once standing, a successful checkVerticalMove(-2, false) puts the player
					// straight back into state 20.
					if (this.checkVerticalMove(-2, false)) {
						this.setState(20, true);
					}
				}
				break;
			case 25:
				if (this.isAnimFinished()) {
					this.setFacing(!this.flags[0]);
					this.setState(3, true);
				}
				break;
			case 26: {
				if (this.isAnimFinished()) {
					this.stand();
					break;
				}
				this.checkVerticalMove(1, true);
				this.snapToTile(true);
				if (this.floorType == 1) {
					this.setState(4, true);
					this.hasHit = true;
					break;
				}
				this.handleStandKeys();
				break;
			}
			case 27:
				if (!this.tryWallJump(25) && this.isAnimFinished()) {
					this.setState(8, true);
				}
				break;
			case 29:
			case 33:
				if (this.isAnimFinished()) {
					this.setType(1, 20);
				}
				break;
			case 31:
				if (this.isAnimFinished()) {
					this.setState(32, true);
				}
				break;
			default:
				break;
			}
			this.syncSprites(true);
			break;
		}
		case 1: {
			switch (this.state) {
			case 0:
				// A fire press at any time during the animation is latched. When it finishes, the
				// chain goes on only if ItemStore.hitFlag is also set; the chain is 0, 4, 5, 6 and
				// 7, so state 0 skips to 4. Both flags are cleared each time an animation ends.
				if (GameCanvas.isFirePressed(false)) {
					this.pressHeld = true;
				}
				if (this.isAnimFinished()) {
					if (this.pressHeld && ItemStore.hitFlag) {
						this.setState(4, true);
					} else {
						this.stand();
					}
					this.pressHeld = false;
					ItemStore.hitFlag = false;
				}
				break;
			case 4:
			case 5:
				if (GameCanvas.isFirePressed(false)) {
					this.pressHeld = true;
				}
				if (this.isAnimFinished()) {
					if (this.pressHeld && ItemStore.hitFlag) {
						this.setState(this.state + 1, true);
					} else {
						this.stand();
					}
					this.pressHeld = false;
					ItemStore.hitFlag = false;
				}
				break;
			case 6:
				if (GameCanvas.isFirePressed(false)) {
					this.pressHeld = true;
				}
				if (this.isAnimFinished()) {
					if (this.pressHeld && ItemStore.hitFlag) {
						this.setState(7, true);
					} else {
						this.stand();
					}
					this.pressHeld = false;
					ItemStore.hitFlag = false;
				}
				break;
			case 7:
				if (this.isAnimFinished()) {
					this.stand();
				}
				break;
			default:
				break;
			}
			this.syncSprites(true);
			break;
		}
		case 3: {
			switch (this.state) {
			case 0:
				if (this.isAnimFinished()) {
					// The ending depends on the floor: floorType 1 leads to type 0 state 8,
					// anything else to type 0 state 1.
					if (this.floorType != 1) {
						this.setType(0, 1);
						break;
					}
					this.setType(0, 8);
				}
				break;
			case 1:
				if (this.isAnimFinished()) {
					this.stand();
				}
				break;
			case 2:
				if (this.isAnimFinished()) {
					this.spawnHidden(this.slot, 1, 9, 0);
					ItemStore.setEffectLevel(50);
					this.stand();
				}
				break;
			default:
				break;
			}
			this.syncSprites(true);
			break;
		}
		case 7: {
			switch (this.state) {
			case 0:
				if (this.isLastFrame(5)) {
					GameCanvas.flowerHud.setFlowerPhase(6, 8);
				}
				if (this.isAnimFinished()) {
					this.stand();
				}
				break;
			case 1:
				if (this.isLastFrame(12) || this.isLastFrame(16) || this.isLastFrame(5)) {
					GameCanvas.flowerHud.setFlowerPhase(6, 8);
				}
				if (this.isAnimFinished()) {
					this.stand();
				}
				break;
			case 2:
				if (this.isAnimFinished()) {
					if (!GameBase.actors[1].flags[3]) {
						this.setState(3, true);
					} else {
						this.setState(4, true);
						final FlowerHudPanel menu = GameCanvas.flowerHud;
						// Lays out a 6 by 28 grid, trying two particles per cell, for up to 336.
						// Row 0, col 0 gives kind 1 at (-1440, 740) and kind 2 at (0, 350). Row 1
						// shifts x by (15 << 4) = 240 and y by (15 << 3) = 120. When no slot is
						// free, the inner loop ends without writing, so the particle is dropped.
						for (int row = 0; row < 6; row++) {
							for (int col = 0; col < 28; col++) {
								// each particle takes the first free slot
								for (int k = 0; k < menu.flowerSlots.length; k++) {
									if (menu.flowerSlots[k][0] != 0) {
										continue;
									}
									menu.flowerSlots[k][0] = 1;
									menu.flowerSlots[k][1] = (short) (col * 60 - 1440 + (row * 15 << 4));
									menu.flowerSlots[k][2] = (short) (740 - col * 15 - (row * 15 << 3));
									menu.flowerSlots[k][3] = (short) Engine.KeyInput.nextInt(3);
									break;
								}
								for (int k = 0; k < menu.flowerSlots.length; k++) {
									if (menu.flowerSlots[k][0] != 0) {
										continue;
									}
									menu.flowerSlots[k][0] = 2;
									menu.flowerSlots[k][1] = (short) (col * 60 - (row * 15 << 4));
									menu.flowerSlots[k][2] = (short) (350 + col * 15 - (row * 15 << 3));
									menu.flowerSlots[k][3] = (short) Engine.KeyInput.nextInt(3);
									break;
								}
							}
						}
					}
					this.tickTimer(0);
				}
				break;
			case 3:
				if (this.tickTimer(3000)) {
					this.stand();
				}
				break;
			case 4: {
				// subState cycles 0 to 15, so one row of 28 particle pairs is added every 16
				// frames until the timer ends the state.
				if (this.subState == 15) {
					final FlowerHudPanel menu = GameCanvas.flowerHud;
					for (int col = 0; col < 28; col++) {
						// each particle takes the first free slot
						for (int k = 0; k < menu.flowerSlots.length; k++) {
							if (menu.flowerSlots[k][0] != 0) {
								continue;
							}
							menu.flowerSlots[k][0] = 1;
							menu.flowerSlots[k][1] = (short) (col * 60 - 1440);
							menu.flowerSlots[k][2] = (short) (740 - col * 15);
							menu.flowerSlots[k][3] = (short) Engine.KeyInput.nextInt(3);
							break;
						}
						for (int k = 0; k < menu.flowerSlots.length; k++) {
							if (menu.flowerSlots[k][0] != 0) {
								continue;
							}
							menu.flowerSlots[k][0] = 2;
							menu.flowerSlots[k][1] = (short) (col * 60);
							menu.flowerSlots[k][2] = (short) (350 + col * 15);
							menu.flowerSlots[k][3] = (short) Engine.KeyInput.nextInt(3);
							break;
						}
					}
				}
				++this.subState;
				if (this.subState > 15) {
					this.subState = 0;
				}
				if (this.tickTimer(3000)) {
					this.stand();
				}
				break;
			}
			default:
				break;
			}
			// Unlike the other types, type 7 skips syncSprites, so potion keys are not read and
			// attached actors are not moved during it.
			break;
		}
		default:
			break;
		}
		return true;
	}

	private void syncSprites(final boolean usePotions) {
		if (usePotions) {
			int oldMp;
			int mpGain;
			int oldHp;
			int hpGain;
			if (GameCanvas.isStarPressed(true)) {
				oldMp = ItemStore.playerMp(0);
				// The shown gain is the difference in MP before and after use, not a fixed amount:
				// MP going from 30 to 50 shows 20.
				if (ItemStore.useItem(0, 25)) {
					mpGain = ItemStore.playerMp(0) - oldMp;
					this.effects.showHeal(this, mpGain);
				}
			}
			if (GameCanvas.isPoundPressed(true)) {
				oldHp = ItemStore.playerHp(0);
				if (ItemStore.useItem(0, 24)) {
					hpGain = ItemStore.playerHp(0) - oldHp;
					this.effects.showHeal(this, hpGain);
				}
			}
		}
		// actors[3] follows only while it is active and its slot matches this player. It sits at
		// the top of the hit box, with hitBox[1] converted to fixed point.
		if (GameBase.actors[3].flags[3] && GameBase.actors[3].slot == this.slot) {
			GameBase.actors[3].posX = this.posX;
			GameBase.actors[3].posY = this.posY + (this.hitBox[1] << 8);
		}
		if (GameBase.actors[1].flags[3]) {
			if (this.type == 0) {
				if (this.state == 19) {
					GameBase.actors[1].posX = this.posX;
					// Fixed-point offsets: 11264 is 44 px and 6144 is 24 px below the player.
					GameBase.actors[1].posY = this.posY + 11264;
					return;
				}
				if (this.state == 20) {
					GameBase.actors[1].posX = this.posX;
					GameBase.actors[1].posY = this.posY + 6144;
					return;
				}
			} else if (this.type == 1 && this.state == 19) {
				// Frames are tested from 6 down to 3, which lift actors[1] by 12, 28, 32 and 35
				// px; any other frame or state falls through to the player's own position.
				if (this.isLastFrame(6)) {
					GameBase.actors[1].posX = this.posX;
					GameBase.actors[1].posY = this.posY - 3072;
					return;
				}
				if (this.isLastFrame(5)) {
					GameBase.actors[1].posX = this.posX;
					GameBase.actors[1].posY = this.posY - 7168;
					return;
				}
				if (this.isLastFrame(4)) {
					GameBase.actors[1].posX = this.posX;
					GameBase.actors[1].posY = this.posY - 8192;
					return;
				}
				if (this.isLastFrame(3)) {
					GameBase.actors[1].posX = this.posX;
					GameBase.actors[1].posY = this.posY - 8960;
					return;
				}
			}
			GameBase.actors[1].posX = this.posX;
			GameBase.actors[1].posY = this.posY;
		}
	}

	private boolean tryWallJump(final int jumpState) {
		int jump;
		// Facing left needs a true checkHorizontalMove(-1, true) with the hit box's left edge
		// right of pixel 0. Facing right needs a true +1 check with the right edge short of the
		// map's last column. Either case also needs a fresh up press.
		if (((this.checkHorizontalMove(-1, true) && (this.posX >> 8) + this.updateHitBox(false)[0] > 0 && this.flags[0])
				|| (this.checkHorizontalMove(1, true)
						&& (this.posX >> 8) + this.updateHitBox(false)[2] < Engine.Screen.getMapWidth() - 1 && !this.flags[0]))
				&& GameCanvas.isUpPressed(true)) {
			jump = 1;
		} else {
			jump = 0;
		}
		if (jump != 0) {
			this.setState(jumpState, true);
			this.hasHit = false;
			this.lockTimer = 0;
			return true;
		}
		return false;
	}

	private boolean tryCrossWall(final int climbState) {
		int crossed;
		// Runs only when the wall on the facing side has type 3.
		if ((this.wallLeftType != 3 && this.flags[0]) || (this.wallRightType != 3 && !this.flags[0])) {
			crossed = 0;
		} else {
			// The probe column lies tileWidth - 1 beyond the facing edge of the hit box. With
			// 16-pixel tiles, x = 100 and hitBox[0] = -8 facing left, it is (100 - 8 - 15) / 16 =
			// 4, and edgeCol is 5.
			final int col = ((this.posX >> 8) + (this.flags[0] ? (this.hitBox[0] - (Engine.Screen.tileWidth() - 1))
					: (this.hitBox[2] + (Engine.Screen.tileWidth() - 1)))) / Engine.Screen.tileWidth();
			final int edgeCol = col + (this.flags[0] ? 1 : -1);
			final int bottomRow = ((this.posY >> 8) + this.hitBox[3]) / Engine.Screen.tileHeight();
			final int topRow;
			// The scan starts as far above topRow as the body is tall: topRow 5 and bottomRow 7
			// scan rows 3 to 7.
			final int firstRow = (topRow = ((this.posY >> 8) + this.hitBox[1]) / Engine.Screen.tileHeight()) - (bottomRow - topRow);
			crossed = 0;
			for (int i = firstRow; i <= bottomRow; ++i) {
				// A type 3 tile in edgeCol, the column of the facing edge, blocks the climb: the player
				// is placed half in it.
				if (Engine.Screen.tileAt(edgeCol, i) == 3) {
					crossed = 0;
					break;
				}
				if (Engine.Screen.tileAt(col, i) == 3) {
					// Only the first type 3 tile in col counts, and only if it lies in rows topRow
					// to bottomRow - 1. A hit above the body or at its bottom row fails the climb.
					if (i < bottomRow && i >= topRow) {
						if (this.flags[0]) {
							this.posX = (col + 1) * Engine.Screen.tileWidth() << 8;
						} else {
							// Because shift binds looser than minus, this is (col * tileWidth - 1)
							// << 8: one pixel left of the tile column. Facing left snaps to the
							// start of the column after the wall.
							this.posX = col * Engine.Screen.tileWidth() - 1 << 8;
						}
						this.posY = i * Engine.Screen.tileHeight() - 1 << 8;
						GameCanvas.flowerHud.showDamage(-1, -1);
						crossed = 1;
						break;
					}
					crossed = 0;
					break;
				}
			}
		}
		if (crossed != 0) {
			this.setType(0, climbState);
			this.hasHit = false;
			this.lockTimer = 0;
			return true;
		}
		return false;
	}

	/**
	 * Clears hasHit and restarts the timer before returning to type 0 state 0, so the next state
	 * starts from a clean timer.
	 */
	private void stand() {
		this.hasHit = false;
		this.tickTimer(0);
		this.setType(0, 0);
	}

	/**
	 * Keys are tried in a fixed priority and the first match returns. The order is jump, num0 with
	 * at least 50 energy, num7, num9, held down, floor double tap, and left and right. Fire and
	 * tryDash are tried last, and fire does not return.
	 */
	private void handleStandKeys() {
		if (this.tryJump(2)) {
			return;
		}
		if (GameCanvas.isNum0Pressed(true) && ItemStore.energy(0) >= 50) {
			ItemStore.setEffectEnabled(true);
			this.setType(3, 2);
			return;
		}
		if (GameCanvas.isNum7Pressed(true) && ItemStore.canUse(0, 1)) {
			ItemStore.use(0, 1);
			if (!GameBase.actors[1].flags[3]) {
				this.setType(7, 0);
			} else {
				this.setType(7, 1);
			}
			this.tickTimer(0);
			return;
		}
		if (GameCanvas.isNum9Pressed(true) && ItemStore.canUse(0, 0)) {
			ItemStore.use(0, 0);
			this.setType(7, 2);
			this.tickTimer(0);
			return;
		}
		if (GameCanvas.isDownPressed(false)) {
			// The post-increment test passes on the third consecutive frame with down held (counts
			// 0, 1, 2); releasing down resets the count.
			if (this.idleCount++ > 1) {
				this.setState(20, true);
				this.idleCount = 0;
				return;
			}
		} else if (this.idleCount != 0) {
			this.idleCount = 0;
		}
		if ((this.floorType == 4 || this.floorType == 7 || this.floorType == 8) && GameCanvas.isDownPressed(true)
				&& this.isDoubleTap()) {
			this.lockTimer = 3;
			if (this.floorType == 7 || this.floorType == 8) {
				this.lockTimer = 4;
			}
			this.setState(4, true);
			this.hasHit = true;
			return;
		}
		if (GameCanvas.isLeftPressed(false)) {
			// Left and right share subState, which type 7 state 4 also uses as its frame counter.
			// Holding a side key on its third consecutive frame enters state 1; earlier frames
			// only turn the player. Releasing it resets the count only when already facing that
			// way.
			if (this.subState++ > 1) {
				this.setState(1, true);
				this.subState = 0;
				return;
			}
			this.setFacing(true);
		} else if (this.flags[0]) {
			this.subState = 0;
		}
		if (GameCanvas.isRightPressed(false)) {
			if (this.subState++ > 1) {
				this.setState(1, true);
				this.subState = 0;
				return;
			}
			this.setFacing(false);
		} else if (!this.flags[0]) {
			this.subState = 0;
		}
		if (GameCanvas.isFirePressed(true)) {
			this.setType(1, 0);
			// With actors[1] active, starting an attack also spawns a hidden actor.
			if (GameBase.actors[1].flags[3]) {
				this.spawnHidden(this.slot, 2, 2, 0);
			}
			this.pressHeld = false;
		}
		this.tryDash();
	}

	private boolean tryDash() {
		// The double-tap test runs only on a fresh press. The key that completes it sets the
		// facing before entering type 3 state 0, with a spawn argument of 1.
		if (GameCanvas.isLeftPressed(true) && this.isDoubleTap()) {
			this.hasHit = false;
			this.lockTimer = 0;
			this.setFacing(true);
			this.setType(3, 0);
			this.spawnActor(this.slot, 7, 8, 1);
			return true;
		}
		if (GameCanvas.isRightPressed(true) && this.isDoubleTap()) {
			this.hasHit = false;
			this.lockTimer = 0;
			this.setFacing(false);
			this.setType(3, 0);
			this.spawnActor(this.slot, 7, 8, 1);
			return true;
		}
		return false;
	}

	// true when this call comes within 300 ms of the previous one
	private boolean isDoubleTap() {
		this.lastTime = this.currentTime;
		this.currentTime = System.currentTimeMillis();
		// currentTime starts at 0, so the first call compares against 0.
		return this.currentTime - this.lastTime <= 300L;
	}

	/**
	 * Up enters jumpState keeping horizontal momentum, while the two side keys face the player and
	 * drop it; jumpState 6 also spawns the effect actor.
	 */
	private boolean tryJump(final int jumpState) {
		if (GameCanvas.isUpPressed(true)) {
			// hasHit decides steering: when set, applySteering overwrites velX each frame, and
			// when cleared it leaves velX alone. Up sets it, and the two side keys clear it.
			this.hasHit = true;
			this.setState(jumpState, true);
			if (jumpState == 6) {
				this.spawnActor(this.slot, 7, 8, 0);
			}
			return true;
		}
		if (GameCanvas.isNum1Pressed(true)) {
			this.hasHit = false;
			this.setFacing(true);
			this.setState(jumpState, true);
			if (jumpState == 6) {
				this.spawnActor(this.slot, 7, 8, 0);
			}
			return true;
		}
		if (GameCanvas.isNum3Pressed(true)) {
			this.hasHit = false;
			this.setFacing(false);
			this.setState(jumpState, true);
			if (jumpState == 6) {
				this.spawnActor(this.slot, 7, 8, 0);
			}
			return true;
		}
		// With no jump key and hasHit set, horizontal speed drops to 0. For jumpState 6, steering
		// then runs on top of that.
		if (this.hasHit) {
			this.velX = 0;
		}
		if (jumpState == 6) {
			this.applySteering();
		}
		return false;
	}

	private void applySteering() {
		if (GameCanvas.isLeftPressed(false)) {
			this.setFacing(true);
		} else if (GameCanvas.isRightPressed(false)) {
			this.setFacing(false);
		}
		// 1536 is 6 px per update. Holding the key for the current facing keeps that speed;
		// anything else stops horizontal motion.
		if (this.hasHit) {
			if (this.flags[0]) {
				if (GameCanvas.isLeftPressed(false)) {
					this.velX = -1536;
					return;
				}
				this.velX = 0;
				return;
			} else {
				if (GameCanvas.isRightPressed(false)) {
					this.velX = 1536;
					return;
				}
				this.velX = 0;
			}
		}
	}
}
