/*
 * Plays the game end to end on Phone's MicroEmulator phone. Each test starts from the main menu or
 * a new game, then drives play with key presses, menu commands, Player's static setters and direct
 * moves of the player. It reads the results from JungleQuest's and Player's static fields and from
 * the dialog fields that Phone reads by reflection. Phone starts the emulator only once, so every
 * test after the first reuses the running game and begins again by choosing 开始. Every wait goes
 * through Phone.await, which throws an AssertionError after twenty seconds, so a stuck game fails
 * the test instead of hanging it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 4 to 17, each from a new game on the shipped area.dat, driven by keys and commands. */
public class PlayTest {

    /**
     * An empty expected list for assertItems, used when a combination uses up every held item.
     */
    private static final int[] NOTHING = {};

    @Test
    public void job04_newGameLoadsArea1AtItsStart() {
        Phone.atMenu();
        // A test that ran before may have left the game screen showing; toMenu returns to the menu
        // list in either case.
        Phone.toMenu();
        Phone.choose("开始");
        // This is read straight after the command, before awaitArea, so it sees state 2 while the
        // area is still loading. awaitArea then waits for state 4.
        assertEquals("the loading box", 2, Phone.game.getState());
        Phone.awaitArea(1);
        // These are area 1's start point and size, the same values RulesTest reads from area.dat.
        assertEquals(176, Phone.player().posX);
        assertEquals(416, Phone.player().posY);
        assertEquals(24, Phone.game.getColumns());
        assertEquals(30, Phone.game.getRows());
        assertEquals(9, Player.health);
        assertSame(Phone.screen, Phone.display().getCurrent());
    }

    @Test
    public void job05_walkSpeedsUpStopsAtSolidsAndWallsViewFollows() {
        Phone.newGame();
        Player p = Phone.player();
        int cameraX = JungleQuest.cameraX;
        // Holding the key lowers the player's timer period: the wait ends once it is above 0 and
        // below 55.
        Phone.hold(Phone.RIGHT, () -> p.getTimerPeriod() > 0 && p.getTimerPeriod() < 55);
        assertEquals("stops when the key is let go", 0, p.getTimerPeriod());
        Phone.holdUntilStill(Phone.RIGHT);
        // the tree at (320, 416) stands in the way: its trunk starts at x 325
        assertTrue(p.posX + p.boxX + p.boxWidth <= 325 && p.posX > 290);
        assertTrue("the view follows", JungleQuest.cameraX > cameraX);
        Phone.holdUntilStill(Phone.DOWN);
        // the bottom wall starts at y 464; hitsWall leaves the box's last two pixels out
        assertTrue(p.posY + p.boxY + p.boxHeight - 2 < 464 && p.posY > 430);

        // move shifts the player without recentring the view, so cameraY keeps its old value until
        // key 1 recentres it.
        p.move(-150, -200);
        int cameraY = JungleQuest.cameraY;
        Phone.key('1');
        assertTrue(JungleQuest.cameraY < cameraY);
        // The view centres on the player to within 2 pixels. For example, a centre y of 200 on a
        // 320-pixel screen gives cameraY 200 - 160 - 1 = 39.
        assertEquals(p.getCenterY() - JungleQuest.screenHeight / 2 - 1, JungleQuest.cameraY, 2);
    }

    @Test
    public void job06_takeThings() {
        Phone.newGame();
        // From area 1's start, walking up reaches the object whose message is titled 石块.
        Phone.hold(Phone.UP, Phone::dialogOpen);
        assertEquals("石块", Phone.title());
        assertEquals("您找到了一些石块，可以用来投掷。", Phone.text());
        assertTrue(Player.hasItem((byte) 16));
        assertEquals(10, Player.score);
        assertEquals(62, Player.projectileType);
        Phone.ok();
        // After 确定, the picked-up object no longer appears among the hazards.
        assertNull("used up", Phone.find(JungleQuest.hazards, 16));

        Phone.teleport(96, 360);
        Phone.hold(Phone.UP, Phone::dialogOpen);
        assertEquals("小瓶草药", Phone.title());
        // Health goes from the new game's 9 to 10, and item 22 is not added to the items.
        assertEquals("potions heal instead", 10, Player.health);
        assertFalse(Player.hasItem((byte) 22));
        assertEquals(20, Player.score);
    }

