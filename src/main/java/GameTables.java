import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The tables GameScreen loads at start, the font the screens measure text with, and the SMS
 * purchase counters: messages sent and still owed per purchase point.
 */
public class GameTables {

   public static byte[][] infoTable;
   public static short[] infoShorts;
   public static short[][][] skillGroupRows;
   public static short[][] equipRows;
   // missions whose autoStart byte is 1
   public static Vector autoMissions = new Vector();
   public static SkillGroup[] skillGroups;
   public static Skill[] skills;
   public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   public static final int charWidth = font.charWidth('中');
   public static final int fontHeight = font.getHeight();
   // shown until a key is pressed after a pause
   public static String[] loadingText = {"按任意键继续"};
   public static int[] counts = new int[23];
   public static int[] remaining = new int[23];
   // index 1 is set by the skill reward
   public static boolean[] unlocked = new boolean[2];
}
