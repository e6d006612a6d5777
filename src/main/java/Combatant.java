/**
 * A fighter: the stats general.bin gives a general and those BattleMath reads. setEquipment takes
 * the bonuses BattleMath applies from the rows of the four pieces.
 */
public class Combatant {

   public short id;
   public short side;
   public short hitPoints;
   public short magicPoints;
   public short strength;
   public short vitality;
   public byte level;
   public int exp;
   public int expToNext;
   public short troops;
   public short maxTroops;
   public short attack;
   public short defense;
   public short magicPower;
   public short magicDefense;
   public short speed;
   public short evasion;
   public short luck;
   public byte element;
   public int skillLevel;
   // percent added to attack and magic, and to defense and resist
   public int attackBonus;
   public int defenseBonus;
   public byte category;
   public byte bodyType;
   public byte facing;
   public byte tier;
   public short weaponBase;
   public short armorBase;
   public short accessoryBase;
   public short itemBase;
   public short weaponId;
   public short armorId;
   public short accessoryId;
   public short itemId;
   public Equipment weapon;
   public Equipment armor;
   public Equipment accessory;
   public Equipment item;
   public byte spawnDelay;
   public short[][] statPairs;
   public boolean isFront = true;
   public boolean alive = true;
   public boolean active;
   public boolean isParty;

   public void setEquipment(Equipment weapon, Equipment armor, Equipment accessory, Equipment item) {
      this.weapon = weapon;
      this.armor = armor;
      this.accessory = accessory;
      this.item = item;
      this.attackBonus = bonus(weapon, 0) + bonus(armor, 0) + bonus(accessory, 0) + bonus(item, 0);
      this.defenseBonus = bonus(weapon, 1) + bonus(armor, 1) + bonus(accessory, 1) + bonus(item, 1);
   }

   // Column 0 of a row is the attack bonus, column 1 the defense bonus; a unit the file did not
   // reach has no pieces.
   private static int bonus(Equipment piece, int column) {
      return piece == null ? 0 : piece.row[column];
   }
}
