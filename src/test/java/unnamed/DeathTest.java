package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeathTest {
   /**
    * A wolf walks into the player, whose hp is 1, and the death offer (message box page 109, a yes/no choice) opens.
    * Losing 300 hp to wolf bites takes long: the hp is set directly, and the wolf is set in place above the player
    * with the map layer's own place() (the wolves wander to the south edge, so walking to one takes long too).
    */
   static DialogScreen dieToAWolf() throws Exception {
      Emulator.newGame();
      Player2 player = GameData.player;
      player.slot = 1;
      Unit wolf = ItemManager.getInstance().findItem("Sói xám 1");
      GameData.previousMenu.place(wolf, player.posX, player.posY - 40);
      DialogScreen box = GameData.stage.messageBox;
      Emulator.waitFor(() -> box.isActive() && box.pageIndex == 109, 15000);
      assertTrue("hp below zero: " + player.slot, player.slot < 0);
      Thread.sleep(500);
      return box;
   }

   /** After the game-over text, the right soft key leaves for the title menu. */
   static void gameOverThenTitle() throws Exception {
      GameScreen stage = GameData.stage;
      Emulator.waitFor(() -> (Boolean) Emulator.get(stage, "gameOver") && (Boolean) Emulator.get(stage, "active"), 15000);
      Emulator.hold(-7, 200);
      Emulator.waitFor(() -> Emulator.top() instanceof MenuScreen, 5000);
      assertNotSame("the dead game is dropped", stage, GameData.stage);
   }

   @Test
   public void decliningTheOfferAfterDeathEndsInGameOverAndTheTitleMenu() throws Exception {
      DialogScreen box = dieToAWolf();
      Emulator.hold(-2, 200);
      assertEquals(false, Emulator.get(box, "yesSelected"));
      Emulator.hold(-5, 200);
      gameOverThenTitle();
   }
}
