import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Loads a text table: one UTF-8 file, one entry a line, '|' breaking an entry into its lines,
 * every character kept as its code, so a table is int[entry][line][char]. A missing file gives no
 * entries. drawEntry draws an entry's lines.
 */
public class TextLoader {

   public int[][][] load(String path) {
      InputStream stream = this.getClass().getResourceAsStream(path);
      if(stream == null) {
         return new int[0][][];
      }

      Vector entries = new Vector();
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         for(int count = stream.read(buffer); count > 0; count = stream.read(buffer)) {
            bytes.write(buffer, 0, count);
         }
         String text = new String(bytes.toByteArray(), "UTF-8");
         int start = 0;
         while(start < text.length()) {
            int end = text.indexOf('\n', start);
            if(end < 0) {
               end = text.length();
            }
            entries.addElement(split(text.substring(start, end).trim()));
            start = end + 1;
         }
         stream.close();
      } catch (IOException e) {
         entries.removeAllElements();
      }

      int[][][] table = new int[entries.size()][][];
      entries.copyInto(table);
      return table;
   }

   private static int[][] split(String entry) {
      Vector lines = new Vector();
      int start = 0;
      for(int end = entry.indexOf('|'); end >= 0; end = entry.indexOf('|', start)) {
         lines.addElement(entry.substring(start, end));
         start = end + 1;
      }
      lines.addElement(entry.substring(start));

      int[][] codes = new int[lines.size()][];
      for(int line = 0; line < codes.length; ++line) {
         String text = (String)lines.elementAt(line);
         codes[line] = new int[text.length()];
         for(int index = 0; index < text.length(); ++index) {
            codes[line][index] = text.charAt(index);
         }
      }
      return codes;
   }

   public static String toString(int[] line) {
      char[] chars = new char[line.length];
      for(int index = 0; index < line.length; ++index) {
         chars[index] = (char)line[index];
      }
      return new String(chars);
   }

   /**
    * Draws lines first.. of entry one font height apart, all of them when lines is negative. align
    * 0 draws from x, 2 centres on x; outlined draws a black edge under the colour.
    */
   public void drawEntry(int[][] entry, int x, int y, int align, int lines, int first, int color, boolean outlined) {
      Graphics graphics = GameState.graphics;
      graphics.setClip(0, 0, 320, 240);
      graphics.setFont(GameTables.font);
      int last = lines < 0 ? entry.length : Math.min(entry.length, first + lines);
      for(int line = first; line < last; ++line) {
         String text = toString(entry[line]);
         int left = align == 2 ? x - GameTables.font.stringWidth(text) / 2 : x;
         int top = y + (line - first) * GameTables.fontHeight;
         if(outlined) {
            graphics.setColor(0);
            graphics.drawString(text, left - 1, top, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(text, left + 1, top, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(text, left, top - 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(text, left, top + 1, Graphics.TOP | Graphics.LEFT);
         }
         graphics.setColor(color);
         graphics.drawString(text, left, top, Graphics.TOP | Graphics.LEFT);
      }
   }
}
