/*
 * Runs a tile-based action game as a MIDlet: it builds the menus and forms, keeps the high score
 * and the saved game in single-record stores, fills a table of sprite and object types, loads map
 * areas from a resource file and draws the tile map and sprite lists. Area changes go from
 * queueArea, resetGame or restoreGame to startAreaLoad, which sets state 2 and starts a thread
 * whose run calls loadArea; loadArea reads the area, restores changed objects from savedStates,
 * places the player, centres the camera, spawns visible objects and sets state 3. While state is
 * 2, drawLoading animates a splash under lock, and runFrame only advances sprites in state 4.
 * Camera, map size, the type table and the object table are static fields, so other code reads
 * them through the class or getInstance.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Acts as the MIDlet, the menu command listener and the Runnable for area loading; initCommands
 * and openMap store this object in the static instance that getApp and getInstance return.
 */
public class JungleQuest extends MIDlet implements CommandListener, Runnable {

    // 全局命令对象引用
    public static Command mainCommand = null;
    public static Command okCommand;
    public static Command exitCommand;
    public static Command cancelCommand;
    public static Command selectCommand;

    // 菜单相关GUI组件
    public List menuList;
    public Form helpForm;
    public Form rankForm;
    public ChoiceGroup optionGroup;
    public Form aboutForm;

    // 应用程序相关
    private Display display = null;
    /**
     * Created once in startApp; its active flag decides whether the main menu offers the save and
     * continue items.
     */
    private GameScreen session = null;

    private int viewMode; // 视图模式
    /**
     * Map-pixel rectangle used as the clip and translation base in drawScene; resetView makes it
     * unbounded and setViewport narrows it to the camera.
     */
    public int viewX; // 视口X坐标
    public int viewY; // 视口Y坐标
    public int viewWidth; // 视口宽度
    public int viewHeight; // 视口高度

    /**
     * One row of 15 shorts per type: [0] type, [1] flags, [2] frame width, [3] frame height, [4]
     * frames across the sheet, [5..8] box x, y, width, height ([5] = -1 until loadTileImage fills
     * it), [9] metrics-ready marker, [10] move period, [11] frame period, [12] damage, [13]
     * toughness, [14] points.
     */
    public static short[][] tileData; // 瓦片数据
    /**
     * Image resource name per type; also the key into imageCache, so types naming the same file
     * share one Image.
     */
    public static String[] tileNames; // 瓦片名称
    /**
     * Default to empty strings in initTiles and are replaced from the text block of area.dat on
     * the first readAreaData call.
     */
    public static String[] tileDescriptions; // 瓦片描述
    public static String[] tileHints; // 瓦片提示

    /**
     * Keyed by image file name, not by type, so unloading one type's image also drops it for every
     * type that shares the file.
     */
    public static Hashtable imageCache = new Hashtable(); // 图片缓存
    /**
     * Holds the 1x1 image that loadTileImage creates for the special name "__1.png" instead of
     * reading a resource.
     */
    public static Image tileImage; // 空白占位图片
    /**
     * Indexed by area number, which starts at 1, so slot 0 is never used as a sheet name;
     * readAreaData prepends "/" to load it.
     */
    public static final String[] sheetFiles = {"", "outside.png", "inside.png", "mines.png", "inside.png",
        "inside.png", "mines.png", "outside.png", "inside.png", "outside.png",
        "mines.png", "outside.png", "inside.png"};

    // 玩家与子弹相关
    public static Player player = null;
    /**
     * Player shots; updated, culled 16 px outside the screen and collided with enemies, hazards
     * and the map each frame.
     */
    public SpriteList playerBullets = new SpriteList("pbul", false);
    public static SpriteList enemyBullets = new SpriteList("ebul", false);
    public static SpriteList enemies = new SpriteList("en", false);
    /**
     * Besides object types 11 and above, this list also holds the player, which loadArea inserts
     * with insertSorted.
     */
    public static SpriteList hazards = new SpriteList("hrm", true);
    public static SpriteList explosions = new SpriteList("ex", false);

    /**
     * Created lazily by drawLoading and set back to null by the last finishing loadArea; both
     * sides access it under lock.
     */
    public Sprite splash; // 精灵动画

    // 摄像机与地图相关
    public static int cameraX;
    public static int cameraY;
    /**
     * Rounded up to a multiple of 16 in openMap, so the visible area always covers whole tiles.
     */
    public static int screenWidth;
    /**
     * Set from sheetWidth and sheetHeight at the end of readAreaData, i.e. columns*16 and rows*16.
     */
    public static int mapWidth;
    public static int mapHeight;
    public static int screenHeight;
    public static long frameTime;
    /**
     * Values used here: 1 at start, 2 while an area loads, 3 once all pending loads finish;
     * runFrame only advances in 4, and tile invalidation only happens in 3 or 4.
     */
    private int state = 1; // 当前状态
    /**
     * Counts area loads started but not finished; only when it falls back to 0 does loadArea clear
     * the splash and set state 3.
     */
    public int loadDepth;
    public static JungleQuest instance = null; // 单例
    /**
     * One byte array per map object: [0] type, [1] column, [2] row, [3] flag bits; entry 0 instead
     * carries the start position as a short pair after its first byte, and entries from 1 on must
     * be sorted by row for drawVisibleTiles.
     */
    public static byte[][] mapObjects; // 地图对象数据

    /**
     * Maps Short((area << 8) + objectIndex) to a changed object's byte array, e.g. area 3, object
     * 5 gives key 773; loadArea copies matching entries over freshly read map objects.
     */
    public Hashtable savedStates = new Hashtable(); // 存档状态

    private boolean loading; // 加载中标志
    public int currentArea; // 当前区域
    /**
     * Nonzero means a transition is wanted; runFrame passes it to startAreaLoad and loadArea sets
     * it back to 0.
     */
    public int nextArea; // 下一个区域
    /**
     * -16 is the marker for no target position: loadArea then uses the start position from
     * mapObjects[0] and resets both fields to -16 after using a target.
     */
    private short pendingX = -16;
    private short pendingY = -16;

    public String loadText;
    /**
     * Guards splash, which the loading thread clears while the paint path may be drawing it.
     */
    public Object lock = new Object();
    /**
     * The text block of area.dat is parsed only while this is true; later reads jump straight to
     * the wanted area.
     */
    public boolean firstLoad = true;

    private int tileColumns;
    private int tileRows;
    private int tileWidth;
    private int tileHeight;
    /**
     * One byte per map cell: the low 7 bits hold a 1-based index into tileImages (0 means nothing
     * drawn) and the top bit marks the cell as needing a redraw.
     */
    private byte[][] tileFlags;
    private Image[] tileImages;

    /**
     * Set to 1..tile count by buildTileSheet and then replaced with the values read from the area
     * file.
     */
    public int wallMin;
    public int wallMax;

    private short drawOffsetX;
    private short drawOffsetY;
    private short sheetHeight;
    private short sheetWidth;

    public void initFields() {
    }

    /**
     * 初始化全局命令并将当前对象设置为单例实例。
     */
    private void initCommands() {
        instance = this;

        mainCommand = new Command(localize("主菜单"), Command.SCREEN, 1);
        okCommand = new Command(localize("确认"), Command.CANCEL, 1);
        exitCommand = new Command(localize("离开"), Command.EXIT, 1);
        cancelCommand = new Command(localize("取消"), Command.CANCEL, 1);
        selectCommand = new Command(localize("选择"), Command.SCREEN, 4);
    }

    public JungleQuest() {
        initFields();
    }

