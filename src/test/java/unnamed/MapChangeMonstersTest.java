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
      Player2 player = GameData.menuState;
      ItemManager items = ItemManager.getInstance();
      // The skill tutorial that the first level up starts is taken as seen, so that the player walks on.
      GameData.setValue("Học về Kỹ năng", 1);
      FightTest.attackMonster(player, "Sói xám 1");
      Emulator.waitFor(() -> items.timedCount == 1, 5000);
      GameData.previousMenu.place(player, 340, 144);
      WalkTest.walk(-4, () -> GameData.soundPlayer.mapId == 2);
      Emulator.waitFor(() -> GameData.stage.messageBox.isActive(), 3000);
      assertEquals("no wolf waits to come back on map 2", 0, items.timedCount);
      assertNull(items.findItem("Sói xám 1"));
      WalkTest.confirm();
      Emulator.waitFor(() -> GameData.screen == null, 3000);

      FightTest.attackMonster(player, "Yêu tinh 1");
      Emulator.waitFor(() -> items.timedCount == 1, 5000);
      GameData.previousMenu.place(player, 48, 144);
      WalkTest.walk(-3, () -> GameData.soundPlayer.mapId == 1);
      Emulator.waitFor(() -> GameData.stage.messageBox.isActive(), 3000);
      assertEquals("no imp waits to come back on map 1", 0, items.timedCount);
      assertNull(items.findItem("Yêu tinh 1"));
      Unit wolf = items.findItem("Sói xám 1");
      assertTrue("the wolf is back on map 1, alive", wolf != null && wolf.slot > 0);
   }
}
