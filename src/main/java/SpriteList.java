/*
 * Holds sprites in a growable array that can be kept ordered by posY + boxY through insertSorted
 * and reposition, with binary searches relying on that order. Sprites come from two static pools
 * by type range, Predator instances for types below 11 or from 62 up and plain Sprite otherwise;
 * obtain reuses or creates one and reinits it, and remove hides it and returns it to its pool.
 * Collision helpers test sprites against one list or two and call interact on both sides of each
 * hit. render paints in index order, so in a sorted list sprites higher up are painted first.
 */
import java.util.NoSuchElementException;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏内精灵集合。
 * 通过静态对象池复用精灵，减少对象创建的开销。
 */
public class SpriteList {
	/**
	 * Slots 0..size-1 are live; removals null the freed slot.
	 */
	private int size;
	private Sprite[] sprites;
	private String name;
	/**
	 * Unsorted lists remove by swapping in the last element, which breaks order; sorted lists
	 * shift down instead.
	 */
	private boolean sorted;

	private static SpriteList otherPool;
	private static SpriteList pool;

	public static int created = 0;

	public SpriteList() {
		this.name = "";
		this.sorted = false;
		this.size = 0;
		this.sprites = new Sprite[2];
	}

	public SpriteList(String name, boolean sorted) {
		this.sorted = sorted;
		if (name == null)
			throw new IllegalArgumentException();
		this.name = name;
		this.size = 0;
		this.sprites = new Sprite[2];
	}

	public final int size() {
		return size;
	}

	public static Sprite obtain(byte type, SpriteList dest) {
		Sprite sprite = null;
		if (type < 11 || type >= 62) {
			if (otherPool.size() > 0)
				sprite = otherPool.pop();
			else
				sprite = new Predator();
		} else if (pool.size() > 0)
			sprite = pool.pop();
		else
			sprite = new Sprite();
		sprite.reinit(type, dest);
		return sprite;
	}

	/**
	 * The player is never pooled. The same type range as obtain sends each sprite back to the pool
	 * of its class.
	 */
	private static final void recycle(Sprite sprite) {
		if (sprite == JungleQuest.player)
			return;
		sprite.clearFlag8();
		byte type = sprite.type;
		if (type < 11 || type >= 62)
			otherPool.add(sprite);
		else
			pool.add(sprite);
	}

	public final Sprite spawn(byte type) {
		return add(obtain(type, this));
	}

	public final Sprite spawnAt(byte type, int x, int y) {
		Sprite sprite = obtain(type, this);
		sprite.setPosition(x, y);
		return add(sprite);
	}

	public final Sprite spawnSorted(byte type, int x, int y) {
		Sprite sprite = obtain(type, this);
		sprite.setPosition(x, y);
		insertSorted(sprite);
		return sprite;
	}

	/**
	 * Removal comes before hiding and pooling, so a sorted lookup still sees the sprite's current
	 * y.
	 */
	public final void remove(Sprite sprite) {
		removeSprite(sprite);
		sprite.setVisible(false);
		recycle(sprite);
	}

	/**
	 * The target's interact runs before the subject's for each overlapping pair.
	 */
	public final boolean checkCollisions(Sprite subject, boolean dealDamage) {
		boolean collided = false;
		Sprite target;
		for (int i = size - 1; i >= 0; i--) {
			target = sprites[i];
			if (subject != target && target != null && subject.collidesWith(target, dealDamage)) {
				target.interact(subject);
				subject.interact(target);
			}
		}
		return collided;
	}

	public final boolean collidesWithAny(Sprite subject) {
		Sprite target;
		for (int i = size - 1; i >= 0; i--) {
			target = sprites[i];
			// The player is skipped, and only locked targets count as blocking.
			if (subject != target && target != JungleQuest.player && subject.collidesWith(target, true) && target.isLocked())
				return true;
		}
		return false;
	}

	public final boolean checkAndUpdate(JungleQuest app, boolean applySpeed) {
		boolean hit = false;
		Sprite subject;
		for (int i = size - 1; i >= 0; i--) {
			subject = sprites[i];
			if (subject.hitsWall(app, applySpeed))
				subject.clearTarget();
		}
		return hit;
	}

	public final void collideWith(SpriteList other, boolean dealDamage) {
		Sprite[] otherSprites = other.sprites;
		Sprite left, right;
		int i, j;
		for (i = size - 1; i >= 0; i--) {
			left = sprites[i];
			for (j = other.size() - 1; j >= 0; j--) {
				right = otherSprites[j];
				// Every pair across the two lists is tested, and only locked right-hand sprites
				// react.
				if (left.collidesWith(right, dealDamage) && right.isLocked()) {
					right.interact(left);
					left.interact(right);
				}
			}
		}
	}

	public final void render(Graphics g) throws NullPointerException {
		for (int i = 0; i < size; i++)
			sprites[i].paint(g);
	}

