/**
 * A slot an active mission takes.
 */
public class MissionSlot {

   public byte slot;
   public short mapId;
   public short missionId;
   public byte level;

   /**
    * Sets all four fields in one call and stores slot as given; MissionData.slots has three
    * entries.
    */
   public void init(byte slot, short mapId, short missionId, byte level) {
      this.slot = slot;
      this.mapId = mapId;
      this.missionId = missionId;
      this.level = level;
   }
}
