/*
 * Drives the player sprite through a small state machine: 1 is normal, 2 plays the hurt animation
 * and 3 plays the shooting animation. handleInput picks walking frame maps or starts a shot, and
 * the move methods step the sprite, clamp it to the map and call game.moveCamera when its centre
 * leaves a screen band. update advances whichever state is active, spawning a bullet into
 * game.playerBullets partway through a shot. Inventory, health, score and equipped projectile or
 * armour are static, so they outlive reinit, and setCurrentItem keeps toughness in step with the
 * armour.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * 玩家角色。处理方向移动、射击、受击以及拾取属性。
 */
public class Player extends Sprite {
	public byte state;
	private JungleQuest game;

	/**
	 * A single zero entry, so the idle map shows frame index 0.
	 */
	public static byte[] idleFrames = new byte[1];
	public static byte[] leftFrames = {5, 6};
	public static byte[] rightFrames = {3, 4};
	public static byte[] upFrames = {7, 8};
	public static byte[] downFrames = {1, 2};
	public static byte[] shootLeftFrames = {4, 7, 6, 6, 6};
	public static byte[] shootRightFrames = {6, 7, 4, 4, 4};
	public static byte[] shootUpFrames = {0, 4, 7, 7, 7};
	public static byte[] shootDownFrames = {7, 7, 7, 6, 0};
	public static byte[] hurtFrames = {9, 9};

	public int lowerY;
	public int upperY;
	public int maxX;
	public int minX;
	public int halfWidth;
	public int halfHeight;
	public int width;
	public int height;
	public long hitTime;
	/**
	 * Compared with System.currentTimeMillis, while hitTime is compared with
	 * JungleQuest.frameTime.
	 */
	public long lastShotTime;
	public boolean knockedBack;
	public int maxBullets;
	/**
	 * Holds a Canvas game action; reinit sets Integer.MAX_VALUE, which matches no case, so
	 * switches on it fall to their default branch.
	 */
	public int facing;
	public int shotDirection;

	public static Vector items;
	public static byte currentItem;
	public static byte projectileType;
	public static byte armourType;
	public static byte health;
	public static int score;

	public Player(JungleQuest game) {
		this.game = game;
	}

	public final void playFacingAnimation() {
		switch (facing) {
			case Canvas.UP:
				setFrameMap(new byte[] {7});
				break;
			case Canvas.LEFT:
				setFrameMap(new byte[] {3});
				break;
			case Canvas.RIGHT:
				setFrameMap(new byte[] {5});
				break;
			default:
				setFrameMap(idleFrames);
				break;
		}
	}

	/**
	 * State 1 blinks the sprite each tick while knockedBack until 1500 ms after hitTime, then ends
	 * the hurt. States 2 and 3 run their frame map until getFrame reports 0 again; state 3 fires
	 * its bullet when it reports 1.
	 */
	public final void update(int delta) {
		switch (state) {
			case 1 :
				if (tickRepeat()) {
					if (knockedBack) {
						if (hitTime + 1500L < JungleQuest.frameTime)
							endHurt();
						else
							setVisible(!isVisible());
					}
					nextFrame();
				}
				break;
			case 2 :
				if (tickRepeat()) {
					nextFrame();
					if (getFrame() == 0) {
						setFrameMap(idleFrames);
						state = 1;
						// A surviving player restarts the blink window here; at zero health the
						// result screen is shown instead.
						if (health > 0) {
							hitTime = JungleQuest.frameTime;
							setVisible(true);
						} else {
							GameScreen.getInstance().showResult(JungleQuest.getInstance().localize("不过，您最终还是感到心有余而力不足，狒狒巴布纳再一次的得以逍遥法外。"));
						}
					}
				}
				break;
			case 3 :
				if (tickRepeat()) {
					nextFrame();
					if (getFrame() == 0) {
						playFacingAnimation();
						state = 1;
					} else if (getFrame() == 1) {
						// The bullet starts just outside the player on the shot side and aims at
						// the map edge in the same row or column, e.g. RIGHT gives position (posX
						// + width, posY + 3) and target (mapWidth, that y).
						Predator bullet = (Predator) game.playerBullets.spawn(projectileType);
						switch (shotDirection) {
							case Canvas.UP :
								bullet.setPosition(getCenterX() - bullet.width / 2, posY - bullet.height);
								bullet.setTarget(bullet.posX, 0);
								break;
							case Canvas.LEFT :
								bullet.setPosition(posX - bullet.width, posY + 3);
								bullet.setTarget(0, bullet.posY);
								break;
							case Canvas.RIGHT :
								bullet.setPosition(posX + width, posY + 3);
								bullet.setTarget(JungleQuest.mapWidth, bullet.posY);
								break;
							default :
								bullet.setPosition(getCenterX() - bullet.width / 2, posY + height);
								bullet.setTarget(bullet.posX, JungleQuest.mapHeight);
								break;
						}
						// Only projectileType 64 turns the bullet to face the shot.
						if (projectileType == 64)
							bullet.faceDirection(shotDirection);
					}
				}
				break;
		}
	}

