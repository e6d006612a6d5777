/**
 * One record of skillGroup.bin.
 */
public class SkillGroup {

   public short id;
   public byte kind;
   public byte level;
   public byte tier;
   public byte flag;
   /**
    * One row of shorts per entry; this class does not fix the length of the rows.
    */
   public short[][] entries;
   public short power;
   public byte rank;
   public byte slot;
   public short duration;
   public byte target;
}
