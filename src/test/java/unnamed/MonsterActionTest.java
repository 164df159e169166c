package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A monster's AI action ends when its animation has played (ScriptReader.isComplete), so the next one runs: a wolf
 * that is not hit walks up to the player, and an imp on map 2 turns toward the player (action 18) and fires (op 11) a shot that hits.
 */
public class MonsterActionTest {
   @Test
   public void aWolfComesAtThePlayerAndAnImpTurnsToThePlayerAndShoots() throws Exception {
      Emulator.newGame();
      Player2 player = GameData.player;
      Unit wolf = ItemManager.getInstance().findItem("Sói xám 1");
      GameData.previousMenu.place(player, wolf.posX - 64, wolf.posY);
      int start = wolf.posX;
      Emulator.waitFor(() -> wolf.posX <= start - 32, 5000);

      GameData.script = new ScriptPlayer("to2");
      Emulator.waitFor(() -> GameData.map.mapId == 2 && GameData.stage.messageBox.isActive(), 10000);
      WalkTest.confirm();
      Unit imp = ItemManager.getInstance().findItem("Yêu tinh 1");
      GameData.previousMenu.place(player, imp.posX - 60, imp.posY);
      // The other imp, moved out of its 160 px range, doesn't shoot: a new shot is this imp's.
      GameData.previousMenu.place(ItemManager.getInstance().findItem("Yêu tinh 2"), imp.posX + 100, imp.posY - 170);
      // The player doesn't dodge (Player2's evasion roll), so that a shot that reaches him always hurts.
      player.evasion = -50;
      int hp = player.slot;
      // The shots already flying, or fired within the frame of the placement, may be aimed at his place before it.
      int tick = GameCanvas.tickCount;
      Emulator.waitFor(() -> GameCanvas.tickCount >= tick + 2, 3000);
      ItemManager items = ItemManager.getInstance();
      List<Arrow> earlier = Arrays.asList(Arrays.copyOf(items.tempItems, items.tempCount));
      Arrow[] shot = new Arrow[1];
      Emulator.waitFor(() -> {
         for (int i = 0; i < items.tempCount && shot[0] == null; i++) {
            shot[0] = earlier.contains(items.tempItems[i]) ? null : items.tempItems[i];
         }
         return shot[0] != null;
      }, 10000);
      assertEquals("the shot flies left, at the player", 2, shot[0].direction);
      Emulator.waitFor(() -> player.slot < hp, 3000);
   }
}
