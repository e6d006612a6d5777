/*
 * Shared base of the screen modules: static fields hold what the canvas and every module share,
 * such as images, text tables, sound, the SMS purchase counters, the party and the level select.
 * Each instance keeps its own state byte, cursors and laid-out help pages. setState runs exitState
 * for the old state and then enterState for the new one before it stores the new byte, so
 * subclasses override those two hooks. The draw helpers write through the static graphics and
 * mostly reset the clip to the 320 by 240 screen, so they work only while the canvas paints. Help
 * pages need three steps in order: initSlots, then layoutText for each page, then drawHelpPage.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;

/**
 * Base of every screen module. The statics are shared by the canvas and all modules; the instance
 * holds the module's own state machine. Drawing helpers draw on graphics, which is set only while
 * the canvas paints.
 */
public abstract class GameState {

   // Address and text handed to sendSms when the first numbered logo is missing.
   static final String ERROR_TITLE = "sms://0";
   static final String ERROR_DETAIL = "logo";
   // Folder of the two-argument loadImages.
   static final String IMAGE_FOLDER = "img";

   public static Graphics graphics;
   public static long tickCount;
   public static boolean dirty;
   public static boolean repaintNeeded;
   public static Image[] images;
   public static Image[] bgImages;
   public static Image[] panelImages;
   public static Image[] buttonImages;
   public static Image[] iconImages;
   public static Image[] logoImages;
   /**
    * These two arrays have fixed sizes; the image arrays with no initializer start as null and
    * must be assigned before loadImages writes into them.
    */
   public static Image[] menuImages = new Image[3];
   public static Image[] uiImages = new Image[28];
   public static TextLoader textLoader;
   public static int[][][][] textTables;

   public static boolean soundOn;
   public static int musicId;
   public static int musicLoop;
   // music to play again when a key is pressed after a pause
   public static int playingId;
   /**
    * Only one player exists at a time, because playMusic closes the old one through pause before
    * it creates the next; null means nothing is playing or the device refused.
    */
   private static Player musicPlayer;

   // SMS purchase screens
   public static boolean storeOpen;
   /**
    * MissionData sets screen and selected back to 0 each time it opens the store.
    */
   public static byte screen;
   public static int selected;
   public static int pageCount = 1;
   public static int mission;
   /**
    * Only sendMessage sets this, and only after the send has returned.
    */
   public static boolean paid;
   public static final boolean defaultPaid = false;
   public static boolean smsToggle;
   public static int[][][] tipPages;
   public static String[] missionNames;
   public static String smsTarget;
   public static String smsBody;

   // party, rewards and level select
   public static Combatant[] units;
   /**
    * Four entries, the same as the party array that startGame makes.
    */
   public static int[] partyOrder = new int[4];
   public static int leader;
   public static int initCount;
   public static int resetCount;
   public static int gold;
   public static int coins;
   public static int items;
   public static int equips;
   public static int tools;
   /**
    * One value for each of the three level-select entries: the entry's own index when it is
    * unlocked, -1 when it is locked.
    */
   public static int[] slotItems = new int[3];

   // Input mode holder; mode 51 (held direction keys) is set by nothing here.
   static final class Holder {
      Holder state;
      int mode;
   }

   public static final Holder player = new Holder();

   static {
      player.state = new Holder();
   }

   // the canvas, one for all modules
   static GameScreen app;

   /**
    * setState stores this only after the hooks have run; DialogList passes it back as oldState.
    */
   public byte state;
   public int layer;
   public int counter;
   public int logoIndex;
   public int frameTicks;
   public int selectedIndex;
   public long startTime;
   public boolean confirmed;
   public int menuIndex;
   public int menuId;
   public int lastEvent;
   public int pageIndex;
   TextLoader renderer = new TextLoader();
   // help pages laid out by layoutText, one row a String
   private String[][] textSlots;

   public abstract void onKey(int keyCode);

   public abstract void onEvent(int event);

   public abstract void drawScreen();

   public abstract void updateFrame();

   /**
    * The hooks run before the field changes, so inside enterState and exitState this.state still
    * holds oldState.
    */
   public void setState(byte oldState, byte newState) {
      this.changeState(oldState, newState);
      this.state = newState;
   }

