/*
 * Runs the front-end screens as a state machine keyed on the inherited state byte: logo sequence,
 * sound prompt, fade-in, main menu, help, level select, about, options and exit prompt. Short
 * transitional states show a loading or wait indicator before they act. onKey routes keys by
 * state, updateFrame advances counters and timed transitions, and drawScreen renders the current
 * state. changeState runs exitState and enterState, which load or release images and the fade
 * buffer. Starting a new game reads unit records from general.bin and then resets units, flags and
 * missions in a fixed order.
 */
import java.io.DataInputStream;

public class GameScreen2 extends GameState {

   /**
    * Cursor shared by several screens: menu item 0-5, help page, or option 0-1. Each screen sets
    * it back to its own menu item when returning to state 1, so the menu cursor reappears where
    * the player left.
    */
   private byte subState;
   /**
    * Fade overlay of 320*240 colours. enterState(14) allocates it, each fade frame overwrites it,
    * and exitState(14) releases it.
    */
   public int[] pixels;
   // overlay colours for the fade, from opaque black to fully transparent
   public int[] fadeColors = { -16777216, -285212672, -872415232, -1308622848, -1728053248, 2130706432, 1711276032, 1275068416, 855638016, 0 };

   public GameScreen2() {
      this.layer = 1;
   }

   /**
    * Only states 1 to 7 react to keys; the logo, fade and transitional states ignore input.
    */
   public void onKey(int keyCode) {
      switch(this.state) {
      case 1:
         this.handleMenuKey(keyCode);
         break;
      case 2:
         this.handleHelpKey(keyCode);
         break;
      case 3:
         this.handleLevelKey(keyCode);
         break;
      case 4:
         this.handleAboutKey(keyCode);
         break;
      case 5:
         this.handleOptionKey(keyCode);
         break;
      case 6:
         this.handleSoundPromptKey(keyCode);
         break;
      case 7:
         this.handleExitKey(keyCode);
      }

   }

   public void onEvent(int event) {
   }

   /**
    * States 10 to 13 draw the screen they came from with an indicator on top, so that screen stays
    * visible during the timed delay in updateFrame.
    */
   public void drawScreen() {
      switch(this.state) {
      case 0:
         this.drawLogo((320 - logoImages[0].getWidth()) / 2, (240 - logoImages[0].getHeight()) / 2);
         break;
      case 1:
         this.drawMenu();
         break;
      case 2:
         this.drawHelp(72, 18);
         break;
      case 3:
         this.drawLevelSelect();
         break;
      case 4:
         this.drawAbout(72, 18);
         break;
      case 5:
         this.drawOptions();
         break;
      case 6:
         this.drawTitle();
         break;
      case 7:
         this.drawPrompt(textTables[20][35]);
         break;
      case 8:
         this.drawLoading();
         break;
      case 9:
         this.drawWaitText();
         break;
      case 10:
         this.drawTitle();
         this.drawWaitText();
         break;
      case 11:
         this.drawMenu();
         this.drawLoading();
         break;
      case 12:
         this.drawLevelSelect();
         this.drawLoading();
         break;
      case 13:
         this.drawMenu();
         this.drawWaitText();
         break;
      case 14:
         this.drawFade();
      }

   }

