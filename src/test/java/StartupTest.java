/*
 * Boots the game and follows its front end from loading, through two logos and the title, into the
 * menu. Each stage is awaited in order with Phone.waitFor, and checks are made on loaded tables,
 * sampled pixels, drawn text and the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {

   @Test
   public void reachesTheMenuThroughLogosAndTitle() throws Exception {
      Phone.start();
      // every table loaded, the mission records lined up to the last one
      assertEquals(23, Phone.screen.missionData.missions.length);
      // A record at index 22 that holds 22 shows that the records are lined up by index.
      assertEquals(22, Phone.screen.missionData.missions[22].value1);
      assertNotNull(GameTables.skillGroups[1]);
      assertNotNull(GameTables.skills[2]);
      for(int table = 0; table < GameState.textTables.length; ++table) {
         assertTrue("table " + table, GameState.textTables[table].length > 0);
      }

      GameScreen2 front = Phone.screen.frontEnd;
      // frame stays null until the first repaint, so it is checked before indexing.
      Phone.waitFor(() -> front.state == 0 && front.logoIndex == 0 && Phone.frame != null && Phone.frame[0] == 0xFFFFFFFF);
      // 160 + 120 * 320 is the pixel at (160, 120) in the row-major frame, which is 320 wide.
      assertEquals(0xFFC82828, Phone.frame[160 + 120 * 320]);
      Phone.waitFor(() -> front.logoIndex == 1 && Phone.frame[0] == 0xFF000000);
      assertEquals(0xFF2878C8, Phone.frame[160 + 120 * 320]);
      Phone.waitFor(() -> front.state == 9);
      Phone.waitFor(() -> front.state == 10);
      Phone.waitFor(() -> front.state == 6);
      String title = Phone.screenText();
      // The title must draw both entry 31 and entry 32 of text table 20.
      assertTrue(title.contains(Phone.entry(20, 31)) && title.contains(Phone.entry(20, 32)));

      Phone.press(-7);
      // press returns once the loop has taken the key, so state 14 is already set here.
      assertEquals(14, front.state);
      Phone.waitFor(() -> front.state == 1);
      assertEquals(front, GameScreen.engine);
   }
}