    @Test
    public void job07_inventory() {
        Phone.newGame();
        Player.addItem((byte) 16);
        Player.addItem((byte) 19);
        Player.addItem((byte) 39);
        // Key 0 opens the item list on 香蕉叶, and LEFT steps back one item to 草甲.
        Phone.key('0');
        Phone.awaitDialog("香蕉叶");
        Phone.key(Phone.LEFT);
        assertEquals("草甲", Phone.title());
        // Key 0 on an open list shows the chosen item's hint. Its right soft key then reads 返回 and
        // goes back to the list instead of closing it.
        Phone.key('0');
        Phone.awaitDialog("草甲");
        assertEquals("穿上后受到的伤害减少。", Phone.text());
        assertEquals("返回", Phone.screen.rightCommand.getLabel());
        Phone.key(Phone.SOFT_RIGHT);
        Phone.awaitDialog("香蕉叶");
        Phone.key(Phone.LEFT);
        // FIRE takes the item shown. For item 19 this sets both the current item and the armour.
        Phone.key(Phone.FIRE);
        Phone.await(() -> !Phone.dialogOpen());
        assertEquals(19, Player.currentItem);
        assertEquals(19, Player.armourType);

        Phone.key('0');
        Phone.awaitDialog("草甲");
        Phone.key(Phone.LEFT);
        assertEquals("石块", Phone.title());
        // The left soft key also takes the item shown; taking item 16 leaves projectileType at 62.
        Phone.key(Phone.SOFT_LEFT);
        Phone.await(() -> !Phone.dialogOpen());
        assertEquals(16, Player.currentItem);
        assertEquals(62, Player.projectileType);

        // 取消 leaves the current item as it was
        Phone.key('0');
        Phone.awaitDialog("石块");
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.await(() -> !Phone.dialogOpen());
        assertEquals(16, Player.currentItem);
    }

    @Test
    public void job08_statusShowsHealthAndItemsOrNone() {
        Phone.newGame();
        Phone.key('#');
        Phone.awaitDialog("状态");
        assertEquals("生命值: 攻击: 防御: 使用: ", Phone.text());
        // This is the count of placeholder-coloured pixels with no items held, taken as the
        // baseline before items are added.
        int none = icons();
        Phone.ok();
        Player.addItem((byte) 16);
        Player.addItem((byte) 19);
        Player.addItem((byte) 39);
        Phone.key('#');
        Phone.awaitDialog("状态");
        // Each of the three items must add at least 200 placeholder pixels to the painted status.
        assertTrue("three item icons instead of 〈空〉", icons() >= none + 3 * 200);
    }

    @Test
    public void job09_throwFliesUntilAWallOrAnEnemy() {
        Phone.newGame();
        Player.addItem((byte) 16);
        // At y 24 and facing up (direction 1), a thrown stone reaches the top wall at once.
        Phone.teleport(176, 24);
        Phone.face(Phone.UP, 1);
        Phone.key(Phone.FIRE);
        // A type 60 sprite in explosions marks where the stone stopped, and no player bullet is
        // left in flight.
        Phone.await(() -> Phone.find(JungleQuest.explosions, 60) != null);
        assertEquals("the top wall stops the stone", 0, Phone.game.playerBullets.size());

        // the scorpion (2) above comes down the column the stones fly up
        Phone.teleport(128, 270);
        Phone.face(Phone.UP, 1);
        int score = Player.score;
        // The test fires every 100 ms until the score rises. Phone.await's timeout limits how long
        // it keeps trying.
        Phone.await(() -> {
            Phone.key(Phone.FIRE);
            Phone.pause(100);
            return Player.score > score;
        });
        // The kill is worth 30 points, and the player took no damage on the way.
        assertEquals(score + 30, Player.score);
        assertEquals("killed before it touched the player", 9, Player.health);
        // The kill is written into the scorpion's map entry: its fourth byte becomes 0x84.
        assertEquals((byte) 0x84, Phone.entry(2)[3]);
    }

