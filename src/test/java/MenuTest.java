/*
 * Tests of the front-end menu, run against one MIDlet started once in startAtMenu, so state
 * carries over from test to test. The methods run in name order: the sound test counts on the
 * title having turned sound on, and level select finds its entries locked because no new game has
 * run yet. Each test opens a menu item, checks the state byte and the drawn text through the Phone
 * helpers, and ends back at menu state 1 so the next test starts there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// levelSelect runs before newGame: its entries are locked until a first new game
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

   @BeforeClass
   public static void startAtMenu() throws Exception {
      Phone.startAtMenu();
   }

   /**
    * Key -7 first sets the front end to state 13, then the helper waits until the engine reaches
    * menu state 1.
    */
   private static void newGameAndBack() throws Exception {
      Phone.openMenuItem(0);
      Phone.waitFor(() -> GameScreen.engine == Phone.screen.missionData);
      assertEquals(63, GameScreen.engine.state);
      Phone.press(-7);
      assertEquals(13, Phone.screen.frontEnd.state);
      Phone.waitFor(() -> GameScreen.engine.state == 1);
   }

   @Test
   public void aboutShowsItsTitleAndEveryLine() throws Exception {
      Phone.openMenuItem(4);
      assertEquals(4, GameScreen.engine.state);
      String text = Phone.screenText();
      assertTrue(text.contains(Phone.entry(12, 4)));
      // Every line of table 15 must appear, not just the first.
      for(int line = 0; line < GameState.textTables[15].length; ++line) {
         assertTrue(text.contains(Phone.entry(15, line)));
      }
      Phone.press(-6);
      assertEquals(1, GameScreen.engine.state);
   }

   @Test
   public void helpLaysOutPagesAndWrapsAround() throws Exception {
      Phone.openMenuItem(3);
      assertEquals(2, GameScreen.engine.state);
      Field slots = GameState.class.getDeclaredField("textSlots");
      slots.setAccessible(true);
      String[][] pages = (String[][])slots.get(Phone.screen.frontEnd);
      // There is one laid-out page per heading and text pair of table 16, infoShorts[14] of them.
      assertEquals(GameTables.infoShorts[14], pages.length);
      for(int page = 0; page < pages.length; ++page) {
         StringBuffer joined = new StringBuffer();
         for(int row = 0; row < pages[page].length; ++row) {
            // Each row must fit a width of 148, and the page may hold no more rows than 136 /
            // fontHeight.
            assertTrue(GameTables.font.stringWidth(pages[page][row]) <= 148);
            joined.append(pages[page][row]).append('\n');
         }
         assertTrue(pages[page].length <= 136 / GameTables.fontHeight);
         // The rows joined back together equal the odd entry page*2+1 with its line breaks
         // removed, so wrapping neither drops nor repeats a character.
         assertEquals(Phone.entry(16, page * 2 + 1).replace("\n", ""), joined.toString().replace("\n", ""));
      }
      // Page 1 has more rows than its source has lines, so at least one line wrapped.
      assertTrue(pages[1].length > GameState.textTables[16][3].length);

      assertTrue(Phone.screenText().contains(Phone.entry(16, 0)));
      // Key -3 from page 0 wraps to page 2, and -4 from there wraps back to 0.
      Phone.press(-3);
      assertEquals(2, Phone.menuCursor());
      assertTrue(Phone.screenText().contains(pages[2][0]));
      Phone.press(-4);
      assertEquals(0, Phone.menuCursor());
      Phone.press(-7);
      assertEquals(1, GameScreen.engine.state);
      // Going back leaves the cursor on Help, item 3.
      assertEquals(3, Phone.menuCursor());
   }

   @Test
   public void levelSelectIgnoresLockedEntriesAndStartsAnOpenOne() throws Exception {
      Phone.openMenuItem(1);
      GameScreen2 front = Phone.screen.frontEnd;
      assertEquals(3, front.state);
      // Before any new game every entry is -1, so -6 leaves the state at 3.
      assertArrayEquals(new int[]{-1, -1, -1}, GameState.slotItems);
      Phone.press(-6);
      assertEquals(3, front.state);
      Phone.press(-1);
      // Key -1 from the first entry wraps to the last, index 2.
      assertEquals(2, front.selectedIndex);
      Phone.press(-7);
      assertEquals(1, front.state);

      newGameAndBack();
      Phone.openMenuItem(1);
      // After a new game, resetSelection gives each entry its own index.
      assertArrayEquals(new int[]{0, 1, 2}, GameState.slotItems);
      assertTrue(Phone.screenText().contains(Phone.entry(11, 2)));
      Phone.press(-2);
      Phone.press(-6);
      // Selecting entry 1 passes through state 12 before the mission module takes over in state 64
      // with mission 1.
      assertEquals(12, front.state);
      Phone.waitFor(() -> GameScreen.engine == Phone.screen.missionData);
      assertEquals(64, GameScreen.engine.state);
      assertEquals(1, Phone.screen.missionData.currentMission);
      Phone.press(-7);
      Phone.waitFor(() -> GameScreen.engine.state == 1);
   }

   @Test
   public void newGameLoadsTheGeneralsAndOpensTheMissionModule() throws Exception {
      GameState.gold = 0;
      Phone.openMenuItem(0);
      // State 11 shows while the new game loads, before the mission module takes over in state 63.
      assertEquals(11, GameScreen.engine.state);
      Phone.waitFor(() -> GameScreen.engine == Phone.screen.missionData);
      MissionData missions = Phone.screen.missionData;
      assertEquals(63, missions.state);

      Combatant leader = GameState.units[0];
      assertEquals(100, leader.hitPoints);
      assertEquals(50, leader.attack);
      assertEquals(2, leader.statPairs.length);
      assertTrue(leader.active && leader.isParty);
      // sword 10 and ring 5 on attack, leather 15 and ring 5 on defense
      assertEquals(15, leader.attackBonus);
      assertEquals(20, leader.defenseBonus);
      assertEquals(57, BattleMath.baseAttack(leader));
      assertEquals(36, BattleMath.baseDefense(leader));
      // a negative equipment id takes the base id
      assertEquals(GameState.units[1].armorBase, GameState.units[1].armorId);
      assertEquals(50, ((Unit)GameState.units[0]).levelExp);

      assertEquals(GameTables.infoShorts[0], missions.currentMission);
      assertTrue(missions.activeIds.contains(Integer.valueOf(0)) && missions.activeIds.contains(Integer.valueOf(1)));
      assertEquals(2, missions.activeIds.size());
      // Mission 1 is activated into slot 1 at level 1.
      assertEquals(1, MissionData.slots[1].missionId);
      assertEquals(1, MissionData.slots[1].level);
      String text = Phone.screenText();
      assertTrue(text.contains(Phone.entry(11, 1)));
      assertTrue(text.contains(Phone.entry(18, 1)));
      // The label reads 0 because gold was reset at the start; the text matches
      // MissionData.drawScreen.
      assertTrue(text.contains("金钱：0"));

      Phone.press(-7);
      Phone.waitFor(() -> GameScreen.engine == Phone.screen.frontEnd && GameScreen.engine.state == 1);
   }

   @Test
   public void soundTurnsOnOnceOffAndResumesAfterAPause() throws Exception {
      // the title's "yes" turned it on
      assertTrue(GameState.soundOn);
      GameState.musicId = 9;
      Phone.openMenuItem(2);
      assertEquals(5, GameScreen.engine.state);
      Phone.press(-6);
      // Choosing on while sound is already on keeps musicId at 9 and returns to the menu on item
      // 2.
      assertEquals(9, GameState.musicId);
      assertEquals(2, Phone.menuCursor());

      Phone.openMenuItem(2);
      Phone.press(-2);
      // Down then select picks off.
      Phone.press(-6);
      assertFalse(GameState.soundOn);
      Phone.openMenuItem(2);
      Phone.press(-6);
      assertTrue(GameState.soundOn);
      assertEquals(0, GameState.musicId);
      // Turning sound on again starts music 0 with a loop count of -1, which a MIDP Player treats
      // as looping without end.
      assertEquals(-1, GameState.musicLoop);

      Phone.screen.hideNotify();
      Phone.screen.showNotify();
      // After hide and show, the loading text waits for a key; any key resumes the game, sets
      // loaded and plays music 0 again.
      assertTrue(Phone.screenText().contains(GameTables.loadingText[0]));
      Phone.press(-4);
      assertTrue(Phone.screen.loaded);
      assertEquals(2, Phone.menuCursor());
      assertEquals(0, GameState.playingId);
   }
}
