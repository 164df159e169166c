/*
 * In a new game, the right soft key (-7) opens the shop screen's menu. Each purchase offer row is
 * chosen and its confirmation answered, and no unlock flag may be set by any of them. The gold
 * must be unchanged afterwards, and -7 closes the menu again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PremiumMenuTest {
   /**
    * True when any of the shop's purchase or unlock flags, or SkillEffect.bypassEnergy, is set, so
    * a single set flag fails that row's check.
    */
   private static boolean anyPaid() {
      return ShopScreen.boughtFlagA || ShopScreen.boughtFlagB || ShopScreen.boughtFlagC || ShopScreen.featureUnlocked
            || ShopScreen.bonusUnlocked || ShopScreen.extraUnlocked || ShopScreen.specialUnlocked
            || ShopScreen.modeUnlocked || ShopScreen.packBought || ShopScreen.eventFlag || SkillEffect.bypassEnergy;
   }

   @Test
   public void rightSoftOpensThePremiumMenuAndEveryPurchaseOfferAnswersUnpaidAndUnlocksNothing() throws Exception {
      Emulator.newGame();
      ShopScreen premium = GameData.shop;
      int gold = GameData.player.money;
      Emulator.hold(-7, 150);
      assertTrue("the premium menu is open", premium.isBusy());
      // rows 1 to 8 are the purchase offers (row 0 is the gold shop, row 9 the prize wheel)
      for (int row = 1; row <= 8; row++) {
         // One press down (-2) moves the cursor one row, so after it the cursor must equal the
         // loop's row number.
         Emulator.hold(-2, 150);
         assertEquals(row, Emulator.get(premium, "menuCursor"));
         Emulator.hold(-5, 150);
         // The flags are only read once the confirmation is open and the shop has stopped waiting.
         Emulator.waitFor(() -> (Boolean) Emulator.get(premium, "confirmOpen") && !premium.waiting, 5000);
         assertFalse("row " + row + " unlocked nothing", anyPaid());
         Emulator.hold(-5, 150);
         assertFalse((Boolean) Emulator.get(premium, "confirmOpen"));
      }
      assertEquals(gold, GameData.player.money);
      Emulator.hold(-7, 150);
      assertFalse("the right soft key closes the menu", premium.isBusy());
   }
}