   public void changeState(byte oldState, byte newState) {
      this.exitState(oldState);
      this.enterState(newState);
   }

   public void enterState(byte newState) {
   }

   public void exitState(byte oldState) {
   }

   public void setupLayers() {
   }

   /**
    * Each new game gets a fresh four-slot party array before the module sets up its layers.
    */
   public void startGame() {
      units = new Combatant[4];
      this.setupLayers();
   }

   /**
    * For example, with only entry 1 unlocked this gives {-1, 1, -1}; with all three unlocked it
    * gives {0, 1, 2}.
    */
   public void resetSelection() {
      for(int entry = 0; entry < slotItems.length; ++entry) {
         slotItems[entry] = Unlocks.unlocked[entry] ? entry : -1;
      }
   }

   /**
    * The value stored for the entry becomes the mission id, started at progress 0;
    * MissionData.start makes it current and active.
    */
   public void startLevel(int entry) {
      app.missionData.start((short)slotItems[entry], (short)0);
   }

   /**
    * A missing resource throws IOException, which comes back here as null, so callers must check
    * for null before drawing.
    */
   public static Image loadImage(String path) {
      try {
         return Image.createImage(path);
      } catch (IOException e) {
         return null;
      }
   }

   /**
    * Each index n gives the path /folder/n.png (index 7 in img gives /img/7.png) and stores the
    * image at position n, so the array must be longer than the largest index.
    */
   public static void loadImages(Image[] images, int[] indices, String folder) {
      for(int index = 0; index < indices.length; ++index) {
         images[indices[index]] = loadImage("/" + folder + "/" + indices[index] + ".png");
      }
   }

   public static void loadImages(Image[] images, int[] indices) {
      loadImages(images, indices, IMAGE_FOLDER);
   }

   /**
    * The id and loop are kept in the statics so the music can be played again later.
    */
   public void turnSoundOn(int id, int loop) {
      soundOn = true;
      musicId = id;
      musicLoop = loop;
      this.playMusic(id, loop);
   }

   /**
    * musicId and musicLoop are kept while sound is off.
    */
   public void turnSoundOff() {
      soundOn = false;
      this.pause();
   }

   public void playMusic(int id, int loop) {
      this.pause();
      // playingId is set before the player is created, so it keeps the requested id even when
      // creation fails.
      playingId = id;
      try {
         musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/" + id + ".mid"), "audio/midi");
         musicPlayer.setLoopCount(loop);
         musicPlayer.start();
      } catch (Exception e) {
         // no sound on this device: the game goes on silent
         musicPlayer = null;
      }
   }

   public void pause() {
      if(musicPlayer != null) {
         musicPlayer.close();
         musicPlayer = null;
      }
   }

   /**
    * Each mission name is the lines of its table-21 entry joined with nothing between them; every
    * purchase counter then goes back to 0, so MissionData loads a fresh owed count the next time
    * the store opens.
    */
   public void resetSms() {
      smsTarget = GameScreen.smsAddress;
      smsBody = GameScreen.smsCommand;
      missionNames = new String[textTables[21].length];
      for(int entry = 0; entry < missionNames.length; ++entry) {
         StringBuffer text = new StringBuffer();
         for(int line = 0; line < textTables[21][entry].length; ++line) {
            text.append(TextLoader.toString(textTables[21][entry][line]));
         }
         missionNames[entry] = text.toString();
      }
      for(int entry = 0; entry < GameTables.counts.length; ++entry) {
         GameTables.counts[entry] = 0;
      }
   }

   /**
    * If send throws IOException, paid and both counters stay as they were; mission must be an
    * index below 23.
    */
   public void sendMessage(MessageConnection connection, Message message) throws IOException {
      connection.send(message);
      paid = true;
      ++GameTables.counts[mission];
      --GameTables.remaining[mission];
   }

   public void closeStore() {
      storeOpen = false;
   }

   public void sendEvent(int index, byte id) {
      this.menuIndex = index;
      this.menuId = id;
   }

   public void setPage(int page) {
      this.pageIndex = page;
   }

   public void addGold(int amount) {
      gold += amount;
   }

   public void addCoins() {
      ++coins;
   }

   public void addTool() {
      ++tools;
   }

   public void addItem(int count) {
      items += count;
   }

