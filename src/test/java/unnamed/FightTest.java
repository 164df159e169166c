package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class FightTest {
   /**
    * Puts the monster just below the player, who faces down, and attacks with the fire key until it falls.
    * The monsters wander off, so walking to one takes long: it is set in place with the map layer's own
    * place() (a state set-up, as a direct field write would be).
    */
   static Unit attackMonster(Player2 player, String name) throws Exception {
      Unit monster = ItemManager.getInstance().findItem(name);
      Emulator.hold(-2, 100);
      GameData.previousMenu.place(monster, player.posX, player.posY + 14);
      for (int i = 0; i < 25 && monster.slot > 0; i++) {
         Emulator.hold(-5, 150);
         Thread.sleep(150);
      }
      assertTrue(name + " falls to the attacks, hp " + monster.slot, monster.slot <= 0);
      return monster;
   }

   @Test
   public void attacksKillAWolfWithDamageNumbersAndItGivesExperienceGoldAndItsDrop() throws Exception {
      Emulator.newGame();
      Player2 player = GameData.player;
      int gold = player.money;
      // The wolf drops Da sói (item 40) with a 60% chance; the test sets it to 100% so the drop always comes.
      ItemManager.getInstance().findItem("Sói xám 1").type.hitboxes[2] = 100;
      Unit wolf = attackMonster(player, "Sói xám 1");
      Object[] popups = (Object[]) Emulator.get(GameData.stage, "slotItems");
      assertTrue("a damage number was shown over the wolf", Arrays.asList(popups).contains(wolf));
      // 500 experience (stat tier 0 at level 1): 150 to level 2, 260 to level 3, 90 left.
      Emulator.waitFor(() -> player.level == 3, 5000);
      assertEquals(90, player.exp);
      Emulator.waitFor(() -> player.money == gold + 30 && player.getItemQty((short) 40) == 1, 8000);
   }
}