    @Test
    public void job10_enemiesChaseAndHurt() {
        Phone.newGame();
        Phone.teleport(128, 270);
        // The distance is measured from the moment the scorpion first appears in the enemies list.
        Phone.await(() -> Phone.find(JungleQuest.enemies, 2) != null);
        Sprite scorpion = Phone.find(JungleQuest.enemies, 2);
        int distance = 270 - scorpion.posY;
        // One touch costs exactly one point of health, taking it from 9 to 8.
        Phone.await(() -> Player.health < 9);
        assertEquals("a touch costs health", 8, Player.health);
        assertTrue("it came closer", 270 - scorpion.posY < distance);
    }

    @Test
    public void job10_lionLeavesForRawMeat() {
        Phone.newGame();
        // Holding item 33 when the player reaches the lion at (288, 250) opens the 生肉 message
        // instead of a fight.
        Player.addItem((byte) 33);
        Phone.teleport(288, 250);
        Phone.awaitDialog("生肉");
        assertEquals("狮子狼吞虎咽的吃了几口生肉以后便慢慢的离开了。", Phone.text());
        assertFalse(Player.hasItem((byte) 33));
        assertEquals(9, Player.health);
        // The lion's map entry gets the same 0x84 in its fourth byte that the scorpion's kill
        // leaves.
        assertEquals((byte) 0x84, Phone.entry(3)[3]);
    }

    @Test
    public void job10_shootersAndTheStoneDropper() {
        Phone.newGame();
        // queueArea loads area 3 with the player at (196, 180), and key 1 recentres the view
        // there.
        Phone.game.queueArea(3, 196, 180);
        Phone.awaitArea(3);
        Phone.key('1');
        // Each spot waits for a different enemy bullet type to appear: 65 here, then 67, then 66.
        Phone.await(() -> Phone.find(JungleQuest.enemyBullets, 65) != null);
        Phone.teleport(100, 120);
        Phone.await(() -> Phone.find(JungleQuest.enemyBullets, 67) != null);
        Phone.teleport(280, 120);
        Phone.await(() -> Phone.find(JungleQuest.enemyBullets, 66) != null);
    }

    @Test
    public void job11_solidsPushBackGiftsGivePushablesMove() {
        Phone.newGame();
        Player p = Phone.player();
        Phone.teleport(256, 340);
        Phone.holdUntilStill(Phone.UP);
        // Walking up from below, the player's box stops at or under the trunk's lower edge.
        assertTrue("the tree's trunk ends at y 326", p.posY + p.boxY >= 326);

        Phone.teleport(64, 430);
        Phone.hold(Phone.UP, Phone::dialogOpen);
        assertEquals("香蕉叶", Phone.title());
        assertEquals("您打开了包裹，里面有几片香蕉叶。", Phone.text());
        assertTrue(Player.hasItem((byte) 39));
        Phone.ok();
        // Taking a gift removes its type 26 object from the hazards, as taking stones does.
        assertNull("a gift is used up", Phone.find(JungleQuest.hazards, 26));

        Phone.teleport(288, 380);
        Sprite boulder = Phone.find(JungleQuest.hazards, 27);
        Phone.hold(Phone.UP, Phone::dialogOpen);
        assertEquals("藤条", Phone.title());
        // The push that reveals 藤条 leaves the boulder where it stood, at y 336.
        assertEquals(336, boulder.posY);
        assertTrue(Player.hasItem((byte) 40));
        assertEquals(20, Player.score);
        Phone.ok();
        // The next push up moves the boulder one 16-pixel step to y 320. No second message opens
        // and the score stays at 20.
        Phone.hold(Phone.UP, () -> boulder.posY == 320);
        assertFalse("the reward comes once", Phone.dialogOpen());
        assertEquals(20, Player.score);
    }

