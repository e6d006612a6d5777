import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the game MIDlet in this JVM on MicroEmulator's headless host, as the README starts it,
 * and drives its canvas with the emulator's key codes.
 */
final class Phone {

   static GameAppBase midlet;
   static GameScreen screen;
   // the last frame the game loop painted
   static volatile int[] frame;

   static void start() throws Exception {
      Headless.main(new String[]{"--resizableDevice", "320", "240", "--rms", "memory", "--appclassloader", "system", "GameAppBase"});
      midlet = (GameAppBase)MIDletBridge.getCurrentMIDlet();
      screen = midlet.screen;
      Field context = Common.class.getDeclaredField("emulatorContext");
      context.setAccessible(true);
      ((EmulatorContext)context.get(MIDletBridge.getMicroEmulator())).getDisplayComponent().addDisplayRepaintListener(image -> frame = ((BufferedImage)((J2SEMutableImage)image).getImage()).getRGB(0, 0, 320, 240, null, 0, 320));
   }

   // through the logos, then the title's "yes" into the menu
   static void startAtMenu() throws Exception {
      start();
      waitFor(() -> GameScreen.engine.state == 6);
      press(-6);
      waitFor(() -> GameScreen.engine.state == 1);
   }

   static void waitFor(Check check) throws Exception {
      long end = System.currentTimeMillis() + 15000;
      while(!check.holds()) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }
         Thread.sleep(5);
      }
   }

   // a press the loop takes on its next tick; on the purchase screens it acts at once
   static void press(int keyCode) throws Exception {
      screen.keyPressed(keyCode);
      waitFor(() -> screen.pendingKey == 0);
   }

   static int menuCursor() throws Exception {
      Field cursor = GameScreen2.class.getDeclaredField("subState");
      cursor.setAccessible(true);
      return ((Byte)cursor.get(screen.frontEnd)).intValue();
   }

   static void openMenuItem(int item) throws Exception {
      waitFor(() -> GameScreen.engine.state == 1);
      while(menuCursor() != item) {
         press(-4);
      }
      press(-6);
   }

   // the text one paint of the current screen draws, the loop held meanwhile
   static String screenText() throws Exception {
      final StringBuffer text = new StringBuffer();
      MutableImage image = new J2SEMutableImage(320, 240);
      Graphics2D canvas = ((BufferedImage)((J2SEMutableImage)image).getImage()).createGraphics();
      canvas.setClip(0, 0, 320, 240);
      Graphics graphics = new J2SEDisplayGraphics(canvas, image) {
         public void drawString(String string, int x, int y, int anchor) {
            text.append(string).append('\n');
            super.drawString(string, x, y, anchor);
         }
      };
      Thread loop = screen.thread;
      screen.stopThread();
      loop.join();
      screen.paint(graphics);
      screen.startThread();
      return text.toString();
   }

   static String entry(int table, int entry) {
      StringBuffer text = new StringBuffer();
      for(int line = 0; line < GameState.textTables[table][entry].length; ++line) {
         text.append(TextLoader.toString(GameState.textTables[table][entry][line])).append('\n');
      }
      return text.toString();
   }

   interface Check {
      boolean holds() throws Exception;
   }
}
