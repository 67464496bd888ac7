import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules the jobs rest on. The first test reads area.dat before any game has loaded it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {

    @Test
    public void a_readAreaDataFindsEachAreaByItsOffsetAndReadsTheTextTable() throws Exception {
        Phone.atMenu();
        JungleQuest game = Phone.game;
        // firstLoad is true until the first readAreaData, which reads the text table as well and
        // then clears the flag.
        assertTrue(game.firstLoad);
        game.readAreaData(11);
        assertFalse(game.firstLoad);
        assertEquals("设计图", JungleQuest.tileDescriptions[41]);
        for (int item : new int[] {16, 17, 18, 19, 20, 21, 22, 23, 28, 29, 32, 33, 35, 36, 37, 38, 39, 40, 41, 42, 43}) {
            // Every item id in the list needs both a name and a hint read from the table.
            assertFalse("name of " + item, JungleQuest.tileDescriptions[item].equals(""));
            assertFalse("hint of " + item, JungleQuest.tileHints[item].equals(""));
        }
        // Area 11 is checked first because it is the area read together with the text table.
        assertArea(11, 12, 30, 2, 2, 80, 416);
        // {area, columns, rows, wall min, wall max, start x, start y}, read again without the text table
        int[][] areas = {{1, 24, 30, 2, 3, 176, 416}, {2, 12, 15, 2, 2, 80, 144}, {3, 24, 24, 2, 2, 192, 320},
            {4, 3, 3, 2, 2, 16, 16}, {10, 3, 3, 2, 2, 16, 16}, {11, 12, 30, 2, 2, 80, 416}};
        // Each later read has to land on its own area's data, because the areas are read out of
        // order.
        for (int[] a : areas) {
            game.readAreaData(a[0]);
            assertArea(a[0], a[1], a[2], a[3], a[4], a[5], a[6]);
        }
    }

    private static void assertArea(int area, int columns, int rows, int wallMin, int wallMax, int x, int y) {
        JungleQuest game = Phone.game;
        String at = "area " + area;
        assertEquals(at, columns, game.getColumns());
        assertEquals(at, rows, game.getRows());
        assertEquals(at, wallMin, game.wallMin);
        assertEquals(at, wallMax, game.wallMax);
        byte[] start = JungleQuest.mapObjects[0];
        // The start x is a 16-bit big-endian value built from bytes 1 and 2, with the low byte
        // masked to unsigned. Bytes 0x01 and 0xA0, for example, give 256 + 160 = 416.
        assertEquals(at, x, (start[1] << 8) | (start[2] & 0xFF));
        assertEquals(at, y, (start[3] << 8) | (start[4] & 0xFF));
        // Starts at index 2 so each object from index 1 on is compared with the one before it.
        // Entry 0 holds the start point and is left out.
        for (int i = 2; i < JungleQuest.mapObjects.length; i++) {
            assertTrue(at + " sorted by row", JungleQuest.mapObjects[i][2] >= JungleQuest.mapObjects[i - 1][2]);
        }
    }

    @Test
    public void hitsWallOnlyInsideTheWallRange() {
        Phone.newGame();
        Sprite s = new Sprite();
        s.reinit((byte) 16, null);
        // Each row is an x, a y and 1 if hitsWall must report a hit there. For example, (0, 16)
        // and (8, 16) hit, but (16, 16) does not.
        int[][] tiles = {{16, 16, 0}, {0, 16, 1}, {8, 16, 1}, {112, 288, 1}, {176, 160, 0}};  // floor 1, wall 2, rock 3, path 4
        for (int[] t : tiles) {
            s.setPosition(t[0], t[1]);
            assertEquals("at " + t[0] + "," + t[1], t[2] == 1, s.hitsWall(Phone.game, false));
        }
        s.setPosition(0, 16);
        s.setVisible(false);
        // A hidden sprite standing on the same wall tile does not hit it.
        assertFalse("invisible sprites pass", s.hitsWall(Phone.game, false));
    }

    @Test
    public void sortedSpriteListKeepsItsOrderByRow() {
        Phone.atMenu();
        SpriteList list = new SpriteList("t", true);
        Sprite a = at(50), b = at(10), c = at(30), d = at(30);
        // Inserting at rows 50, 10, 30 and 30 gives b, c, d, a. The two sprites on row 30 keep the
        // order they were inserted in.
        for (Sprite s : new Sprite[] {a, b, c, d}) list.insertSorted(s);
        assertOrder(list, b, c, d, a);
        a.move(0, -45);
        // Moving a from row 50 to row 5 and repositioning it from index 3 puts it at index 0.
        assertEquals(0, list.reposition(a, 3));
        assertOrder(list, a, b, c, d);
        b.move(0, 100);
        // Moving b to row 110 and repositioning it from index 1 puts it at the end, index 3.
        assertEquals(3, list.reposition(b, 1));
        assertOrder(list, a, c, d, b);
        list.removeSprite(c);
        assertOrder(list, a, d, b);
        // Removing c shifts the later sprites down one place, and c's index becomes -1.
        assertEquals(-1, list.indexOf(c));
    }

    private static Sprite at(int y) {
        Sprite s = new Sprite();
        s.setPosition(0, y);
        return s;
    }

    private static void assertOrder(SpriteList list, Sprite... order) {
        assertEquals(order.length, list.size());
        for (int i = 0; i < order.length; i++) assertEquals(i, list.indexOf(order[i]));
    }

    @Test
    public void damageLessWithArmourAtLeastOneAndHealthClamped() {
        Phone.newGame();
        Player.setHealth(20);
        // setHealth clamps its value to the range 0 to 12.
        assertEquals(12, Player.health);
        Player.setHealth(-3);
        assertEquals(0, Player.health);
        Player.setHealth(11);
        Player.addItem((byte) 21);
        // Item 21 adds health but is still capped: 11 becomes 12.
        assertEquals(12, Player.health);

        Player.setHealth(9);
        Player p = Phone.player();
        Sprite lion = SpriteList.obtain((byte) 3, null);
        p.interact(lion);
        // A lion costs 3 health without armour (9 to 6), 2 with armour 19 (6 to 4) and 1 with
        // armour 20 (4 to 3).
        assertEquals(6, Player.health);
        Player.addItem((byte) 19);
        p.interact(lion);
        assertEquals(4, Player.health);
        Player.addItem((byte) 20);
        p.interact(lion);
        assertEquals(3, Player.health);
        p.interact(SpriteList.obtain((byte) 1, null));
        // With armour 20, a type 1 touch still costs one point: damage never drops below 1.
        assertEquals("at least one", 2, Player.health);
        Player.addItem((byte) 16);
        p.interact(SpriteList.obtain((byte) 62, null));
        // While item 16 is held, its type 62 projectile does not hurt the player.
        assertEquals("its own stones do not hurt", 2, Player.health);
    }

    @Test
    public void itemRules() {
        Phone.newGame();
        Player.addItem((byte) 16);
        Player.addItem((byte) 16);
        // Adding an item that is already held does not add it again.
        assertEquals(1, Player.items.size());
        assertEquals(62, Player.projectileType);
        Player.addItem((byte) 17);
        // projectileType follows the last item added: 16 gives 62, 17 gives 63 and 18 gives 64.
        assertEquals(63, Player.projectileType);
        Player.addItem((byte) 18);
        assertEquals(64, Player.projectileType);
        Player.addItem((byte) 19);
        assertEquals(19, Player.armourType);
        assertEquals(19, Player.currentItem);
        Player.addItem((byte) 22);
        assertEquals(10, Player.health);
        Player.addItem((byte) -1);
        // Item 22 heals the player instead of being kept (9 becomes 10), and item -1 is ignored,
        // which leaves 16, 17, 18 and 19.
        assertEquals(4, Player.items.size());

        // equip swaps the first item for the second and makes the second the current item and the
        // armour. With -1 as the second, it only removes the first.
        Player.equip((byte) 19, (byte) 20);
        assertFalse(Player.hasItem((byte) 19));
        assertEquals(20, Player.currentItem);
        assertEquals(20, Player.armourType);
        Player.equip((byte) 20, (byte) -1);
        assertFalse(Player.hasItem((byte) 20));
        assertEquals(-1, Player.currentItem);

        Player.setCurrentItem((byte) 18);
        Player.removeItem((byte) 16);
        // Removing some other item keeps the current item. Removing the current item sets it to
        // -1.
        assertEquals(18, Player.currentItem);
        Player.removeItem((byte) 18);
        assertEquals(-1, Player.currentItem);
        Player.setCurrentItem((byte) 39);
        assertEquals(39, Player.currentItem);
        // Setting item 39 as current, although it is not held, leaves projectileType at 64 even
        // though item 18 has been removed.
        assertEquals(64, Player.projectileType);
        // Only item 17 is left, so index 5 is past the end and getItem returns the current item.
        assertEquals("past the end: the current item", 39, Player.getItem(5));
    }

    @Test
    public void traderGreetsRefusesTradesThenSaysGoodbye() {
        Phone.newGame();
        Phone.teleport(240, 170);
        Sprite trader = Phone.find(JungleQuest.hazards, 25);
        touch(trader, "商人", "我是商人。我很喜欢象牙，你有的话可以和我交换。");
        Player.addItem((byte) 35);
        // Item 35 is not what this trader takes, so he refuses it.
        touch(trader, "商人", "你没有我想要的东西。");
        Player.addItem((byte) 29);
        touch(trader, "石臼", "成交！这个石臼归你了。");
        assertTrue(Player.hasItem((byte) 42));
        assertFalse(Player.hasItem((byte) 29));
        // The trade gives item 42 for item 29, makes 42 the current item and is worth 100 points.
        assertEquals(42, Player.currentItem);
        assertEquals(100, Player.score);
        touch(trader, "商人", "祝你好运，朋友！");
        touch(trader, "商人", "祝你好运，朋友！");
        // After trading, every touch gives the goodbye and no more points, and the trader stays
        // solid.
        assertTrue("still solid", trader.isLocked());
        assertEquals(100, Player.score);
    }

    @Test
    public void lockRefusesWrongItemAndTurnsIntoAnotherSolidObject() {
        Phone.newGame();
        Phone.teleport(304, 190);
        Sprite chest = Phone.find(JungleQuest.hazards, 31);
        touch(chest, "上锁的箱子", "箱子上了锁。");
        Player.addItem((byte) 37);
        // Item 37 opens the chest: the key is used up, item 18 is given, and the chest is worth 30
        // points.
        touch(chest, "长矛", "您用钥匙打开了箱子，里面有一支长矛。");
        assertFalse(Player.hasItem((byte) 37));
        assertTrue(Player.hasItem((byte) 18));
        assertEquals(30, Player.score);
        assertEquals(34, chest.type);
        // The chest becomes type 34 and now uses type 34's map entry itself, the same array
        // object.
        assertSame(chest.data, Phone.entry(34));
        chest.interact(Phone.player());
        // The pause gives a dialog time to open if touching the opened chest showed one.
        Phone.pause(100);
        assertFalse("nothing to say", Phone.dialogOpen());
        assertTrue(chest.isLocked());
    }

    @Test
    public void pushableGoesBackFromAWall() {
        Phone.newGame();
        Phone.teleport(288, 400);
        Sprite boulder = Phone.find(JungleQuest.hazards, 27);
        Phone.player().facing = 5;
        // Facing 5 pushes to the right. The first push only shows the 藤条 message.
        touch(boulder, "藤条", "您推开大石头，在下面发现了一些藤条。");
        // Each push after that moves the boulder 16 pixels right: to 320, then 336, then 352.
        for (int x = 320; x <= 352; x += 16) {
            Phone.player().facing = 5;  // a message pauses the game, which forgets the facing
            boulder.interact(Phone.player());
            assertEquals(x, boulder.posX);
        }
        boulder.interact(Phone.player());
        // The wall at x 368 stops the next push, so the boulder stays at 352.
        assertEquals("the wall at x 368", 352, boulder.posX);
        // The map entry records the new place: 22 × 16 = 352, the boulder's x.
        assertEquals(22, Phone.entry(27)[1]);
        // The score stays at 20, so only the first push of the boulder scores.
        assertEquals(20, Player.score);
        assertFalse(Phone.dialogOpen());

        // a pushable without a string gives nothing
        byte[] d = boulder.data;
        // Keeps the entry's first four bytes and replaces the rest with a tail ending in 43.
        boulder.data = new byte[] {d[0], d[1], d[2], d[3], 4, 0, 0, 43};
        Phone.player().facing = 2;
        boulder.interact(Phone.player());
        // Facing 2 pushes the boulder one step back to 336, and neither item 43 nor any points are
        // given.
        assertEquals(336, boulder.posX);
        assertFalse(Player.hasItem((byte) 43));
        assertEquals(20, Player.score);
    }

    @Test
    public void combinationsNeedEveryMaterial() {
        Phone.newGame();
        Player.addItem((byte) 43);
        Player.addItem((byte) 42);
        select();
        // Items 43 and 42 alone give nothing, and both stay held.
        assertEquals(2, Player.items.size());
        for (int item : new int[] {32, 40, 39, 41}) Player.addItem((byte) item);
        // This set still lacks item 38, which job13 first makes from 43, 28 and 42, so nothing is
        // built and item 41 stays.
        select();
        assertEquals(6, Player.items.size());
        assertTrue(Player.hasItem((byte) 41));
    }

    /** 0 then fire on the current item: without all its materials nothing comes of it. */
    private static void select() {
        Phone.key('0');
        Phone.await(Phone::dialogOpen);
        Phone.key(Phone.FIRE);
        // The pause gives a result message time to open, so the check below would see one.
        Phone.pause(100);
        assertFalse(Phone.dialogOpen());
    }

    @Test
    public void wrapTextBreaksAtLinesSpacesAndWidth() {
        Phone.atMenu();
        Font font = GameScreen.plainFont;
        // Each newline ends a line, so two newlines in a row leave an empty line. At width 1000,
        // "ab cd" stays on one line.
        assertArrayEquals(new String[] {"ab cd", "", "ef"}, JungleQuest.wrapText("ab cd\n\nef", font, 1000));
        String words = "ab cd ef gh ij kl mn op qr st";
        // A third of the full width forces at least three lines, each of which must fit.
        int width = font.stringWidth(words) / 3;
        String[] lines = JungleQuest.wrapText(words, font, width);
        for (String line : lines) assertTrue(line, font.stringWidth(line) <= width);
        // Joining with single spaces rebuilds the text, so each break takes the place of exactly
        // one space.
        assertEquals(words, String.join(" ", lines));
        String run = "您使用木板做成了赫里纳的底部并且用藤条固定";
        width = font.stringWidth(run) / 3;
        lines = JungleQuest.wrapText(run, font, width);
        // Text with no spaces breaks between characters, and each line stays narrower than the
        // width. Joining with nothing rebuilds the text.
        for (String line : lines) assertTrue(line, font.stringWidth(line) < width);
        assertEquals(run, String.join("", lines));
    }

    @Test
    public void savedGameBringsBackTheChangesOfEveryArea() throws Exception {
        Phone.newGame();
        Phone.teleport(288, 400);
        Phone.player().facing = 5;
        touch(Phone.find(JungleQuest.hazards, 27), "藤条", "您推开大石头，在下面发现了一些藤条。");
        // The boulder is pushed in area 1 and the blueprint taken in area 2, so the save has to
        // hold changes from two areas.
        short boulder = key(1, 27);
        Phone.game.queueArea(2, 80, 100);
        Phone.awaitArea(2);
        Phone.key('1');
        touch(Phone.find(JungleQuest.hazards, 41), "设计图", "您找到了赫里纳的原始设计图！");
        short blueprint = key(2, 41);
        Player.setHealth(5);
        Phone.game.saveGame();
        // Takes a deep copy of the states, because savedStates is cleared and then refilled below.
        Hashtable saved = copy(Phone.game.savedStates);
        assertTrue(saved.containsKey(new Short(boulder)));
        assertTrue(saved.containsKey(new Short(blueprint)));

        // Clears everything the load should bring back, so any value that returns must come from
        // the record "sg".
        Phone.game.savedStates.clear();
        Player.items.removeAllElements();
        Player.setHealth(1);
        Player.setScore(0);
        Phone.game.restoreGame(Phone.game.loadRecord("sg"));
        Phone.awaitArea(2);
        // The loaded states need the same keys as the save and the same bytes under each key.
        assertEquals(saved.keySet(), Phone.game.savedStates.keySet());
        for (Object key : saved.keySet()) {
            assertArrayEquals((byte[]) saved.get(key), (byte[]) Phone.game.savedStates.get(key));
        }
        assertTrue(Player.hasItem((byte) 40) && Player.hasItem((byte) 41));
        assertEquals(5, Player.health);
        assertEquals(30, Player.score);
    }

    /** savedStates' key of the object of that type in the current area. */
    private static short key(int area, int type) {
        // Starts at index 1, because entry 0 is the area's start point.
        int i = 1;
        while (JungleQuest.mapObjects[i][0] != type) i++;
        // The key puts the area in the high byte and the entry's index in the low byte. Area 2
        // with index 3, for example, gives 515.
        return (short) ((area << 8) + i);
    }

    private static Hashtable copy(Hashtable states) {
        Hashtable copy = new Hashtable();
        for (Enumeration keys = states.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            // Clones each byte array so the copy keeps the saved values after the live arrays are
            // cleared or changed.
            copy.put(key, ((byte[]) states.get(key)).clone());
        }
        return copy;
    }

    /** The player touches the object; its message shows, and 确定 closes it. */
    private static void touch(Sprite object, String title, String text) {
        // Calls interact directly, so the player does not need to walk up to the object.
        object.interact(Phone.player());
        Phone.awaitDialog(title);
        assertEquals(text, Phone.text());
        Phone.ok();
    }
}