    @Test
    public void job11_tradersSwap() {
        Phone.newGame();
        Player.addItem((byte) 35);
        Phone.teleport(112, 160);
        // The first touch with item 35 only shows the 樵夫 greeting. The trade happens on the touch
        // after 确定.
        Phone.hold(Phone.UP, Phone::dialogOpen);
        assertEquals("樵夫", Phone.title());
        Phone.ok();
        Phone.hold(Phone.UP, Phone::dialogOpen);
        assertEquals("斧头", Phone.title());
        assertEquals("太好了！这把斧头给你。", Phone.text());
        assertTrue(Player.hasItem((byte) 36));
        assertFalse(Player.hasItem((byte) 35));
        // The trade gives item 36 for item 35 and is worth 100 points.
        assertEquals(100, Player.score);
    }

    @Test
    public void job11_locksOpenAndVanish() {
        Phone.newGame();
        Player.addItem((byte) 36);
        Phone.teleport(208, 130);
        Phone.hold(Phone.UP, Phone::dialogOpen);
        assertEquals("木板", Phone.title());
        assertEquals("您用斧头把大树劈成了木板。", Phone.text());
        // The lock gives item 32 and 30 points but keeps item 36, which opened it.
        assertTrue(Player.hasItem((byte) 32));
        assertTrue("the axe stays", Player.hasItem((byte) 36));
        assertEquals(30, Player.score);
        Phone.ok();
        // The opened type 30 object is gone from the hazards.
        assertNull(Phone.find(JungleQuest.hazards, 30));
    }

    @Test
    public void job12_doorsLoadTheirAreaAtTheirPlace() {
        Phone.newGame();
        Player p = Phone.player();
        Phone.teleport(90, 80);
        // At x 90 the player walks up against the hut but does not go in, because only the door
        // point loads the area.
        Phone.holdUntilStill(Phone.UP);
        assertEquals("off the hut's door point", 1, Phone.game.currentArea);

        Phone.teleport(64, 80);
        Phone.hold(Phone.UP, () -> Phone.game.currentArea == 2);
        Phone.awaitArea(2);
        // Area 2 places the player at (80, 144), its start point in RulesTest's table.
        assertEquals(80, p.posX);
        assertEquals(144, p.posY);

        Phone.teleport(80, 170);
        Phone.hold(Phone.DOWN, Phone::dialogOpen);
        assertEquals("出口", Phone.title());
        assertTrue(Phone.text().startsWith("当您正要离开的时候"));
        // Without item 41 the exit only shows its message, and the player stays in area 2.
        Phone.ok();
        assertEquals(2, Phone.game.currentArea);
        Player.addItem((byte) 41);
        Phone.hold(Phone.DOWN, () -> Phone.game.currentArea == 1);
        Phone.awaitArea(1);
        // Returning to area 1 places the player at (64, 80), the door point where they went in.
        assertEquals(64, p.posX);
        assertEquals(80, p.posY);

        Phone.teleport(276, 80);
        Phone.hold(Phone.UP, () -> Phone.game.currentArea == 3);
        Phone.awaitArea(3);
        assertEquals(192, p.posX);
        // Area 3 places the player at (192, 320), its start point in RulesTest's table.
        assertEquals(320, p.posY);

        Phone.teleport(40, 310);
        Phone.hold(Phone.DOWN, () -> Phone.game.currentArea == 1);
        Phone.awaitArea(1);
        // Coming back from area 3 places the player at (272, 80).
        assertEquals(272, p.posX);
        assertEquals(80, p.posY);
    }

