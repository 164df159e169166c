package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The magic item chosen on the equipment page is the one worn (equipment slot 2, the status page's third row), and
 * key 3 casts its strike on a monster it marked (Player2.checkMonsterAggro; GameScreen.runCommand(17), role41.dat).
 */
public class MagicItemTest {
   private static void press(int key) throws Exception {
      Emulator.hold(key, 150);
      Thread.sleep(150);
   }

   @Test
   public void theChosenMagicItemIsWornAndKeyThreeStrikesAMarkedWolf() throws Exception {
      Emulator.newGame();
      Player2 player = GameData.player;
      // Ngọc bội (118) as the gold shop sells it; a charm is held too, as it was when the worn item went astray.
      player.addItemCount((short) 118, 1);
      player.addItemCount((short) 122, 1);
      press(-6);
      press(-4); // the equipment page
      press(-5);
      for (int i = 0; i < 3; i++) {
         press(-2); // down to the tab of magic items
      }
      press(-4); // its first cell: Ngọc bội
      press(-5); // the item command box
      press(-5); // equip
      SkillEffect worn = player.equipped[2];
      assertTrue(worn != null && worn.getTemplateId() == 118);
      assertSame(player.getItem((short) 118), worn);
      for (int i = 0; i < 12 && (Boolean) Emulator.get(GameData.stage, "showHelp"); i++) {
         press(-7);
      }

      // Hit down to 40% health or less, a wolf is marked; key 3 then drops the strike on it.
      Unit wolf = ItemManager.getInstance().findItem("Sói xám 1");
      Emulator.hold(-2, 100);
      GameData.previousMenu.place(wolf, player.posX, player.posY + 14);
      while (wolf.healthPercent > 40) {
         press(-5);
      }
      Emulator.waitFor(() -> wolf.engaged, 3000);
      GameData.previousMenu.place(wolf, player.posX, player.posY + 60);
      int hp = wolf.slot;
      int mp = player.mp;
      press(51);
      Emulator.waitFor(() -> wolf.slot < hp, 3000);
      assertEquals(mp - 30, player.mp);
   }
}