   public void addEquip(int count) {
      equips += count;
   }

   public void addSkill() {
      GameTables.unlocked[1] = true;
   }

   /**
    * The one arc value sets both the corner width and the corner height.
    */
   public void fillRect(int color, int x, int y, int width, int height, int arc) {
      graphics.setClip(0, 0, 320, 240);
      graphics.setColor(color);
      graphics.fillRoundRect(x, y, width, height, arc, arc);
   }

   /**
    * With fullClip false, the fill is limited by whatever clip is already set.
    */
   public static void fillArea(boolean fullClip, int color, int x, int y, int width, int height) {
      if(fullClip) {
         graphics.setClip(0, 0, 320, 240);
      }
      graphics.setColor(color);
      graphics.fillRect(x, y, width, height);
   }

   /**
    * align 0 draws from x, 1 centres on x.
    */
   public static void drawLabel(String text, int color, Font font, int x, int y, int align) {
      graphics.setClip(0, 0, 320, 240);
      graphics.setFont(font);
      graphics.setColor(color);
      graphics.drawString(text, x, y, Graphics.TOP | (align == 1 ? Graphics.HCENTER : Graphics.LEFT));
   }

   /**
    * This draws the frame only, with no fill.
    */
   public void drawPanel(int x, int y, int width, int height, int border) {
      this.drawPanel(x, y, width, height, 0, border, false, true);
   }

   public void drawPanel(int x, int y, int width, int height, int fill, int border, boolean filled, boolean framed) {
      if(filled) {
         fillArea(true, fill, x, y, width, height);
      }
      if(framed) {
         graphics.setColor(border);
         // drawRect covers width plus one pixels, so width - 1 makes the frame exactly width
         // pixels wide.
         graphics.drawRect(x, y, width - 1, height - 1);
      }
   }

   /**
    * The icon is drawn whole at the box's top-left corner, over the fill.
    */
   public void drawBox(int x, int y, int width, int height, int fill, int border, Image icon) {
      this.drawPanel(x, y, width, height, fill, border, true, true);
      if(icon != null) {
         this.drawImage(icon, x, y, icon.getWidth(), icon.getHeight(), 0, 0);
      }
   }

   /**
    * Draws the width x height region of image that starts at (sourceX, sourceY).
    */
   public void drawImage(Image image, int x, int y, int width, int height, int sourceX, int sourceY) {
      // The clip keeps the drawing to the destination rectangle, and shifting the image by the
      // source offset puts the wanted region there; for example, source (0, 32) draws the image 32
      // pixels higher, so its rows 32 and below show from y.
      graphics.setClip(x, y, width, height);
      graphics.drawImage(image, x - sourceX, y - sourceY, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, 320, 240);
   }

   // frame n of a vertical strip of frames height pixels high
   public void drawImageFrame(Image strip, int frame, int x, int y, int width, int height) {
      // For example, frame 3 of a strip with 20-pixel frames reads rows 60 to 79.
      this.drawImage(strip, x, y, width, height, 0, frame * height);
   }

   // level select: the three entries, a locked one shown as such
   public void drawLevelEntries(int x, int y) {
      int[][][] entries = new int[slotItems.length][][];
      for(int entry = 0; entry < entries.length; ++entry) {
         // A locked entry (-1) shows text entry 20/33 in place of the mission title.
         entries[entry] = slotItems[entry] > -1 ? textTables[11][slotItems[entry]] : textTables[20][33];
      }
      this.drawChoices(x, y, textTables[12][1], entries, this.selectedIndex);
   }

   // sound: on (0) or off (1)
   public void drawSoundChoice(int x, int y, int choice) {
      // choice picks which of the two boxes is highlighted.
      this.drawChoices(x, y, textTables[12][2], new int[][][]{textTables[20][24], textTables[20][25]}, choice);
   }