    @Test
    public void job13_combineAndFly() {
        Phone.newGame();
        for (int item : new int[] {43, 28, 42}) Player.addItem((byte) item);
        Phone.key('0');
        // The list opens on 石臼. FIRE combines the items, and afterwards item 38 is the only item
        // held.
        Phone.awaitDialog("石臼");
        Phone.key(Phone.FIRE);
        Phone.awaitDialog("引火液");
        assertItems(38);
        Phone.ok();

        for (int item : new int[] {32, 40, 39, 41}) Player.addItem((byte) item);
        Phone.key('0');
        // FIRE on 设计图 uses up all five held items, including the 38 made above.
        Phone.awaitDialog("设计图");
        Phone.key(Phone.FIRE);
        Phone.awaitDialog("赫里纳");
        assertItems(NOTHING);
        assertEquals("确定", Phone.screen.rightCommand.getLabel());
        // After the message's 确定, area 11 loads with the player at (80, 416).
        Phone.key(Phone.SOFT_RIGHT);
        Phone.awaitArea(11);
        assertEquals(80, Phone.player().posX);
        assertEquals(416, Phone.player().posY);
    }

    @Test
    public void job14_killingTheBaboonWins() {
        Phone.newGame();
        Phone.game.queueArea(11, -16, -16);
        Phone.awaitArea(11);
        Player.addItem((byte) 20);
        Player.addItem((byte) 18);
        // This sets health to 12, the cap that damageLessWithArmourAtLeastOneAndHealthClamped
        // shows. The best score is read before the win so the test can check how it changes.
        Player.setHealth(12);
        Player.setScore(500);
        int best = Phone.game.loadHighScore();
        Phone.teleport(80, 160);
        Phone.face(Phone.UP, 1);
        // The test fires every 100 ms until a dialog opens, which happens when the baboon dies.
        Phone.await(() -> {
            Phone.key(Phone.FIRE);
            Phone.pause(100);
            return Phone.dialogOpen();
        });
        assertEquals("完", Phone.title());
        // The baboon is worth 150 points.
        assertEquals(500 + 150, Player.score);
        assertTrue(Phone.text().endsWith("您成功的躲过了狒狒巴布纳的最后一击，带着兴奋异常的希尔维亚，你们搭上了赫里纳。你们终于自由了。"));
        // The stored high score becomes whichever is higher, the earlier best or this score.
        assertEquals(Math.max(best, Player.score), Phone.game.loadHighScore());
        assertEquals("主菜单", Phone.screen.leftCommand.getLabel());
        Phone.key(Phone.SOFT_LEFT);
        Phone.await(() -> Phone.display().getCurrent() == Phone.game.menuList);
        // Once the game is won, the menu no longer offers 存储 or 继续.
        assertFalse(Phone.menuHas("存储"));
        assertFalse(Phone.menuHas("继续"));
    }

    @Test
    public void job15_healthAtZeroLoses() {
        Phone.newGame();
        // The score is set 5 above the best so far, so the loss has to record a new high score.
        Player.setScore(Phone.game.loadHighScore() + 5);
        Player.setHealth(1);
        // With health at 1, whatever reaches the player at (128, 210) ends the game.
        Phone.teleport(128, 210);
        Phone.awaitDialog("完");
        assertEquals("恭喜！您创造了新的纪录" + Player.score + ".不过，您最终还是感到心有余而力不足，狒狒巴布纳再一次的得以逍遥法外。", Phone.text());
        assertEquals(Player.score, Phone.game.loadHighScore());
        Phone.key(Phone.SOFT_LEFT);
        Phone.await(() -> Phone.display().getCurrent() == Phone.game.menuList);
        // After a loss 继续 is gone, but 开始 is still offered.
        assertFalse(Phone.menuHas("继续"));
        assertTrue(Phone.menuHas("开始"));
    }

