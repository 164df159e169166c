package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The stone chest gives the charm Phù lôi, worn at once, and its tutorial runs: the equipment page, the battle
 * scene (s9teach and its foe), key 9 casts the ultimate (role15.dat, id 15), and once the foe is beaten the last
 * steps give three Thần Lực Phù; the dialogs then have their listener back and the chest's script ends.
 */
public class UltimateTutorialTest {
   private static void press(int key) throws Exception {
      Emulator.hold(key, 150);
      Thread.sleep(150);
   }

   private static void pressUntil(int key, java.util.function.BooleanSupplier done) throws Exception {
      for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
         Thread.sleep(300);
         press(key);
      }
      assertTrue(done.getAsBoolean());
   }

   @Test
   public void keyNineCastsTheUltimateAndTheTutorialEndsWithTheDialogsWorking() throws Exception {
      Emulator.newGame();
      GameScreen stage = GameData.stage;
      Player2 player = GameData.player;
      // The skill lesson is taken as done, so the level-up that the foe gives opens no tutorial of its own.
      GameData.setValue("Học về Kỹ năng", 3);
      // The chest's object script, run as the fire key runs it (the chest stands on map 2).
      ScriptPlayer chest = new ScriptPlayer("chest2");
      GameData.script = chest;
      pressUntil(53, () -> stage.introStep == 11);
      assertEquals(122, player.equipped[3].getTemplateId());
      pressUntil(53, () -> stage.introStep == 2);
      assertEquals(100, player.energy);
      Thread.sleep(500);
      press(57);
      Emulator.waitFor(() -> stage.introStep == 3, 5000);
      pressUntil(53, () -> stage.introStep == 4);

      Unit foe = ItemManager.getInstance().findItem("Sói đầu đàn");
      Emulator.hold(-2, 100);
      GameData.previousMenu.place(foe, player.posX, player.posY + 14);
      for (int i = 0; i < 40 && foe.slot > 0; i++) {
         press(-5);
      }
      Emulator.waitFor(() -> stage.introStep == 5, 5000);
      pressUntil(53, () -> stage.introStep == 7);
      assertEquals(3, player.getItemQty((short) 127));
      assertSame(stage, stage.messageBox.listener);
      for (int i = 0; i < 12 && (Boolean) Emulator.get(stage, "showHelp"); i++) {
         press(stage.messageBox.isActive() ? 53 : -7);
      }
      Emulator.waitFor(() -> chest.isFinished(), 5000);

      // Another chest's script runs through its message box to its end.
      int potions = player.getItemQty((short) 2);
      ScriptPlayer chest1 = new ScriptPlayer("chest1");
      GameData.script = chest1;
      pressUntil(53, () -> chest1.isFinished());
      assertEquals(potions + 3, player.getItemQty((short) 2));
   }
}