	public final void endHurt() {
		setVisible(true);
		knockedBack = false;
	}

	/**
	 * The index must be found before moving, because indexOf binary-searches on the current y;
	 * reposition then restores the y order of the sorted hazards list.
	 */
	public final void move(int dx, int dy) {
		int oldIndex = JungleQuest.hazards.indexOf(this);
		super.move(dx, dy);
		if (oldIndex != -1)
			JungleQuest.hazards.reposition(this, oldIndex);
	}

	/**
	 * tick returns the pixels to move this call, and 0 means no step. With screenHeight 160 and
	 * height 20, halfHeight is 10, lowerY 30 and upperY 130, so crossing above y 30 on screen
	 * calls moveCamera(0, delta - 100).
	 */
	public final void moveUp() {
		int delta = tick();
		if (delta != 0) {
			move(0, -delta);
			if (posY < 0)
				setPosition(posX, 0);
			else {
				if (posY + halfHeight - JungleQuest.cameraY < lowerY)
					game.moveCamera(0, delta - (upperY - lowerY));
			}
		}
	}

	public final void moveDown() {
		int delta = tick();
		if (delta != 0) {
			move(0, delta);
			// Clamps one pixel inside the bottom edge; the camera only moves if that keeps its
			// view within mapHeight.
			if (posY + height >= JungleQuest.mapHeight)
				setPosition(posX, JungleQuest.mapHeight - height - 1);
			else {
				if (posY + halfHeight - JungleQuest.cameraY > upperY
						&& JungleQuest.cameraY + JungleQuest.screenHeight + delta < JungleQuest.mapHeight)
					game.moveCamera(0, (-delta) + (upperY - lowerY));
			}
		}
	}

	public final void moveLeft() {
		int delta = tick();
		if (delta != 0) {
			// Horizontal steps use super.move directly because the hazards list is sorted by y
			// only.
			super.move(-delta, 0);
			if (posX < 0)
				setPosition(0, posY);
			else {
				if (posX + halfWidth - JungleQuest.cameraX < minX && JungleQuest.cameraX > 0)
					game.moveCamera(delta - (maxX - minX), 0);
			}
		}
	}

	public final void moveRight() {
		int delta = tick();
		if (delta != 0) {
			super.move(delta, 0);
			if (posX + width > JungleQuest.mapWidth)
				setPosition(JungleQuest.mapWidth - width - 1, posY);
			else {
				if (posX + halfWidth - JungleQuest.cameraX > maxX)
					game.moveCamera((-delta) + (maxX - minX), 0);
			}
		}
	}

	public final void shoot() {
		// Needs an equipped projectile and a 750 ms gap since the last shot; with maxBullets
		// already alive, only the cooldown restarts.
		if (projectileType != -1 && (lastShotTime == 0L || lastShotTime + 750L < System.currentTimeMillis())) {
			if (game.playerBullets.size() >= maxBullets)
				lastShotTime = System.currentTimeMillis();
			else {
				// The direction is captured now, so turning during the animation does not redirect
				// the bullet spawned later by update.
				shotDirection = facing;
				state = 3;
				switch (facing) {
					case Canvas.UP :
						setFrameMap(shootUpFrames);
						break;
					case Canvas.LEFT :
						setFrameMap(shootRightFrames);
						break;
					case Canvas.RIGHT :
						setFrameMap(shootLeftFrames);
						break;
					default :
						setFrameMap(shootDownFrames);
						break;
				}
			}
		}
	}

	public final void handleInput(int keyCode, int gameAction) {
		// Input is ignored while the hurt animation plays.
		if (state == 2) return;
		// The first press after resetFacing restarts the animation timer at period 55, preset one
		// short of the period.
		if (getTimerPeriod() == 0) {
			setPeriod(55);
			setTimerValue(getTimerPeriod() - 1);
		}
		switch (gameAction) {
			case Canvas.UP :
				setFrameMap(upFrames);
				break;
			case Canvas.DOWN :
				setFrameMap(downFrames);
				break;
			case Canvas.LEFT :
				setFrameMap(rightFrames);
				break;
			case Canvas.RIGHT :
				setFrameMap(leftFrames);
				break;
			case Canvas.FIRE :
				shoot();
				break;
			default :
				// Key '5' or code -5 also shoots, and key '1' recentres the camera.
				if (keyCode == '5' || keyCode == -5)
					shoot();
				else if (keyCode == '1')
					game.centerCamera();
				break;
		}
	}

	public final void resetFacing(int keys) {
		// Stops the animation timer; the standing pose is restored only in the normal state.
		setPeriod(0);
		if (state == 1)
			playFacingAnimation();
	}

