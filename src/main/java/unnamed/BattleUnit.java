/*
 * Runs one battle unit on an 11×13 tile board, either an ally or an enemy. Positions are in
 * pixels, and a unit's tile is posX >> 5, posY >> 5. update() drives a per-unit state machine:
 * CHARGING counts up to the unit's charge time, then hands control to the player (allies) or to
 * chooseAction (enemies). Enemy AI picks candidate tiles around allies, fills buildOccupancy, asks
 * PathFinder.findPath for a route and turns it into per-tick steps with followPath before WALKING.
 * ATTACK and MAGIC resolve damage through takeDamage, and every action ends in resetState. Units
 * share the static BattleScene.units vector and the player's stats array.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.evvonix.action.SpriteAnimation;
import com.evvonix.rpg.Monster;

public final class BattleUnit {
	static PathFinder pathFinder = new PathFinder();
	/**
	 * Offset tables are indexed by direction: 0 is up (y−1), 1 is down, 2 is left and 3 is right.
	 * The other tables list tiles further out around a target for tryDirections.
	 */
	static int[] adjacentDx = new int[] { 0, -1, 0, 1 };
	static int[] adjacentDy = new int[] { -1, 0, 1, 0 };
	static int[] diagonalDx = new int[] { -1, 1, -1, 1 };
	static int[] diagonalDy = new int[] { -1, -1, 1, 1 };
	static int[] twoStepDx = new int[] { 0, 2, 0, -2 };
	static int[] twoStepDy = new int[] { -2, 0, 2, 0 };
	/**
	 * Twelve tiles on the border of the 5×5 square around a tile, leaving out the four straight
	 * two-step tiles that twoStepDx/twoStepDy cover.
	 */
	static int[] ringDx = new int[] { -2, -1, 1, 2, -2, 2, -2, 2, -2, -1, 1,
		2 };
	static int[] ringDy = new int[] { -2, -2, -2, -2, -1, -1, 1, 1, 2, 2, 2,
		2 };
	static int[] threeStepDx = new int[] { 0, 3, 0, -3 };
	static int[] threeStepDy = new int[] { -3, 0, 3, 0 };
	/**
	 * Values of state. render and update switch on them, and sprite frame rows follow: direction
	 * 0–3 for walking, direction + 4 for attacking, 8 for falling.
	 */
	static final int CHARGING = 0;
	static final int WALKING = 1;
	static final int ATTACK = 2;
	static final int MAGIC = 3;
	static final int ENEMY_TURN = 4;
	static final int FALLING = 5;
	/**
	 * Tile of the ally this enemy last planned a path toward in tryDirections, paired with
	 * pathLimit.
	 */
	int gridX;
	int gridY;
	/**
	 * Turn ends left for an ally helper (type > 0) before resetState removes it.
	 */
	int lives;
	/**
	 * Sub-steps per tile when walking. Each update moves 32 / speed pixels, so the default 4 means
	 * 8 pixels per tick.
	 */
	int speed;
	boolean isAlly;
	boolean isRanged;
	int range;
	int direction;
	/**
	 * Pixel position on the board. BattleScene.pixelOffsetX/Y is added only when drawing.
	 */
	int posX;
	int posY;
	int hp;
	int maxHp;
	int blowDamage;
	int defense;
	int attackPower;
	/**
	 * Destination tile claimed while walking, or −1 when none. Other units treat it as occupied so
	 * two enemies don't plan onto the same tile.
	 */
	int reservedX;
	int reservedY;
	SpriteAnimation sprite;
	SpriteAnimation altSprite;
	SpriteAnimation effectSprite;
	int state;
	/**
	 * Charge counter compared against chargeTime (allies) or chargeTimes[type] (enemies).
	 */
	int progress;
	int moveBudget;
	/**
	 * One direction per sub-step, speed entries per tile, consumed by update in WALKING.
	 */
	int[] pathSteps;
	int stepIndex;
	BattleUnit target;
	int startGridX;
	int startGridY;
	int goalX;
	int goalY;
	/**
	 * Pathfinding inputs that are set on this unit before each PathFinder.findPath(this) call,
	 * together with startGridX/Y and goalX/Y.
	 */
	int[][] occupancy;
	/**
	 * Tier used for the last planned approach. Reset to 100 after a melee attack from
	 * chooseAction.
	 */
	int pathLimit;
	int magicX;
	int magicY;
	int targetPixelX;
	int targetPixelY;
	int barOffset;
	/**
	 * Per-type tables indexed by enemy type 0–19, giving charge time, gold, experience and
	 * health-bar height above the feet.
	 */
	static byte[] chargeTimes = new byte[] { 5, 5, 5, 5, 4, 4, 4, 3, 4, 6, 4, 4,
		4, 6, 4, 6, 6, 6, 7, 4 };
	static byte[] goldRewards = new byte[] { 2, 3, 5, 7, 7, 7, 8, 0, 9, 15, 17,
		17, 18, 20, 0, 23, 25, 25, 27, 0 };
	static int[] expRewards = new int[] { 10, 20, 30, 40, 50, 70, 90, 120, 160,
		180, 190, 200, 210, 220, 230, 240, 250, 260, 270, 300 };
	int chargeTime;
	int type;
	static byte[] barOffsets =
		new byte[] { 20, 21, 28, 43, 23, 37, 21, 34, 20, 33, 40, 33, 33, 43, 31, 43, 28, 48, 38, 34 };
	boolean hitFlash;
	int lastMenuIndex;
	boolean magicHoming;
	public String label;
	public int lastDirection;
	int idleTicks;
	boolean idle;
	int magicId;
	int magicDirection;
	boolean magicImpacted;

	/**
	 * posX, isAlly and barOffset are still at their defaults here. The check therefore always
	 * passes, and every unit records barOffset and type from unitType; setMoveBudget runs before
	 * type is set.
	 */
	public BattleUnit(int unitType) {
		this.gridX = -1;
		this.gridY = -1;
		this.lives = 6;
		this.speed = 4;
		this.reservedX = -1;
		this.reservedY = -1;
		this.state = 0;
		this.progress = 0;
		this.moveBudget = 100;
		this.pathSteps = null;
		this.stepIndex = 0;
		this.pathLimit = 10;
		this.hitFlash = false;
		this.lastMenuIndex = 0;
		this.magicHoming = true;
		this.idle = true;
		this.magicId = 0;
		this.magicImpacted = false;
		this.setMoveBudget();
		if (this.barOffset == 0) {
			if (!this.isAlly) {
				this.barOffset = barOffsets[unitType];
				this.type = unitType;
			}
		}
	}

	/**
	 * Draws the sprite for the current state, then the health bar and, while charging, the charge
	 * bar, all relative to the unit's pixel position plus the scene's scroll offset.
	 */
	public final void render(Graphics g) {
		int x = this.posX + BattleScene.pixelOffsetX;
		int y = this.posY + BattleScene.pixelOffsetY + 16;
		// shake the unit in the direction it was hit from
		if (this.hitFlash && !this.isAlly) {
			// hitFlash is set by takeDamage and cleared here, so the offset from
			// Collision.randomInt(1, 4) lasts a single frame.
			if (this.lastDirection == 0)
				y -= Collision.randomInt(1, 4);
			else if (this.lastDirection == 1)
				y += Collision.randomInt(1, 4);
			else if (this.lastDirection == 2)
				x -= Collision.randomInt(1, 4);
			else if (this.lastDirection == 3)
				x += Collision.randomInt(1, 4);
			this.hitFlash = false;
		}
		switch (this.state) {
		case CHARGING:
		case ENEMY_TURN:
			this.sprite.paintFrame(this.direction, g, x, y);
			if (this.label != null) {
				g.setColor(0xffffff);
				g.drawString(this.label, x, y - this.barOffset - 2, Graphics.HCENTER | Graphics.BASELINE);
			}
			break;

		case WALKING:
			this.sprite.paintFrame(this.direction, g, x, y);
			break;

		case ATTACK:
			if (this.isAlly && this.type == 0) {
				this.altSprite.paintFrame(this.direction, g, x, y);
			} else {
				// Attack frames sit four rows after the walking frames. The player ally (type 0)
				// instead uses its separate altSprite.
				this.sprite.paintFrame(this.direction + 4, g, x, y);
			}
			break;
		case MAGIC:
			this.sprite.paintFrame(this.direction, g, x, y);
			int x2 = this.magicX + BattleScene.pixelOffsetX;
			int y2 = this.magicY + BattleScene.pixelOffsetY;
			// Horizontal effects (directions 2 and 3) are drawn 16 pixels higher.
			if (this.magicDirection > 1) {
				y2 -= 16;
			}
			this.effectSprite.paintFrame(this.magicDirection, g, x2, y2);
			break;
		case BattleUnit.FALLING:
			this.sprite.paintFrame(8, g, x, y);
			break;
		}

		// No bars are drawn during an attack. The clip is reset to the full screen before the bars
		// are drawn.
		if (this.state != ATTACK) {
			g.setClip(0, 0, RpgCanvas.instance.screenWidth, RpgCanvas.instance.screenHeight);
			// The bar is 20 pixels at full health. For example, hp 30 of maxHp 60 gives a 10-pixel
			// fill.
			int length = 20 * this.hp / this.maxHp;
			if (this.isAlly) {
				g.setColor(0xffea06);
				g.drawRect(x - 10, y - this.barOffset, 21,
					2 + 1);
				g.setColor(0xff0000);
				g.fillRect(x - 10 + 1, y - this.barOffset + 1, length, 2);

				// The player ally also gets a second, blue bar 5 pixels higher, filled from player
				// stats[4] over stats[5].
				if (this.type == 0) {
					g.setColor(0xffea06);
					g.drawRect(x - 10, y - this.barOffset - 5, 21, 2 + 1);
					length = 20 * RpgCanvas.player.stats[4] / RpgCanvas.player.stats[5];
					g.setColor(0xff);
					g.fillRect(x - 10 + 1, y - this.barOffset + 1 - 5, length, 2);
				}

			} else {
				g.setColor(0xffffff);
				g.drawRect(x - 10, y - this.barOffset, 21,
					2 + 1);
				g.setColor(0x00ff00);
				g.fillRect(x - 10 + 1, y - this.barOffset + 1, length, 2);
			}

			if (this.state == CHARGING) {
				try {
					g.setColor(0xffffff);
					g.drawRect(x + 15, y - 20, 3, 20);
					// The bar grows upward from y. For example, progress 2 of charge time 5 gives
					// 20 * 2 / 5 = 8 pixels.
					int toRender = 20 * this.progress / (this.isAlly ? this.chargeTime : chargeTimes[this.type]);
					g.setColor(0x0000ff);
					g.fillRect(x + 15 + 1, y - toRender, 2, toRender);
				} catch (final Exception ex) {
					// the charge bar is skipped when it cannot be computed
				}
			}
		}

	}

	/**
	 * Starts a spell toward tile (pixelX, pixelY); despite their names, these are tile
	 * coordinates. It loads the effect sprite, sets the damage, the move mode and the cost to the
	 * player's stats[4], and switches to MAGIC so update and updateMagic carry it out.
	 */
	public final void castMagic(int magicType, int pixelX, int pixelY) {
		this.magicImpacted = false;
		this.magicDirection = this.direction;
		this.magicId = magicType;
		this.magicX = this.posX;
		this.magicY = this.posY;
		// centre of the target tile in pixels
		this.targetPixelX = (pixelX << 5) + 16;
		// For example, tile (3, 5) gives the target centre (112, 176).
		this.targetPixelY = (pixelY << 5) + 16;
		int fxIndex = 0;
		// Several spell ids share one effect file, /magic/<fxIndex>.bin. Unlisted ids use their
		// own number.
		switch (magicType) {
		case 0:
		case 8:
			fxIndex = 0;
			break;
		case 1:
		case 7:
			fxIndex = 1;
			break;
		case 3:
		case 9:
			fxIndex = 3;
			break;
		case 4:
		case 6:
		case 10:
			fxIndex = 4;
			break;
		default:
			fxIndex = magicType;
			break;
		}
		// Evicts the previous effect's image from the shared cache before loading the new one.
		if (this.effectSprite != null)
			SpriteAnimation.imageCache.remove(this.effectSprite.path);
		this.effectSprite =
			new SpriteAnimation((new StringBuffer("/magic/")).append(fxIndex).append(".bin").toString());
		this.state = MAGIC;
		if (magicType == 0) {
			// Spell 0 deals 120% of attackPower; for example, 25 gives 30. Spells 4, 5, 6 and 8
			// keep the blowDamage that advance set just before.
			this.blowDamage = this.attackPower * 12 / 10;
			RpgCanvas.player.stats[4] -= 20;
			this.magicHoming = true;
		} else if (magicType == 1) {
			this.magicX = this.targetPixelX;
			this.magicY = this.targetPixelY;
			this.magicDirection = 0;
			this.blowDamage = this.attackPower * 3 / 2;
			RpgCanvas.player.stats[4] -= 30;
			this.magicHoming = false;
		} else if (magicType == 2) {
			this.blowDamage = this.attackPower;
			RpgCanvas.player.stats[4] -= 40;
			this.magicHoming = false;
			this.magicDirection = 0;
		} else if (magicType == 3) {
			this.blowDamage = 0;
			RpgCanvas.player.stats[4] -= 60;
			this.magicHoming = false;
			this.magicDirection = 0;
		} else if (magicType == 4 || magicType == 5 || magicType == 6
			|| magicType == 8) {
			this.magicHoming = true;
		} else if (magicType == 7) {
			// Spells 1 and 7 appear directly on the target tile instead of travelling from the
			// caster.
			this.magicX = this.targetPixelX;
			this.magicY = this.targetPixelY;
			this.magicHoming = false;
			this.magicDirection = 0;
		} else if (magicType == 9) {
			this.blowDamage = 0;
			this.magicHoming = false;
			this.magicDirection = 0;
		}
		// Keeps the player's stats[4] from going negative after a cost larger than what is left.
		if (RpgCanvas.player.stats[4] < 0)
			RpgCanvas.player.stats[4] = 0;
	}

	/**
	 * Advances one tick: the idle charge counter first, then the behaviour of the current state.
	 */
	public final void update() {
		// idleTicks is compared before it is incremented, so progress goes up on every 12th idle
		// tick (0 through 11), then the counter restarts at 0.
		if (this.idle && this.idleTicks++ > 10) {
			progress++;
			idleTicks = 0;
		}
		switch (state) {
		case CHARGING:
			// Once charged, idle is cleared so progress stops counting while the unit acts.
			if (progress >= (isAlly ? chargeTime : chargeTimes[type])) {
				setMoveBudget();
				this.idle = false;
				if (isAlly) {
					BattleScene.activeUnit = this;
					BattleScene.instance.menuIndex = lastMenuIndex;
					// Puts the scene cursor on the ally's own tile and restores the menu entry it
					// used last.
					BattleScene.cursorX = posX >> 5;
					BattleScene.cursorY = posY >> 5;
					BattleScene.state = 0;
					BattleScene.instance.centerCamera();

					if (this.type == 0) {
						RpgCanvas.player.updateEquipWear();
						return;
					}
				} else {
					chooseAction();
					return;
				}
			}
			break;

		case WALKING:
			// Consumes one sub-step and moves 32 / speed pixels. With speed 4, a tile takes four
			// ticks.
			direction = pathSteps[stepIndex++];
			sprite.updateFrame(direction, -1);
			if (direction == 0)
				posY -= 32 / speed;
			else if (direction == 1)
				posY += 32 / speed;
			else if (direction == 2)
				posX -= 32 / speed;
			else if (direction == 3)
				posX += 32 / speed;

			// After the last sub-step, moveBudget has already been reduced by followPath. Any
			// budget left lets the unit attack a target it now stands next to.
			if (stepIndex == this.pathSteps.length)
				if (moveBudget > 0 && findAdjacentTarget()) {
					advance();
				} else {
					resetState(direction);
				}
			break;

		case ATTACK:
			boolean finishedAttack = false;
			if (this.isAlly && type == 0) {
				this.altSprite.updateFrame(direction, 1);
				if (altSprite.isFrameDone(direction))
					finishedAttack = true;
			} else {
				sprite.updateFrame(direction + 4, 1);
				if (sprite.isFrameDone(direction + 4))
					finishedAttack = true;
			}
			// Damage is applied only after the attack animation finishes. resetState runs first,
			// so this unit is back in CHARGING when the target reacts.
			if (finishedAttack) {
				resetState(direction);
				if (target != null) {
					target.takeDamage(blowDamage);
					target.lastDirection = direction;
				}
			}
			break;
		case MAGIC:
			// Before impact, updateMagic decides the outcome. After impact, the unit just waits
			// for the effect animation to end.
			effectSprite.updateFrame(magicDirection, 1);
			if (!magicImpacted) {
				if (magicHoming) {
					if (magicDirection == 0)
						magicY -= 8;
					else if (magicDirection == 1)
						magicY += 8;
					else if (magicDirection == 2)
						magicX -= 8;
					else if (magicDirection == 3)
						magicX += 8;
					// 352 and 416 are the board size in pixels (11 × 32 and 13 × 32). A moving
					// effect that leaves it ends the spell with no hit.
					if (magicX < 0 || magicY < 0 || magicX > 352
						|| magicY > 416) {
						resetState(direction);
						SpriteAnimation.imageCache.remove(this.effectSprite.path);
						this.effectSprite = null;
						System.gc();
						return;
					}
				}
				updateMagic();
			} else if (effectSprite.isFrameDone(magicDirection)) {
				resetState(this.direction);
				SpriteAnimation.imageCache.remove(this.effectSprite.path);
				this.effectSprite = null;
				System.gc();
			}
			break;
		// When the falling animation ends, the enemy is counted, Monster.saveData at its type is
		// incremented, and the unit is removed from the scene.
		case BattleUnit.FALLING:
			sprite.updateFrame(8, 2);
			if (sprite.isFrameDone(8)) {
				BattleScene.enemiesLeft--;
				Monster.saveData[type]++;
				BattleScene.instance.checkDefeat();
				BattleScene.units.removeElement(this);
			}
			break;
		}
	}

	/**
	 * Resolves the spell in progress, by magicId, once per tick until it hits, expires or its
	 * animation ends. Projectile spells mark magicImpacted and switch to a bomb or smoke effect so
	 * update can play it out.
	 */
	private void updateMagic() {
		// Stationary spells damage target once their animation completes.
		if (this.magicId == 1 || this.magicId == 7) {
			if (effectSprite.isFrameDone(magicDirection)) {
				resetState(direction);
				SpriteAnimation.imageCache.remove(this.effectSprite.path);
				this.effectSprite = null;
				System.gc();
				this.target.takeDamage(blowDamage);
				this.target.lastDirection = this.direction;
			}
		} else if (this.magicId == 0) {
			// Exact equality only matches when the 8-pixel steps land on the target centre.
			// Otherwise the spell hits the first non-ally tile it crosses, or flies off the board.
			if (magicX == targetPixelX && magicY == targetPixelY) {
				magicImpacted = true;
				this.magicDirection = 0;
				SpriteAnimation.imageCache.remove(this.effectSprite.path);
				this.effectSprite =
					new SpriteAnimation("/magic/bomb.bin");
				return;
			} else {
				BattleUnit unit = BattleScene.unitAt(
					magicX >> 5, magicY >> 5);
				if (unit != null && !unit.isAlly) {
					magicImpacted = true;
					this.magicDirection = 0;
					SpriteAnimation.imageCache.remove(this.effectSprite.path);
					this.effectSprite =
						new SpriteAnimation("/magic/bomb.bin");
					target = unit;
					target.takeDamage(blowDamage);
					target.lastDirection = direction;
					return;
				}
			}
		} else if (magicId == 2) {
			// Area spell: once the animation ends, it damages every non-ally within 256 pixels (8
			// tiles) on both axes.
			if (effectSprite.isFrameDone(0)) {
				for (int i = 0; i < BattleScene.units.size(); i++) {
					BattleUnit unit = (BattleUnit) BattleScene.units.elementAt(i);
					if (!unit.isAlly
						&& Math.abs(unit.posX - posX) <= 256
						&& Math.abs(unit.posY - posY) <= 256) {

						unit.takeDamage(blowDamage);
						if (target != null) {
							target.lastDirection = direction;
						}
					}
				}
				SpriteAnimation.imageCache.remove(this.effectSprite.path);
				resetState(direction);
			}
		} else if (magicId == 3) {
			if (effectSprite.isFrameDone(magicDirection)) {

				// Heals the caster by a fifth of maxHp, clamped (for example, maxHp 100 gives
				// +20), and mirrors the result into player stats[2].
				hp = hp + maxHp / 5;
				if (hp > maxHp) {
					hp = maxHp;
				}
				RpgCanvas.player.stats[2] = hp;
				SpriteAnimation.imageCache.remove(this.effectSprite.path);
				resetState(direction);
			}
		} else if (magicId == 4 || magicId == 6) {
			// Enemy spells 4 and 6 check for a hit only when an animation cycle completes, so they
			// can pass over tiles between checks.
			if (effectSprite.isFrameDone(magicDirection)) {
				if (magicX == targetPixelX && magicY == targetPixelY) {
					resetState(direction);
					SpriteAnimation.imageCache.remove(this.effectSprite.path);
					this.effectSprite = null;
					System.gc();
					return;
				} else {
					BattleUnit unit = BattleScene.unitAt(
						magicX >> 5, magicY >> 5);
					if (unit != null && unit.isAlly) {
						resetState(direction);
						SpriteAnimation.imageCache.remove(this.effectSprite.path);
						this.effectSprite = null;
						unit.takeDamage(blowDamage);
						return;
					}
				}
			}
		} else if (magicId == 8) {
			// Enemy projectile: same as spell 0, but it stops on allies.
			if (magicX == targetPixelX && magicY == targetPixelY) {
				magicImpacted = true;
				SpriteAnimation.imageCache.remove(this.effectSprite.path);
				this.effectSprite =
					new SpriteAnimation("/magic/bomb.bin");
				return;
			} else {
				BattleUnit unit = BattleScene.unitAt(
					magicX >> 5, magicY >> 5);
				if (unit != null && unit.isAlly) {
					magicImpacted = true;
					this.magicDirection =
						magicId == 8 ? 0 : magicDirection;
					SpriteAnimation.imageCache.remove(this.effectSprite.path);
					this.effectSprite =
						new SpriteAnimation("/magic/bomb.bin");
					target = unit;
					target.takeDamage(blowDamage);
					return;
				}
			}
		} else if (magicId == 5) {
			// Like spell 8, but the impact plays a smoke effect and keeps the travel direction.
			if (magicX == targetPixelX && magicY == targetPixelY) {
				magicImpacted = true;
				SpriteAnimation.imageCache.remove(this.effectSprite.path);
				this.effectSprite =
					new SpriteAnimation("/magic/smoke.bin");
				return;
			} else {
				BattleUnit unit = BattleScene.unitAt(
					magicX >> 5, magicY >> 5);
				if (unit != null && unit.isAlly) {
					magicImpacted = true;
					this.magicDirection =
						magicId == 8 ? 0 : magicDirection;
					SpriteAnimation.imageCache.remove(this.effectSprite.path);
					this.effectSprite =
						new SpriteAnimation("/magic/smoke.bin");
					target = unit;
					target.takeDamage(blowDamage);
					return;
				}
			}
		} else if (magicId == 9) {
			// Heals each living ally within 128 pixels (under 4 tiles) on both axes by a tenth of
			// its maxHp, clamped.
			if (effectSprite.isFrameDone(magicDirection)) {
				for (int i = 0; i < BattleScene.units.size(); i++) {
					BattleUnit unit = (BattleUnit) BattleScene.units.elementAt(i);
					if (unit.isAlly && unit.hp > 0) {
						if (Math.abs(unit.posX - posX) < 128)
							if (Math.abs(unit.posY - posY) < 128) {
								unit.hp += unit.maxHp / 10;
								if (unit.hp > unit.maxHp) {
									unit.hp = unit.maxHp;
								}
							}
					}
				}
				resetState(direction);
			}
		} else if (magicId == 10) {
			// Like spells 4 and 6, but it stops on non-allies.
			if (effectSprite.isFrameDone(magicDirection)) {
				if (magicX == targetPixelX && magicY == targetPixelY) {
					resetState(direction);
					SpriteAnimation.imageCache.remove(this.effectSprite.path);
					this.effectSprite = null;
					System.gc();
					return;
				} else {
					BattleUnit unit = BattleScene.unitAt(
						magicX >> 5, magicY >> 5);
					if (unit != null && !unit.isAlly) {
						resetState(direction);
						SpriteAnimation.imageCache.remove(this.effectSprite.path);
						this.effectSprite = null;
						unit.takeDamage(blowDamage);
						target.lastDirection = direction;
					}
				}
			}
		}
	}

	/**
	 * Executes the chosen action against target: melee units start the ATTACK animation, and
	 * ranged enemies cast a spell whose id depends on their type. Types 18 and 19 pick one of two
	 * spells at random.
	 */
	public final void advance() {
		this.blowDamage = this.attackPower;
		if (!this.isRanged) {
			this.state = ATTACK;
		} else {
			int fx;
			switch (type) {
			case 4:
				castMagic(4, this.target.posX >> 5, this.target.posY >> 5);
				break;
			case 5:
				castMagic(5, this.target.posX >> 5, this.target.posY >> 5);
				break;
			case 6:
				castMagic(5, this.target.posX >> 5, this.target.posY >> 5);
				break;
			case 7:
				castMagic(5, this.target.posX >> 5, this.target.posY >> 5);
				break;
			case 8:
				castMagic(4, this.target.posX >> 5, this.target.posY >> 5);
				break;
			case 9:
				castMagic(8, this.target.posX >> 5, this.target.posY >> 5);
				break;
			case 10:
				castMagic(6, this.target.posX >> 5, this.target.posY >> 5);
				break;
			case 14:
				castMagic(7, this.target.posX >> 5, this.target.posY >> 5);
				break;
			case 16:
				castMagic(5, this.target.posX >> 5, this.target.posY >> 5);
				break;
			case 17:
				castMagic(8, this.target.posX >> 5, this.target.posY >> 5);
				break;
			case 18:
				if (Collision.randomInt(0, 1) == 1) {
					fx = 5;
				} else {
					fx = 8;
				}
				castMagic(fx, this.target.posX
					>> 5, this.target.posY >> 5);
				break;
			case 19:
				if (Collision.randomInt(0, 1) == 1) {
					fx = 7;
				} else {
					fx = 8;
				}
				castMagic(fx, this.target.posX >> 5, this.target.posY >> 5);
				break;
			}
		}
	}

	/**
	 * Applies a hit after defense and handles death: it removes ally helpers, or puts an enemy
	 * into FALLING and adds its gold, experience and loot to the scene's rewards.
	 */
	private void takeDamage(int damage) {
		this.hitFlash = true;
		// A hit always deals at least 1. For example, 12 against defense 15 gives −3, which
		// becomes 1. The check below therefore always passes.
		damage -= this.defense;
		if (damage <= 0)
			damage = 1;
		if (damage > 0) {
			this.hp -= damage;

			// The player ally's hp is kept equal to player stats[2].
			if (this.isAlly && this.type == 0) {
				RpgCanvas.player.stats[2] = this.hp;
			}
			if (this.hp <= 0) {
				// A defeated player ally (type 0) stays in the list; only helpers are removed.
				if (this.isAlly) {
					if (type > 0) {
						BattleScene.totalUnits--;
						BattleScene.units.removeElement(this);
					}
				} else {
					this.state = BattleUnit.FALLING;
					// With flagB equal to 1, gold and experience are each added twice.
					if (RpgCanvas.instance.flagB == 1) {
						BattleScene.instance.goldReward
							= BattleScene.instance.goldReward + goldRewards[this.type];
					}
					BattleScene.instance.goldReward = BattleScene.instance.goldReward + goldRewards[this.type];
					int expReward =
						expRewards[this.type];
					// unitLevel is type + 1. For example, player level 5 against type 2 (level 3)
					// is a gap of 2, which halves expRewards[2] from 30 to 15. A negative gap
					// gives 33, a gap over 2 gives 3, and a gap of 0 leaves 30.
					int playerLevel = RpgCanvas.player.stats[0];
					int unitLevel = this.type + 1;
					// scale the experience by the level gap
					if (playerLevel - unitLevel < 0) {
						expReward = expReward * 11 / 10;
					} else if (playerLevel - unitLevel > 2) {
						expReward /= 10;
					} else if (playerLevel - unitLevel > 0) {
						expReward /= 2;
					}
					if (RpgCanvas.instance.flagB == 1) {
						BattleScene.instance.xpReward
							= BattleScene.instance.xpReward + expReward;
					}
					BattleScene.instance.xpReward = BattleScene.instance.xpReward + expReward;
					// Certain enemy types add to fixed loot slots. Type 8 only does so while the
					// player holds fewer than 5 of item 4 and task flag 25 is set.
					if (this.type == 3) {
						BattleScene.instance.loot[14]++;
					}
					if (type == 4) {
						BattleScene.instance.loot[15]++;
					}
					if (type == 5) {
						BattleScene.instance.loot[16]++;
					}
					if (type == 8 && RpgCanvas.player.itemCounts[4] < 5) {
						if (TaskManager.flags[25] != 0) {
							BattleScene.instance.loot[4]++;
						}
					}
				}
				BattleScene.instance.checkDefeat();
			}
		}
	}

	/**
	 * Ends the unit's action. It refills the move budget, rewinds the sprite frame, clears the
	 * path and reservation, and returns to CHARGING with progress 0.
	 */
	public final void resetState(int newDirection) {
		this.setMoveBudget();
		this.sprite.
			getFrame(newDirection).
			setFrameIndex(0);
		this.state = CHARGING;
		this.pathSteps = null;

		this.idle = true;
		this.idleTicks = 0;
		this.progress = 0;

		this.reservedX = -1;
		this.reservedY = -1;
		if (this.isAlly) {
			if (this.type > 0) {
				// Post-decrement: starting from 6, the check first sees −1 on the eighth reset,
				// and that is when the helper is removed.
				if (this.lives-- < 0) {
					BattleScene.totalUnits--;
					BattleScene.units.removeElement(this);
				}
			}
		}
	}

	/**
	 * Sets moves per turn in tiles. Enemies use Monster.moveRange by type. The player uses 3 +
	 * level / 5 (level 12 gives 5). Helpers of types 4–7 borrow specific monster entries, and
	 * other ally types keep the value they already had.
	 */
	private void setMoveBudget() {

		if (this.isAlly) {
			if (this.type == 0) {
				this.moveBudget = 3 + RpgCanvas.player.stats[0] / 5;
			} else if (type == 4) {
				this.moveBudget = Monster.moveRange[11];
			} else if (type == 5) {
				this.moveBudget = Monster.moveRange[9];
			} else if (type == 6) {
				this.moveBudget = Monster.moveRange[15];
			} else if (type == 7) {
				this.moveBudget = Monster.moveRange[10];
			}
		} else {
			this.moveBudget = Monster.moveRange[type];
		}
	}

	/**
	 * Finds an opponent this unit can hit from where it stands, sets target and faces it.
	 */
	private boolean findAdjacentTarget() {
		boolean foundTarget = false;
		// Ranged enemies check only tiles exactly range tiles away in the four directions. No
		// early return, so the last ally found wins.
		if (!isAlly && isRanged) {
			for (int direction = 0; direction < adjacentDy.length; direction++) {
				int tilePosX = (posX >> 5) + adjacentDx[direction] * range;
				int tilePosY = (posY >> 5) + adjacentDy[direction] * range;
				if (tilePosX < 0 || tilePosY < 0
					|| tilePosX >= 11 || tilePosY >= 13)
					continue;
				for (int unit = 0; unit < BattleScene.units.size(); unit++) {
					BattleUnit unitToCheck = (BattleUnit)
						BattleScene.units.elementAt(unit);
					if (unitToCheck.isAlly &&
						(unitToCheck.posX >> 5) == tilePosX &&
						(unitToCheck.posY >> 5) == tilePosY) {
						target = unitToCheck;
						faceTarget(unitToCheck);
						foundTarget = true;
					}
				}
			}
		} else {
			for (int unit1 = 0; unit1 < BattleScene.units.size(); unit1++) {
				BattleUnit unitToCheck = (BattleUnit) BattleScene.units.elementAt(unit1);
				// The two side tests together mean exactly one of the pair is an ally. The first
				// opponent at Manhattan distance 1 is taken.
				if (unitToCheck != this &&
					(!unitToCheck.isAlly || !isAlly) &&
					(unitToCheck.isAlly || isAlly) &&
					Math.abs((unitToCheck.posX >> 5) - (posX >> 5)) + Math.abs((unitToCheck.posY >> 5) - (posY >> 5)) == 1) {
					target = unitToCheck;
					faceTarget(unitToCheck);
					return true;
				}
			}
		}
		return foundTarget;
	}

	private void beginMoving() {
		this.stepIndex = 0;
		this.state = WALKING;
	}

	/**
	 * Enemy turn logic. Melee enemies attack an adjacent ally or walk toward one. Ranged enemies
	 * reposition when an ally is too close in line, otherwise fire or move to a firing tile. Every
	 * branch ends by attacking, walking, or calling resetState.
	 */
	private synchronized void chooseAction() {
		// At or below a third of maxHp the enemy skips its turn. For example, with maxHp 90, hp 30
		// skips and hp 31 acts.
		if (hp > maxHp / 3) {
			state = ENEMY_TURN;
			if (moveBudget <= 0) {
				resetState(direction);
				return;
			}

			if (!isRanged) {
				if (findAdjacentTarget()) {
					advance();
					pathLimit = 100;
					return;
				}

				// Tries ever wider rings of tiles around allies: adjacent, diagonal, two straight,
				// the 5×5 border, then three straight. It stops at the first tier that yields a
				// path.
				boolean planned = tryDirections(adjacentDx, adjacentDy, 0);
				if (planned) {
					return;
				}
				planned = tryDirections(diagonalDx, diagonalDy, 1);

				if (planned) {
					return;
				}
				planned = tryDirections(twoStepDx, twoStepDy, 2);
				if (planned) {
					return;
				}
				planned = tryDirections(ringDx, ringDy, 3);
				if (planned) {
					return;
				}
				planned = tryDirections(threeStepDx, threeStepDy, 4);
				if (planned) {
					return;
				}
				resetState(direction);
			} else {
				// Set when an ally shares a row or column with this enemy at fewer than range
				// tiles.
				boolean turnTowardEnemy = false;
				for (int i = 0; i < BattleScene.units.size(); i++) {
					BattleUnit unit = (BattleUnit) BattleScene.units.elementAt(i);
					if (unit.isAlly) {
						if ((unit.posX >> 5) == (posX >> 5) && Math.abs((unit.posY >> 5) - (posY >> 5)) < range) {
							turnTowardEnemy = true;
						} else if ((unit.posY >> 5) == (posY >> 5) && Math.abs((unit.posX >> 5) - (posX >> 5)) < range) {
							turnTowardEnemy = true;
						}
					}
				}
				if (!turnTowardEnemy && findAdjacentTarget()) {
					advance();
				} else {
					// Looks for a firing tile range + 0 up to range + 7 tiles from an ally,
					// closest distance first.
					for (int i = 0; i < 8; i++) {
						boolean planned = planPathTo(i);
						if (planned) {
							return;
						}
					}

					// No reachable tile: the enemy fires at an ally exactly range tiles away if
					// there is one, otherwise ends its turn.
					for (int direction = 0; direction < adjacentDy.length; direction++) {
						int tilePosX = (posX >> 5) + adjacentDx[direction]
							* range;
						int tilePosY = (posY >> 5) + adjacentDy[direction]
							* range;
						if (tilePosX >= 0 && tilePosY >= 0 && tilePosX < 11
							&& tilePosY < 13)
							for (int unit = 0; unit < BattleScene.units.size(); unit++) {
								BattleUnit unit2 = (BattleUnit)
									BattleScene.units.elementAt(unit);
								if (unit2.isAlly
									&& (unit2.posX >> 5) == tilePosX
									&& (unit2.posY >> 5) == tilePosY) {
									target = unit2;
									faceTarget(unit2);
									advance();
									return;
								}
							}
					}
					resetState(this.direction);
				}
			}
		} else {
			resetState(direction);
		}
	}

	/**
	 * Plans a move to a tile exactly range + plannedDist tiles from some ally in a straight line,
	 * picking the shortest path among the free candidates and starting the walk.
	 */
	private boolean planPathTo(int plannedDist) {
		Vector vecAllTilesToMove = new Vector();
		Vector positions = new Vector();
		for (int unit0 = 0; unit0 < BattleScene.units.size(); unit0++) {
			BattleUnit unit = (BattleUnit) BattleScene.units.elementAt(unit0);
			if (!unit.isAlly) {
				continue;
			}
			int gx = (unit.posX >> 5);
			int gy = (unit.posY >> 5);
			for (int gdir = 0; gdir < adjacentDx.length; gdir++) {
				int tileX = gx
					+ adjacentDx[gdir] * (range + plannedDist);
				int tileY = gy
					+ adjacentDy[gdir] * (range + plannedDist);
				// Candidates off the 11×13 board are skipped.
				if (tileX <= -1 || tileY <= -1 ||
					tileX >= 11 || tileY >= 13)
				{
					continue;
				}
				vecAllTilesToMove.addElement(new StagePosition(unit, tileX, tileY));
			}
		}
		int pi = 0;

		innerTest:
		for (; pi < vecAllTilesToMove.size(); pi++) {
			StagePosition pp = (StagePosition)
				vecAllTilesToMove.elementAt(pi);

			for (int mu = 0; mu < vecAllTilesToMove.size(); mu++) {
				StagePosition mp;
				if ((mp = (StagePosition)
					vecAllTilesToMove.elementAt(pi)) == pp) {
					continue;
				}
				if (pp.x == mp.unit.posX >> 5 &&
					Math.abs(pp.y - (mp.unit.posY >> 5)) <= range + plannedDist ||
					pp.y == mp.unit.posY >> 5
						&& Math.abs(pp.x - (mp.unit.posX >> 5)) <= range + plannedDist) {
					continue innerTest;
				}
			}
			positions.addElement(pp);
		}
		pi = 0;

		// drop tiles that are occupied or reserved by another unit
		do {
			if (pi >= positions.size()) {
				break;
			}
			StagePosition tile = (StagePosition)
				positions.elementAt(pi);
			for (int ui = 0; ui < BattleScene.units.size(); ui++) {
				BattleUnit unit = (BattleUnit) BattleScene.units.elementAt(ui);
				if (unit != this &&
					((unit.posX >> 5) == tile.x
						&& (unit.posY >> 5) == tile.y
						|| unit.reservedX == tile.x
						&& unit.reservedY == tile.y)) {
					// After removal, pi is stepped back so the element that shifted into this slot
					// is checked next.
					positions.removeElementAt(pi--);
					break;
				}
			}
			pi++;
		} while (true);
		int[] targetPath = null;
		startGridX = (posX >> 5);
		startGridY = (posY >> 5);
		buildOccupancy();
		for (int i = 0; i < positions.size(); i++) {
			StagePosition tile = (StagePosition)
				positions.elementAt(i);
			goalX = tile.x;
			goalY = tile.y;
			// Keeps the shortest non-null path. A null result never replaces an earlier path.
			int activePath[] = PathFinder.findPath(this);
			if (targetPath == null || (targetPath != null
				&& activePath != null
				&& activePath.length < targetPath.length)) {
				targetPath = activePath;
			}
		}
		// An empty path means no move, so the next distance is tried.
		if (targetPath != null && targetPath.length > 0) {
			followPath(targetPath);
			return true;
		}

		return false;
	}

	/**
	 * For each ally in list order, tests the tiles at the given offsets, skipping off-board and
	 * occupied or reserved ones, and finds the shortest path to any of them. The first ally with a
	 * path is recorded in gridX/gridY with this tier before followPath starts.
	 */
	private boolean tryDirections(int[] dx, int[] dy, int tier) {

		for (int unit = 0; unit < BattleScene.units.size(); unit++) {
			BattleUnit foundUnit = (BattleUnit) BattleScene.units.elementAt(unit);
			if (foundUnit.isAlly) {
				int gx = (foundUnit.posX >> 5);
				int gy = (foundUnit.posY >> 5);
				// If this ally is the one planned toward earlier and this tier is not below the
				// tier used then, the whole tier is abandoned.
				if (gridX == gx && gridY == gy && tier >= pathLimit) {
					return false;
				}
				int targetPath[] = null;

				for (int direction = 0; direction < dx.length; direction++) {
					int tileX = gx + dx[direction];
					int tileY = gy + dy[direction];
					if (tileX <= -1 || tileY <= -1 ||
						tileX >= 11
						|| tileY >= 13) {
						continue;
					}
					boolean collisionDetected = false;
					for (int ui = 0; ui < BattleScene.units.size(); ui++) {
						BattleUnit unit2 = (BattleUnit) BattleScene.units.elementAt(ui);
						if (unit2 != this &&
							((unit2.posX >> 5) == tileX
								&& (unit2.posY >> 5) == tileY
								|| unit2.reservedX == tileX
								&& unit2.reservedY == tileY)) {
							collisionDetected = true;
							break;
						}
					}
					if (collisionDetected) {
						continue;
					}

					// Start, goal and occupancy are set on this unit before each
					// PathFinder.findPath(this) call, which is handed the unit itself.
					startGridX = (posX >> 5);
					startGridY = (posY >> 5);
					goalX = tileX;
					goalY = tileY;
					buildOccupancy();
					int[] activePath = PathFinder.findPath(this);
					if (activePath != null
						&& (targetPath == null || targetPath.length > activePath.length)) {
						targetPath = activePath;
					}
				}
				if (targetPath != null) {
					if (targetPath.length > 0) {
						gridX = gx;
						gridY = gy;
						pathLimit = tier;
						followPath(targetPath);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Rebuilds the blocking grid as 13 rows by 11 columns, indexed [y][x], with −1 for a blocked
	 * tile.
	 */
	public final void buildOccupancy() {
		occupancy = new int[13][11];
		BattleUnit unit;
		// Only enemies mark other units. For an ally the grid stays all zeros.
		if (!this.isAlly) {
			for (int i = 0; i < BattleScene.units.size(); i++) {
				unit = (BattleUnit) BattleScene.units.elementAt(i);
				if (unit != this) {
					// A unit that has claimed a destination blocks that tile instead of the one it
					// is crossing.
					if (unit.reservedX != -1 && unit.reservedY != -1) {
						occupancy[unit.reservedY]
							[unit.reservedX] = -1;
					} else {
						occupancy[unit.posY >> 5]
							[unit.posX >> 5] = -1;
					}
				}
			}
		}
	}

	/**
	 * Turns toward target. If they share a row, it faces left or right; otherwise up or down by
	 * pixel y, even if the target is also off to the side.
	 */
	public final void faceTarget(BattleUnit target) {
		if (target.posY >> 5 == (posY >> 5))
			if (this.posX < target.posX)
				direction = 3;
			else
				direction = 2;
		else if (this.posY > target.posY)
			direction = 0;
		else
			direction = 1;
	}

	/**
	 * Converts a tile path into per-tick directions. The walk is cut to moveBudget tiles, the
	 * final tile is reserved, and WALKING begins.
	 */
	public final void followPath(int[] path) {
		int step;
		int stepX;
		// For example, a 5-tile path with budget 3 keeps 3 tiles; with speed 4 that gives 12
		// sub-steps.
		int steps = path.length > this.moveBudget ? this.moveBudget : path.length;
		int idx = 0;
		int lx = this.startGridX;
		int ly = this.startGridY;
		this.pathSteps = new int[steps * this.speed];
		// path entries pack the tile x in the low 16 bits and the tile y in the high bits
		this.reservedX = path[steps - 1] & 0xffff;
		// For example, 0x50003 is tile (3, 5).
		this.reservedY = path[steps - 1] >> 16;
		for (step = stepX = 0; step < steps; step++) {
			stepX = path[step] & 0xffff;
			int stepY = path[step] >> 16;
			int dir;
			// Each direction comes from the previous tile, starting at startGridX/Y. Consecutive
			// tiles are expected to differ on a single axis.
			if (stepX != lx) {
				dir = stepX < lx ? 2 : 3;
			} else {
				dir = stepY < ly ? 0 : 1;
			}
			for (int i2 = 0; i2 < this.speed; i2++) {
				this.pathSteps[idx++] = dir;
			}
			lx = stepX;
			ly = stepY;
		}
		this.beginMoving();
		// The budget is reduced by tiles walked; update checks what is left for an attack at the
		// end of the walk.
		this.moveBudget -= steps;
	}
}
