import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/**
 * MicroEmulator's headless phone running the JungleQuest MIDlet, driven the way the phone drives it:
 * key presses on the game screen and commands on the menu. One phone a JVM (surefire forks per class).
 */
final class Phone {
    /**
     * Arrow, fire and soft keys as negative codes; digit and '#' keys are passed as their
     * character codes instead.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static JungleQuest game;
    static GameScreen screen;

    /** MicroEmulator creates the MIDlet and calls startApp; returns with the start-up screens running. */
    static void start() {
        // The phone lives for the whole JVM in static fields, so the emulator starts only once and
        // later calls reuse it.
        if (game != null) return;
        Headless.main(new String[] {"--usesystemclassloader", "JungleQuest"});
        // The game screen may not exist yet when main returns, so wait for it before taking the
        // instances.
        await(() -> GameScreen.getInstance() != null);
        game = JungleQuest.getInstance();
        screen = GameScreen.getInstance();
    }

    /** Starts the phone and skips the start-up screens with key presses, once. */
    static void atMenu() {
        // Returns at once whenever start has already run, so the start-up screens are skipped only
        // on the first call.
        if (game != null) return;
        start();
        // Press '1' every 50 ms for as long as the start-up screens are loading.
        while (screen.loading) {
            key('1');
            pause(50);
        }
        await(() -> display().getCurrent() == game.menuList);
    }

    static Display display() {
        return Display.getDisplay(game);
    }

    static boolean menuHas(String item) {
        for (int i = 0; i < game.menuList.size(); i++) {
            if (game.menuList.getString(i).equals(item)) return true;
        }
        return false;
    }

    static void choose(String item) {
        pause(100);  // as a person would: the paused game loop has ended by then
        List menu = game.menuList;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(item)) {
                menu.setSelectedIndex(i, true);
                // Selecting the entry and then sending SELECT_COMMAND is what the list delivers
                // when a person picks it.
                game.commandAction(List.SELECT_COMMAND, menu);
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    /** 主菜单 from the game screen. */
    static void toMenu() {
        // Only the game screen carries the main-menu command; when the menu is already shown this
        // just waits.
        if (display().getCurrent() == screen) screen.commandAction(JungleQuest.mainCommand, screen);
        await(() -> display().getCurrent() == game.menuList);
    }

    /** 开始 on the main menu, then waits for area 1 to be played. */
    static void newGame() {
        atMenu();
        toMenu();
        choose("开始");
        awaitArea(1);
    }

    static void awaitArea(int area) {
        // All four must hold: the area number, no area queued, state 4 and loading finished.
        await(() -> game.currentArea == area && game.nextArea == 0 && game.getState() == 4 && !game.isLoading());
    }

    static Player player() {
        return JungleQuest.player;
    }

    static void key(int code) {
        // Press and release at once so the game sees a tap, not a held key.
        screen.keyPressed(code);
        screen.keyReleased(code);
    }

    /** Holds a key down until the condition holds. */
    static void hold(int code, BooleanSupplier until) {
        screen.keyPressed(code);
        try {
            await(until);
        } finally {
            screen.keyReleased(code);
        }
    }

    /** Holds a key down until the player has stood still for half a second. */
    static void holdUntilStill(int code) {
        screen.keyPressed(code);
        try {
            // Starting at -1 makes the first sample count as a move; ten equal samples 50 ms apart
            // make the half second.
            int x = -1, y = -1;
            for (int still = 0; still < 10; pause(50)) {
                still = player().posX == x && player().posY == y ? still + 1 : 0;
                x = player().posX;
                y = player().posY;
            }
        } finally {
            screen.keyReleased(code);
        }
    }

    /** Turns the player with a short key press (the game loop takes the direction on its next frame). */
    static void face(int code, int direction) {
        key(code);
        await(() -> player().facing == direction);
    }

    /** Puts the player at (x, y), then key 1 re-centres the view there. */
    static void teleport(int x, int y) {
        Player p = player();
        // move takes a distance, so subtract the current position to land on (x, y).
        p.move(x - p.posX, y - p.posY);
        key('1');
    }

    static boolean dialogOpen() {
        return (Boolean) field(screen, "dialogOpen");
    }

    static String title() {
        return (String) field(screen, "title");
    }

    /** The dialog's text, its wrapped lines joined. */
    static String text() {
        String[] lines = (String[]) field(screen, "lines");
        // No dialog text gives "". Joining and dropping newlines lets tests compare against the
        // unwrapped message.
        return lines == null ? "" : String.join("", lines).replace("\n", "");
    }

    static void awaitDialog(String title) {
        await(() -> dialogOpen() && title.equals(title()));
    }

    /** 确定 on a message. */
    static void ok() {
        pause(100);
        // The right soft key is 确定 on a message.
        key(SOFT_RIGHT);
        await(() -> !dialogOpen());
    }

    /** The first sprite of that type in a list. */
    static Sprite find(SpriteList list, int type) {
        // Empty slots in the list are null.
        for (Sprite s : (Sprite[]) field(list, "sprites")) {
            if (s != null && s.type == type) return s;
        }
        return null;
    }

    /** The map entry of the first object of that type in the current area. */
    static byte[] entry(int type) {
        // Starts at 1 because entry 0 holds the area's start position, not an object.
        for (int i = 1; i < JungleQuest.mapObjects.length; i++) {
            if (JungleQuest.mapObjects[i][0] == type) return JungleQuest.mapObjects[i];
        }
        return null;
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField finds only fields declared on the object's own class, not inherited
            // ones.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void await(BooleanSupplier condition) {
        // 20 seconds at most, polling every 10 ms; a timeout fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            pause(10);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
