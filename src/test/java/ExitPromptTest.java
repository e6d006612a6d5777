/*
 * Drives the exit prompt from start to end on the emulated phone. Menu item 5 opens state 7, which
 * shows text entry 20/35. Key -7 backs out to the menu, and confirming with -6 ends the MIDlet,
 * which the last wait detects when the emulator's current MIDlet changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitPromptTest {

   @Test
   public void backReturnsToTheMenuAndConfirmEndsTheMidlet() throws Exception {
      Phone.startAtMenu();
      // Key -3 moves the cursor to item 5, the exit entry; key -4 later moves it to 0.
      Phone.press(-3);
      assertEquals(5, Phone.menuCursor());
      Phone.press(-6);
      assertEquals(7, GameScreen.engine.state);
      assertEquals(Phone.entry(20, 35), Phone.screenText().substring(0, Phone.entry(20, 35).length()));

      Phone.press(-7);
      assertEquals(1, GameScreen.engine.state);
      Phone.press(-4);
      assertEquals(0, Phone.menuCursor());
      Phone.openMenuItem(5);
      assertEquals(7, GameScreen.engine.state);
      Phone.press(-6);
      Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
      assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
   }
}