	public final void updateAll() {
		Sprite sprite;
		// Walking backwards means a sprite that removes itself during update does not cause
		// another to be skipped.
		for (int i = size - 1; i >= 0; i--) {
			sprite = sprites[i];
			if (sprite == JungleQuest.player)
				sprite.update(0);
			else {
				if (sprite.tickRepeat())
					sprite.nextFrame();
				sprite.update(sprite.steps());
			}
		}
	}

	/**
	 * Finds the first index whose key is at least the target's, then scans on for identity, since
	 * equal keys are possible. The target's key must match its position in the list.
	 */
	public int indexOf(Sprite target) {
		int targetY = target.posY + target.boxY;
		int start = 0;
		int mid = 0;
		int end = size - 1;
		while (start < end) {
			mid = (start + end) / 2;
			if (targetY <= sprites[mid].posY + sprites[mid].boxY)
				end = mid;
			else
				start = mid + 1;
		}
		for (int i = start; i < size; i++)
			if (sprites[i] == target)
				return i;
		return -1;
	}

	/**
	 * Inserts after any equal keys: keys 10, 20, 20, 30 with a new 20 land at index 3.
	 */
	public int insertSorted(Sprite sprite) {
		if (size == sprites.length)
			grow();
		int value = sprite.posY + sprite.boxY;
		int start = 0;
		int mid = 0;
		int end = size;
		while (start < end) {
			mid = (start + end) / 2;
			if (value < sprites[mid].posY + sprites[mid].boxY)
				end = mid;
			else
				start = mid + 1;
		}
		System.arraycopy(sprites, start, sprites, start + 1, size - start);
		sprites[start] = sprite;
		size++;
		return start;
	}

	/**
	 * Moves one sprite whose key changed: keys 10, 20, 30 with the 30 becoming 15 shift the 20 up,
	 * placing it at index 1.
	 */
	public int reposition(Sprite sprite, int index) {
		int value = sprite.posY + sprite.boxY;
		int newIndex = index;
		while (newIndex > 0 && value < sprites[newIndex - 1].posY + sprites[newIndex - 1].boxY)
			newIndex--;
		if (newIndex < index) {
			System.arraycopy(sprites, newIndex, sprites, newIndex + 1, index - newIndex);
			sprites[newIndex] = sprite;
		} else {
			while (newIndex < size - 1 && value > sprites[newIndex + 1].posY + sprites[newIndex + 1].boxY)
				newIndex++;
			if (newIndex > index) {
				System.arraycopy(sprites, index + 1, sprites, index, newIndex - index);
				sprites[newIndex] = sprite;
			}
		}
		return newIndex;
	}

	public Sprite add(Sprite sprite) {
		if (size == sprites.length)
			grow();
		sprites[size++] = sprite;
		return sprite;
	}

	public final void removeSprite(Sprite target) {
		int index;
		if (!sorted) {
			for (index = size - 1; index >= 0; index--) {
				if (sprites[index] == target) {
					sprites[index] = sprites[size - 1];
					size--;
					sprites[size] = null;
					return;
				}
			}
			return;
		}
		index = indexOf(target);
		if (index != -1) {
			System.arraycopy(sprites, index + 1, sprites, index, size - index - 1);
			size--;
			sprites[size] = null;
		}
	}

	public final Sprite pop() throws NoSuchElementException {
		if (size == 0)
			throw new NoSuchElementException();
		Sprite removed = sprites[size - 1];
		size--;
		sprites[size] = null;
		return removed;
	}

	public final void cullOutside(int margin) {
		Sprite sprite;
		for (int i = size - 1; i >= 0; i--) {
			sprite = sprites[i];
			// Sprites wholly beyond the camera view plus margin on any side are removed and
			// pooled.
			if (sprite.posX + sprite.width <= JungleQuest.cameraX - margin
					|| sprite.posX >= JungleQuest.cameraX + JungleQuest.screenWidth + margin
					|| sprite.posY + sprite.height < JungleQuest.cameraY - margin
					|| sprite.posY > JungleQuest.cameraY + JungleQuest.screenHeight + margin)
				remove(sprite);
		}
	}

	public void removeAll() {
		// In an unsorted list each removal swaps the last sprite into slot 0, which the next loop
		// takes.
		while (size > 0)
			remove(sprites[0]);
	}

	public void releaseAll() {
		// Drops sprites without pooling them.
		while (size > 0)
			pop();
	}

	public static void resetPools() {
		otherPool.releaseAll();
		pool.releaseAll();
	}

	private final void grow() {
		// Capacity doubles from the initial 2, giving 4, 8 and so on.
		Sprite[] expanded = new Sprite[sprites.length * 2];
		System.arraycopy(sprites, 0, expanded, 0, sprites.length);
		sprites = expanded;
	}

	static {
		otherPool = new SpriteList("fEn", false);
		pool = new SpriteList("fHl", false);
	}
}
