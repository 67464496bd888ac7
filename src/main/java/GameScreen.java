/*
 * A full-screen canvas that paints the game scene, lays modal dialogs over it (wrapped text, an
 * item grid or a status panel) and sends key input to the game. One worker thread runs this
 * class's run method: it either plays a timed splash image sequence or drives the game loop. In
 * the game loop, run updates the game, asks for a repaint and waits until paint clears frameReady.
 * Opening a dialog calls pause, which sets the game's loading flag and stops the loop; closing it
 * calls unpause, which clears the flag and starts a new thread. Key presses are kept as action
 * bitmasks that pollActions reads once per frame.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable, CommandListener {
   /**
    * Bitmask of game actions pressed since the last consumeKeys call, one bit per action (1 <<
    * action), so a tap shorter than a frame is still seen once.
    */
   private int pressedKeys;
   /**
    * Bitmask of game actions whose keys are down right now; setKeyState sets and clears bits as
    * keys are pressed and released.
    */
   private int heldKeys;

   /**
    * Returns the pressed-since-last-call mask, then keeps only the bits that are still held. A key
    * tapped and released between two polls shows up exactly once; a key held down shows up on
    * every poll. Returns 0 while the canvas is hidden and leaves the masks as they are.
    */
   public int consumeKeys() {
      if (!this.isShown()) {
         return 0;
      } else {
         int keys = this.pressedKeys;
         this.pressedKeys &= this.heldKeys;
         return keys;
      }
   }

   public void clearHeldKeys() {
      this.heldKeys = 0;
   }

   /**
    * Updates both masks for one key. getGameAction throws IllegalArgumentException for codes the
    * device does not know, and such keys are ignored.
    */
   private void setKeyState(int keyCode, boolean pressed) {
      int action;
      try {
         action = this.getGameAction(keyCode);
      } catch (IllegalArgumentException ex) {
         return;
      }

      // Map numeric keys to game actions when the device reports none.
      if (action == 0) {
         switch(keyCode) {
         case KEY_NUM2:
            action = UP;
            break;
         case KEY_NUM4:
            action = LEFT;
            break;
         case KEY_NUM5:
            action = FIRE;
            break;
         case KEY_NUM6:
            action = RIGHT;
            break;
         case KEY_NUM8:
            action = DOWN;
         }
      }

      switch(action) {
      case UP:
      case LEFT:
      case RIGHT:
      case DOWN:
      case FIRE:
      case GAME_A:
      case GAME_B:
      case GAME_C:
      case GAME_D:
         // A press sets the bit in both masks. A release clears it only in heldKeys, so
         // consumeKeys can still report the press once. For example, UP is 1, which sets bit value
         // 2, the bit pollActions tests.
         if (pressed) {
            this.pressedKeys |= 1 << action;
            this.heldKeys |= 1 << action;
         } else {
            this.heldKeys &= ~(1 << action);
         }
      case 3:
      case 4:
      case 7:
      default:
      }
   }

   public static Command cmdOk;
   public static Command cmdConfirm;
   public static Command cmdBack;
   public static Command cmdMainMenu;
   public static Command cmdPause;
   public JungleQuest game;
   private JungleQuest quest;
   private Display display;
   /**
    * Handshake flag: run sets it before repaint and waits until paint (or skipLoading) clears it,
    * so the loop never runs ahead of the display.
    */
   private boolean frameReady;
   private boolean waitingForInput;
   private static GameScreen instance;
   public Command leftCommand;
   public Command rightCommand;
   public int lineHeight;
   /**
    * Cleared when a game starts or is restored, and set again when leaving through the main-menu
    * command.
    */
   public boolean active = true;
   public static Font boldFont;
   public static Font font;
   public static Font plainFont;
   public Image image;
   /**
    * Makes drawSplash black out the screen before the first image of a splash group, so later
    * zero-delay images in that group are drawn over it.
    */
   public boolean clearPending;
   public boolean loading;
   private boolean skipRequested = false;
   public String basePath;
   public String[] imageNames;
   public int[] delays;
   private boolean dialogOpen = false;
   private int listLeft;
   private int dialogY;
   private int dialogWidth;
   private int dialogHeight;
   private int textX;
   private int listTop;
   private int headerHeight;
   private int itemHeight;
   private int alignment;
   private Font titleFont = null;
   private Font textFont = null;
   /**
    * First visible row: a text line in modes 1 and 3, a grid row in mode 2.
    */
   private int scrollOffset = 0;
   private int visibleRows = 0;
   private int totalRows = 0;
   private int columnsPerRow = 0;
   private String title = null;
   private String[] lines = null;
   /**
    * Item type drawn beside the dialog title; -1 means no icon.
    */
   private byte iconType = -1;
   private Vector items = null;
   /**
    * Index into items of the highlighted grid cell in mode 2; it is stored as a byte, so the grid
    * is addressed only up to index 127.
    */
   private byte selected;
   /**
    * Dialog kind: 1 is wrapped text, 2 is the item grid, 3 is the status panel.
    */
   private int mode;
   public boolean pending = false;
   private boolean stopped;
   /**
    * Number of worker threads counted as live; startThread creates a thread only when this is zero
    * or less.
    */
   public int runners = 0;

   /**
    * Builds the shared soft-key commands with localized labels and the shared fonts, then has the
    * game open its map at the canvas size. The statics are reassigned on every construction, and
    * instance points at the newest screen.
    */
   public GameScreen(JungleQuest quest, Display display) throws IOException {
      this.quest = quest;
      this.display = display;
      cmdOk = new Command(quest.localize("确定"), Command.STOP, 1);
      cmdBack = new Command(quest.localize("返回"), Command.CANCEL, 1);
      cmdMainMenu = new Command(quest.localize("主菜单"), Command.SCREEN, 1);
      cmdConfirm = new Command(quest.localize("确定"), Command.CANCEL, 1);
      cmdPause = new Command(quest.localize("暂停"), Command.CANCEL, 1);
      font = boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.game = quest;
      this.game.openMap(this.getWidth(), this.getHeight());
      instance = this;
      this.repaint();
      // Row height for dialog layout: the bold small font's height plus one pixel of spacing.
      this.lineHeight = font.getHeight() + 1;
   }

   public static GameScreen getInstance() {
      return instance;
   }

   /**
    * Resets the game and shows the canvas. show starts the worker thread, which runs the game loop
    * because loading is false at that point.
    */
   public void startNewGame() {
      this.active = false;
      this.dialogOpen = false;
      this.setCommand(JungleQuest.mainCommand);
      this.game.resetGame();
      this.show();
   }

   public void resume() {
      // If the open dialog is the pause message, close it before the map is refreshed and the loop
      // resumes.
      if (this.title == this.quest.localize("暂停")) {
         this.closeDialog();
      }

      this.game.refreshMap();
      this.show();
      this.unpause();
   }

   /**
    * Same sequence as startNewGame, but the game state is read from the stream instead of being
    * reset.
    */
   public void loadState(DataInputStream stream) {
      this.active = false;
      this.dialogOpen = false;
      this.game.restoreGame(stream);
      this.show();
      this.unpause();
   }

   /**
    * Soft-key slot assignment: the back, cancel, stop and exit types go to the right key, and
    * every other type goes to the left key, replacing whatever was there.
    */
   public void setCommand(Command command) {
      switch(command.getCommandType()) {
      case Command.BACK:
      case Command.CANCEL:
      case Command.STOP:
      case Command.EXIT:
         this.rightCommand = command;
         break;
      case Command.OK:
      case Command.HELP:
      default:
         this.leftCommand = command;
      }

   }

   /**
    * Clears a slot only when it holds this exact command object, so removing a command that is not
    * shown does nothing.
    */
   public void removeCommand(Command command) {
      if (this.leftCommand == command) {
         this.leftCommand = null;
      }

      if (this.rightCommand == command) {
         this.rightCommand = null;
      }

   }

   /**
    * Draws the pending splash image once, centred, then drops it and clears frameReady so the
    * splash loop in run can go on.
    */
   public void drawSplash(Graphics g) {
      if (this.image != null) {
         int centerX = this.getWidth() / 2;
         int centerY = this.getScreenHeight() / 2;
         if (this.clearPending) {
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getScreenHeight());
            this.clearPending = false;
         }

         g.drawImage(this.image, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
         this.image = null;
         this.frameReady = false;
      }
   }

   /**
    * Ends the hold time of the current splash image and releases run if it is waiting for a paint.
    */
   public void skipLoading() {
      this.skipRequested = true;
      this.frameReady = false;
   }

   /**
    * Stores the image sequence and starts the worker with loading set, so run takes the splash
    * branch. imageNames and delays must have matching lengths because run indexes both with the
    * same counter.
    */
   public void startAnimation(String path, String[] names, int[] frameDelays) {
      this.basePath = path;
      this.imageNames = names;
      this.delays = frameDelays;
      this.loading = true;
      this.startThread();
      this.display.setCurrent(this);
   }

   public void paint(Graphics g) {
      int state = this.game.getState();
      // The splash branch draws only the image; the game is not painted until run clears loading.
      if (this.loading) {
         this.drawSplash(g);
      } else {
         // In state 2 the loading view is drawn and another repaint is asked for at once, so the
         // canvas keeps repainting until the state changes.
         if (state == 2) {
            this.game.drawLoading(g);
            this.repaint();
            this.frameReady = false;
            return;
         }

         // State 3 moves the game into state 4, the only state in which pollActions, keyPressed
         // and keyReleased pass input to the game. If the loading flag is still set it is cleared
         // through unpause, which also starts the loop.
         if (state == 3) {
            this.waitingForInput = false;
            this.game.setState(4);
            if (this.game.isLoading()) {
               this.unpause();
            }
         } else {
            if (state != 1) {
               this.game.drawScene(g, 0, 0);
            }

            if (this.dialogOpen) {
               // The scene may leave the Graphics translated and clipped to the camera view, so
               // the translation and clip are reset to the whole screen before the dialog is drawn
               // in screen coordinates.
               g.translate(-g.getTranslateX(), -g.getTranslateY());
               g.setClip(0, 0, this.getWidth(), this.getScreenHeight());
               this.drawDialog(g);
               this.drawSoftkeys(g, false);
            } else {
               g.setClip(JungleQuest.cameraX, JungleQuest.cameraY, JungleQuest.screenWidth, JungleQuest.screenHeight);
            }
         }
      }

      // Clearing this after every paint releases run, which waits on it in both branches.
      this.frameReady = false;
   }

   /**
    * Draws each soft-key label in a bottom corner of the current clip, first a darker copy one
    * pixel further out and then the light label, which gives a drop shadow.
    */
   public void drawSoftkeys(Graphics g, boolean highlighted) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipHeight = g.getClipHeight();
      int clipWidth = g.getClipWidth();
      g.setFont(font);
      String label;
      if (this.rightCommand != null) {
         g.setColor(7829316);
         label = this.rightCommand.getLabel();
         g.drawString(label, clipX + clipWidth - 1, clipY + clipHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
         g.setColor(15658700);
         g.drawString(label, clipX + clipWidth - 2, clipY + clipHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
      }

      if (this.leftCommand != null) {
         g.setColor(7829316);
         label = this.leftCommand.getLabel();
         g.drawString(label, clipX + 2, clipY + clipHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
         g.setColor(15658700);
         g.drawString(label, clipX + 1, clipY + clipHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
      }

   }

   /**
    * Draws a filled triangle of size rows with its point at (x, y) when pointUp is true; otherwise
    * its base is at y and its point at the bottom. With size 4 the half-widths are 0, 1, 2, 3
    * upward and 3, 2, 1, 0 downward.
    */
   private void drawArrow(Graphics g, int x, int y, int size, boolean pointUp) {
      if (pointUp) {
         for(int row = 0; row < size; ++row) {
            g.drawLine(x - row, y + row, x + row, y + row);
         }
      } else {
         for(int row = 0; row < size; ++row) {
            g.drawLine(x - (size - row - 1), y + row, x + (size - row - 1), y + row);
         }
      }

   }

   /**
    * Paints one item sprite at (x, y). Sprite painting uses the shared camera position, so the
    * camera is moved to the clip origin for the draw, then put back; the clip is also restored
    * afterwards. A type of -1 draws nothing.
    */
   public void drawItemIcon(Graphics g, int x, int y, byte type) {
      if (type != -1) {
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         int savedCameraX = JungleQuest.cameraX;
         int savedCameraY = JungleQuest.cameraY;
         JungleQuest.cameraX = clipX;
         JungleQuest.cameraY = clipY;
         Sprite sprite = new Sprite();
         sprite.reinit(type, null);
         sprite.setPosition(x, y);
         sprite.paint(g);
         g.setClip(clipX, clipY, clipWidth, clipHeight);
         JungleQuest.cameraX = savedCameraX;
         JungleQuest.cameraY = savedCameraY;
      }
   }

   /**
    * Title text for the grid dialog: the description of the selected item, or a fixed localized
    * label when the selection is past the end of the player's item list, as it is when the list is
    * empty.
    */
   public String getDescription() {
      return this.selected < Player.items.size() ? JungleQuest.tileDescriptions[Player.getItem(this.selected)] : this.quest.localize("详细清单");
   }

   /**
    * Paints the open dialog in screen coordinates using the layout that openDialog worked out: a
    * padded rounded box, an optional header with title, icon and divider, then either the item
    * grid (mode 2) or the text rows (modes 1 and 3), with scroll arrows when rows are hidden above
    * or below.
    */
   private void drawDialog(Graphics g) {
      byte padX = 5;
      byte padY = 3;
      this.drawRoundBox(g, this.listLeft - padX, this.dialogY - padY, this.dialogWidth + padX * 2, this.dialogHeight + padY * 2);
      // The header is drawn when there is a title or an icon; the icon moves the title down 3
      // pixels so it lines up with the 16-pixel sprite.
      if (!this.title.equals("") || this.iconType != -1) {
         int titleY = this.dialogY;
         if (this.iconType != -1) {
            titleY += 3;
            this.drawItemIcon(g, this.listLeft - padX + 1, this.dialogY, this.iconType);
         }

         g.setFont(this.titleFont);
         g.setColor(136);
         g.drawString(this.title, this.textX, titleY, Graphics.TOP | Graphics.HCENTER);
         g.setColor(5583633);
         g.drawLine(this.listLeft + 6, this.dialogY + this.headerHeight + 1, this.listLeft + this.dialogWidth - 12, this.dialogY + this.headerHeight + 1);
      }

      if (this.mode == 2) {
         int selectedX = -1;
         int selectedY = -1;
         int cellY = this.dialogY + this.listTop;
         int cellX = this.listLeft;
         int index = this.scrollOffset * this.columnsPerRow;

         // Walks visible grid rows from scrollOffset, each with up to columnsPerRow cells of 18 by
         // 17 pixels, and stops at the end of items. For example, with scrollOffset 1 and 9
         // columns, drawing starts at item index 9.
         for(int row = 0; row < this.visibleRows && this.scrollOffset + row < this.totalRows; ++row) {
            for(int column = 0; column < this.columnsPerRow && index < this.items.size(); ++column) {
               if (index == this.selected) {
                  selectedX = cellX;
                  selectedY = cellY;
               } else {
                  this.drawItemIcon(g, cellX, cellY, ((Byte)this.items.elementAt(index)).byteValue());
               }

               cellX += 18;
               ++index;
            }

            cellX = this.listLeft;
            cellY += 17;
         }

         // The selected cell is drawn last so its highlight frame stays on top.
         if (selectedX != -1) {
            g.setColor(16777215);
            g.fillRect(selectedX - 1, selectedY - 1, 19, 19);
            g.setColor(13421738);
            g.fillRect(selectedX + 1, selectedY + 1, 16, 16);
            g.setColor(8947831);
            g.fillRect(selectedX - 1, selectedY - 1, 18, 2);
            g.fillRect(selectedX - 1, selectedY - 1, 2, 18);
            this.drawItemIcon(g, selectedX + 1, selectedY + 1, ((Byte)this.items.elementAt(this.selected)).byteValue());
            g.setColor(0);
            // Scroll arrows for the grid are drawn only when the selected cell is on screen: up
            // when rows are hidden above, down when at least one row is hidden below.
            int arrowY = this.dialogY + this.dialogHeight - 4 - 1;
            if (this.scrollOffset > 0) {
               this.drawArrow(g, this.textX + 4, arrowY, 4, true);
            }

            if (this.scrollOffset + 1 <= this.totalRows - this.visibleRows) {
               this.drawArrow(g, this.textX - 4, arrowY, 4, false);
            }
         }
      } else if ((this.mode == 1 || this.mode == 3) && this.lines != null && this.totalRows != 0) {
         g.setColor(5583633);
         g.setFont(this.textFont);
         // Draws one line per visible row starting at scrollOffset. Centred dialogs place text at
         // textX; left-aligned ones (the status panel) place it 2 pixels inside the box.
         int line = this.scrollOffset;

         for(int row = 0; row < this.visibleRows && line < this.totalRows; ++row) {
            int textLeft = this.alignment == (Graphics.TOP | Graphics.HCENTER) ? this.textX : this.listLeft + 2;
            int textY = this.dialogY + this.listTop + row * this.itemHeight;
            String text = this.lines[line];
            // The first status row shows the player's health as text; the bar drawn after it fills
            // the rest of that row.
            if (this.mode == 3 && line == 0) {
               text = text + Player.health + " ";
            }

            if (this.mode == 1) {
               g.drawString(text, textLeft, textY, this.alignment);
            } else if (this.mode == 3) {
               g.drawString(text, textLeft, textY, this.alignment);
               switch(line) {
               case 0:
                  ++textY;
                  // The bar starts where the text ends, is a third of the row height tall, and its
                  // cell width is the width left in the box, less 5 pixels, split by 12.
                  int barX = textLeft + this.textFont.stringWidth(text);
                  int barHeight = this.itemHeight / 3;
                  int cellWidth = (this.dialogWidth - (barX - this.listLeft) - 5) / 12;
                  this.game.drawBar(g, barX, textY, cellWidth, barHeight);
                  g.setColor(5583633);
                  break;
               default:
                  // Icons in the other status rows all start at the width of the third label, so
                  // they form one column; when a slot holds -1 a localized empty label is written
                  // there instead.
                  int iconX = textLeft + this.textFont.stringWidth(this.lines[2]);
                  byte icon = -1;
                  switch(line) {
                  case 1:
                     if (Player.projectileType != -1) {
                        icon = (byte)(Player.projectileType - 46);
                     }
                     break;
                  case 2:
                     icon = Player.armourType;
                     break;
                  case 3:
                     icon = Player.currentItem;
                  }

                  if (icon != -1) {
                     this.drawItemIcon(g, iconX, textY - 3, icon);
                  } else {
                     g.drawString(this.quest.localize("〈空〉"), iconX, textY, Graphics.TOP | Graphics.LEFT);
                  }
               }
            }

            ++line;
         }

         g.setColor(0);
         int arrowY = this.dialogY + this.dialogHeight - 4 - 1;
         if (this.scrollOffset > 0) {
            this.drawArrow(g, this.textX + 4, arrowY, 4, true);
         }

         if (this.scrollOffset + 1 <= this.totalRows - this.visibleRows) {
            this.drawArrow(g, this.textX - 4, arrowY, 4, false);
         }
      }

   }

   /**
    * Lays out and opens a dialog; calls made while a dialog is already open are ignored. Width and
    * height start from the screen size minus margins and are then reduced to a whole number of
    * visible rows. dialogOpen is set before pause is called, because pause would otherwise open
    * another pause message and recurse. Mode 1 needs non-null text, mode 2 a non-null itemList,
    * and mode 1 or 3 a non-null title.
    */
   public void openDialog(int dialogMode, String dialogTitle, String text, byte icon, int position, Vector itemList) {
      if (!this.dialogOpen) {
         this.removeCommand(cmdPause);
         this.mode = dialogMode;
         short margin = 2;
         // On a 176 by 208 screen with lineHeight 14: dialogWidth is 176 - 4 - 10 = 162, listLeft
         // is 7, textX is 88 and the starting dialogHeight is 208 - 14 - 3 = 191.
         int centerY = this.getScreenHeight() / 2 - this.lineHeight / 2;
         this.dialogWidth = this.getWidth() - margin * 2 - 10;
         this.dialogHeight = this.getScreenHeight() - this.lineHeight - 3;
         this.listLeft = margin + 5;
         this.textX = this.listLeft + this.dialogWidth / 2;
         this.titleFont = boldFont;
         this.textFont = plainFont;
         this.itemHeight = this.textFont.getHeight();
         this.alignment = Graphics.TOP | Graphics.HCENTER;
         if (this.mode == 1) {
            this.lines = JungleQuest.wrapText(text, this.textFont, this.dialogWidth);
            this.title = dialogTitle;
         } else if (this.mode == 2) {
            this.lines = null;
            // The grid opens on the player's current item; if it is not in the list, indexOf
            // returns -1 and the selection falls back to the first cell.
            this.selected = (byte)Player.items.indexOf(new Byte(Player.currentItem));
            if (this.selected == -1) {
               this.selected = 0;
            }

            this.title = this.getDescription();
         } else if (this.mode == 3) {
            this.lines = new String[]{this.quest.localize("生命值") + ": ", this.quest.localize("攻击") + ": ", this.quest.localize("防御") + ": ", this.quest.localize("使用") + ": "};
            this.title = dialogTitle;
            this.itemHeight = 17;
            this.alignment = Graphics.TOP | Graphics.LEFT;
         }

         this.iconType = icon;
         this.scrollOffset = 0;
         this.items = itemList;
         // With an empty title the header and icon are dropped and the list starts at the top of
         // the box; otherwise the header is as tall as the title font, or 16 pixels for an icon if
         // that is taller, plus a 4-pixel gap.
         if (this.title.equals("")) {
            this.listTop = 0;
            this.iconType = -1;
         } else {
            this.headerHeight = Math.max(this.titleFont.getHeight(), icon == -1 ? 0 : 16);
            this.listTop = this.headerHeight + 4;
         }

         if (this.mode == 2) {
            // With dialogWidth 162 there are 9 columns; 20 items give (20 - 1) / 9 + 1 = 3 rows.
            // An empty list still counts as 1 row because -1 / 9 truncates to 0.
            this.columnsPerRow = this.dialogWidth / 18;
            this.totalRows = (itemList.size() - 1) / this.columnsPerRow + 1;
            this.visibleRows = Math.min((this.dialogHeight - this.listTop - 5) / 17, this.totalRows);
            this.dialogHeight = this.visibleRows * 17 + this.listTop + 5;
            // Starting scroll row taken from the selection. For example, selection 19 with 9
            // columns and 2 visible rows gives (18 / 9) - 2 - 1 = -1, which is held at 0.
            this.scrollOffset = (this.selected - 1) / this.columnsPerRow;
            this.scrollOffset = Math.max(0, this.scrollOffset - this.visibleRows - 1);
         } else {
            this.totalRows = this.lines.length;
            this.visibleRows = Math.min((this.dialogHeight - this.listTop - 5) / this.itemHeight, this.totalRows);
            this.dialogHeight = this.visibleRows * this.itemHeight + this.listTop + 5;
         }

         // Position 18 centers the dialog vertically; anything else places it near the middle line.
         if (position == 18) {
            this.dialogY = centerY - this.dialogHeight / 2;
         } else {
            this.dialogY = centerY + 3;
         }

         // Pausing here sets the loading flag and stops the game loop, so the scene is frozen
         // while the dialog is shown.
         this.dialogOpen = true;
         this.pause();
         this.repaint();
      }
   }

   /**
    * Frees the dialog's text and fonts, refreshes the map so the area under the dialog is redrawn,
    * and calls unpause, which restores the main and pause soft keys and restarts the loop.
    */
   public void closeDialog() {
      if (this.dialogOpen) {
         this.lines = null;
         this.textFont = null;
         this.titleFont = null;
         this.game.refreshMap();
         this.repaint();
         this.dialogOpen = false;
         this.unpause();
      }

   }

   /**
    * Wrapped-text dialog, centred vertically, closed by the OK soft key.
    */
   public void showMessage(String heading, String text, byte icon) {
      this.setCommand(cmdOk);
      this.openDialog(1, heading, text, icon, 18, null);
   }

   /**
    * Swaps the main soft key for select and cancel and opens the item grid; the null title is
    * replaced by the selected item's description inside openDialog.
    */
   public void showInventory(Vector itemList) {
      this.removeCommand(JungleQuest.mainCommand);
      this.setCommand(JungleQuest.selectCommand);
      this.setCommand(JungleQuest.cancelCommand);
      this.game.refreshMap();
      this.openDialog(2, null, null, (byte)-1, 18, itemList);
   }

   /**
    * The item's description and hint are shown with Back in place of OK, so commandAction sends
    * the player back to the inventory grid.
    */
   public void showItemInfo(byte item) {
      this.game.refreshMap();
      this.showMessage(JungleQuest.tileDescriptions[item], JungleQuest.tileHints[item], item);
      this.removeCommand(cmdOk);
      this.setCommand(cmdBack);
   }

   public void showStatus() {
      this.setCommand(cmdOk);
      this.openDialog(3, this.quest.localize("状态"), null, (byte)-1, 18, null);
   }

   /**
    * Saves Player.score as the new high score when it beats the stored one and puts a
    * congratulation line with the score before the localized message. Only the main-menu command
    * is left on the soft keys.
    */
   public void showResult(String messageKey) {
      String record = "";
      if (this.quest.loadHighScore() < Player.score) {
         this.quest.saveHighScore(Player.score);
         record = this.quest.localize("恭喜！您创造了新的纪录") + " " + Player.score + ".\n\n";
      }

      String message = record + this.quest.localize(messageKey);
      this.showMessage(this.quest.localize("完"), message, (byte)-1);
      this.removeCommand(JungleQuest.mainCommand);
      this.removeCommand(cmdOk);
      this.setCommand(cmdMainMenu);
   }

   /**
    * Three stacked rounded rectangles, offset by 4, 2 and 0 pixels, give a two-step shadow under
    * the lighter top face; each layer is 4 pixels smaller than the given size.
    */
   public void drawRoundBox(Graphics g, int x, int y, int width, int height) {
      g.setColor(7829316);
      g.fillRoundRect(x + 4, y + 4, width - 4, height - 4, 20, 20);
      g.setColor(11184793);
      g.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 20, 20);
      g.setColor(-1118499);
      g.fillRoundRect(x, y, width - 4, height - 4, 20, 20);
   }

   /**
    * Runs once per loop iteration while in state 4 with the loading flag clear. At most one action
    * is sent per frame, checked in the order left, right, up, down, fire, using the 1 << action
    * bit values.
    */
   public void pollActions() {
      if (this.game.getState() == 4 && !this.game.isLoading()) {
         int keys = this.consumeKeys();
         if ((keys & 4) != 0) {
            this.game.handleAction(LEFT);
         } else if ((keys & 32) != 0) {
            this.game.handleAction(RIGHT);
         } else if ((keys & 2) != 0) {
            this.game.handleAction(UP);
         } else if ((keys & 64) != 0) {
            this.game.handleAction(DOWN);
         } else if ((keys & 256) != 0) {
            this.game.handleAction(FIRE);
         }

      }
   }

   /**
    * Releasing a key clears its held bit, and in state 4 it also resets the player's facing for
    * that action.
    */
   public void keyReleased(int keyCode) {
      this.setKeyState(keyCode, false);
      if (this.game.getState() == 4) {
         JungleQuest.player.resetFacing(this.getGameAction(keyCode));
      }
   }

   /**
    * Dialog navigation. Text dialogs scroll by a page of visibleRows and never go below 0 or past
    * the last page. The grid moves the selection by one cell or one row; scrolling then follows
    * the selection by one row.
    */
   private void handleDialogKey(int keyCode) {
      int action = this.getGameAction(keyCode);
      this.repaint();
      if (this.mode == 1 || this.mode == 3) {
         switch(action) {
         case UP:
            // Subtracting at most the current offset keeps scrollOffset at or above 0; for
            // example, offset 3 with 5 visible rows goes to 0.
            this.scrollOffset -= Math.min(this.visibleRows, this.scrollOffset);
            break;
         case DOWN:
            if (this.scrollOffset + this.visibleRows < this.totalRows) {
               this.scrollOffset += this.visibleRows;
            }
            break;
         case FIRE:
         }

         return;
      }

      if (this.mode == 2) {
         switch(action) {
         case UP:
            if (this.selected - this.columnsPerRow >= 0) {
               this.selected = (byte)(this.selected - this.columnsPerRow);
            }
            break;
         case LEFT:
            if (this.selected - 1 >= 0) {
               --this.selected;
            }
            break;
         case RIGHT:
            if (this.selected + 1 < this.items.size()) {
               ++this.selected;
            }
            break;
         case DOWN:
            if (this.selected + this.columnsPerRow < this.items.size()) {
               this.selected = (byte)(this.selected + this.columnsPerRow);
            } else {
               // Moving down from the last row jumps to the final item instead of doing nothing.
               this.selected = (byte)(this.items.size() - 1);
            }
            break;
         case 7:
         default:
            // The 0 key on a non-empty grid closes the grid and shows the selected item's details;
            // returning skips the scroll and title update.
            if (keyCode == KEY_NUM0 && Player.items.size() > 0) {
               this.closeDialog();
               this.showItemInfo(Player.getItem(this.selected));
               return;
            }
            break;
         case FIRE:
            this.commandAction(JungleQuest.selectCommand, null);
            return;
         }

         // Only a single-row step is needed because each key moves the selection by at most one
         // row.
         if (this.selected < this.scrollOffset * this.columnsPerRow) {
            --this.scrollOffset;
         } else if (this.selected >= (this.scrollOffset + this.visibleRows) * this.columnsPerRow) {
            ++this.scrollOffset;
         }

         this.title = this.getDescription();
      }

   }

   public void keyPressed(int keyCode) {
      // Key routing by priority: any key skips a splash image; any key closes the pause message;
      // the soft keys run their commands; # and 0 open the status panel or inventory when no
      // dialog is open; other keys go to the open dialog, or to the player in state 4.
      if (this.loading) {
         this.skipLoading();
      } else if (this.game != null && this.game.isLoading() && this.title == this.quest.localize("暂停")) {
         this.closeDialog();
         this.unpause();
      } else {
         switch(keyCode) {
         case -7:
            if (this.rightCommand != null) {
               this.commandAction(this.rightCommand, null);
            }
            return;
         case -6:
            if (this.leftCommand != null) {
               this.commandAction(this.leftCommand, null);
            }
            return;
         case KEY_POUND:
            if (!this.dialogOpen) {
               this.showStatus();
               return;
            }
            break;
         case KEY_NUM0:
            if (!this.dialogOpen) {
               this.showInventory(Player.items);
               return;
            }
         }

         if (this.dialogOpen) {
            this.handleDialogKey(keyCode);
         } else if (this.game.getState() == 4) {
            this.setKeyState(keyCode, true);
            JungleQuest.player.handleInput(keyCode, this.getGameAction(keyCode));
         }
      }
   }

   /**
    * Brings the canvas forward, forgets keys held before the switch, and starts the worker if none
    * is counted as running.
    */
   public void show() {
      this.display.setCurrent(this);
      this.clearHeldKeys();
      this.startThread();
   }

   /**
    * Item combinations, run after an item is selected. Selecting 41 while holding 32, 40, 39 and
    * 38 removes all five and shows a message whose confirm command then queues a game area.
    * Selecting 42 while holding 43 and 28 removes those three and adds 38.
    */
   public void combineItems(byte item) {
      if (item == 41) {
         if (Player.hasItem((byte)32) && Player.hasItem((byte)40) && Player.hasItem((byte)39) && Player.hasItem((byte)38)) {
            Player.removeItem((byte)32);
            Player.removeItem((byte)40);
            Player.removeItem((byte)39);
            Player.removeItem((byte)38);
            Player.removeItem((byte)41);
            this.showMessage(this.quest.localize("赫里纳"), this.quest.localize("您使用木板做成了赫里纳的底部并且用藤条固定，然后把香蕉叶加入了推进器。在小心翼翼的加入引火液之后，飞行器赫里纳基本宣告完成。"), (byte)-1);
            this.removeCommand(cmdOk);
            this.setCommand(cmdConfirm);
         }
      } else if (item == 42) {
         if (Player.hasItem((byte)43) && Player.hasItem((byte)28)) {
            Player.removeItem((byte)43);
            Player.removeItem((byte)28);
            Player.removeItem((byte)42);
            Player.addItem((byte)38);
            this.showMessage(JungleQuest.tileDescriptions[38], this.quest.localize("您碾碎了引火浆果然后把它们丢进了玻璃瓶里。就看见引火浆果很快的便溶解消失了，至此您成功的制成了引火液。"), (byte)38);
         }
      }

   }

   /**
    * Handles the soft-key commands by object identity. Most dialog commands close the dialog and
    * remove themselves; the main-menu command is ignored while the game is in state 2.
    */
   public void commandAction(Command command, Displayable displayable) {
      if (command == JungleQuest.exitCommand) {
         this.quest.exitGame();
      } else if (command == JungleQuest.mainCommand) {
         if (this.game.getState() != 2) {
            this.game.unloadTiles();
            this.quest.showMainMenu();
         }
      } else if (command == cmdMainMenu) {
         this.closeDialog();
         this.active = true;
         this.removeCommand(command);
         this.setCommand(JungleQuest.mainCommand);
         // Runs the main-menu branch directly, so it unloads tiles and shows the menu after the
         // dialog is closed and the soft keys are reset.
         this.commandAction(JungleQuest.mainCommand, this);
      } else if (command == cmdConfirm) {
         this.closeDialog();
         this.removeCommand(command);
         this.game.queueArea(11, -16, -16);
      } else if (command == cmdOk) {
         this.closeDialog();
         this.removeCommand(command);
      } else if (command == cmdBack) {
         this.closeDialog();
         this.removeCommand(command);
         this.showInventory(Player.items);
      } else if (command == cmdPause) {
         this.pause();
      } else if (command == JungleQuest.selectCommand || command == JungleQuest.cancelCommand) {
         if (command == JungleQuest.selectCommand) {
            // The selected index must be read before closeDialog, because combineItems afterwards
            // uses the same selection.
            Player.setCurrentItem(Player.getItem(this.selected));
         }
         this.closeDialog();
         this.removeCommand(JungleQuest.selectCommand);
         this.removeCommand(JungleQuest.cancelCommand);
         this.setCommand(JungleQuest.mainCommand);
         if (command == JungleQuest.selectCommand) {
            this.combineItems(Player.getItem(this.selected));
         }
      }

   }

   public void showNotify() {
      this.repaint();
   }

   public void hideNotify() {
      this.pause();
   }

   /**
    * Synchronized with unpause and the thread counters, so a key press and a visibility change
    * cannot interleave these steps. Does nothing when the loading flag is already set.
    */
   public synchronized void pause() {
      this.clearHeldKeys();
      if (!this.game.isLoading()) {
         if (!this.dialogOpen) {
            this.showMessage(this.quest.localize("暂停"), this.quest.localize("按任意键继续"), (byte)-1);
            this.removeCommand(JungleQuest.mainCommand);
            return; // opening the message has paused the game already
         }

         // Only reached with a dialog open: the flag makes pollActions skip input, and stopThread
         // ends the loop at its next check.
         this.game.setLoadingFlag();
         this.stopThread();
      }

   }

   /**
    * Clears the loading flag and restarts the loop; the main and pause soft keys come back only
    * when no dialog is open. Does nothing when the flag is not set.
    */
   public synchronized void unpause() {
      if (this.game.isLoading()) {
         this.game.clearLoadingFlag();
         if (!this.dialogOpen) {
            this.setCommand(JungleQuest.mainCommand);
            this.setCommand(cmdPause);
         }

         this.startThread();
      }

   }

   /**
    * Starts a worker only when runners is zero or less, and resets stopped so the new thread
    * loops.
    */
   public synchronized void startThread() {
      if (this.runners <= 0) {
         this.stopped = false;
         ++this.runners;
         (new Thread(this)).start();
      }

   }

   /**
    * Asks the running loop to exit and gives up its slot, so startThread may create another
    * thread.
    */
   public synchronized void stopThread() {
      this.stopped = true;
      --this.runners;
   }

   /**
    * Entry point of the worker thread; loading picks the splash or game branch at thread start.
    */
   public void run() {
      if (!this.loading) {
         // Game loop: update, request a repaint and wait until the frame has been painted.
         while(!this.stopped) {
            try {
               this.pollActions();
               this.game.runFrame();
               this.frameReady = true;
               this.repaint();
               Thread.sleep(20L);

               // Waits for paint to clear frameReady, or for stopThread, before the next frame.
               // Exceptions are swallowed, so a failed frame does not end the loop.
               while(!this.stopped && this.frameReady) {
                  Thread.sleep(1L);
               }
            } catch (Exception ex) {
            }
         }
      } else {
         // Splash sequence: show each image and hold it for its delay unless skipped.
         long startTime = 0L;

         try {
            int index = 0;

            while(true) {
               if (index >= this.imageNames.length) {
                  break;
               }

               // One hold period covers a group of images: the time is taken and the skip request
               // is reset before the first image of the group.
               startTime = System.currentTimeMillis();
               this.clearPending = true;
               this.skipRequested = false;

               // Loads and paints images back to back while their delay is 0, then stops after the
               // first image with a non-zero delay. With delays {0, 1500} both images are painted,
               // index reaches 2, and the hold lasts 1500 ms from startTime.
               do {
                  this.image = Image.createImage(this.basePath + this.imageNames[index]);
                  this.frameReady = true;
                  this.repaint();

                  // Waits until paint has shown the image, or skipLoading has cleared the flag.
                  while(this.frameReady) {
                     Thread.sleep(20L);
                  }

                  if (index >= this.imageNames.length) {
                     break;
                  }
               } while(this.delays[index++] == 0);

               // Calls updateIdle once the last image has been painted, before its hold time runs
               // out.
               if (index >= this.imageNames.length) {
                  this.quest.updateIdle();
               }

               // Holds for the delay of the last image shown, checking every 100 ms, and ends
               // early when a key press sets skipRequested.
               while(!this.skipRequested && startTime + this.delays[index - 1] > System.currentTimeMillis()) {
                  Thread.sleep(100L);
               }
            }
         } catch (Exception ex) {
         }

         // Runs after the last image or after any failure, such as an image that cannot be loaded:
         // splash state is cleared and the main menu is shown.
         this.loading = false;
         this.basePath = null;
         this.imageNames = null;
         this.delays = null;
         this.quest.showMainMenu();
      }
   }

   /**
    * Height used for dialog layout and splash centring; it is the full canvas height.
    */
   public int getScreenHeight() {
      return this.getHeight();
   }
}