   /**
    * Timed states 8 to 13 increment frameTicks and act on the sixth frame, once it exceeds 5. They
    * reset it to 0 first, so the next timed state starts counting fresh.
    */
   public void updateFrame() {
      switch(this.state) {
      case 0:
         // Each logo stays up for 51 frames. Then the next numbered image is loaded, and the
         // sequence ends only when no image is found.
         ++this.counter;
         if(this.counter > 50) {
            this.counter = 0;
            logoImages[0] = null;
            ++this.logoIndex;
            logoImages[0] = loadImage("/logo/" + this.logoIndex + ".png");
            if(logoImages[0] != null) {
               return;
            }

            // Runs only when the image numbered 1 is absent, that is, when the sequence stops
            // right after the first logo.
            if(this.logoIndex == 1) {
               this.app.sendSms(ERROR_TITLE, ERROR_DETAIL);
            }

            this.setState(this.state, (byte)9);
            this.startGame();
         }
         break;
      case 8:
         ++this.frameTicks;
         if(this.frameTicks > 5) {
            this.frameTicks = 0;
            this.setState(this.state, (byte)0);
         }
         break;
      case 9:
         ++this.frameTicks;
         if(this.frameTicks > 5) {
            this.frameTicks = 0;
            this.app.dialogs.show(this, this.app.frontEnd, (byte)10);
         }
         break;
      case 10:
         ++this.frameTicks;
         if(this.frameTicks > 5) {
            this.frameTicks = 0;
            // Clears the cursor and the counter before the sound prompt in state 6.
            this.subState = 0;
            this.counter = 0;
            this.setState(this.state, (byte)6);
         }
         break;
      case 11:
         ++this.frameTicks;
         if(this.frameTicks > 5) {
            this.frameTicks = 0;
            // New-game path from menu item 0: fresh unit data, mission start from infoShorts[0]
            // and [1], then the mission dialog.
            this.loadGeneralData();
            this.startTime = 0L;
            this.app.missionData.start(GameTables.infoShorts[0], GameTables.infoShorts[1]);
            this.app.dialogs.show(this, this.app.missionData, (byte)63);
         }
         break;
      case 12:
         ++this.frameTicks;
         if(this.frameTicks > 5) {
            this.frameTicks = 0;
            this.subState = 0;
            // Starts the level chosen in state 3. handleLevelKey enters state 12 only for an entry
            // whose slotItems value is at least 0.
            this.startLevel(this.selectedIndex);
            this.app.dialogs.show(this, this.app.missionData, (byte)64);
         }
         break;
      case 13:
         ++this.frameTicks;
         if(this.frameTicks > 5) {
            this.frameTicks = 0;
            this.setState(this.state, (byte)1);
         }
         break;
      case 14:
         // Ten frames, one per fadeColors entry, each fill the whole buffer with one colour.
         // counter must be 0 on entry, and both sound-prompt key handlers ensure this. pixels must
         // already exist, which enterState(14) provides.
         if(this.counter < 10) {
            for(int index = 0; index < this.pixels.length; ++index) {
               this.pixels[index] = this.fadeColors[this.counter];
            }

            ++this.counter;
         } else {
            this.counter = 0;
            this.setState(this.state, (byte)1);
         }
      }

   }

   public void setController(GameScreen controller) {
      this.app = controller;
   }

   public void setupLayers() {
      int[] menuIndices = new int[]{0, 1, 2};
      loadImages(menuImages, menuIndices);
      int[] uiIndices = new int[]{9, 16, 20, 22};
      loadImages(uiImages, uiIndices);
   }

   /**
    * Cases 1 and 14 fall through into the shared enterState call, so exitState runs only when the
    * new state is 1 or 14. For example, leaving level select for state 12 does not run
    * exitState(3).
    */
   public void changeState(byte oldState, byte newState) {
      switch(newState) {
      case 1:
      case 14:
         this.exitState(oldState);
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      default:
         this.enterState(newState);
      }
   }

   /**
    * Undoes what entering oldState set up. State 3 reloads the three UI images without the suffix
    * that enterState(3) used. State 6 calls configureSms and reloads logo image 0.
    */
   public void exitState(byte oldState) {
      switch(oldState) {
      case 3:
         int[] uiIndices = new int[]{16, 20, 22};
         loadImages(uiImages, uiIndices);
         break;
      case 6:
         this.app.configureSms();
         int[] logoIndices = new int[]{0};
         loadImages(logoImages, logoIndices);
         break;
      case 14:
         // Releases the fade buffer allocated in enterState; drawFade skips drawing while it is
         // null.
         this.pixels = null;
      }

   }

   public void enterState(byte newState) {
      switch(newState) {
      case 3:
         int[] optionIndices = new int[]{16, 20, 22};
         loadImages(uiImages, optionIndices, "n");
         break;
      case 8:
         int[] logoIndices = new int[]{0};
         loadImages(logoImages, logoIndices, "logo");
         int[] uiIndices = new int[]{0, 2, 3, 8, 12, 13, 15, 17, 18, 24, 27};
         loadImages(uiImages, uiIndices, "n");
         break;
      case 14:
         // One entry per screen pixel, matching the 320 scan length that drawFade passes to
         // drawRGB.
         this.pixels = new int[320 * 240];
      }

   }

