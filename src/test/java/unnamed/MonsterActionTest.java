package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A monster's AI action ends when its animation has played (ScriptReader.isComplete), so the next one runs: a wolf
 * that is not hit walks up to the player, and an imp on map 2 turns toward the player (action 18) and fires (op 11) a shot that hits.
 */
public class MonsterActionTest {
   @Test
   public void aWolfComesAtThePlayerAndAnImpTurnsToThePlayerAndShoots() throws Exception {
      Emulator.newGame();
      Player2 player = GameData.menuState;
      Unit wolf = ItemManager.getInstance().findItem("Sói xám 1");
      GameData.previousMenu.place(player, wolf.posX - 64, wolf.posY);
      int start = wolf.posX;
      Emulator.waitFor(() -> wolf.posX <= start - 32, 5000);

      GameData.screen = new ScriptPlayer("to2");
      Emulator.waitFor(() -> GameData.soundPlayer.mapId == 2 && GameData.stage.messageBox.isActive(), 10000);
      Thread.sleep(500);
      Emulator.key(53, 300);
      Unit imp = ItemManager.getInstance().findItem("Yêu tinh 1");
      GameData.previousMenu.place(player, imp.posX - 60, imp.posY);
      int hp = player.slot;
      ItemManager items = ItemManager.getInstance();
      Emulator.waitFor(() -> items.tempCount > 0, 10000);
      Arrow shot = items.tempItems[0];
      assertEquals("the shot flies left, at the player", 2, shot.direction);
      Emulator.waitFor(() -> player.slot < hp, 3000);
   }
}