    public void openMap(int width, int height) throws IOException {
        resetView();
        initTiles();
        instance = this;
        cameraX = 0;
        cameraY = 0;
        screenWidth = width;
        screenHeight = height;

        // Example: a width of 170 gives 170 % 16 = 10, so 6 is added to reach 176; a width already
        // divisible by 16 is kept.
        int tileW = 16;
        int tileH = 16;
        if (screenWidth % tileW != 0) {
            screenWidth += tileW - screenWidth % tileW;
        }
        if (screenHeight % tileH != 0) {
            screenHeight += tileH - screenHeight % tileH;
        }
        // At start-up the state is not 3 or 4, so this call only records the viewport and touches
        // no tile flags, which do not exist before the first area is read.
        setViewport(cameraX, cameraY, screenWidth, screenHeight);
        loadText = JungleQuest.getInstance().localize("装货");
    }

    public static final JungleQuest getApp() {
        return JungleQuest.getInstance();
    }

    public final int getState() {
        return this.state;
    }

    public final void setState(int newState) {
        this.state = newState;
    }

    /**
     * Draws only in state 2; the first call creates the splash and draws the rounded box with the
     * loading label once, and later calls repaint only the splash rectangle when its frame timer
     * fires.
     */
    public final void drawLoading(Graphics graphics) {
        if (this.getState() != 2) {
            return;
        }
        synchronized (this.lock) {
            // Translates the splash frame counter into a column of the splash image, e.g. frame 5
            // shows column 7 and frame 7 shows column 5.
            byte[] frameMap = new byte[]{0, 1, 2, 3, 4, 7, 8, 5, 6};
            if (this.splash == null) {
                this.splash = new Sprite();
                this.splash.reinit((byte) 0, null);
                this.splash.setCountPeriod(150);
                this.splash.setFrameMap(frameMap);
                this.splash.setPosition(screenWidth / 2 - this.splash.width / 2, screenHeight / 2 - this.splash.height / 2);
                Font font = GameScreen.plainFont;
                String loadingStr = this.loadText + "...";
                int w = font.stringWidth(loadingStr) + 30;
                int x = this.splash.posX + this.splash.width / 2 - w / 2;
                int y = this.splash.posY - font.getHeight() * 2;
                // The box starts two text lines above the splash and is three text lines taller
                // than it, leaving room for the label above the animation.
                GameScreen.getInstance().drawRoundBox(graphics, x, y, w, this.splash.height + font.getHeight() * 3);
                graphics.setColor(136);
                graphics.setFont(font);
                graphics.drawString(loadingStr, x + w / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
            }
            Sprite.updateTime();
            if (this.splash.tickRepeat()) {
                this.splash.nextFrame();
                // The splash rectangle is filled before the new frame is drawn so transparent
                // pixels do not show the previous frame.
                graphics.setColor(-1118499);
                graphics.fillRect(this.splash.posX, this.splash.posY, this.splash.width, this.splash.height);
                // The clip limits drawing to one frame; shifting the whole strip left by
                // column*width puts the chosen frame on the splash, e.g. column 7 with width 16
                // draws the image at posX - 112.
                graphics.setClip(this.splash.posX, this.splash.posY, this.splash.width, this.splash.height);
                graphics.drawImage(this.splash.image, this.splash.posX - frameMap[this.splash.getFrame()] * this.splash.width, this.splash.posY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Only acts once a map is loaded (state 3 or 4): resetting the viewport marks every visible
     * cell dirty, and drawVisibleTiles spawns objects that have come into view.
     */
    public final void refreshMap() {
        if (this.getState() == 4 || this.getState() == 3) {
            setViewport(cameraX, cameraY, screenWidth, screenHeight);
            this.drawVisibleTiles();
        }
    }

    /**
     * Per-frame step in state 4: a pending area change is started first, then the shared clock is
     * advanced, every list is updated, bullets more than 16 px and enemies more than 64 px outside
     * the screen are removed, and collisions run last on the new positions.
     */
    public final void runFrame() {
        if (this.getState() != 4) {
            return;
        }
        if (this.nextArea != 0) {
            this.startAreaLoad(this.nextArea);
        }
        Sprite.updateTime();
        frameTime = System.currentTimeMillis();
        this.playerBullets.updateAll();
        enemyBullets.updateAll();
        enemies.updateAll();
        hazards.updateAll();
        explosions.updateAll();
        this.playerBullets.cullOutside(16);
        enemyBullets.cullOutside(16);
        enemies.cullOutside(64);
        this.updateSprites();
    }

    /**
     * 显示主菜单，包括所有通用和游戏场景菜单项。
     */
    public void showMainMenu() {
        // The menu, rank, help and about screens are rebuilt on every call; handleMenuChoice
        // matches the labels added here by text, so both places must use the same strings.
        Vector menuItems = new Vector();
        menuList = new List(localize("激情非洲-寻情记"), List.IMPLICIT);
        menuItems.addElement(localize("开始"));
        menuItems.addElement(localize("排行榜"));
        menuItems.addElement(localize("帮助"));
        try {
            // A non-null stream means a "sg" record exists; a missing store gives null rather than
            // an exception.
            DataInputStream loadData = loadRecord("sg"); // saved game record
            if (loadData != null) {
                menuItems.addElement(localize("载入"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Save and continue are listed only while a session exists and is not active.
        if (session != null && !session.active) {
            menuItems.addElement(localize("存储"));
        }
        if (session != null && !session.active) {
            menuItems.addElement(localize("继续"));
        }
        menuItems.addElement(localize("关于"));
        menuItems.addElement(localize("离开"));
        rankForm = new Form(localize("排行榜"));
        // The high score is read when the menu is built, so the rank form shows the value stored
        // at that moment.
        rankForm.append(localize("当前最高分是") + " " + loadHighScore());
        rankForm.addCommand(mainCommand);
        rankForm.setCommandListener(this);
        helpForm = new Form(localize("帮助"));
        helpForm.addCommand(mainCommand);
        helpForm.setCommandListener(this);
        aboutForm = new Form(localize("关于"));
        aboutForm.addCommand(mainCommand);
        aboutForm.setCommandListener(this);
        appendHelpText(localize("帮助马里克斯救回被狒狒巴布纳绑架的女友。在此之前马里克斯首先要找到重建飞行器赫里纳所必需的原材料。移动：按浏览键或者数字键2，4，6，8。投掷：按数字键5。察看详情：按数字键0。察看状态：按#键。"));
        appendAboutText(localize("版本") + " 1.1.0" + localize("\n更多详情 :\n") + "www.studio.example" + localize("\n客户服务 :\n000-00000000或support@studio.example"));
        // Items appear in the order they were added to the vector, so list indexes depend on which
        // optional items were included.
        for (int index = 0; index < menuItems.size(); ++index) {
            menuList.append((String) menuItems.elementAt(index), null);
        }
        menuList.addCommand(selectCommand);
        menuList.setCommandListener(this);
        display.setCurrent(menuList);
    }

    /**
     * 启动游戏，重置菜单和界面组件，并启动 session。
     */
    public void startGame() {
        // Menu forms are dropped before the new game starts; showMainMenu builds them again when
        // the menu is next shown.
        menuList = null;
        helpForm = null;
        optionGroup = null;
        aboutForm = null;
        if (session != null) {
            session.startNewGame();
        }
    }

    /**
     * 处理主菜单和游戏菜单的选择。
     *
     * @param choice 用户选择的字符串。
     */
    public void handleMenuChoice(String choice) {
        // Matches the selected label against the same localized strings used to build the list;
        // any exception from a branch, including record store errors while loading, is ignored and
        // the current screen stays.
        try {
            if (choice.equals(localize("开始"))) {
                startGame();
            } else if (choice.equals(localize("排行榜"))) {
                display.setCurrent(rankForm);
            } else if (choice.equals(localize("帮助"))) {
                display.setCurrent(helpForm);
            } else if (choice.equals(localize("载入"))) {
                if (session != null) {
                    session.loadState(loadRecord("sg"));
                }
            } else if (choice.equals(localize("存储"))) {
                if (session != null && session.game != null) {
                    session.game.saveGame();
                    // The confirmation alert stays for 500 and then display returns to menuList.
                    Alert alert = new Alert(localize("胜利"), localize("存储成功"), null, AlertType.CONFIRMATION);
                    alert.setTimeout(500);
                    display.setCurrent(alert, menuList);
                }
            } else if (choice.equals(localize("继续"))) {
                if (session != null) {
                    session.resume();
                }
            } else if (choice.equals(localize("关于"))) {
                display.setCurrent(aboutForm);
            } else if (choice.equals(localize("离开"))) {
                exitGame();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * 命令动作监听器。
     *
     * @param c 触发的命令对象。
     * @param displayable 当前显示的对象。
     */
    public void commandAction(Command c, Displayable displayable) {
        // Main and cancel commands return to the menu list, exit ends the MIDlet, and select (or
        // the list's implicit select) on the menu dispatches the chosen label; exceptions are
        // ignored.
        try {
            Displayable nextDisplay = null;
            if (c == mainCommand || c == cancelCommand) {
                nextDisplay = menuList;
            } else if (c == exitCommand) {
                exitGame();
            } else {
                if (displayable == menuList && (c == selectCommand || c == List.SELECT_COMMAND)) {
                    handleMenuChoice(menuList.getString(menuList.getSelectedIndex()));
                }
            }
            if (nextDisplay != null) {
                display.setCurrent(nextDisplay);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * 向帮助表单添加一条文本说明
     *
     * @param text 要添加的帮助文本
     */
    public final void appendHelpText(String text) {
        helpForm.append(text);
    }

    /**
     * 向关于表单添加文本说明。
     *
     * @param text 要添加的关于文本
     */
    public final void appendAboutText(String text) {
        aboutForm.append(text);
    }

    /**
     * Each record store here is used as a single slot: the id of the first record found is
     * returned, or -1 when the store is empty or not open.
     */
    public int findFirstRecordId(RecordStore store) throws InvalidRecordIDException {
        int recordId = -1;
        try {
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.numRecords() > 0) {
                recordId = enumeration.nextRecordId();
            }
        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        }
        return recordId;
    }

    /**
     * 保存记录到数据存储中。
     *
     * @param key 存储键名称。
     * @param data 要保存的数据数组。
     */
    public final void saveRecord(String key, byte[] data) throws RecordStoreException {
        // Creates the store if needed; with no record yet the data is added, otherwise the first
        // record is overwritten, so a store never gains a second record through this method.
        RecordStore rs = RecordStore.openRecordStore(key, true);
        int id = findFirstRecordId(rs);
        if (id == -1) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(id, data, 0, data.length);
        }
        rs.closeRecordStore();

    }

    /**
     * 加载存储的数据记录。
     *
     * @param key 存储键名称。
     * @return 数据输入流，如果没有数据则返回 null。
     */
    public final DataInputStream loadRecord(String key) throws RecordStoreException {
        // Reads the whole first record into memory; a store that does not exist or has no records
        // yields null, while other record store errors propagate to the caller.
        DataInputStream dis = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(key, false);
            int id = findFirstRecordId(rs);
            if (id != -1) {
                dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
            }
            rs.closeRecordStore();
        } catch (RecordStoreNotFoundException ex) {
        }
        return dis;
    }

    /**
     * 保存最高分数到存储。
     *
     * @param score 要保存的分数。
     */
    public final void saveHighScore(int score) {
        // Stores the given value as a 4-byte big-endian int under "hs" without comparing it with
        // the stored score; errors are only printed.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(score);
            this.saveRecord("hs", bos.toByteArray());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 从存储加载最高分数。
     *
     * @return 最高分数，如果没有则返回 0。
     */
    public final int loadHighScore() {
        // Returns 0 when the record is absent or cannot be read.
        int score = 0;
        try {
            DataInputStream dis = loadRecord("hs");
            if (dis != null) {
                score = dis.readInt();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return score;
    }

    /**
     * 本地化文本的占位方法
     *
     * @param text 要本地化的文本
     * @return 原样返回的文本
     */
    public final String localize(String text) {
        // Returns its argument unchanged, so every localized label equals its literal and menu
        // matching compares identical strings.
        return text;
    }

    /**
     * 按字体宽度把文本拆分成多行。
     */
    public static final String[] wrapText(String text, Font font, int maxWidth) {
        Vector lineVector = new Vector();
        int end2;
        int pos = 0;
        while (pos < text.length()) {
            end2 = pos;
            // end1 is the hard end of the current line: the next newline, or the end of the text.
            int end1 = text.indexOf('\n', pos);
            if (end1 == -1) {
                end1 = text.length();
            }
            do {
                // end2 is the start of the word being tried; the candidate line runs from pos to
                // the space after that word.
                int nextSpace = text.indexOf(' ', end2);
                if (nextSpace == -1) {
                    nextSpace = text.length();
                }
                int textWidth = font.stringWidth(text.substring(pos, nextSpace));
                if (textWidth > maxWidth) {
                    // The first word alone is too wide, so it is cut: end1 grows until the width
                    // reaches maxWidth and then steps back one. Example with 5 px characters and
                    // maxWidth 20: "abcdefgh" stops at 4 characters (20 px) and keeps "abc".
                    if (pos == end2) {
                        end1 = pos + 1;
                        while (font.stringWidth(text.substring(pos, end1)) < maxWidth) {
                            ++end1;
                        }

                        if (end1 > 0) {
                            --end1;
                        }
                        break;
                    }
                    // At least one word fits, so the line ends just before the space that precedes
                    // the word that overflowed.
                    end1 = end2 - 1;
                    break;
                }
                // The candidate already reaches the newline or the end of the text, so the line
                // ends at end1.
                if (nextSpace >= end1) {
                    break;
                }
                end2 = nextSpace + 1;

            } while (true);
            lineVector.addElement(text.substring(pos, end1).trim());
            pos = end1;
            // Skips one separating space or newline so the next line does not start with it.
            if (pos < text.length() && (text.charAt(pos) == ' ' || text.charAt(pos) == '\n')) {
                ++pos;
            }
        }
        String[] lines = new String[lineVector.size()];
        for (int i = 0; i < lineVector.size(); ++i) {
            lines[i] = (String) lineVector.elementAt(i);
        }
        lineVector.removeAllElements();
        lineVector = null;
        return lines;
    }

    /**
     * 启动应用程序，初始化显示和游戏会话，并启动相关动画。
     */
    public void startApp() {
        if (this.display == null) {
            try {
                this.display = Display.getDisplay(this);
                initCommands();
                this.session = new GameScreen(this, this.display);
                String folder = "/";
                // Starts the opening sequence with three images from the root folder, each paired
                // by index with a value from the int array.
                this.session.startAnimation(folder, new String[]{"cmcc.png", "magusmbox.png", "plas_en.png"}, new int[]{1000, 2000, 3000});
            } catch (Exception ex) {
            }
        }
    }

    /**
     * 暂停应用程序的回调方法。
     */
    public void pauseApp() {
    }

    /**
     * 销毁应用程序的回调方法。
     *
     * @param unconditional 是否无条件退出。
     */
    public void destroyApp(boolean unconditional) {
    }

    /**
     * 退出游戏并通知系统游戏应被销毁。
     */
    public void exitGame() {
        // destroyApp is called before notifyDestroyed because MIDP does not call destroyApp itself
        // after a MIDlet reports its own destruction.
        this.destroyApp(true);
        this.notifyDestroyed();
    }

    public void updateIdle() {
    }

    /**
     * Integer.MAX_VALUE for width and height makes the viewport unbounded until setViewport
     * narrows it.
     */
    public void resetView() {
        this.viewMode = 0;
        this.viewX = 0;
        this.viewY = 0;
        this.viewWidth = Integer.MAX_VALUE;
        this.viewHeight = Integer.MAX_VALUE;
    }

    /**
     * Translation is cumulative, so the current offset is subtracted: afterwards map point (viewX,
     * viewY) lands on screen point (x, y), e.g. viewX 32 with x 0 draws map column 32 at the left
     * edge.
     */
    public void drawScene(Graphics g, int x, int y) {
        g.translate(x - this.viewX - g.getTranslateX(), y - this.viewY - g.getTranslateY());
        g.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        // Draw order sets layering: tiles first, then hazards and the player, enemies, both bullet
        // lists, and explosions on top.
        this.drawMap(g);
        hazards.render(g);
        enemies.render(g);
        playerBullets.render(g);
        enemyBullets.render(g);
        explosions.render(g);
        // The clip is set again to the viewport after the sprite lists have drawn, so later
        // drawing starts from the same clip.
        g.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
    }

    /**
     * Rejects a negative size, then marks every cell under the new viewport dirty so the next
     * drawMap repaints the whole view.
     */
    public void setViewport(int x, int y, int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException();
        }
        this.viewX = x;
        this.viewY = y;
        this.viewWidth = width;
        this.viewHeight = height;
        this.invalidateRegion(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
    }

    public void invalidateRegion(int x, int y, int width, int height) {
        // Only states 3 and 4 are marked, since tileFlags is filled only once an area has been
        // read.
        if (this.state == 4 || this.state == 3) {
            this.markDirty(x, y, width, height);
        }
    }

    /**
     * 在屏幕上绘制生命条。
     *
     * @param g 要使用的图形对象。
     * @param screenX 条形图起始 X 坐标。
     * @param screenY 条形图起始 Y 坐标。
     * @param cellWidth 每一格的宽度（像素）。
     * @param barHeight 条形图高度（像素）。
     */
    public void drawBar(Graphics g, int screenX, int screenY, int cellWidth, int barHeight) {
        // The black backing is 12 cells plus 2 px wide and 2 px taller than the bar, leaving a 1
        // px border; empty cells stay black.
        g.setColor(0);
        g.fillRect(screenX, screenY, cellWidth * 12 + 2, barHeight + 2);
        int x = screenX + 1;
        screenY++;
        int r = 255;
        int b = 0;
        int k = 0;
        // Cell k is filled when k is below Player.health. The green component rises by 43 per cell
        // for the first six (capped at 255, reached at cell 6) and red then falls by 43, so cell 0
        // is (255, 0), cell 6 is (255, 255) and cell 11 is (40, 255).
        while (k < 12) {
            g.setColor(r, b, 0);
            if (k < Player.health) {
                g.fillRect(x, screenY, cellWidth, barHeight);
            }
            if (k < 6) {
                b = Math.min(b + 43, 255);
            } else {
                r = Math.max(r - 43, 0);
            }
            x += cellWidth;
            ++k;
        }
    }

    /**
     * Writes one row of the type table; with hasBox false, [5] is set to -1 so loadTileImage later
     * uses the full frame as the box, and the flags argument goes to [1], which placeObject checks
     * for bottom alignment.
     */
    public void defineSprite(byte type, String resourceName, int columnsTotal, boolean hasBox, int boxX, int boxY,
            int boxWidth, int boxHeight, int movePeriod, int framePeriod, int damage, int toughness, int points, int flags) {
        short[] data = tileData[type];
        data[0] = type;
        tileNames[type] = resourceName;
        data[4] = (short) columnsTotal;
        if (hasBox) {
            data[5] = (short) boxX;
            data[6] = (short) boxY;
            data[7] = (short) boxWidth;
            data[8] = (short) boxHeight;
        } else {
            data[5] = -1;
        }
        data[12] = (short) damage;
        data[13] = (short) toughness;
        data[14] = (short) points;
        data[10] = (short) movePeriod;
        data[11] = (short) framePeriod;
        data[1] = (short) flags;
    }

    public void defineBlankTile(byte type) {
        this.setDefaultTile(type);
    }

    /**
     * Applies the shared defaults first, then replaces the -1 marker with an explicit box.
     */
    public void defineTileBox(byte type, int boxX, int boxY, int boxWidth, int boxHeight) {
        this.setDefaultTile(type);
        short[] data = tileData[type];
        data[5] = (short) boxX;
        data[6] = (short) boxY;
        data[7] = (short) boxWidth;
        data[8] = (short) boxHeight;
    }

    /**
     * Type 44 takes its frame count from type 2, so type 2 must already be defined (initTiles
     * defines it first); other types below 51 use a 34-frame sheet, 51 and above an 8-frame sheet,
     * and every type gets flags 20 and an unset box.
     */
    public void setDefaultTile(byte type) {
        short[] data = tileData[type];
        data[0] = type;
        if (type == 44) {
            tileNames[type] = "enemies.png";
            data[4] = tileData[2][4];
        } else if (type < 51) {
            tileNames[type] = "oobj.png";
            data[4] = 34;
        } else {
            tileNames[type] = "iobj.png";
            data[4] = 8;
        }
        data[5] = -1;
        data[1] = 20;
    }

    /**
     * Loads or reuses the sheet image for a type and fills in its frame size. A cached image is
     * returned at once only if this type's metrics are already done ([9] set); otherwise, for
     * example when another type loaded the same file first, the cached image is reused and the
     * metrics are computed. A failed load returns null and caches nothing.
     */
    public static final Image loadTileImage(byte type) {
        short[] data = JungleQuest.tileData[type];
        String imageName = JungleQuest.tileNames[type];
        Image image = (Image) JungleQuest.imageCache.get(imageName);
        if (image != null && data[9] != 0) {
            return image;
        }
        if (image == null) {
            try {
                if (imageName.equals("__1.png")) {
                    JungleQuest.tileImage = DirectUtils.createImage(1, 1, 0);
                    image = JungleQuest.tileImage;
                } else {
                    image = Image.createImage("/" + imageName);
                }
            } catch (IOException ex) {
                return null;
            }
        }
        if (data[4] != 0) {
            // Frame width is the sheet width divided by the frame count, e.g. a 160 px wide sheet
            // with 10 frames gives 16 px frames.
            data[2] = (short) (image.getWidth() / data[4]);
            data[3] = (short) image.getHeight();
            // With no box defined, the box becomes the whole frame: offset 0,0 and frame width by
            // height.
            if (data[5] == -1) {
                data[5] = 0;
                data[6] = 0;
                data[7] = data[2];
                data[8] = data[3];
            }
        }

        JungleQuest.imageCache.put(imageName, image);
        data[9] = 1;
        return image;
    }

    /**
     * Drops only the cached Image; [9] stays set, but the next loadTileImage finds no cached
     * image, reloads it and recomputes the metrics.
     */
    public static final void unloadTileImage(byte type) {
        JungleQuest.imageCache.remove(JungleQuest.tileNames[type]);
    }

    public static final String getTileDescription(byte type) {
        return JungleQuest.tileDescriptions[type];
    }

    /**
     * Rebuilds the type table from scratch: 68 rows of 15 shorts, empty texts, then one call per
     * defined type; rows never defined keep all zeros and a null name.
     */
    public final void initTiles() {
        JungleQuest.tileData = new short[68][15];
        JungleQuest.tileNames = new String[68];
        JungleQuest.tileDescriptions = new String[68];
        JungleQuest.tileHints = new String[68];
        for (int i = 0; i < 68; ++i) {
            JungleQuest.tileDescriptions[i] = "";
            JungleQuest.tileHints[i] = "";
        }
        this.defineSprite((byte) 0, "player.png", 10, true, 2, 2, 11, 14, 55, 100, 1, 1, 0, 20);
        // Every type on enemies.png uses this frame count, so their frame widths match.
        int enemyFrames = 15;
        this.defineSprite((byte) 1, "enemies.png", enemyFrames, true, 1, 4, 14, 9, 70, 250, 1, 1, 10, 20);
        this.defineSprite((byte) 2, "enemies.png", enemyFrames, true, 3, 2, 11, 11, 50, 250, 1, 2, 30, 20);
        this.defineSprite((byte) 3, "enemies.png", enemyFrames, true, 2, 2, 13, 12, 40, 250, 3, 12, 120, 20);
        this.defineSprite((byte) 4, "enemies.png", enemyFrames, true, 0, 0, 16, 16, 70, 250, 1, 1, 20, 20);
        this.defineSprite((byte) 5, "enemies.png", enemyFrames, true, 3, 1, 12, 14, 60, 250, 2, 4, 60, 20);
        this.defineSprite((byte) 6, "enemies.png", enemyFrames, true, 2, 1, 13, 15, 50, 250, 1, 6, 70, 20);
        this.defineSprite((byte) 7, "enemies.png", enemyFrames, true, 3, 1, 12, 14, 40, 250, 4, 18, 150, 20);
        this.defineSprite((byte) 9, "__1.png", 1, true, 0, 0, 0, 0, 0, 0, 3, 10, 0, 20);
        this.defineSprite((byte) 11, "tree.png", 1, true, 5, 14, 6, 8, 0, 0, 0, 0, 0, 20);
        this.defineSprite((byte) 12, "hut.png", 1, true, 2, 5, 54, 24, 0, 0, 0, 0, 0, 20);
        this.defineSprite((byte) 13, "pool.png", 1, true, 2, 1, 35, 31, 0, 0, 0, 0, 0, 20);
        this.defineSprite((byte) 14, "cave.png", 1, true, 2, 4, 29, 23, 0, 0, 0, 0, 0, 20);
        this.defineSprite((byte) 15, "__1.png", 1, true, 0, 0, 32, 32, 0, 0, 0, 0, 0, 20);
        // Types 16 to 43 take only the shared defaults, on the object sheet with a full-frame box.
        for (byte b = 16; b <= 43; ++b) {
            this.defineBlankTile(b);
        }
        this.defineTileBox((byte) 44, 1, 1, 14, 12);
        this.defineTileBox((byte) 45, 1, 1, 14, 12);
        this.defineBlankTile((byte) 46);
        this.defineBlankTile((byte) 47);
        this.defineTileBox((byte) 48, 2, 3, 14, 13);
        this.defineBlankTile((byte) 49);
        this.defineBlankTile((byte) 50);
        this.defineTileBox((byte) 51, 1, 0, 14, 16);
        this.defineTileBox((byte) 52, 1, 1, 13, 15);
        this.defineTileBox((byte) 53, 3, 1, 12, 15);
        this.defineTileBox((byte) 54, 0, 4, 16, 12);
        this.defineBlankTile((byte) 55);
        this.defineTileBox((byte) 56, 0, 8, 16, 1);
        this.defineBlankTile((byte) 57);
        this.defineBlankTile((byte) 58);
        this.defineSprite((byte) 59, "crash.png", 10, false, 0, 0, 0, 0, 0, 150, 0, 0, 0, 20);
        this.defineSprite((byte) 60, "crash.png", 10, false, 0, 0, 0, 0, 0, 150, 0, 0, 0, 20);
        this.defineSprite((byte) 61, "crash.png", 10, false, 0, 0, 0, 0, 0, 150, 0, 0, 0, 20);
        this.defineSprite((byte) 62, "pbul.png", 9, true, 2, 2, 8, 8, 12, 150, 1, 0, 0, 20);
        this.defineSprite((byte) 63, "pbul.png", 9, false, 2, 2, 8, 8, 12, 150, 2, 0, 0, 20);
        this.defineSprite((byte) 64, "pbul.png", 9, false, 0, 0, 0, 0, 12, 150, 3, 0, 0, 20);
        this.defineSprite((byte) 65, "enemies.png", enemyFrames, false, 0, 0, 0, 0, 30, 250, 3, 0, 0, 20);
        this.defineSprite((byte) 66, "pbul.png", 9, true, 2, 2, 8, 8, 25, 0, 3, 0, 0, 20);
        this.defineSprite((byte) 67, "pbul.png", 9, true, 2, 2, 8, 8, 30, 0, 2, 0, 0, 20);
    }

    /**
     * 处理方向动作；连续相同动作时调整玩家的移动间隔。
     */
    public final void handleAction(int action) {
        if (player.facing == action) {
            int delay = player.getTimerPeriod();
            int newDelay = 0;
            if (delay > 12) {
                if (delay == 55) {
                    newDelay = 52;
                } else if (delay > 12) {
                    newDelay = delay - (55 - delay) * 3;
                }
                if (newDelay < 12) {
                    newDelay = 12;
                }
                player.setPeriod(newDelay);
            }
        }
        if (action != Canvas.FIRE) {
            player.facing = action;
        }
        switch (action) {
            case Canvas.UP:
                player.moveUp();
                break;
            case Canvas.LEFT:
                player.moveLeft();
                break;
            case Canvas.RIGHT:
                player.moveRight();
                break;
            case Canvas.DOWN:
                player.moveDown();
                break;
            default:
                break;
        }
    }

    /**
     * Setting facing to Integer.MAX_VALUE means the next direction pressed never counts as a
     * repeat, so it does not speed the player up.
     */
    public final void setLoadingFlag() {
        this.loading = true;
        if (player != null) {
            player.facing = Integer.MAX_VALUE;
        }
    }

    /**
     * Resets the shared sprite clock so time spent loading is not counted as elapsed game time.
     */
    public final void clearLoadingFlag() {
        this.loading = false;
        Sprite.resetTime();
    }

    /**
     * 对游戏中的所有精灵执行碰撞检测。
     */
    public final void updateSprites() {
        // Player checks run only in player states 1 and 3; the player is marked visible during
        // them and its earlier visibility is restored afterwards.
        if (player.state == 1 || player.state == 3) {
            boolean originalVisibility = player.isVisible();
            player.setVisible(true);
            if (player.hitsWall(getApp(), false)) {
                player.interact(Sprite.blank);
            }
            hazards.checkCollisions(player, false);
            // While knocked back, the player is not checked against enemies or enemy bullets, so
            // it cannot be hit by them again in that time.
            if (!player.knockedBack) {
                enemies.checkCollisions(player, false);
                enemyBullets.checkCollisions(player, false);
            }
            player.setVisible(originalVisibility);
        }
        // Player shots are tested against enemies and hazards before both bullet lists are checked
        // against the map.
        playerBullets.collideWith(enemies, false);
        playerBullets.collideWith(hazards, false);
        playerBullets.checkAndUpdate(getApp(), false);
        enemyBullets.checkAndUpdate(getApp(), false);
    }

    /**
     * Saves the changed objects of the current area before the switch; the load itself starts on
     * the next runFrame, and the target position replaces the map's start position.
     */
    public final void queueArea(int area, int targetX, int targetY) {
        this.storeSavedStates();
        this.nextArea = area;
        pendingX = (short) targetX;
        pendingY = (short) targetY;
    }

    /**
     * State 2 stops runFrame and enables drawLoading; loadDepth counts this load, and the new
     * thread runs loadArea for nextArea.
     */
    public final void startAreaLoad(int area) {
        setState(2);
        this.nextArea = area;
        loadDepth++;
        new Thread(this).start();
    }

    /**
     * Empties the enemy list, then stores every object with bit 4 set under its (area << 8) +
     * index key. Bit 8 is cleared first, since drawVisibleTiles only spawns an entry with that bit
     * clear, so the object can appear again after the area is reloaded.
     */
    public void storeSavedStates() {
        enemies.removeAll();
        if (mapObjects != null) {
            for (int i = 0; i < mapObjects.length; ++i) {
                if ((mapObjects[i][3] & 4) == 4) {
                    mapObjects[i][3] &= -9;
                    this.savedStates.put(new Short((short) ((currentArea << 8) + i)), mapObjects[i]);

                }
            }
        }
    }

    /**
     * Replaces the map's entry at the sprite's index with the given array and binds the sprite to
     * it, so later saves store this array.
     */
    public static final void bindTileBytes(Sprite sprite, byte[] entry) {
        JungleQuest.mapObjects[sprite.dataStart] = entry;
        sprite.setData(entry, sprite.dataStart);
    }

    /**
     * Writes the new cell into the sprite's data and sets bit 4, which storeSavedStates uses to
     * keep the object's state across area changes.
     */
    public static final void setMapPosition(Sprite sprite, byte column, byte row) {
        sprite.data[1] = column;
        sprite.data[2] = row;
        sprite.setFlags(4);
    }

    /**
     * Drops the images of the four static object types; when the next area is 1, the images for
     * types 2 and 51 are dropped too, and because the cache is keyed by file name this affects
     * every type sharing those files.
     */
    public void unloadTiles() {
        unloadTileImage((byte) 12);
        unloadTileImage((byte) 14);
        unloadTileImage((byte) 13);
        unloadTileImage((byte) 11);
        if (this.nextArea == 1) {
            unloadTileImage((byte) 2);
            unloadTileImage((byte) 51);
        }
    }

    /**
     * 释放游戏中使用的所有资源，包括精灵和地图数据。
     * 清空各种列表并执行垃圾回收。
     */
    public void releaseResources() {
        enemyBullets.removeAll();
        this.playerBullets.removeAll();
        hazards.removeAll();
        enemies.removeAll();
        explosions.removeAll();
        SpriteList.resetPools();
        JungleQuest.mapObjects = null;
        this.unloadTiles();
        System.gc();
    }

    /**
     * Loading body run on its own thread. Any exception in reading or placement is ignored, but
     * the bookkeeping after the try block still runs, so the area number is updated and the state
     * leaves 2 once no other load is pending.
     */
    private final synchronized void loadArea(int area) {
        this.releaseResources();
        this.loading = false;
        try {
            if (player != null) {
                // The player is taken out of the hazard list because releaseResources emptied it
                // and the player is inserted again below.
                hazards.removeSprite(player);
            }
            this.readAreaData(area);
            // Objects changed earlier in this area replace the freshly read ones, matched by the
            // same (area << 8) + index key that storeSavedStates uses.
            for (int i = 0; i < JungleQuest.mapObjects.length; ++i) {
                Object saved = this.savedStates.get(new Short((short) ((area << 8) + i)));
                if (saved != null) {
                    JungleQuest.mapObjects[i] = (byte[]) saved;
                }
            }
            if (player == null) {
                player = new Player(this);
            }
            player.reinit((byte) 0, null);
            if (this.pendingX == -16 || this.pendingY == -16) {
                // No target position is pending, so the start position is read from entry 0: its
                // first byte is skipped and the next two shorts are x and y.
                final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(JungleQuest.mapObjects[0]));
                stream.read();
                player.setPosition(stream.readShort(), stream.readShort());
                stream.close();
            } else {
                player.setPosition(this.pendingX, this.pendingY);
                this.pendingX = -16;
                this.pendingY = -16;
            }
            // The player goes back into the hazard list with insertSorted, then the camera is
            // centred on it, which also spawns visible objects.
            hazards.insertSorted(player);
            this.centerCamera();
            System.gc();
        } catch (Exception ex) {
        }
        this.currentArea = area;
        this.nextArea = 0;
        this.loadDepth--;
        // Only the last of several overlapping loads clears the splash and sets state 3; earlier
        // ones just reduce the count.
        if (this.loadDepth <= 0) {
            synchronized (this.lock) {
                if (this.splash != null) {
                    this.splash = null;
                }
            }
            setState(3);
        }
        this.refreshMap();
        Sprite.resetTime();
    }

    /**
     * 为可见范围内的地图对象生成精灵。
     */
    public void drawVisibleTiles() {
        JungleQuest.hazards.cullOutside(0);
        int idx = 0;
        int j = JungleQuest.mapObjects.length - 2;
        while (idx < j) {
            int med = (idx + j) / 2;
            if (cameraY <= JungleQuest.mapObjects[med + 1][2] * 16 + 48) {
                j = med;
            } else {
                idx = med + 1;
            }
        }
        for (int i = idx + 1; i < JungleQuest.mapObjects.length; ++i) {
            byte[] entry = JungleQuest.mapObjects[i];
            // The byte is sign-extended, so the mask tests bits 0x08 and 0x80; placeObject sets
            // bit 8, so each object is spawned only once while it stays in the table.
            if ((entry[3] & 0xFFFFFF88) == 0x0) {
                int posX = entry[1] * 16;
                int posY = entry[2] * 16;
                short[] info = JungleQuest.tileData[entry[0]];
                int cX = info[5];
                int cY = info[6];
                // Visibility uses the type's box, not the image size: the box must overlap the
                // screen on both axes.
                if (posX + cX + info[7] > cameraX && posX + cX < cameraX + JungleQuest.screenWidth && posY + cY + info[8] > cameraY && posY + cY < cameraY + JungleQuest.screenHeight) {
                    this.placeObject(entry, (short) i);
                }
                // Entries are sorted by row, so once one lies below the screen bottom no later
                // entry can be visible.
                if (posY >= cameraY + JungleQuest.screenHeight) {
                    break;
                }

            }
        }
        Sprite.resetTime();
    }

    /**
     * Creates the sprite for one map entry at its cell position and binds it to the entry. Types
     * 11 and above go into the sorted hazard list, lower ones into enemies, and flag 8 marks the
     * entry as spawned.
     */
    public byte placeObject(byte[] data, short index) {
        int x = data[1] * 16;
        int y = data[2] * 16;
        byte type = data[0];
        short[] info = tileData[type];
        if (info[1] == 36) {
            // For flags value 36, the sprite is moved so the bottom of its box sits on the bottom
            // of the cell: y += 16 - boxY - boxHeight, e.g. a box at y 8 with height 1 moves the
            // sprite down 7 px.
            y += 16 - info[6] - info[8];
        }
        Sprite sprite;
        if (type >= 11) {
            sprite = JungleQuest.hazards.spawnSorted(type, x, y);
        } else {
            sprite = JungleQuest.enemies.spawnAt(type, x, y);
        }
        sprite.setData(data, index);
        sprite.setFlags(8);
        return type;
    }

    /**
     * Centres on the player and clamps to the map. Example with a 176 px screen: centre x 40 gives
     * 40 - 88 - 1 < 0, so 0; on a 512 px map centre x 500 gives 411, clamped to 512 - 176 - 1 =
     * 335. The extra 1 keeps camera plus screen below the map size, matching moveCamera.
     */
    public void centerCamera() {
        JungleQuest.cameraX = Math.max(0, player.getCenterX() - JungleQuest.screenWidth / 2 - 1);
        JungleQuest.cameraX = Math.min(JungleQuest.cameraX, JungleQuest.mapWidth - JungleQuest.screenWidth - 1);
        JungleQuest.cameraY = Math.max(0, player.getCenterY() - JungleQuest.screenHeight / 2 - 1);
        JungleQuest.cameraY = Math.min(JungleQuest.cameraY, JungleQuest.mapHeight - JungleQuest.screenHeight - 1);
        this.setViewport(JungleQuest.cameraX, JungleQuest.cameraY, JungleQuest.screenWidth, JungleQuest.screenHeight);
        this.drawVisibleTiles();
    }

    /**
     * Reads one area from /area.dat: a byte with the area count, one short offset per area, a byte
     * with the text count, that many description and hint string pairs, then the area blocks. Each
     * offset counts from the position just after that offset short, which is how the later-load
     * branch jumps to an area.
     */
    public void readAreaData(int area) throws IOException {
        InputStream inputStream = this.getClass().getResourceAsStream("/area.dat");
        DataInputStream stream = new DataInputStream(inputStream);
        int section = 0;
        final byte areaCount = stream.readByte();
        if (this.firstLoad) {
            final short[] offsets = new short[areaCount];
            for (byte b = 0; b < areaCount; ++b) {
                offsets[b] = stream.readShort();
            }
            final byte textCount = stream.readByte();
            for (byte type = 0; type < textCount; ++type) {
                String description = stream.readUTF();
                // Text made only of blanks is stored as an empty string.
                if (description.trim().equals("")) {
                    description = "";
                }
                String hint = stream.readUTF();
                if (hint.trim().equals("")) {
                    hint = "";
                }

                if (JungleQuest.tileData[type] != null) {
                    JungleQuest.tileDescriptions[type] = description;
                    JungleQuest.tileHints[type] = hint;
                }
            }
            this.firstLoad = false;
            // The text block ends where area 1 begins, at 3 + offsets[0]; area n begins at 1 + 2n
            // + offsets[n-1], so the skip is their difference, e.g. 0 for area 1.
            stream.skipBytes(-offsets[0] + (area - 1) * 2 + offsets[area - 1]);
        } else {
            stream.skipBytes((area - 1) * 2);
            stream.skipBytes(stream.readShort());
        }
        // Reads exactly two sections: type 0 gives the tile grid and sheet, type 1 the object
        // table; any other type value is skipped over without reading data.
        while (section < 2) {
            final byte sectionType = stream.readByte();
            if (sectionType == 0) {
                final int wallMin = stream.read();
                final int wallMax = stream.read();
                final short columns = stream.readShort();
                final short rows = stream.readShort();
                int[][] rotations = null;
                int baseTile = 11;
                // The == comparison works because both sides are the same string literal, and
                // literals are interned.
                if (JungleQuest.sheetFiles[area] == "outside.png") {
                    // Each row names a source tile, then lists one value per variant to build from
                    // it, each value passed as the manipulation argument of
                    // DirectGraphics.drawImage; these rows add 13 images to the tile set.
                    rotations = new int[][]{new int[]{6, 0, 8192, 16384, 24576}, new int[]{7, 0, 90}, new int[]{14, 0, 16384, 24576, 8192}, new int[]{15, 0, 180, 90, 270}, new int[]{16, 0, 16384, 24576, 8192}};
                }
                final String string = "/" + JungleQuest.sheetFiles[area];
                final byte[][] tileFlags = new byte[rows][columns];
                for (int i = 0; i < rows; ++i) {
                    stream.readFully(tileFlags[i]);
                }
                // initTileSheet allocates an empty grid and sets the wall range from the tile
                // count, so the file's wall range and cell grid must be applied after it, as they
                // are here.
                this.initTileSheet(columns, rows, Image.createImage(string), 16, 16, baseTile, rotations);
                this.setWallRange(wallMin, wallMax);
                this.setTileFlags(tileFlags);
                System.gc();
            } else if (sectionType == 1) {
                // A leading short of this section is read and not used, before the object count
                // and the length-prefixed object arrays.
                stream.readShort();
                final short objectCount = stream.readShort();
                JungleQuest.mapObjects = new byte[objectCount][];
                for (int j = 0; j < objectCount; ++j) {
                    JungleQuest.mapObjects[j] = new byte[stream.readShort()];
                    stream.readFully(JungleQuest.mapObjects[j]);
                }
            }
            ++section;
        }
        // The map's pixel size comes from the grid read in section 0.
        JungleQuest.mapWidth = this.sheetWidth;
        JungleQuest.mapHeight = this.sheetHeight;
        if (inputStream != null) {
            inputStream.close();
            inputStream = null;
        }

    }

    /**
     * Moves the camera by a delta, clamps it first against the far edges (with the same 1 px
     * margin as centerCamera) and then at 0, so a map smaller than the screen ends with the camera
     * at 0, then repaints and spawns what came into view.
     */
    public void moveCamera(int x, int y) {
        JungleQuest.cameraX += x;
        JungleQuest.cameraY += y;
        if (JungleQuest.cameraX + JungleQuest.screenWidth >= JungleQuest.mapWidth) {
            JungleQuest.cameraX = JungleQuest.mapWidth - JungleQuest.screenWidth - 1;
        }
        if (JungleQuest.cameraY + JungleQuest.screenHeight >= JungleQuest.mapHeight) {
            JungleQuest.cameraY = JungleQuest.mapHeight - JungleQuest.screenHeight - 1;
        }
        if (JungleQuest.cameraX < 0) {
            JungleQuest.cameraX = 0;
        }
        if (JungleQuest.cameraY < 0) {
            JungleQuest.cameraY = 0;
        }
        this.setViewport(JungleQuest.cameraX, JungleQuest.cameraY, JungleQuest.screenWidth, JungleQuest.screenHeight);
        this.drawVisibleTiles();
    }

    public final void resetGame() {
        // Health 9 fills nine of the twelve bar cells; the saved states are cleared so every
        // object starts from the area file again before area 1 loads.
        Player.health = 9;
        Player.projectileType = -1;
        Player.armourType = -1;
        Player.currentItem = -1;
        Player.setScore(0);
        Player.items.removeAllElements();
        this.savedStates.clear();
        this.startAreaLoad(1);
    }

    public static final JungleQuest getInstance() {
        return JungleQuest.instance;
    }

    public boolean isLoading() {
        return this.loading;
    }

    /**
     * 从数据输入流恢复游戏状态。
     * 包括区域、玩家状态、物品和保存的地图状态。
     *
     * @param data 包含游戏状态数据的输入流。
     */
    public void restoreGame(DataInputStream data) {
        try {
            this.state = 2;
            byte area = data.readByte();
            this.pendingX = data.readShort();
            this.pendingY = data.readShort();
            byte projectileType = data.readByte();
            byte armourType = data.readByte();
            byte currentItem = data.readByte();
            Player.health = data.readByte();
            Player.setScore(data.readInt());
            byte itemCount = data.readByte();
            Player.items.removeAllElements();
            for (byte i = 0; i < itemCount; ++i) {
                Player.addItem(data.readByte());
            }
            this.savedStates.clear();
            short savedCount = data.readShort();
            for (int n = 0; n < savedCount; ++n) {
                short key = data.readShort();
                byte[] array = new byte[data.readShort()];
                data.readFully(array);
                this.savedStates.put(new Short(key), array);
            }
            Player.projectileType = projectileType;
            Player.armourType = armourType;
            Player.currentItem = currentItem;
            this.startAreaLoad(area);
        } catch (Exception ex) {
        }
    }

    /**
     * 保存当前游戏状态到存储。
     * 包括区域、玩家位置、物品、健康、分数和地图。
     */
    public void saveGame() {
        if (player == null) {
            return;
        }
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(this.currentArea);
            dataOutputStream.writeShort(player.posX);
            dataOutputStream.writeShort(player.posY);
            dataOutputStream.writeByte(Player.projectileType);
            dataOutputStream.writeByte(Player.armourType);
            dataOutputStream.writeByte(Player.currentItem);
            dataOutputStream.writeByte(Player.health);
            dataOutputStream.writeInt(Player.score);
            // The item count is written as a byte, and the loop uses that same byte value.
            final byte itemCount = (byte) Player.items.size();
            dataOutputStream.writeByte(itemCount);
            for (int i = 0; i < itemCount; ++i) {
                dataOutputStream.writeByte(Player.getItem(i));
            }
            this.storeSavedStates();
            dataOutputStream.writeShort(this.savedStates.size());
            // Values and keys of the same unchanged Hashtable are walked in step, pairing each key
            // with its value by position.
            final Enumeration<byte[]> elements = this.savedStates.elements();
            final Enumeration<Short> keys = this.savedStates.keys();
            while (elements.hasMoreElements()) {
                final short key = keys.nextElement();
                final byte[] bytes = elements.nextElement();
                dataOutputStream.writeShort(key);
                dataOutputStream.writeShort(bytes.length);
                dataOutputStream.write(bytes);
            }
            JungleQuest.getInstance().saveRecord("sg", byteArrayOutputStream.toByteArray());
        } catch (Exception ex) {
        }
    }

    /**
     * Body of the thread started by startAreaLoad; it loads whatever area nextArea holds when it
     * runs.
     */
    public synchronized void run() {
        this.loadArea(this.nextArea);
    }

    /**
     * Sets grid size and map pixel size, replaces tileFlags with an empty grid of the same size
     * and cuts the sheet into tile images.
     */
    public void initTileSheet(int columns, int rows, Image image, int tileW, int tileH, int baseTile, int[][] rotations) {
        this.tileColumns = columns;
        this.tileRows = rows;
        this.sheetWidth = (short) (columns * tileW);
        this.sheetHeight = (short) (rows * tileH);
        this.tileFlags = new byte[rows][columns];
        this.buildTileSheet(image, tileW, tileH, baseTile, rotations);
    }

    public void setWallRange(int wallMin, int wallMax) {
        this.wallMin = wallMin;
        this.wallMax = wallMax;
    }

    public final int getTileWidth() {
        return this.tileWidth;
    }

    public final int getTileHeight() {
        return this.tileHeight;
    }

    public final int getColumns() {
        return this.tileColumns;
    }

    public final int getRows() {
        return this.tileRows;
    }

    /**
     * Cuts the sheet into tileW by tileH images, indexed by slot; map cells refer to slot + 1.
     * With rotation rows, each listed source tile yields one image per value after its index,
     * drawn over a copy of tile baseTile; other tiles are copied as they are. Example with the
     * outside rows: tiles 0 to 5 take slots 0 to 5, tile 6 takes slots 6 to 9 and tile 7 takes
     * slots 10 and 11.
     */
    public void buildTileSheet(Image image, int tileW, int tileH, int baseTile, int[][] rotations) {
        this.tileWidth = tileW;
        this.tileHeight = tileH;
        int width = image.getWidth() / tileW;
        int height = image.getHeight() / tileH;
        if (rotations != null) {
            int extra = 0;
            for (int i = 0; i < rotations.length; ++i) {
                extra += rotations[i].length - 2;
            }

            this.tileImages = new Image[width * height + extra];
        } else {
            this.tileImages = new Image[width * height];
        }
        // A sheet holding a single tile is used directly as the only tile image.
        if (this.tileImages.length == 1) {
            this.tileImages[0] = image;
        } else if (rotations != null) {
            // 带旋转变体的瓦片叠加在基础瓦片上
            final Image baseImage = DirectUtils.createImage(tileW, tileH, 0);
            // The base tile is taken from the first row of the sheet, and variant overlays are
            // also read from the first row at srcTile * tileW.
            DirectUtils.getDirectGraphics(baseImage.getGraphics()).drawImage(image, -baseTile * tileW, 0, Graphics.TOP | Graphics.LEFT, 0);
            int slot = 0;
            int srcTile = 0;
            int rotIndex = 0;
            while (slot < this.tileImages.length) {
                // Rotation rows are consumed in order and rotIndex moves on only after a match, so
                // rows must be sorted by source tile.
                if (rotIndex < rotations.length && rotations[rotIndex][0] == srcTile) {
                    final Image overlay = DirectUtils.createImage(tileW, tileH, 0);
                    DirectUtils.getDirectGraphics(overlay.getGraphics()).drawImage(image, -srcTile * tileW, 0, Graphics.TOP | Graphics.LEFT, 0);
                    int k = 0;
                    int count = rotations[rotIndex].length - 1;
                    while (k < count) {
                        this.tileImages[slot] = DirectUtils.createImage(tileW, tileH, 0);
                        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(this.tileImages[slot].getGraphics());
                        directGraphics.drawImage(baseImage, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
                        directGraphics.drawImage(overlay, 0, 0, Graphics.TOP | Graphics.LEFT, rotations[rotIndex][k + 1]);
                        ++k;
                        ++slot;
                    }
                    ++rotIndex;
                    ++srcTile;
                } else {
                    this.tileImages[slot] = DirectUtils.createImage(tileW, tileH, 0);
                    // Plain tiles are copied from their grid position: column srcTile % width, row
                    // srcTile / width.
                    DirectUtils.getDirectGraphics(this.tileImages[slot].getGraphics()).drawImage(image, -(srcTile % width * tileW), -(srcTile / width * tileH), Graphics.TOP | Graphics.LEFT, 0);
                    ++slot;
                    ++srcTile;
                }
            }
        } else {
            for (int k = 0; k < this.tileImages.length; ++k) {
                this.tileImages[k] = DirectUtils.createImage(tileW, tileH, 0);
                Graphics graphics = this.tileImages[k].getGraphics();
                DirectUtils.getDirectGraphics(graphics).drawImage(image, -(k % width * tileW), -(k / width * tileH), Graphics.TOP | Graphics.LEFT, 0);
            }
        }
        // Default wall range covers every tile index; readAreaData then replaces it with the range
        // from the file.
        this.setWallRange(1, this.tileImages.length);
    }

    /**
     * Sets the top bit on every cell the rectangle touches, clamped to the grid, e.g. x 20 and
     * width 16 with 16 px tiles marks columns 1 and 2.
     */
    public void markDirty(int x, int y, int width, int height) {
        int lastCol = Math.min((x + width - 1) / this.tileWidth, this.getColumns() - 1);
        int lastRow = Math.min((y + height - 1) / this.tileHeight, this.getRows() - 1);
        for (int i = Math.max(0, x / this.tileWidth); i <= lastCol; ++i) {
            for (int j = Math.max(0, y / this.tileHeight); j <= lastRow; ++j) {
                this.tileFlags[j][i] |= -128;
            }
        }
    }

    /**
     * Draws only cells under the clip whose dirty bit is set and whose tile index is nonzero, then
     * clears the bit, so clean cells keep what is already on screen and cells with index 0 are
     * never drawn and stay marked.
     */
    public final void drawMap(Graphics graphics) {
        int offX = graphics.getClipX() - this.drawOffsetX;
        int offY = graphics.getClipY() - this.drawOffsetY;
        int width = graphics.getClipWidth();
        int height = graphics.getClipHeight();
        int lastCol = Math.min((offX + width) / this.tileWidth, this.getColumns() - 1);
        int lastRow = Math.min((offY + height) / this.tileHeight, this.getRows() - 1);
        int startX = offX / this.tileWidth;
        int drawX = this.drawOffsetX + startX * this.tileWidth;
        int startY = offY / this.tileHeight;
        int drawY = this.drawOffsetY + startY * this.tileHeight;
        while (startY <= lastRow) {
            int x = drawX;
            for (int i = startX; i <= lastCol; ++i) {
                byte cell = this.tileFlags[startY][i];
                byte tile = (byte) (cell & 127);
                // A cell whose byte differs from its low 7 bits has the top bit set, i.e. it is
                // marked dirty.
                if (tile != 0 && cell != tile) {
                    graphics.drawImage(this.tileImages[tile - 1], x, drawY, Graphics.TOP | Graphics.LEFT);
                    this.tileFlags[startY][i] = tile;
                }
                x += this.tileWidth;
            }
            drawY += this.tileHeight;
            ++startY;
        }
    }

    public final byte[][] getTileFlags() {
        return this.tileFlags;
    }

    /**
     * Takes the given array as the grid itself; its cells need the top bit set before drawMap
     * draws them, which the viewport set during centerCamera provides.
     */
    public final void setTileFlags(byte[][] flags) {
        this.tileFlags = flags;
    }


}
