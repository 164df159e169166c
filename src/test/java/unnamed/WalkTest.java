package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Walking on the map. Map 1 is 384 x 288 px with a wall ring; the camera keeps the player 100 px from
 * the left and right screen edges (the view is 320 wide, so camX stops at 64); the step-on trigger on tiles
 * (22,8),(22,9) runs script to2 (map 2, player at (48,144)), the one on map 2's tiles (1,8),(1,9) runs to1
 * (map 1, player at (336,144)).
 */
public class WalkTest {
   @BeforeClass
   public static void start() throws Exception {
      Emulator.newGame();
   }

   @Test
   public void arrowsMoveThePlayerTheCameraFollowsAndTheEastTriggerChangesTheMap() throws Exception {
      Player2 player = GameData.player;
      GameScreen stage = GameData.stage;
      assertEquals(1, GameData.map.mapId);
      GameData.previousMenu.place(player, 96, 144);
      walk(-4, () -> player.posX >= 260);
      assertEquals(144, player.posY);
      assertEquals("camera keeps the player 220 px from the left of the view", player.posX - 220, stage.camX);
      walk(-4, () -> player.posX >= 300);
      assertEquals("camera stops at the map's right edge", 64, stage.camX);
      walk(-4, () -> GameData.map.mapId == 2);
      Emulator.waitFor(() -> stage.messageBox.isActive(), 3000);
      assertEquals(48, player.posX);
      assertEquals(144, player.posY);
      assertEquals(0, stage.camX);
      assertEquals("Rừng Trúc", new String((char[]) Emulator.get(stage.messageBox, "textChars")));
      assertTrue("the wolves of map 1 are gone", ItemManager.getInstance().findItem("Sói xám 1") == null);
      assertTrue(ItemManager.getInstance().findItem("Yêu tinh 1") != null);
      confirm();
      Emulator.waitFor(() -> GameData.script == null, 3000);
      walk(-3, () -> GameData.map.mapId == 1);
      Emulator.waitFor(() -> stage.messageBox.isActive(), 3000);
      assertEquals(336, player.posX);
      assertEquals(144, player.posY);
      assertEquals(64, stage.camX);
      confirm();
      Emulator.waitFor(() -> GameData.script == null, 3000);
   }

   @Test
   public void wallStopsThePlayer() throws Exception {
      Player2 player = GameData.player;
      GameData.previousMenu.place(player, 96, 144);
      // the top wall is tile row 0: walking up ends 4 px into row 1 and stays there
      walk(-1, () -> player.posY <= 20);
      Emulator.hold(-1, 600);
      assertEquals(20, player.posY);
      assertEquals(96, player.posX);
      assertEquals(0, GameData.stage.camY);
   }

   /** Holds a direction key until the condition holds (at most 15 s), then releases it. */
   static void walk(int key, BooleanSupplier until) throws InterruptedException {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
      try {
         Emulator.waitFor(until, 15000);
      } finally {
         MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
      }
      Thread.sleep(200);
   }

   /** Closes the message box once it takes keys (a 100 ms frame must see the key held). */
   static void confirm() throws InterruptedException {
      DialogScreen box = GameData.stage.messageBox;
      Emulator.waitFor(() -> (Integer) Emulator.get(box, "tickCount") > 5, 3000);
      Emulator.hold(-5, 150);
   }
}
