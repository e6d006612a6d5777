/**
 * The level select's three entries: open, cleared and their scores. A new game opens them all.
 */
public class Unlocks {

   public static boolean[] unlocked = new boolean[3];
   public static boolean[] cleared = new boolean[3];
   public static byte[][] scores = new byte[3][3];
}
