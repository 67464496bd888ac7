/*
 * Runs enemies and their shots. update branches on sprite type: type 8 falls until it meets a
 * wall, type 9 is a turret that drops shots, types 62 to 67 are shots, and the remaining types
 * roam toward the player, with 5, 6 and 7 also firing. Movement has two steps: setTarget records a
 * start point, step signs and a slope, and later advance calls keep the sprite on that straight
 * line. Firing goes through trySpawn, whose timer fields and pending flag carry the cycle across
 * frames. reinit loads a type and resets the timers, frames and fire delays for it.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public class Predator extends Sprite {

    /**
     * True from the start of the wind-up until the shot is spawned on the animation's last frame.
     */
    private boolean pending = false;
    /**
     * One generator shared by all instances, used for fire delays and random roaming targets.
     */
    private static Random random = new Random();
    /**
     * Step signs set by setTarget: +1 when the target is greater on that axis, otherwise -1, equal
     * included.
     */
    public int dirY;
    public int dirX;
    /**
     * True when the target is farther away vertically than horizontally, so advance derives x from
     * y.
     */
    public boolean verticalDominant;
    public short prevX;
    public short prevY;
    /**
     * Minor-axis change per major-axis unit; its magnitude stays at most 100 because setTarget
     * always divides by the longer axis.
     */
    public short slope;

    /**
     * Frame time when the fire timer last started; 0 means it has not started.
     */
    public long actionTime = 0;
    public short actionDelay = 0;
    public short baseDelay = 0;
    /**
     * trySpawn adds nextInt() % delayRange to baseDelay, and % keeps the sign, so the delay can
     * fall below baseDelay.
     */
    public short delayRange = 0;
    /**
     * Roaming enemies choose a new target once this is over 1000 ms old; lastX and lastY hold the
     * position at that check.
     */
    public long lastMoveTime = 0;
    public short lastX;
    public short lastY;

    /**
     * Runs one step of the fire cycle and returns the shot only on the frame it is spawned,
     * otherwise null. It first starts the clock when first seen in the camera area, then switches
     * to preFrames once the delay passes, then spawns from enemyBullets on the last animation
     * frame and restarts the delay. For type 9 the delay is 2000 + nextInt() % 1000, so 1001 to
     * 2999 ms.
     */
    private final Predator trySpawn(byte type, byte[] preFrames, byte[] postFrames) {
        Predator newBullet = null;
        if (actionTime == 0 && posX < JungleQuest.cameraX + JungleQuest.screenWidth && posY + height > JungleQuest.cameraY && posY < JungleQuest.cameraY + JungleQuest.screenWidth) {
            actionTime = JungleQuest.frameTime;
            actionDelay = 0;
            return null;
        }
        if (!pending && actionTime + actionDelay < JungleQuest.frameTime) {
            if (preFrames != null) setFrameMap(preFrames);
            pending = true;
            return null;
        }
        if (pending && (getFrame() == getFrameTotal() - 1)) {
            newBullet = (Predator) JungleQuest.enemyBullets.spawn(type);
            newBullet.setPosition(posX, posY);
            if (postFrames != null) {
                setFrameMap(postFrames);
            }
            pending = false;
            actionTime = JungleQuest.frameTime;
            actionDelay = (short) (baseDelay + random.nextInt() % delayRange);
            return newBullet;
        }
        return newBullet;
    }

    public void update(int dt) {
        switch (type) {
            // Falling object: moves down by dt and bursts into explosion 60 when it meets a wall.
            case 8: {
                move(0, dt);
                if (hitsWall(JungleQuest.getApp(), true)) {
                    JungleQuest.explosions.spawn((byte) 60).centerOn(this);
                    markUsed();
                }
                break;
            }
            case 9: {
                // Turret: fires type 65 straight down to the bottom of the map and discards the
                // shot if the player is not below it.
                Predator newBullet = trySpawn((byte) 65, null, null);
                if (newBullet != null) {
                    if (JungleQuest.player.getCenterY() > posY) {
                        newBullet.setTarget(posX, JungleQuest.mapHeight);
                        newBullet.setPosition(posX, posY);
                    } else {
                        newBullet.owner.remove(newBullet);
                    }
                }
                break;
            }
            // These shots only follow the line chosen by setTarget.
            case 62:
            case 63:
            case 64:
            case 66:
            case 67: {
                advance(dt);
                break;
            }
            case 65: {
                if (getFrame() == 0)
                    setDrawFlags(5);
                else
                    setDrawFlags(16384);
                advance(dt);
                break;
            }
            default: {
                // Player centre is taken before this enemy moves; any shot fired this frame aims
                // here.
                int playerX = JungleQuest.player.getCenterX();
                int playerY = JungleQuest.player.getCenterY();
                // Once a second the enemy spends the frame choosing a target instead of moving.
                if (lastMoveTime + 1000 < JungleQuest.frameTime) {
                    // barely moved since the last check: pick a random edge to head for
                    if (Math.abs(posX - lastX) < 3 && Math.abs(posY - lastY) < 3) {
                        // The absolute value of nextInt() % 4 is 0 to 3, one value for each map
                        // edge.
                        switch (Math.abs(random.nextInt() % 4)) {
                            case 0:
                                setTarget(posX, 0);
                                break;
                            case 1:
                                setTarget(posX, JungleQuest.mapHeight);
                                break;
                            case 2:
                                setTarget(0, posY);
                                break;
                            case 3:
                                setTarget(JungleQuest.mapWidth, posY);
                                break;
                        }
                    } else setTarget(JungleQuest.player.posX, JungleQuest.player.posY);

                    lastX = posX;
                    lastY = posY;
                    lastMoveTime = JungleQuest.frameTime;
                } else {
                    short oldX = posX;
                    short oldY = posY;
                    // If the step lands in a wall or a hazard it is undone, so the enemy stalls
                    // until the stillness check sends it toward an edge.
                    advance(dt);
                    if (hitsWall(JungleQuest.getApp(), true) || JungleQuest.hazards.collidesWithAny(this)) {
                        setPosition(oldX, oldY);
                    }
                }

                // Type 6 fires type 66; types 5 and 7 fire type 67.
                if (type == 6 || type == 5 || type == 7) {
                    int bulletType = 0;
                    if (type == 6)
                        bulletType = 66;
                    else
                        bulletType = 67;
                    Predator newBullet = trySpawn((byte) bulletType, null, null);
                    if (newBullet != null) {
                        newBullet.centerOn(this);
                        newBullet.setTarget(playerX, playerY);
                    }
                }
                // Draw flags follow which side of this enemy the player is on.
                if (playerX < getCenterX()) {
                    setDrawFlags(5);
                } else {
                    setDrawFlags(8192);
                }
                break;
            }
        }
    }

    /**
     * Steps dt along each axis by the signs, then recomputes the minor axis from the start point.
     * For a start of (0,0) and a target of (10,40), slope is 25 and vertical; after 4 steps down,
     * x becomes 0 + 25*4/100 = 1 instead of 4.
     */
    public void advance(int dt) {
        move(dirX * dt, dirY * dt);
        // keep on the straight line from the start point (slope is scaled by 100)
        if (verticalDominant)
            setPosition(prevX + ((slope * (posY - prevY)) / 100), posY);
        else
            setPosition(posX, prevY + ((slope * (posX - prevX)) / 100));
    }

    /**
     * Aims from the current position toward (x,y) by recording the start, the signs and the slope;
     * it does not move the sprite.
     */
    public void setTarget(int x, int y) {
        prevX = posX;
        prevY = posY;

        if (type == 67) {
            byte frame = 0;
            // Type 67 shows one frame for the dominant direction, using the same numbers as
            // faceDirection.
            if (Math.abs(prevX - x) > Math.abs(prevY - y)) {
                if (x < prevX) frame = 8;
                else frame = 7;
            } else {
                if (y < prevY) frame = 5;
                else frame = 6;
            }
            setFrameMap(new byte[] { frame });
        }
        if (y > prevY) dirY = 1;
        else dirY = -1;

        if (x > prevX) dirX = 1;
        else dirX = -1;

        // In the vertical branch y - prevY cannot be 0. In the other branch x - prevX is 0 only
        // when the target equals the start, and that gives slope 0.
        if (Math.abs(y - prevY) > Math.abs(x - prevX)) {
            if (y - prevY == 0) slope = 0;
            else slope = (short) (((x - prevX) * 100) / (y - prevY));
            verticalDominant = true;
        } else {
            verticalDominant = false;
            if (x - prevX == 0) slope = 0;
            else slope = (short) (((y - prevY) * 100) / (x - prevX));
        }
    }

    public void interact(Sprite other) {
        // Shots are always removed. They burst only on Sprite.blank or on a locked sprite of type
        // 11 to 61.
        if (type >= 62) {
            if (other == Sprite.blank || (other.type >= 11 && other.type < 62 && other.isLocked())) {
                JungleQuest.explosions.spawn((byte) 60).centerOn(this);
            }
            owner.remove(this);
        } else {
            // A type 3 enemy meeting the player with item 33 selected shows a message, uses up the
            // item and retires with zero damage and no score.
            if (other == JungleQuest.player && type == 3 && Player.currentItem == 33) {
                GameScreen.getInstance().showMessage(JungleQuest.getTileDescription((byte) 33), JungleQuest.getInstance().localize("狮子狼吞虎咽的吃了几口生肉以后便慢慢的离开了。"), (byte) 33);
                Player.removeItem(Player.currentItem);
                damage = 0;
                markUsed();
                return;
            }
            // Otherwise the other sprite's damage is subtracted. At zero or below the enemy bursts
            // (59) and scores, and a type 7 burst ends the game; otherwise a spark (61) is centred
            // one third across the width, at the other sprite's centre height.
            toughness -= other.damage;
            if (toughness <= 0) {
                Sprite effect = JungleQuest.explosions.spawn((byte) 59);
                effect.centerOn(this);
                if (type == 7)
                    effect.endsGame = true;
                Player.addScore(points);
                markUsed();
            } else {
                Sprite effect = JungleQuest.explosions.spawn((byte) 61);
                effect.setPosition(posX + (width / 3) - (effect.width / 2), other.getCenterY() - (effect.height / 2));
            }
        }
    }

    public void clearFlag8() {
        // Only types below 11 that have data get flag 8 cleared.
        if (type >= 11 || data == null) return;
        clearFlags(8);
    }

    /**
     * Maps a Canvas direction to a single frame; any other value gives frame 0.
     */
    public void faceDirection(int dir) {
        int result;
        switch (dir) {
            case Canvas.UP:
                result = 5;
                break;
            case Canvas.LEFT:
                result = 8;
                break;
            case Canvas.RIGHT:
                result = 7;
                break;
            case Canvas.DOWN:
                result = 6;
                break;
            default:
                result = 0;
                break;
        }
        setFrameMap(new byte[]{(byte) result});
    }

    /**
     * Loads a type and owner, then resets fire and roaming state. Setting lastX and lastY to -1
     * makes the first stillness check see movement unless the sprite sits within 2 pixels of -1.
     */
    public void reinit(byte type, SpriteList owner) {
        this.load(type, owner);
        this.data = null;
        this.pending = false;
        actionTime = 0;
        lastMoveTime = 0;
        lastX = -1;
        lastY = -1;
        // Types 64 and 67 keep this cleared map; 67 gets its frame later from setTarget.
        this.setFrameMap(null);
        switch (type) {
            case 64:
            case 67:
                break;
            case 62: {
                this.setFrameMap(new byte[1]);
                break;
            }
            case 63: {
                this.setFrameMap(new byte[]{2, 3, 4});
                break;
            }
            case 66: {
                this.setFrameMap(new byte[]{1});
                break;
            }
            case 65: {
                this.setFrameMap(new byte[]{14, 14});
                break;
            }
            case 9: {
                this.baseDelay = 2000;
                this.delayRange = 1000;
                break;
            }
            default: {
                if (type == 5) {
                    this.baseDelay = 4000;
                    this.delayRange = 2000;
                } else if (type == 6) {
                    this.baseDelay = 3000;
                    this.delayRange = 1000;
                } else if (type == 7) {
                    this.baseDelay = 2000;
                    this.delayRange = 100;
                }
                // Each of these types uses two frames: type 5 uses 8 and 9.
                this.setFrameMap(new byte[]{(byte) ((this.type - 1) * 2), (byte) ((this.type - 1) * 2 + 1)});
                break;
            }
        }
    }
}
