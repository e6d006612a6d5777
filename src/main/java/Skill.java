/**
 * One record of skill.bin.
 */
public class Skill {

   /**
    * Plain data holder: no method here reads or checks these fields.
    */
   public short id;
   public byte kind;
   public boolean active;
   public short value;
   public byte type;
   public short power;
   public byte range;
   public byte cost;
   public byte target;
}
