package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The pipe puzzle stone Đá Xếp Hình at (112,80) on map 2 (script game0): its rewards (op 100) drop when the game
 * is won and are discarded otherwise; after three plays it offers them for 10000 gold (ScriptPlayer.askToPay).
 */
public class StoneOfferTest {
   private static final short POTION = 2;

   private static void press(int key) throws Exception {
      Emulator.hold(key, 150);
      Thread.sleep(150);
   }

   private static String text() {
      DialogScreen box = GameData.stage.messageBox;
      char[] shown = (char[]) Emulator.get(box, "textChars");
      return box.isActive() && shown != null ? new String(shown) : "";
   }

   /** Waits for a message box that starts with the text, then closes it (53). */
   private static void answer(String start, int key) throws Exception {
      Emulator.waitFor(() -> text().startsWith(start), 8000);
      Thread.sleep(600);
      press(key);
   }

   /** Fire while facing the stone from below runs its script. */
   private static void examineStone() throws Exception {
      GameData.previousMenu.place(GameData.player, 112, 100);
      Emulator.hold(-1, 600);
      press(-5);
   }

   private static MiniGame game() throws Exception {
      Emulator.waitFor(() -> Emulator.top() instanceof MiniGame, 5000);
      return (MiniGame) Emulator.top();
   }

   private static void leave(MiniGame game) throws Exception {
      for (int i = 0; i < 10 && Emulator.top() == game; i++) {
         press(-7);
         Thread.sleep(300);
      }
   }

   private static void backInPlay() throws Exception {
      Emulator.waitFor(() -> GameData.script == null && !GameData.stage.messageBox.isActive(), 5000);
   }

   @Test
   public void rewardsDropForAWinAndAfterThreePlaysTheyAreOfferedForGold() throws Exception {
      Emulator.newGame();
      Player2 player = GameData.player;
      GameData.script = new ScriptPlayer("to2");
      answer("Rừng Trúc", 53);
      backInPlay();

      // A won game (the puzzle's first play follows its tutorial to the solution) drops the stone's rewards:
      // two Hồi Huyết Đan and 2000 gold.
      int potions = player.getItemQty(POTION);
      examineStone();
      MiniGame first = game();
      Object puzzle = Emulator.get(first, "puzzle");
      DialogScreen box = (DialogScreen) Emulator.get(puzzle, "messageBox");
      for (int i = 0; i < 30 && Emulator.top() == first; i++) {
         int step = (Integer) Emulator.get(puzzle, "tutorialStep");
         int cursor = (Integer) Emulator.get(puzzle, "cursorIndex");
         // The tutorial's hints ask for cells 0, 3 and 6 in turn (down moves the cursor one row).
         press(!box.isActive() && (step == 3 && cursor != 3 || step == 4 && cursor != 6) ? -2 : 53);
      }
      Emulator.waitFor(() -> player.getItemQty(POTION) == potions + 2 && player.money == 2000, 10000);
      answer("Chúc mừng", 53);
      backInPlay();

      // Two lost games; after the third play the offer lists the rewards, and no declines it.
      examineStone();
      leave(game());
      answer("Chưa qua", 53);
      backInPlay();
      examineStone();
      leave(game());
      Emulator.waitFor(() -> text().startsWith("Bạn đã sử dụng hết số lần miễn phí, cần trả 10000"), 8000);
      assertTrue(text(), text().contains("Hồi Huyết Đan*2") && text().contains("Tiền*2000"));
      Thread.sleep(600);
      press(-2); // no
      press(53);
      answer("Rất tiếc", 53);
      answer("Chưa qua", 53);
      backInPlay();

      // The next visit offers at once; yes with too little gold is refused.
      examineStone();
      answer("Bạn đã sử dụng hết", 53);
      answer("Không đủ tiền, không mua được", 53);
      answer("Chưa qua", 53);
      backInPlay();

      // With enough gold, yes takes 10000 and the rewards drop.
      player.money = 12000;
      examineStone();
      answer("Bạn đã sử dụng hết", 53);
      Emulator.waitFor(() -> player.getItemQty(POTION) == potions + 4 && player.money == 4000, 10000);
      answer("Chúc mừng", 53);
      backInPlay();
      assertEquals(4000, player.money);
   }
}
