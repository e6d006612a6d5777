import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the one game canvas and makes it current.
 */
public class GameAppBase extends MIDlet {

   GameScreen screen;

   protected void startApp() {
      if(this.screen == null) {
         this.screen = new GameScreen(this);
      }
      Display.getDisplay(this).setCurrent(this.screen);
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      if(this.screen != null) {
         this.screen.stopThread();
      }
   }
}