   /**
    * The six menu items wrap. -4 adds 1, and -3 adds 5 modulo 6, which steps back one without
    * going negative, so 0 goes to 5. Confirm opens a new game (11), level select (3), options (5),
    * help (2), about (4) or the exit prompt (7).
    */
   private void handleMenuKey(int keyCode) {
      switch(keyCode) {
      case -6:
      case -5:
         switch(this.subState) {
         case 0:
            this.setState(this.state, (byte)11);
            break;
         case 1:
            this.resetSelection();
            // Level select always opens on its first entry.
            this.selectedIndex = 0;
            this.setState(this.state, (byte)3);
            break;
         case 2:
            this.subState = 0;
            this.setState(this.state, (byte)5);
            break;
         case 3:
            this.subState = 0;
            // infoShorts[14] is the slot count. Slot n takes the odd entry textTables[16][2n+1], so
            // slot 2 reads entry 5.
            this.initSlots(GameTables.infoShorts[14]);

            for(int slot = 0; slot < GameTables.infoShorts[14]; ++slot) {
               this.layoutText(textTables[16][slot * 2 + 1], 148, 136, slot);
            }

            this.setState(this.state, (byte)2);
            break;
         case 4:
            this.setState(this.state, (byte)4);
            break;
         case 5:
            this.setState(this.state, (byte)7);
         default:
            break;
         }
         break;
      case -4:
         this.subState = (byte)((this.subState + 1) % 6);
         break;
      case -3:
         this.subState = (byte)((this.subState + 5) % 6);
      case -2:
      }

   }

   /**
    * -2 and -1 wrap selectedIndex over entries 0 to 2; -7 returns to the menu with the cursor on
    * item 1.
    */
   private void handleLevelKey(int keyCode) {
      switch(keyCode) {
      case -7:
         this.subState = 1;
         this.setState(this.state, (byte)1);
         break;
      case -6:
      case -5:
         if(slotItems[this.selectedIndex] > -1) {
            this.setState(this.state, (byte)12);
         }

         return;
      case -4:
      case -3:
      default:
         break;
      case -2:
         ++this.selectedIndex;
         if(this.selectedIndex > 2) {
            this.selectedIndex = 0;
         }
         break;
      case -1:
         --this.selectedIndex;
         if(this.selectedIndex < 0) {
            this.selectedIndex = 2;
         }
      }

   }

   /**
    * -2 and -1 toggle between two choices via modulo 2. Choice 0 switches sound on; the other
    * choice switches it off and clears confirmed. Either way the menu reopens on item 2.
    */
   private void handleOptionKey(int keyCode) {
      switch(keyCode) {
      case -7:
         this.subState = 2;
         this.setState(this.state, (byte)1);
         break;
      case -6:
      case -5:
         if(this.subState == 0) {
            // turnSoundOn runs only on the first switch-on, so repeated confirms do not restart
            // the music.
            if(!this.confirmed) {
               this.confirmed = true;
               this.turnSoundOn(0, -1);
            }
         } else {
            this.confirmed = false;
            this.turnSoundOff();
         }

         this.subState = 2;
         this.setState(this.state, (byte)1);
         break;
      case -2:
      case -1:
         ++this.subState;
         this.subState = (byte)(this.subState % 2);
      }

   }

