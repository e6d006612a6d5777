import java.util.Vector;

/**
 * The mission module. In states 63 (new game) and 64 (level select) it shows the current mission's
 * title and description and the party's gold; the left soft key opens the SMS store for that
 * mission and the right one returns to the menu.
 */
public class MissionData extends GameState {

   public Mission[] missions;
   public Vector activeIds = new Vector();
   public Vector completedIds = new Vector();
   public int currentMission = -1;
   public static MissionSlot[] slots = new MissionSlot[3];

   // Activates a mission: its group is the slot it takes (-1 none), value1 its map.
   public void load(int id) {
      Integer key = new Integer(id);
      if(!this.activeIds.contains(key)) {
         this.activeIds.addElement(key);
      }
      this.missions[id].slotIndex = this.missions[id].group;
      this.missions[id].mapId = this.missions[id].value1;
   }

   public void start(short id, short progress) {
      this.currentMission = id;
      this.missions[id].progress = progress;
      this.load(id);
   }

   public void onKey(int keyCode) {
      switch(keyCode) {
      case -7:
         app.dialogs.show(this, app.frontEnd, (byte)13);
         break;
      case -6:
      case -5:
         mission = this.currentMission;
         screen = 0;
         selected = 0;
         // the messages owed (info2's [2]) are set anew when none of this purchase has been sent
         if(GameTables.counts[mission] == 0) {
            GameTables.remaining[mission] = GameTables.infoShorts[2];
         }
         storeOpen = true;
      }
   }

   public void onEvent(int event) {
   }

   public void updateFrame() {
   }

   public void drawScreen() {
      fillArea(true, 0, 0, 0, 320, 240);
      this.drawPanel(3, 3, 314, 234, 2837614);
      this.renderer.drawEntry(textTables[11][this.currentMission], 160, 16, 2, -1, 0, 16041772, true);
      this.renderer.drawEntry(textTables[18][this.currentMission], 16, 56, 0, -1, 0, 16777215, false);
      drawLabel("金钱：" + gold, 16777215, GameTables.font, 160, 180, 1);
      this.drawSoftKeys();
   }
}