	/**
	 * Armour 19 gives toughness 2 and armour 20 gives 3; otherwise stats[13] applies.
	 */
	public void updateDamageBonus() {
		if (armourType == 19)
			toughness = 2;
		else if (armourType == 20)
			toughness = 3;
		else
			toughness = (byte) stats[13];
	}

	/**
	 * Harmless sprites and the player's own projectile type are ignored.
	 */
	public void interact(Sprite other) {
		if (other.damage <= 0 || other.type == projectileType)
			return;
		if (other != Sprite.blank) {
			knockedBack = true;
			// Each hit costs at least 1: damage 3 against toughness 2 costs 2, damage 1 against
			// toughness 3 costs 1.
			health -= Math.max(1, other.damage - toughness + 1);
			setFrameMap(hurtFrames);
			state = 2;
		} else {
			// 与地形重叠时逆着朝向逐格退出，最多尝试 64 步
			boolean moved = false;
			int steps = 0;
			int maxIterations = 64;
			// Backs out one pixel at a time against the facing; a facing outside the four
			// directions stops at once.
			while (!moved && hitsWall(JungleQuest.getApp(), false)) {
				switch (facing) {
					case Canvas.UP :
						move(0, 1);
						break;
					case Canvas.LEFT :
						move(1, 0);
						break;
					case Canvas.RIGHT :
						move(-1, 0);
						break;
					case Canvas.DOWN :
						move(0, -1);
						break;
					default :
						moved = true;
						break;
				}
				if (steps++ > maxIterations)
					moved = true;
			}
		}
	}

	public static final byte getItem(int index) {
		// Indexes past the list return currentItem.
		if (index >= items.size())
			return currentItem;
		return ((Byte) items.elementAt(index)).byteValue();
	}

	public static final void setCurrentItem(byte itemId) {
		// Items 16, 17 and 18 select projectiles, 19 and 20 select armour, and any other ID
		// changes only currentItem.
		switch (itemId) {
			case 16 :
				projectileType = 62;
				break;
			case 18 :
				projectileType = 64;
				break;
			case 17 :
				projectileType = 63;
				break;
			case 19 :
			case 20 :
				armourType = itemId;
				break;
		}
		if (JungleQuest.player != null)
			JungleQuest.player.updateDamageBonus();
		currentItem = itemId;
	}

	public static final void addItem(byte itemId) {
		if (itemId == -1)
			return;
		// Items 21, 23 and 22 are consumed as 3, 2 and 1 health; every other item is stored once
		// and made current.
		switch (itemId) {
			case 21 :
				addHealth(3);
				break;
			case 23 :
				addHealth(2);
				break;
			case 22 :
				addHealth(1);
				break;
			default :
				if (!hasItem(itemId))
					items.addElement(new Byte(itemId));
				setCurrentItem(itemId);
		}
	}

	public static final void equip(byte newItem, byte oldItem) {
		if (newItem == -1)
			return;
		// The old item goes back through addItem, so currentItem finishes as oldItem, or -1 when
		// there was none.
		removeItem(newItem);
		if (oldItem != -1) {
			addItem(oldItem);
			currentItem = oldItem;
		} else
			currentItem = -1;
	}

	public static final void removeItem(byte itemId) {
		// Byte matches by value, so a fresh Byte finds the stored element.
		items.removeElement(new Byte(itemId));
		if (currentItem == itemId)
			currentItem = -1;
	}

	public static final boolean hasItem(byte itemId) {
		if (items.indexOf(new Byte(itemId)) != -1)
			return true;
		return false;
	}

	public static final void setScore(int value) {
		score = value;
	}

	public static final void addScore(int delta) {
		score += delta;
	}

	public static final void addHealth(int delta) {
		setHealth(health + delta);
	}

	/**
	 * Clamps to 0..12, so health 11 plus 3 stores 12.
	 */
	public static final void setHealth(int value) {
		if (value < 0)
			value = 0;
		if (value > 12)
			value = 12;
		health = (byte) value;
	}

	public void reinit(byte type, SpriteList list) {
		load(type, list);
		setFrameMap(idleFrames);
		facing = Integer.MAX_VALUE;
		knockedBack = false;
		state = 1;
		updateDamageBonus();
		// The box size comes from stats[5] + stats[7] and stats[6] + stats[8]. The scroll band
		// keeps one and a half sprite sizes from each screen edge: width 16 on a 128-wide screen
		// gives minX 24 and maxX 104.
		width = stats[5] + stats[7];
		height = stats[6] + stats[8];
		halfWidth = width >> 1;
		halfHeight = height >> 1;
		lowerY = halfHeight + height;
		upperY = JungleQuest.screenHeight - halfHeight - height;
		maxX = JungleQuest.screenWidth - halfWidth - width;
		minX = halfWidth + width;
		maxBullets = 3;
		lastShotTime = 0L;
	}

	static {
		// The defaults give 9 health and nothing equipped.
		items = new Vector();
		currentItem = -1;
		projectileType = -1;
		armourType = -1;
		health = 9;
		score = 0;
	}
}
