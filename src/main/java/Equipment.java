/**
 * One piece of equipment. The whole table is kept flat in data, slotCount bytes a row; load keeps
 * the piece's own row.
 */
public class Equipment {

   public static byte[] data;
   public static short slotCount;
   public byte[] row;

   public void load(short id) {
      this.row = new byte[slotCount];
      System.arraycopy(data, id * slotCount, this.row, 0, slotCount);
   }
}