   /**
    * The panel is 176 by 204, so x + 88 centres the text; entries sit 36 pixels apart from y + 50,
    * and the box for entry 2 starts at y + 122. A chosen value of -1 highlights none.
    */
   private void drawChoices(int x, int y, int[][] title, int[][][] entries, int chosen) {
      this.drawPanel(x, y, 176, 204, 1780285, 2837614, true, true);
      this.drawBox(x + 14, y + 10, 148, 28, 16758802, 2837614, null);
      this.renderer.drawEntry(title, x + 88, y + 18, 2, 1, 0, 16041772, true);
      for(int entry = 0; entry < entries.length; ++entry) {
         this.drawBox(x + 24, y + 50 + entry * 36, 128, 28, entry == chosen ? 16758802 : 1780285, 2837614, null);
         this.renderer.drawEntry(entries[entry], x + 88, y + 56 + entry * 36, 2, 1, 0, 16777215, true);
      }
   }

   /**
    * This must run before layoutText or drawHelpPage, with count the number of pages.
    */
   public void initSlots(int count) {
      this.textSlots = new String[count][];
   }

   /**
    * Lays out entry into slot: its lines wrapped to width, as many rows as fit in height. Runs in
    * a key handler and draws nothing; drawHelpPage draws the slot.
    */
   public void layoutText(int[][] entry, int width, int height, int slot) {
      // Characters are measured one at a time with the game font; a row closes just before the
      // character that would push it past width.
      Vector rows = new Vector();
      for(int line = 0; line < entry.length; ++line) {
         StringBuffer row = new StringBuffer();
         int used = 0;
         for(int index = 0; index < entry[line].length; ++index) {
            int charWidth = GameTables.font.charWidth((char)entry[line][index]);
            if(used + charWidth > width) {
               rows.addElement(row.toString());
               row = new StringBuffer();
               used = 0;
            }
            row.append((char)entry[line][index]);
            used += charWidth;
         }
         // Each source line closes its own row even when it is short, so the '|' breaks in the
         // entry are kept.
         rows.addElement(row.toString());
      }
      // Rows beyond what fits are dropped: for example, a height of 136 with a font height of 17
      // keeps at most 8 rows.
      this.textSlots[slot] = new String[Math.min(rows.size(), height / GameTables.fontHeight)];
      for(int row = 0; row < this.textSlots[slot].length; ++row) {
         this.textSlots[slot][row] = (String)rows.elementAt(row);
      }
   }

   // help page: its heading (the even entry before its text) and the rows layoutText laid out
   public void drawHelpPage(int x, int y, int page) {
      // With no entries, drawChoices draws only the panel and the title box; the heading is the
      // even entry page*2.
      this.drawChoices(x, y, textTables[16][page * 2], new int[0][][], -1);
      for(int row = 0; row < this.textSlots[page].length; ++row) {
         drawLabel(this.textSlots[page][row], 16777215, GameTables.font, x + 14, y + 44 + row * GameTables.fontHeight, 0);
      }
      // For example, page 0 of 3 pages shows <1/3> just above the bottom edge of the 204-pixel
      // panel.
      drawLabel("<" + (page + 1) + "/" + this.textSlots.length + ">", 16777215, GameTables.font, x + 88, y + 204 - GameTables.fontHeight - 2, 1);
   }

   public void drawTitleText() {
      this.renderer.drawEntry(textTables[20][28], 160, 40, 2, 1, 0, 16041772, true);
   }

   public void drawPrompt(int[][] text) {
      // The whole screen is cleared first, so nothing from the previous screen shows around the
      // prompt.
      fillArea(true, 0, 0, 0, 320, 240);
      this.drawPanel(40, 80, 240, 80, 1780285, 2837614, true, true);
      this.renderer.drawEntry(text, 160, 112, 2, -1, 0, 16777215, true);
      this.drawSoftKeys();
   }

   public void drawLoading() {
      this.drawPanel(100, 104, 120, 32, 1780285, 2837614, true, true);
      this.renderer.drawEntry(textTables[20][26], 160, 112, 2, 1, 0, 16777215, true);
   }

   public void drawWaitText() {
      this.renderer.drawEntry(textTables[20][27], 160, 180, 2, 1, 0, 16777215, true);
   }

   // soft-key labels of the purchase screens
   public void drawSoftKeys() {
      drawLabel("确定", 16777215, GameTables.font, 6, 240 - GameTables.fontHeight - 6, 0);
      // The right label starts so that two full-width characters end at x 314, mirroring the
      // 6-pixel margin of the left label.
      drawLabel("返回", 16777215, GameTables.font, 314 - 2 * GameTables.charWidth, 240 - GameTables.fontHeight - 6, 0);
   }
}
