package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The revive offer of the death job: its own class, as each class gets a fresh game in its own JVM. */
public class DeathReviveTest {
   @Test
   public void acceptingTheReviveOfferAnswersUnpaidAndEndsInGameOverAndTheTitleMenu() throws Exception {
      DialogScreen box = DeathTest.dieToAWolf();
      assertEquals(true, Emulator.get(box, "yesSelected"));
      Emulator.hold(-5, 200);
      // The revive offer is premium screen 3; the billing stand-in answers it unpaid, so no revive.
      Emulator.waitFor(() -> GameData.shop.screenType == 3, 3000);
      DeathTest.gameOverThenTitle();
      assertFalse(ShopScreen.boughtFlagA || ShopScreen.boughtFlagB || ShopScreen.boughtFlagC);
   }
}
