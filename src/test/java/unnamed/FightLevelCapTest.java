package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The level cap of the fight job (Player2.levelUp): its own class, as each class gets a fresh game in its own JVM. */
public class FightLevelCapTest {
   @Test
   public void atTheLevelCapAKillOffersTheUnlockWhichAnswersUnpaidAndTheLevelStays() throws Exception {
      Emulator.newGame();
      Player2 player = GameData.player;
      // Reaching level 40 by fighting takes long: the level is set directly.
      player.level = 40;
      player.exp = player.expToNext - 1;
      FightTest.attackMonster(player, "Sói xám 1");
      DialogScreen box = GameData.stage.messageBox;
      Emulator.waitFor(() -> box.pageIndex == 13 && box.isActive(), 5000);
      assertEquals(40, player.level);
      Thread.sleep(500);
      Emulator.hold(-5, 200);
      // The offer (premium screen 11) is sent and answered unpaid: a notice, and nothing unlocked.
      Emulator.waitFor(() -> GameData.shop.isBusy() && !GameData.shop.waiting, 5000);
      assertEquals(11, GameData.shop.screenType);
      assertFalse(ShopScreen.boughtFlagC);
      assertEquals(40, player.level);
   }
}
