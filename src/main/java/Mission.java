/**
 * One record of mission.bin, with the state a game gives it (progress, slotIndex, mapId).
 */
public class Mission {

   public short id;
   public short number;
   public short order;
   public byte type;
   public byte group;
   public byte autoStart;
   public byte ruleCount;
   public short[][] rules;
   public short value1;
   public short value2;
   public byte flag1;
   public short value3;
   public byte flag2;
   public byte level;
   public byte stage;
   public byte actionCount;
   public short[][] actions;
   public short[][] extraActions;
   public byte conditionCount;
   public short[][] conditions;
   public byte itemCount;
   public short[][] items;
   public short progress;
   public byte slotIndex;
   public short mapId;
}
