package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The chest Rương gỗ at (240,176) on map 1 (script op 32, type role6.dat; its solid box is 232..248 x
 * 164..176). Fire while facing it runs its idle script chest1: 3 Hồi Huyết Đan (item 2) and the named value
 * "Rương gỗ đã mở" the first time, then op 82 shows it opened (state 7), and it is not examined again. The tests share
 * one game, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChestTest {
   private static final short POTION = 2;

   @BeforeClass
   public static void start() throws Exception {
      Emulator.newGame();
   }

   @Test
   public void fireFacingTheChestRunsItsScriptAndGivesThreePotions() throws Exception {
      Player2 player = GameData.player;
      GameScreen stage = GameData.stage;
      // from the start the player walks down to the chest's row, then right until the chest stops him
      walk(-2, () -> player.posY >= 168);
      walk(-4, () -> player.posX >= 220);
      Emulator.hold(-4, 1000);
      assertEquals("the chest is solid", 230, player.posX);
      int potions = player.getItemQty(POTION);
      Emulator.hold(-5, 150);
      waitText("Nhận được:  3 Hồi Huyết Đan&Hồi 200 tánh mạng.");
      Actor2 chest = ItemManager.getInstance().texts[0];
      assertEquals("Rương gỗ", chest.tag);
      assertSame(chest, stage.currentProfile);
      assertTrue("the examine script runs", stage.isLoading && GameData.script != null);
      confirm();
      waitText("Vật phẩm đã để vào ô vật phẩm ");
      confirm();
      Emulator.waitFor(() -> GameData.script == null && !stage.isLoading, 3000);
      assertNull(stage.currentProfile);
      assertEquals(potions + 3, player.getItemQty(POTION));
      assertEquals(1, GameData.getValue("Rương gỗ đã mở"));
   }

   @Test
   public void theChestShowsOpenedAndIsNotExaminedAgain() throws Exception {
      Player2 player = GameData.player;
      faceChest();
      if (GameData.getValue("Rương gỗ đã mở") == 0) {
         Emulator.hold(-5, 150);
         waitText("Nhận được:  3 Hồi Huyết Đan&Hồi 200 tánh mạng.");
         confirm();
         waitText("Vật phẩm đã để vào ô vật phẩm ");
         confirm();
         Emulator.waitFor(() -> GameData.script == null, 3000);
      }
      // Op 82 (1) set the opened state 7, drawn with the sheet's group 1.
      Actor2 chest = ItemManager.getInstance().findText("Rương gỗ");
      assertEquals(7, chest.state);
      assertEquals(1, chest.lookupValue);
      int potions = player.getItemQty(POTION);
      Emulator.hold(-5, 150);
      Thread.sleep(300);
      assertNull(GameData.script);
      assertFalse(GameData.stage.messageBox.isActive());
      assertEquals(potions, player.getItemQty(POTION));
   }

   @Test
   public void theOpenedChestStaysOpenedAfterLeavingTheMapAndComingBack() throws Exception {
      for (String trigger : new String[] {"to2", "to1"}) {
         GameData.script = new ScriptPlayer(trigger);
         Emulator.waitFor(() -> GameData.stage.messageBox.isActive(), 5000);
         confirm();
         Emulator.waitFor(() -> GameData.script == null, 3000);
      }
      assertEquals(1, GameData.map.mapId);
      assertEquals(7, ItemManager.getInstance().findText("Rương gỗ").state);
   }

   @Test
   public void fireOpensNothingWhenThePlayerFacesAway() throws Exception {
      Player2 player = GameData.player;
      faceChest();
      walk(-3, () -> player.direction == 2);
      Emulator.hold(-5, 150);
      Thread.sleep(300);
      assertNull(GameData.script);
      assertFalse(GameData.stage.isLoading);
      assertFalse(GameData.stage.messageBox.isActive());
   }

   /** Puts the player left of the chest on its row and walks right until the chest stops him. */
   private static void faceChest() throws InterruptedException {
      Player2 player = GameData.player;
      GameData.previousMenu.place(player, 210, 168);
      walk(-4, () -> player.posX >= 220);
      Emulator.hold(-4, 600);
      int stoppedAt = player.posX;
      Emulator.hold(-4, 300);
      assertEquals("the chest stops the player", stoppedAt, player.posX);
      assertTrue(stoppedAt < 240);
   }

   private static void walk(int key, java.util.function.BooleanSupplier until) throws InterruptedException {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
      try {
         Emulator.waitFor(until, 15000);
      } finally {
         MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
      }
      Thread.sleep(200);
   }

   private static void waitText(String text) throws InterruptedException {
      DialogScreen box = GameData.stage.messageBox;
      Emulator.waitFor(() -> {
         char[] shown = (char[]) Emulator.get(box, "textChars");
         return box.isActive() && shown != null && text.equals(new String(shown))
               && !(Boolean) Emulator.get(box, "animating");
      }, 3000);
   }

   private static void confirm() throws InterruptedException {
      DialogScreen box = GameData.stage.messageBox;
      Emulator.waitFor(() -> (Integer) Emulator.get(box, "tickCount") > 5, 3000);
      Emulator.hold(-5, 150);
   }
}