   /**
    * Wraps over the infoShorts[14] slots, so infoShorts[14] must be positive or the modulo throws.
    * Leaving restores menu cursor 3.
    */
   private void handleHelpKey(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
      case -5:
         this.subState = 3;
         this.setState(this.state, (byte)1);
         break;
      case -4:
         ++this.subState;
         this.subState = (byte)(this.subState % GameTables.infoShorts[14]);
         break;
      case -3:
         // Adds count-1 to step back with wrap: with 4 pages, page 0 goes to 3.
         this.subState = (byte)((this.subState + (GameTables.infoShorts[14] - 1)) % GameTables.infoShorts[14]);
      case -2:
      }

   }

   private void handleAboutKey(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
      case -5:
         this.setState(this.state, (byte)1);
      default:
      }
   }

   /**
    * Both answers lead to the fade, state 14, after resetting counter to 0, because updateFrame
    * indexes fadeColors with it. -7 also switches sound off.
    */
   private void handleSoundPromptKey(int keyCode) {
      switch(keyCode) {
      case -7:
         this.confirmed = false;
         this.turnSoundOff();
         this.subState = 0;
         this.counter = 0;
         this.setState(this.state, (byte)14);
         break;
      case -6:
      case -5:
         if(!this.confirmed) {
            this.confirmed = true;
            this.turnSoundOn(0, -1);
         }

         this.subState = 0;
         this.counter = 0;
         this.setState(this.state, (byte)14);
         break;
      default:
      }

   }

   /**
    * -7 returns to the menu, whose cursor is still on item 5; confirm asks the controller to exit.
    */
   private void handleExitKey(int keyCode) {
      switch(keyCode) {
      case -7:
         this.setState(this.state, (byte)1);
         break;
      case -6:
      case -5:
         this.app.requestExit();
      }

   }

   private void drawLogo(int x, int y) {
      // The first logo gets a different full-screen fill from the later logos.
      this.fillRect(this.logoIndex == 0?16777215:0, 0, 0, 320, 240, 0);
      this.drawImage(logoImages[0], x, y, logoImages[0].getWidth(), logoImages[0].getHeight(), 0, 0);
   }

   private void drawSlider(int x, int y) {
      // The label strips in menuImages[1] are 22 pixels tall, so subState picks the row: item 3
      // reads from y 66.
      this.drawImage(menuImages[1], x - 40, y, 80, 22, 0, this.subState * 22);
      this.drawImageFrame(menuImages[2], 1, x - 76, y + 3, 154, 12);
   }

   private void drawSoundQuestion(int x, int y) {
      // The two question lines use x at fixed heights 106 and 122; the other two entries sit at
      // fixed spots near the bottom edge.
      this.renderer.drawEntry(textTables[20][29], x, 106, 2, 1, 0, 0xff00, true);
      this.renderer.drawEntry(textTables[20][30], x, 122, 2, 1, 0, 0xff00, true);
      this.renderer.drawEntry(textTables[20][31], 12, 216, 0, 1, 0, 0xff00, true);
      this.renderer.drawEntry(textTables[20][32], 296, 216, 0, 1, 0, 0xff00, true);
   }

   private void drawBackground() {
      this.drawImage(menuImages[0], 0, 0, 320, 240, 0, 0);
   }

   private void drawMenu() {
      this.drawBackground();
      this.drawSlider(160, 210);
   }

   private void drawFade() {
      this.drawBackground();
      // The buffer exists only between enterState(14) and exitState(14); outside that window the
      // background is drawn alone.
      if(this.pixels != null) {
         this.graphics.setClip(0, 0, 320, 240);
         this.graphics.drawRGB(this.pixels, 0, 320, 0, 0, 320, 240, true);
      }

   }

   private void drawLevelSelect() {
      this.drawBackground();
      this.drawLevelEntries(72, 18);
   }

   private void drawOptions() {
      this.drawBackground();
      this.drawSoundChoice(72, 18, this.subState);
   }

   private void drawTitle() {
      this.fillRect(0, 0, 0, 320, 240, 0);
      this.drawSoundQuestion(160, 114);
      this.drawTitleText();
   }

   private void drawHelp(int x, int y) {
      this.drawBackground();
      this.drawHelpPage(x, y, this.subState);
   }

   private void drawAbout(int x, int y) {
      this.drawBackground();
      this.drawPanel(x, y, 176, 204, 1780285, 2837614, true, true);
      this.drawBox(x + 14, y + 10, 148, 28, 16758802, 2837614, null);
      this.renderer.drawEntry(textTables[12][4], x + 88, y + 10 + 8, 2, 1, 0, 16041772, true);

      // Lines are 16 pixels apart and centred within a 110-pixel band. With 5 lines the offset is
      // (110-80)/2 = 15, so at y 18 the first line sits at 18+39+15+2 = 74.
      for(int line = 0; line < textTables[15].length; ++line) {
         this.renderer.drawEntry(textTables[15][line], x + 88, y + 39 + (110 - textTables[15].length * 16) / 2 + 2 + line * 16, 2, -1, 0, 16777215, true);
      }

   }

   /**
    * Replaces every unit with a new Unit, then reads general.bin. The file holds a record count
    * and one ignored short; each record then has an ignored short followed by fields in a fixed
    * order that must match the file. Any exception ends reading silently and leaves the later
    * units at their defaults, and the init steps below still run.
    */
   private void loadGeneralData() {
      for(int index = 0; index < units.length; ++index) {
         units[index] = new Unit();
      }

      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/bin/general.bin"));

      try {
         short count = stream.readShort();
         stream.readShort();

         for(int index = 0; index < count; ++index) {
            stream.readShort();
            // side and id both become the record index, narrowed to a byte.
            units[index].side = units[index].id = (short)(byte)index;
            units[index].hitPoints = stream.readShort();
            units[index].magicPoints = stream.readShort();
            units[index].strength = stream.readShort();
            units[index].vitality = stream.readShort();
            units[index].level = stream.readByte();
            ((Unit)units[index]).nextExp = ((Unit)units[index]).totalExp = stream.readInt();
            units[index].troops = units[index].maxTroops = stream.readShort();
            units[index].attack = stream.readShort();
            units[index].defense = stream.readShort();
            units[index].magicPower = stream.readShort();
            units[index].magicDefense = stream.readShort();
            units[index].speed = stream.readShort();
            units[index].evasion = stream.readShort();
            units[index].category = stream.readByte();
            units[index].bodyType = stream.readByte();
            units[index].facing = stream.readByte();
            units[index].tier = stream.readByte();
            units[index].weaponBase = stream.readShort();
            units[index].armorBase = stream.readShort();
            units[index].accessoryBase = stream.readShort();
            units[index].itemBase = stream.readShort();
            units[index].weaponId = stream.readShort();
            units[index].armorId = stream.readShort();
            units[index].accessoryId = stream.readShort();
            units[index].itemId = stream.readShort();
            // A negative id falls back to the base id before loading, so weaponId -1 with
            // weaponBase 7 loads 7. Armor, accessory and item follow the same rule.
            if(units[index].weaponId < 0) {
               units[index].weaponId = units[index].weaponBase;
            }

            units[index].weapon = new Equipment();
            units[index].weapon.load(units[index].weaponId);
            if(units[index].armorId < 0) {
               units[index].armorId = units[index].armorBase;
            }

            units[index].armor = new Equipment();
            units[index].armor.load(units[index].armorId);
            if(units[index].accessoryId < 0) {
               units[index].accessoryId = units[index].accessoryBase;
            }

            units[index].accessory = new Equipment();
            units[index].accessory.load(units[index].accessoryId);
            if(units[index].itemId < 0) {
               units[index].itemId = units[index].itemBase;
            }

            units[index].item = new Equipment();
            units[index].item.load(units[index].itemId);
            units[index].spawnDelay = stream.readByte();
            // infoShorts[8] pairs of shorts per unit, read row by row.
            units[index].statPairs = new short[GameTables.infoShorts[8]][2];

            for(int pair = 0; pair < units[index].statPairs.length; ++pair) {
               for(int value = 0; value < units[index].statPairs[pair].length; ++value) {
                  units[index].statPairs[pair][value] = stream.readShort();
               }
            }
         }

         stream.close();
      } catch (Exception e) {
      }

      // Order matters: initUnits sets leader, and resetFlags then reads it.
      this.initUnits();
      this.initExtra();
      this.resetFlags();
      this.resetWorld();
   }

   /**
    * For levels 1 and up, levelExp uses the same formula as BattleMath.levelUp: level 3 on side 0
    * gives 100+60 = 160.
    */
   private void initUnits() {
      for(int index = 0; index < units.length; ++index) {
         units[index].setEquipment(units[index].weapon, units[index].armor, units[index].accessory, units[index].item);
         ((Unit)units[index]).tick = 0;
         if(units[index].side == 0) {
            ((Unit)units[index]).levelExp = units[index].level > 1?100 + 20 * units[index].level:50;
         } else {
            ((Unit)units[index]).levelExp = units[index].level > 1?110 + 20 * units[index].level:50;
         }
      }

      // The leader is unit 0's side, which the first record sets to 0; that unit is marked as a
      // party member.
      partyOrder[0] = leader = units[0].side;
      units[partyOrder[0]].isParty = true;
      ++initCount;
      ++resetCount;
   }

   private void initExtra() {
   }

   /**
    * Clears every mission's progress, the active and completed lists and the current mission, and
    * replaces every slot. It then loads each auto mission and, where its slotIndex is at least 0,
    * initialises that slot with its level minus one, so level 1 is stored as 0.
    */
   private void resetWorld() {
      for(int mission = 0; mission < this.app.missionData.missions.length; ++mission) {
         this.app.missionData.missions[mission].progress = 0;
      }

      this.app.missionData.activeIds.removeAllElements();
      this.app.missionData.completedIds.removeAllElements();
      this.app.missionData.currentMission = -1;

      int index;
      for(index = 0; index < MissionData.slots.length; ++index) {
         MissionData.slots[index] = new MissionSlot();
      }

      for(index = 0; index < GameTables.autoMissions.size(); ++index) {
         int missionId = ((Integer)GameTables.autoMissions.elementAt(index)).intValue();
         this.app.missionData.load(missionId);
         if(this.app.missionData.missions[missionId].slotIndex >= 0) {
            MissionData.slots[this.app.missionData.missions[missionId].slotIndex].init(this.app.missionData.missions[missionId].slotIndex, this.app.missionData.missions[missionId].mapId, (short)missionId, (byte)(this.app.missionData.missions[missionId].level - 1));
         }
      }

   }

   private void resetFlags() {
      units[leader].active = true;

      int index;
      for(index = 0; index < Unlocks.unlocked.length; ++index) {
         Unlocks.unlocked[index] = true;
      }

      for(index = 0; index < Unlocks.cleared.length; ++index) {
         Unlocks.cleared[index] = true;
      }

      for(index = 0; index < Unlocks.scores.length; ++index) {
         for(int column = 0; column < Unlocks.scores[index].length; ++column) {
            Unlocks.scores[index][column] = -2;
         }
      }

   }
}
