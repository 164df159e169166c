package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A monster killed right before a map change waits to come back (ItemManager.timedItems); the shipped to2 and to1
 * return the waiting monsters to the live ones (op 57) before they remove the map's monsters by name (op 80), so it
 * never comes back on the other map, and the map's own script puts it back on the way back.
 */
public class MapChangeMonstersTest {
   @Test
   public void aMonsterKilledBeforeAMapChangeStaysOnItsOwnMap() throws Exception {
      Emulator.newGame();
      // The skill tutorial that the first level up starts is taken as seen, so that the player walks on.
      GameData.setValue("Học về Kỹ năng", 1);
      killAndCross("Sói xám 1", 340, -4, 2);
      WalkTest.confirm();
      Emulator.waitFor(() -> GameData.script == null, 3000);

      killAndCross("Yêu tinh 1", 48, -3, 1);
      Unit wolf = ItemManager.getInstance().findItem("Sói xám 1");
      assertTrue("the wolf is back on map 1, alive", wolf != null && wolf.slot > 0);
   }

   /** Kills the monster, walks at once from (x, 144) through the trigger to the map, and checks that it stayed behind. */
   private static void killAndCross(String name, int x, int key, int mapId) throws Exception {
      ItemManager items = ItemManager.getInstance();
      FightTest.attackMonster(GameData.player, name);
      Emulator.waitFor(() -> items.timedCount == 1, 5000);
      GameData.previousMenu.place(GameData.player, x, 144);
      WalkTest.walk(key, () -> GameData.map.mapId == mapId);
      Emulator.waitFor(() -> GameData.stage.messageBox.isActive(), 3000);
      assertEquals(name + " doesn't wait to come back on map " + mapId, 0, items.timedCount);
      assertNull(items.findItem(name));
   }
}
