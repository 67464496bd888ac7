/*
 * Models one on-screen game object: a position, a horizontal strip of animation frames, a
 * collision box, two elapsed-time timers and, for map objects, a byte record that it reads and
 * edits when the player touches it. Changes to position, frame or visibility ask the game to
 * repaint an area, so paint only draws the current frame, clipped to the camera's vertical window.
 * load and reinit build a sprite from a tile type's stats row. interact then drives the tile's
 * behaviour from its data bytes: it grants items or score, moves or transforms the sprite,
 * rewrites its saved record through bindTileBytes or queues an area change. updateTime must run
 * once per frame, before tick or tickRepeat, so that they see the elapsed time.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
	public short posX, posY;
	public short height, width;
	public boolean visible = false;
	public Image image;
	/**
	 * frameTotal is the number of whole frames in the image, computed in setImage as columns times
	 * rows; frameIndex indexes frameMap when a map is set, and is a strip frame number otherwise.
	 */
	private byte frameTotal;
	private byte frameIndex;
	/**
	 * Optional list of strip frame numbers played in order; setFrameMap rejects any entry outside
	 * 0..frameTotal-1.
	 */
	public byte[] frameMap;
	
	/**
	 * Collision box as offsets and size relative to posX/posY; stored as bytes, so setBox wraps
	 * values above 127.
	 */
	public byte boxX, boxY, boxWidth, boxHeight;
	
	/**
	 * The value 5 draws through plain Graphics; any other value is passed to DirectGraphics as a
	 * transform, and paint counts strip frames from the far end for 8192.
	 */
	public int drawFlags;
	/**
	 * Each period/value pair accumulates elapsed milliseconds; a period of 0 disables that timer.
	 */
	private short timerPeriod, timerValue, countPeriod, countValue;
	/**
	 * Shared by all sprites and written only by updateTime and resetTime.
	 */
	private static long timeDelta, lastTime;
	public byte damage, toughness;
	public short points;
	public byte type;
	/**
	 * Row of JungleQuest.tileData. Index 2-3 give the frame size, 5-8 the box, 10-11 the timer
	 * periods, and 12-14 damage, toughness and points.
	 */
	public short[] stats;
	
	public SpriteList owner = null;
	
	/**
	 * Shared visible sprite at the origin with damage 127; the static block runs once, after it is
	 * constructed.
	 */
	public static final Sprite blank = new Predator();
	static { blank.damage = 127; blank.setPosition(0, 0); blank.setVisible(true); }
	
	/**
	 * Tile record: bytes 0-2 are copied into saved entries, byte 3 holds flags, byte 4 the
	 * behaviour kind, and from byte 5 on a kind-specific payload that is read through readPos.
	 */
	public byte[] data;
	/**
	 * Offset of the record; reinit sets -1 while no record is attached.
	 */
	public short dataStart;
	public boolean finished = false;
	public boolean endsGame = false;
	public short readPos;
	public static int count = 0;
	
	/**
	 * Marks the rectangle at the destination coordinates for repaint before storing them.
	 */
	public void setPosition(int x, int y) {
		if(this.visible) JungleQuest.getInstance().invalidateRegion(x, y, width, height);
		this.posX = (short) x;
		this.posY = (short) y;
	}
	/**
	 * A zero move returns without any repaint; otherwise the old rectangle is invalidated, and the
	 * short fields wrap past 32767.
	 */
	public void move(int dx, int dy) {
		if(dx == 0 && dy == 0) return;
		if(this.visible) JungleQuest.getInstance().invalidateRegion(this.posX, this.posY, width, height);
		this.posX += dx;
		this.posY += dy;
	}
	/**
	 * Only hiding invalidates the current area; showing leaves the repaint to the next move or
	 * frame change.
	 */
	public void setVisible(boolean b) {
		this.visible = b;
		if(!this.visible) JungleQuest.getInstance().invalidateRegion(this.posX, this.posY, width, height);
	}
	final public boolean isVisible() {
		return this.visible;
	}
	/**
	 * Overrides the field's false default, so a new sprite starts visible.
	 */
	public Sprite() {
		this.visible = true;
	}
	
	public final int getFrame() { return this.frameIndex; }
	
	public int getFrameCount() {
		return this.frameTotal;
	}
	/**
	 * Length of the cycle that nextFrame wraps over, e.g. 3 for the map {4, 5, 6}, or frameTotal
	 * when no map is set.
	 */
	public int getFrameTotal() {
		if(this.frameMap == null) return getFrameCount();
		return this.frameMap.length;
	}
	
	public void nextFrame() {
		// Wraps to 0 after the last entry: with 3 entries, index 2 becomes 0.
		this.frameIndex = (byte) ((this.frameIndex + 1) % getFrameTotal());
		if(this.visible) JungleQuest.getInstance().invalidateRegion(this.posX, this.posY, width, height);
	}
	
	/**
	 * Returns early when hidden or when entirely above or below the camera rows; the clip height
	 * is cut at the bottom edge. Example: top 100, screenHeight 200, posY 280, height 40 gives a
	 * clip height of 300 - 280 = 20.
	 */
	public void paint(Graphics g) throws NullPointerException {
		if(!this.visible) return;
		int top = JungleQuest.cameraY;
		int visibleHeight = JungleQuest.screenHeight;
		if(this.posY + this.height < top || this.posY >= top + visibleHeight) return;
		g.setClip(this.posX, this.posY > top ? this.posY : top, this.width, this.posY + this.height > top + visibleHeight ? (top + visibleHeight) - this.posY : this.height);
		if(this.frameTotal == 1) {
			if(this.drawFlags == 5) {
				g.drawImage(this.image, this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
			} else {
				DirectUtils.getDirectGraphics(g).drawImage(this.image, this.posX, this.posY, Graphics.TOP | Graphics.LEFT, this.drawFlags);
			}
		} else {
			// draw this frame:
			// 1. find out which animation frame index to take
			byte index;
			// With a map the stored index goes through frameMap, e.g. frameIndex 1 with {7, 8, 9}
			// draws strip frame 8.
			if (this.frameMap == null) index = this.frameIndex;
			else index = this.frameMap[this.frameIndex];
			// 2. render the frame
			if(this.drawFlags == 5) {
				// Shifting the whole strip left by index*width puts the wanted frame under the
				// clip: width 16 and index 3 draw the image at posX - 48.
				g.drawImage(this.image, this.posX - index * this.width, this.posY, Graphics.TOP | Graphics.LEFT);
			} else {
				int frameOffset;
				// With 4 frames, index 1 sits at offset (4 - 1 - 1) * width = 2 * width in a
				// mirrored strip.
				if(this.drawFlags == 8192) {
					// mirrored strip: frames are counted from the other end
					frameOffset = (this.frameTotal - index - 1) * this.width;
				} else {
					frameOffset = index * this.width;
				}
				DirectUtils.getDirectGraphics(g).drawImage(this.image, this.posX - frameOffset, this.posY, Graphics.TOP | Graphics.LEFT, this.drawFlags);
			}
		}
	}
	
	/**
	 * Checks every entry before assigning anything, so a bad map leaves the old one in place; null
	 * means frames play in strip order, and the cycle restarts at 0.
	 */
	public void setFrameMap(byte[] frames) {
		if(frames != null) {
			for(int i = 0; i < frames.length; i++) {
				if(frames[i] < 0 || frames[i] >= getFrameCount()) {
					throw new ArrayIndexOutOfBoundsException();
				}
			}
		}
		this.frameMap = frames;
		this.frameIndex = 0;
		if(this.visible) JungleQuest.getInstance().invalidateRegion(this.posX, this.posY, width, height);
	}
	
	/**
	 * The box is reset to the full frame only when the frame size changes; drawFlags is reset to
	 * 5.
	 */
	public void setImage(Image img, int imgWidth, int imgHeight, int newWidth, int newHeight) {
		if((this.width != newWidth) || (this.height != newHeight))
			this.setBox(0, 0, newWidth, newHeight);
		if(this.visible) JungleQuest.getInstance().invalidateRegion(this.posX, this.posY, this.width, this.height);
		this.width = (short) newWidth;
		this.height = (short) newHeight;
		// Integer division drops partial frames: a 64x32 image with 16x16 frames gives 4 * 2 = 8.
		int xFrames = imgWidth / newWidth;
		int yFrames = imgHeight / newHeight;
		
		this.drawFlags = 5;
		// The map is cleared, and the cycle reset, when no map exists or the new strip has fewer
		// frames than before.
		if(xFrames * yFrames < this.frameTotal || this.frameMap == null) {
			this.frameTotal = (byte) (xFrames * yFrames);
			this.setFrameMap(null);
			if(xFrames * yFrames < this.frameTotal) this.frameIndex = 0;
		}
		this.frameTotal = (byte) (xFrames * yFrames);
		this.image = img;
	}
	public void setBox(int x, int y, int wi, int he) {
		this.boxX = (byte) x;
		this.boxY = (byte) y;
		this.boxWidth = (byte) wi;
		this.boxHeight = (byte) he;
	}
	
	public void setDrawFlags(int flags) {
		this.drawFlags = flags;
	}
	
	/**
	 * Box-against-box overlap: edges that only touch do not count. A box spanning x 10 up to 26
	 * misses one that starts at 26.
	 */
	public boolean collidesWith(Sprite sprite, boolean pixelEdge) {
		if(!(this.visible && sprite.visible)) return false;
		if(this.posX + this.boxX + this.boxWidth <= sprite.posX + sprite.boxX) return false;
		if(this.posX + this.boxX >= sprite.posX + sprite.boxX + sprite.boxWidth) return false;
		if(this.posY + this.boxY + this.boxHeight <= sprite.posY + sprite.boxY) return false;
		if(this.posY + this.boxY >= sprite.posY + sprite.boxY + sprite.boxHeight) return false;
		return true;
	}
	
	/**
	 * Scans the tiles under the box. Subtracting 2 at the far edges keeps a box ending on a tile
	 * boundary, or one pixel past it, out of the next tile: x 0, width 17, tile 16 gives (17 - 2)
	 * / 16 = 0. Indexes are clamped to the map.
	 */
	public boolean hitsWall(JungleQuest jg, boolean pixelEdge) {
		if(!this.visible) return false;
		byte[][] tilemap = jg.getTileFlags();
		int startX = Math.max(0, (this.posX + this.boxX) / jg.getTileWidth());
		int startY = Math.max(0, (this.posY + this.boxY) / jg.getTileHeight());
		int endX = Math.min((this.posX + this.boxX + this.boxWidth - 2) / jg.getTileWidth(), jg.getColumns() - 1);
		int endY = Math.min((this.posY + this.boxY + this.boxHeight - 2) / jg.getTileHeight(), jg.getRows() - 1);
		for (int y = startY; y <= endY; y++) {
			byte[] row = tilemap[y];
			for (int x = startX; x <= endX; x++) {
				byte flag = row[x];
				// The high bit is masked, so a tile flag with 0x80 set tests the same as without
				// it against the inclusive wallMin..wallMax range.
				flag &= 0x7f;
				if (jg.wallMin <= flag && flag <= jg.wallMax) return true;
			}
		}
		return false;
	}
	
	/**
	 * Same test as collidesWith against a plain rectangle; only this sprite's visibility matters.
	 */
	public final boolean overlaps(int x, int y, int width, int height) {
		if(!this.visible) return false;
		if(this.posX + this.boxX + this.boxWidth <= x) return false;
		if(this.posX + this.boxX >= x + width) return false;
		if(this.posY + this.boxY + this.boxHeight <= y) return false;
		if(this.posY + this.boxY >= y + height) return false;
		return true;
	}
	
	/**
	 * Returns whole periods elapsed and keeps the remainder. Period 100, value 30, delta 250 gives
	 * 280, so 2 ticks and 80 carried.
	 */
	public final int tick() {
		if(this.timerPeriod == 0) return 0;
		this.timerValue += Sprite.timeDelta;
		int ticks = this.timerValue / this.timerPeriod;
		this.timerValue -= ticks * this.timerPeriod;
		return ticks;
	}
	/**
	 * Same accumulation on the count pair, but it reports only whether at least one period
	 * elapsed.
	 */
	public final boolean tickRepeat() {
		if(this.countPeriod == 0) return false;
		this.countValue += Sprite.timeDelta;
		int ticks = this.countValue / this.countPeriod;
		this.countValue -= ticks * this.countPeriod;
		return ticks > 0;
	}
	public final void setTimerValue(int value) {
		this.timerValue = (short) value;
	}
	public final int getTimerPeriod() {
		return this.timerPeriod;
	}
	public final void setPeriod(int period) {
		this.timerPeriod = (short) period;
	}
	public final void setCountPeriod(int period) {
		this.countPeriod = (short) period;
	}
	
	/**
	 * The first call after resetTime yields a delta of 0 because lastTime is 0.
	 */
	public static final void updateTime() {
		Sprite.timeDelta = 0;
		long newTime = System.currentTimeMillis();
		if(Sprite.lastTime != 0L) {
			Sprite.timeDelta = (int) (newTime - Sprite.lastTime);
		}
		Sprite.lastTime = newTime;
	}
	public static final void resetTime() {
		Sprite.lastTime = 0L;
		Sprite.timeDelta = 0;
	}
	
	public final void clearTarget() {
		// In this class interact acts only when its target is the player.
		this.interact(Sprite.blank);
	}
	
	public final void centerOn(Sprite target) {
		// Halves are taken with shifts: a target at 100 with width 32 and a sprite width of 16
		// give 100 + 16 - 8 = 108.
		this.setPosition(target.posX + (target.width >> 1) - (width >> 1), target.posY + (target.height >> 1) - (height >> 1));
	}
	public final int getCenterX() { return this.posX + (this.width >> 1); }
	public final int getCenterY() { return this.posY + (this.height >> 1); }
	
	public final void loadStats() {
		this.setPeriod(this.stats[10]);
		this.setCountPeriod(this.stats[11]);
	}
	
	public final int steps() {
		return this.tick();
	}
	
	public final void setData(byte[] data, short pos) {
		this.data = data;
		this.dataStart = pos;
	}
	
	// byte 3 of the tile data holds the flags
	public final void setFlags(int flags) {
		this.data[3] |= flags;
	}
	public final void clearFlags(int flags) {
		// The mask is complemented within the low byte, e.g. flags 8 give 0xF7.
		this.data[3] &= (byte) (flags ^ 0xff);
	}
	public final boolean hasFlags(int flags) {
		// True only when every requested bit is set.
		if((this.data[3] & flags) == flags) return true;
		return false;
	}
	
	public final boolean isLocked() {
		// A sprite with no record counts as locked; otherwise bit 0x40 decides.
		if(this.data == null) return true;
		return (this.data[3] & 0x40) == 64;
	}
	
	public final byte getDataByte() { return this.data[4]; }
	
	/**
	 * Bit 0x80 (-128 as a byte) marks the record as already used; otherwise the sprite leaves its
	 * list and a 4-byte entry is saved, whose flag byte -124 (0x84) sets that same bit.
	 */
	public void markUsed() {
		if(hasFlags(-128)) return;
		this.owner.remove(this);
		// what we save:
		JungleQuest.bindTileBytes(this, new byte[] {this.data[0], this.data[1], this.data[2], -124});
	}
	
	/**
	 * stats must be set before setImage reads the frame size, and setBox must follow setImage
	 * because setImage may reset the box; setFrameMap then restarts the animation.
	 */
	public void load(byte tile, SpriteList target) {
		this.stats = JungleQuest.tileData[tile];
		this.type = tile;
		this.owner = target;
		this.setPosition(0, 0);
		Image image = JungleQuest.loadTileImage(this.type);
		this.setImage(image, image.getWidth(), image.getHeight(), this.stats[2], this.stats[3]);
		this.setBox(this.stats[5], this.stats[6], this.stats[7], this.stats[8]);
		this.damage = (byte) this.stats[12];
		this.toughness = (byte) this.stats[13];
		this.points = this.stats[14];
		this.loadStats();
		this.setFrameMap(null);
		this.setVisible(true);
	}
	
	/**
	 * Types 59 and above play once: finished is set on the last frame, and the sprite is removed
	 * when the frame wraps back to 0.
	 */
	public void update(int distance) {
		this.move(distance, 0);
		if (this.type >= 59) {
			// remove the sprite once its animation has run a full cycle
			if(this.getFrame() == this.getFrameTotal() - 1) {
				this.finished = true;
			}
			if(this.getFrame() == 0 && this.finished) {
				this.finished = false;
				this.owner.remove(this);
				if(this.endsGame) GameScreen.getInstance().showResult(JungleQuest.getInstance().localize("您成功的躲过了狒狒巴布纳的最后一击，带着兴奋异常的希尔维亚，你们搭上了赫里纳。你们终于自由了。"));
			}
		}
	}
	
	/**
	 * The length is a two-byte big-endian unsigned value, e.g. bytes 0x01, 0x02 give 258, followed
	 * by that many UTF-8 bytes; readPos ends just past the string.
	 */
	public final String readString() {
		String msg = null;
		int l = this.data[readPos++];
		if(l < 0) l += 256;
		int q = this.data[readPos++];
		if(q < 0) q += 256;
		int len = (l << 8) + q;
		if(len == 0) return "";
		try { msg = new String(this.data, readPos, len, "UTF-8"); } catch(UnsupportedEncodingException e) { System.out.println("Encoding: " + e.toString()); };
		readPos += len;
		return msg;
	}
	
	public void interact(Sprite target) {
		// Acts only for types 11..58 touched by the player; the message at offset 5 is read first,
		// so each kind's payload starts after it.
		if(this.type < 11 || this.type >= 59) return;
		if(target != JungleQuest.player) return;
		Sprite sub = JungleQuest.player;
		boolean done = false;
		readPos = 5;
		byte item = this.type;
		String msg = readString(), title = JungleQuest.tileDescriptions[this.type];
		// Kind 1 is an exit: types 12 and 14 need the player over one fixed point, and the others
		// pass unless the player is in area 2 without item 41.
		if(this.getDataByte() == 1) {
			if(this.type != 12 && this.type != 14) {
				if(JungleQuest.getInstance().currentArea == 2 && !Player.hasItem((byte) 41)) {
					msg = JungleQuest.getInstance().localize("当您正要离开的时候，突然想起还没有找到赫里纳的原始设计图。它应该在房子的某个地方。");
					item = -1;
				} else {
					done = true;
				}
			} else {
				int ix = this.type == 12 ? this.posX + 23 : this.posX + 13;
				int iy = this.type == 12 ? this.posY + 28 : this.posY + 26;
				if(sub.overlaps(ix, iy, 1, 1)) {
					done = true;
				}
			}
		}
		// While locked and overlapping, the player is pushed back one pixel at a time against the
		// facing direction, for at most 66 steps.
		if(this.isLocked()) {
			// push the player out of this sprite, against its facing
			int stopped = 0;
			int tries = 0;
			int dir = JungleQuest.player.facing;
			int maxLoops = 64;
			while(stopped == 0 && this.collidesWith(target, false)) {
				switch(dir) {
					case Canvas.UP:
						target.move(0, 1);
						break;
					case Canvas.LEFT:
						target.move(1, 0);
						break;
					case Canvas.RIGHT:
						target.move(-1, 0);
						break;
					case Canvas.DOWN:
						target.move(0, -1);
						break;
					default:
						stopped = 1;
						break;
				}
				if(tries++ > maxLoops) stopped = 1;
			}
		}
		
		// Flag 32 grants the sprite's own type as an item, plus 10 points.
		if(hasFlags(32)) {
			Player.addItem(this.type);
			Player.addScore(10);
		}
		
		if(done) { // go to another area
			// The three bytes after the message give the area and the x and y tile coordinates,
			// which are scaled by 16.
			JungleQuest.getInstance().queueArea(this.data[readPos], this.data[readPos + 1] * 16, this.data[readPos + 2] * 16);
		} else {
			switch(this.getDataByte()) {
				// Moves one 16-pixel tile in the facing direction and reverts on a wall, enemy or
				// hazard; on success the bonus item after the message is given once and then
				// overwritten with -1.
				case 4: { // pushable
					int prevX = this.posX;
					int prevY = this.posY;
					int hazardIndex = JungleQuest.hazards.indexOf(this);
					
					// shift by a single tile in the player's facing direction
					switch(JungleQuest.player.facing) {
						case Canvas.UP:
							this.move(0, -16);
							break;
						case Canvas.LEFT:
							this.move(-16, 0);
							break;
						case Canvas.RIGHT:
							this.move(16, 0);
							break;
						case Canvas.DOWN:
							this.move(0, 16);
							break;
					}
					
					if(this.hitsWall(JungleQuest.getApp(), false) || 
						JungleQuest.enemies.collidesWithAny(this) || 
						JungleQuest.hazards.collidesWithAny(this)) {
						// if any collision detected, revert
						this.setPosition(prevX, prevY);
						msg = "";
					} else {
						JungleQuest.hazards.reposition(this, hazardIndex);
						JungleQuest.setMapPosition(this, (byte) (this.posX / 16), (byte) (this.posY / 16));
						byte reward = this.data[readPos];
						if(!msg.equals("") && reward != -1) {
							Player.addItem(reward);
							this.data[readPos] = -1;
							item = reward;
							title = JungleQuest.tileDescriptions[item];
							
							Player.addScore(20);
						} else {
							msg = "";
						}
					}
					break;
				}
				// Kind 5 is a swap puzzle: 0 goes to 1, showing the default message; 1 accepts the
				// wanted item; 2 shows the final text and goes to 3.
				case 5: {
					item = -1;
					short statePos = readPos;
					byte state = this.data[readPos++];
					String wrongAnswer = readString();
					String rightAnswer = readString();
					short finalStart = readPos;
					String finalMsg = readString();
					short finalEnd = readPos;
					byte wanted = this.data[readPos++];
					
					switch(state) {
						case 0: {
							state = 1;
							break;
						}
						case 1: {
							if((Player.currentItem == 29 && wanted == 42) || (Player.currentItem == 35 && wanted == 36)) {
								if(Player.currentItem == 29) Player.equip((byte) 29, (byte) 42);
								else Player.equip((byte) 35, (byte) 36);
								Player.addScore(100);
								state = 2;
								msg = rightAnswer;
								item = wanted;
								
								title = JungleQuest.tileDescriptions[item];
								
								// replace the data with a plain message entry
								byte[] newData = new byte[8 + (finalEnd - finalStart)];
								System.arraycopy(this.data, 0, newData, 0, 5);
								newData[4] = 6;
								newData[5] = 0;
								newData[7] = -1;
								System.arraycopy(this.data, finalStart, newData, 8, finalEnd - finalStart);
								
								// save it home
								JungleQuest.bindTileBytes(this, newData);
								break;
							}
							msg = wrongAnswer;
							break;
						}
						case 2: {
							msg = finalMsg;
							state = 3;
							break;
						}
					}
					// State 2 is not written back because the record has just been replaced.
					if(state != 2) {
						this.data[statePos] = state;
					}
					setFlags(4);
					break;
				}
				case 6: {
					// Kind 6 reads an item byte, skipped when -1, and then a second string to
					// show.
					item = this.data[readPos++];
					if(item != -1) {
						title = JungleQuest.tileDescriptions[item];
						Player.addItem(item);
					}
					msg = readString();
					break;
				}
				// Kind 3: if the required item (or -1 for none) is held, the message is read and
				// the swap, reward and transform apply; otherwise the first string is shown
				// unchanged.
				case 3: {
					byte required = this.data[readPos++];
					byte swapped = this.data[readPos++];
					byte reward = this.data[readPos++];
					byte after = this.data[readPos++];
					
					if (required == Player.currentItem || required == -1) {
						msg = readString();
					} else {
						break;
					}
					
					if(required != -1) {
						Player.addScore(30);
					}
					if(swapped != required) {
						Player.equip(required, swapped);
						item = swapped;
					}
					if(reward != -1) {
						Player.addItem(reward);
						item = reward;
					}
					if(item != -1) {
						title = JungleQuest.tileDescriptions[item];
					}
					if(after != -1) {
						// turn this sprite into another tile type in place
						short savedX = this.posX;
						short savedY = this.posY;
						int hazardIndex = JungleQuest.hazards.indexOf(this);
						short pos = this.dataStart;
						byte[] mapData = this.data;
						// The new entry keeps bytes 1-2, takes the new type and adds flags 0x04,
						// 0x10 and 0x40. Because reinit clears data and dataStart and load moves
						// the sprite to 0,0, all three are saved first and restored afterwards.
						byte[] newEntry = new byte[7];
						newEntry[0] = after;
						newEntry[1] = this.data[1];
						newEntry[2] = this.data[2];
						newEntry[3] = (byte) (this.data[3] | 4 | 0x10 | 0x40);
						this.reinit(after, this.owner);
						this.dataStart = pos;
						this.data = mapData;
						this.setPosition(savedX, savedY);
						JungleQuest.bindTileBytes(this, newEntry);
						if(hazardIndex != -1) JungleQuest.hazards.reposition(this, hazardIndex);
						break;
					}
					markUsed();
					break;
				}
			}
		}
		
		// Only a non-empty message is shown; the sprite is then marked used unless flag 16 is set.
		if(!msg.equals("")) GameScreen.getInstance().showMessage(title, msg, item);
		if(!hasFlags(16)) markUsed();
	}

	public void clearFlag8() {
		if(this.data == null) return;
		this.clearFlags(8);
	}
	
	/**
	 * Types 16..58 show one fixed frame: 51 and above use type - 51; below that, type - 16, where
	 * 44 maps to 14 and types above 44 shift down one (45 gives 28). Types 59-61 get short
	 * animation cycles.
	 */
	public void reinit(byte type, SpriteList place) {
		this.load(type, place);
		this.finished = false;
		this.endsGame = false;
		this.data = null;
		this.dataStart = -1;
		if (this.type >= 16 && this.type < 59) {
			// a single fixed frame picked by type
			int frame = 0;
			if(this.type >= 51) {
				frame = this.type - 51;
			} else {
				frame = this.type - 16;
				if (this.type == 44) frame = 14;
				else if (this.type > 44) frame--;
			}
			this.setFrameMap(new byte[] { (byte) frame });
		} else {
			byte[] map = null;
			switch(this.type) {
				case 59:
					map = new byte[] { 0, 1, 2, 3 };
					break;
				case 60:
					map = new byte[] { 4, 5, 6 };
					break;
				case 61:
					map = new byte[] { 7, 8, 9 };
					break;
				default:
					break;
			}
			if(map != null) this.setFrameMap(map);
		}
	}
}