    @Test
    public void job16_pauseAndResume() {
        Phone.newGame();
        // This takes the stones and closes their message first, so the pause dialog is the only
        // one open.
        Phone.hold(Phone.UP, Phone::dialogOpen);
        Phone.ok();
        assertEquals("暂停", Phone.screen.rightCommand.getLabel());
        Phone.key(Phone.SOFT_RIGHT);
        Phone.awaitDialog("暂停");
        assertEquals("按任意键继续", Phone.text());
        assertTrue(Phone.game.isLoading());
        // Any key resumes. Both checks run with no wait, so the key press itself closes the dialog
        // and unpauses the game.
        Phone.key('7');
        assertFalse(Phone.dialogOpen());
        assertFalse(Phone.game.isLoading());
        int y = Phone.player().posY;
        Phone.hold(Phone.UP, () -> Phone.player().posY < y);

        // leaving the game screen pauses it too; 继续 comes back to the same place
        Phone.toMenu();
        // Leaving the game screen pauses the game, just as the pause command does.
        Phone.await(() -> Phone.game.isLoading());
        int x = Phone.player().posX;
        Phone.choose("继续");
        Phone.await(() -> Phone.display().getCurrent() == Phone.screen && !Phone.game.isLoading());
        assertFalse(Phone.dialogOpen());
        assertEquals(x, Phone.player().posX);
        Phone.pause(100);
        // After 继续, exactly one thread has GameScreen.run on its stack, so resuming did not leave
        // a second game loop running.
        assertEquals("one game loop runs", 1, Thread.getAllStackTraces().values().stream()
                .filter(stack -> Arrays.stream(stack).anyMatch(f -> (f.getClassName() + "." + f.getMethodName()).equals("GameScreen.run"))).count());
    }

    @Test
    public void job17_saveThenLoad() {
        Phone.newGame();
        Phone.hold(Phone.UP, Phone::dialogOpen);
        Phone.ok();
        // The stones are taken first, then the boulder is pushed from (288, 380), so the save
        // holds two map changes and items 16 and 40.
        Phone.teleport(288, 380);
        Phone.hold(Phone.UP, Phone::dialogOpen);
        Phone.ok();
        Player.setHealth(7);
        Player p = Phone.player();
        int x = p.posX, y = p.posY;
        Phone.toMenu();
        Phone.choose("存储");
        // Saving shows an Alert reading 存储成功, and then the display goes back to the menu.
        Phone.await(() -> Phone.display().getCurrent() instanceof Alert);
        assertEquals("存储成功", ((Alert) Phone.display().getCurrent()).getString());
        Phone.await(() -> Phone.display().getCurrent() == Phone.game.menuList);

        Phone.choose("继续");
        Phone.awaitArea(1);
        // These changes after the save must all be undone by 载入.
        Player.addItem((byte) 19);
        Player.setHealth(2);
        Phone.teleport(100, 100);
        Phone.toMenu();
        Phone.choose("载入");
        Phone.awaitArea(1);
        assertEquals(x, p.posX);
        assertEquals(y, p.posY);
        // assertItems compares items in order, so the loaded list must be 16 then 40.
        assertItems(16, 40);
        assertEquals(7, Player.health);
        assertEquals(30, Player.score);
        // The pushed boulder's map entry has 21 in its third byte, and 21 × 16 = 336 is the
        // boulder's y after the push.
        assertEquals("the boulder stays pushed", 21, Phone.entry(27)[2]);
        assertEquals("the stones stay taken", (byte) 0x84, Phone.entry(16)[3]);
    }

    private static void assertItems(int... items) {
        // Collects the held items through getItem, in list order, and compares them as bytes with
        // the expected ids cast the same way.
        byte[] held = new byte[Player.items.size()];
        for (int i = 0; i < held.length; i++) held[i] = Player.getItem(i);
        byte[] expected = new byte[items.length];
        for (int i = 0; i < items.length; i++) expected[i] = (byte) items[i];
        assertArrayEquals(expected, held);
    }

    /** Pixels of the item placeholder colour on the screen as painted now. */
    private static int icons() {
        // Paints the screen into a fresh offscreen Image of the same size, so the count reflects
        // the current state and not the last frame the emulator drew.
        Image image = Image.createImage(Phone.screen.getWidth(), Phone.screen.getHeight());
        Phone.screen.paint(image.getGraphics());
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int count = 0;
        // The mask drops the alpha byte, so only the RGB value is compared.
        for (int c : rgb) if ((c & 0xFFFFFF) == 0xE0B020) count++;
        return count;
    }
}
