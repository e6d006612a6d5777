/**
 * Plain holder of public unit fields with no behaviour of its own. Every field starts at Java's
 * zero or false default except isEnabled, which starts true. equipBonuses and equipSlots are each
 * allocated with three entries. Byte fields hold -128 to 127 and short fields -32768 to 32767, so
 * larger values wrap when assigned through a cast.
 */
public class UnitData {

   public short attack;
   public byte tier;
   public short spawnDelay;
   public boolean isBoss;
   public byte shieldTurns;
   public byte bodyType;
   public byte rank;
   public byte slotIndex;
   public short progress;
   public byte statusTimer;
   public byte luck;
   public short mapId;
   public short level;
   public byte intellect;
   public short magicPower;
   public byte direction;
   public byte agility;
   public byte facing;
   public byte buffTurns;
   public short minDamage;
   public byte morale;
   public short[] equipBonuses = new short[3];
   public short[] equipSlots = new short[3];
   public short maxHitPoints;
   public short exp;
   public boolean isLocked;
   public boolean hasMoved;
   public boolean isVisible;
   public byte slot;
   public short weaponId;
   public short cost;
   public short maxDamage;
   public byte ability;
   public byte element;
   public byte frame;
   public short critChance;
   public int flags;
   public byte turnOrder;
   public boolean isHidden;
   public byte defense;
   public byte speed;
   public byte strength;
   public boolean isSelected;
   public boolean isEnabled = true;
   public short targetRow;
   public short armorId;
   public byte stamina;
   public short magicResist;
   public short hitPoints;
   public short rewardExp;
   public boolean isPoisoned;
   public boolean isAttacking;
   public boolean alive;
}
