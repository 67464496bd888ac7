/*
 * Drives the game through the shared Phone harness. Test a starts it, skips three start-up screens
 * with key presses and checks the menu; b opens the ranking form and goes back; c visits help and
 * about, then chooses exit. Tests run in name order (NAME_ASCENDING), so the a_, b_ and c_
 * prefixes set the sequence, and b and c call Phone.atMenu first. The helpers shows, items and
 * text read what the display and forms currently hold.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1 to 3: from startApp to the menu and its forms; exit last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void a_startUpScreensInTurnThenMenu() {
        Phone.start();
        GameScreen screen = Phone.screen;
        assertEquals("[cmcc.png, magusmbox.png, plas_en.png]", java.util.Arrays.toString(screen.imageNames));
        // each screen holds until its time is up or a key skips it: three keys for three screens
        for (int shown = 0; shown < 3; shown++) {
            // The 300 ms pause comes before each check, so the screen must still be loading when
            // its key is sent.
            Phone.pause(300);
            assertTrue("start-up screen " + shown + " still up", screen.loading);
            assertSame(screen, Phone.display().getCurrent());
            Phone.key('1');
        }
        // The menu check waits through await rather than asserting at once, since the switch may
        // land after the last key.
        Phone.await(() -> Phone.display().getCurrent() == Phone.game.menuList);
        assertEquals("激情非洲-寻情记", Phone.game.menuList.getTitle());
        assertEquals("开始 排行榜 帮助 关于 离开", items());
    }

    @Test
    public void b_rankingShowsStoredHighScore() {
        Phone.atMenu();
        Phone.choose("排行榜");
        shows(Phone.game.rankForm);
        assertEquals("当前最高分是 0", text(Phone.game.rankForm));
        // Calling commandAction with mainCommand acts as pressing that command on the form.
        Phone.game.commandAction(JungleQuest.mainCommand, Phone.game.rankForm);
        shows(Phone.game.menuList);
    }

    @Test
    public void c_helpAboutThenExit() {
        Phone.atMenu();
        Phone.choose("帮助");
        shows(Phone.game.helpForm);
        assertTrue(text(Phone.game.helpForm).startsWith("帮助马里克斯救回"));
        Phone.game.commandAction(JungleQuest.mainCommand, Phone.game.helpForm);
        shows(Phone.game.menuList);
        Phone.choose("关于");
        shows(Phone.game.aboutForm);
        assertTrue(text(Phone.game.aboutForm).startsWith("版本 1.1.0"));
        Phone.game.commandAction(JungleQuest.mainCommand, Phone.game.aboutForm);
        shows(Phone.game.menuList);

        assertSame(Phone.game, MIDletBridge.getCurrentMIDlet());
        Phone.choose("离开");
        // Exit is confirmed by the current MIDlet no longer being the game.
        assertNotSame(Phone.game, MIDletBridge.getCurrentMIDlet());
    }

    private static void shows(Object screen) {
        Phone.await(() -> Phone.display().getCurrent() == screen);
    }

    private static String items() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < Phone.game.menuList.size(); i++) {
            // Entries are joined with single spaces and no leading space, so five entries give "开始
            // 排行榜 帮助 关于 离开".
            b.append(i == 0 ? "" : " ").append(Phone.game.menuList.getString(i));
        }
        return b.toString();
    }

    private static String text(Form form) {
        // The text comes from item 0 cast to StringItem, so a form whose first item is another
        // kind throws ClassCastException.
        return ((StringItem) form.get(0)).getText();
    }
}
