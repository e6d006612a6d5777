/*
 * Starts one new game for the whole class and opens the store for several missions through the
 * mission module's left soft key. It checks the offer text, the result screen after each send, the
 * per-mission counters and the rewards. All tests share one emulator and the static GameState.
 * Without PaidSms registered, a send goes to the game's own connection and fails. Each test leaves
 * the store closed and restores anything it swapped, so the next test starts from the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class StoreTest {

   @BeforeClass
   public static void startNewGame() throws Exception {
      // Runs once per class: menu item 0 starts the game, and the mission module becomes the
      // engine.
      Phone.startAtMenu();
      Phone.openMenuItem(0);
      Phone.waitFor(() -> GameScreen.engine == Phone.screen.missionData);
   }

   // the mission module's left soft key opens the store for its current mission
   private static void openStore(int mission) throws Exception {
      Phone.screen.missionData.start((short)mission, (short)0);
      Phone.press(-6);
      assertTrue(GameState.storeOpen);
      assertEquals(mission, GameState.mission);
      assertEquals(0, GameState.screen);
   }

   private static String text() throws Exception {
      // Removes line breaks so that a phrase wrapped over two lines still matches.
      return Phone.screenText().replace("\n", "");
   }

   private static void sendAndWaitFor(int keyCode, int screen) throws Exception {
      Phone.press(keyCode);
      // press only waits for the key to be taken, and the send result appears later, so the screen
      // is polled.
      Phone.waitFor(() -> GameState.screen == screen);
   }

   @Test
   public void unpaidSendFailsAndReturnsToTheGame() throws Exception {
      openStore(1);
      // Mission 1 needs two messages.
      assertEquals(2, GameTables.remaining[1]);
      String offer = text();
      assertTrue(offer.contains(GameState.missionNames[1]) && offer.contains("确定") && offer.contains("返回"));

      sendAndWaitFor(-6, 3);
      assertFalse(GameState.paid);
      assertTrue(text().contains("短信发送失败"));
      Phone.waitFor(() -> !GameState.storeOpen);
      // Once the store closes, nothing has been counted for mission 1 and the game shows entry 1
      // of table 11.
      assertEquals(1, GameScreen.engine.menuId);
      assertEquals(0, GameTables.counts[1]);
      assertEquals(63, GameScreen.engine.state);
      assertTrue(text().contains(Phone.entry(11, 1).replace("\n", "")));
   }

   @Test
   public void paidPurchaseOfTwoMessagesGivesItsReward() throws Exception {
      PaidSms sms = new PaidSms().register();
      try {
         int items = GameState.items;
         openStore(2);
         // After the first of two messages, the count rises to 1 and the reward is held back.
         sendAndWaitFor(-6, 2);
         assertEquals(1, GameTables.counts[2]);
         assertEquals(1, GameTables.remaining[2]);
         assertTrue(text().contains("已成功发送1条，还需发送1条。"));
         assertEquals(items, GameState.items);

         // The last message moves to screen 4, adds 3 items and resets the count to 0.
         sendAndWaitFor(-6, 4);
         assertEquals(items + 3, GameState.items);
         assertEquals(0, GameTables.counts[2]);
         assertEquals(2, sms.sent.size());
         PaidSms.Text message = (PaidSms.Text)sms.sent.elementAt(1);
         assertEquals(GameScreen.smsAddress, message.getAddress());
         assertEquals(GameScreen.smsCommand, message.getPayloadText());

         // On screen 4, the left key leaves the store for menu 76.
         Phone.press(-6);
         assertFalse(GameState.storeOpen);
         assertEquals(76, GameScreen.engine.menuId);
      } finally {
         sms.unregister();
      }
   }

   @Test
   public void unpaidDialogPaysOnOrLeaves() throws Exception {
      PaidSms sms = new PaidSms().register();
      try {
         int equips = GameState.equips;
         openStore(4);
         sendAndWaitFor(-6, 2);
         Phone.press(-7);
         // On screen 2, the right key opens the unpaid dialog, screen 5.
         assertEquals(5, GameState.screen);
         assertTrue(text().contains("你还未完成付费"));
         // right: on to the next message, which is the last
         sendAndWaitFor(-7, 4);
         assertEquals(equips + 2, GameState.equips);
         Phone.press(-7);
         assertFalse(GameState.storeOpen);

         openStore(4);
         sendAndWaitFor(-6, 2);
         Phone.press(-7);
         // left: out of the store, the purchase unfinished
         Phone.press(-6);
         assertFalse(GameState.storeOpen);
         // Leaving keeps the count of the one message sent, and the earlier reward stays
         // unchanged.
         assertEquals(1, GameTables.counts[4]);
         assertEquals(equips + 2, GameState.equips);
      } finally {
         sms.unregister();
      }
   }

   @Test
   public void skillOfferShowsItsLockedTextUntilBought() throws Exception {
      openStore(9);
      // Before it is bought, the skill offer shows the text of entry 32, and its right key returns
      // to menu 20.
      assertTrue(text().contains(GameState.missionNames[32]));
      Phone.press(-7);
      assertFalse(GameState.storeOpen);
      assertEquals(20, GameScreen.engine.menuId);

      PaidSms sms = new PaidSms().register();
      try {
         openStore(9);
         sendAndWaitFor(-6, 2);
         sendAndWaitFor(-6, 4);
         assertTrue(GameTables.unlocked[1]);
         Phone.press(-6);
      } finally {
         sms.unregister();
      }
      openStore(9);
      // Once unlocked[1] is set, the offer shows the mission's own name.
      assertTrue(text().contains(GameState.missionNames[9]));
      Phone.press(-7);
   }

   @Test
   public void offerThatFillsOnePageHasOnePage() throws Exception {
      // every full-width character is charWidth wide, so a line of the 294 px box holds perLine
      int perLine = 294 / GameTables.charWidth;
      // For example, with a charWidth of 12, perLine is 24 and perPage is (240 - 12 - 32) / 13 - 1
      // = 14, so the offer fills exactly one page.
      int perPage = (240 - GameTables.charWidth - 32) / (GameTables.charWidth + 1) - 1;
      char[] offer = new char[perLine * perPage];
      Arrays.fill(offer, '字');
      String name = GameState.missionNames[3];
      // The finally block restores the name, because later tests read missionNames.
      GameState.missionNames[3] = new String(offer);
      try {
         openStore(3);
         String shown = text();
         // Read before the right key closes the store.
         int pages = GameState.pageCount;
         Phone.press(-7);
         assertFalse(GameState.storeOpen);
         // A page marker such as "<1/" would mean more than one page.
         assertFalse(shown.contains("<1/"));
         assertEquals(1, pages);
      } finally {
         GameState.missionNames[3] = name;
      }
   }
}
