package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuestTest {
   /** Walks with the arrow keys until the player stands within 3 px of (x, y); bounded. */
   static void walkTo(int x, int y) throws Exception {
      Player2 p = GameData.player;
      for (int i = 0; i < 80 && (Math.abs(p.posX - x) > 3 || Math.abs(p.posY - y) > 3); i++) {
         int dx = x - p.posX;
         int dy = y - p.posY;
         if (Math.abs(dx) > 3) {
            Emulator.hold(dx > 0 ? -4 : -3, Math.min(400, Math.abs(dx) * 30));
         } else {
            Emulator.hold(dy > 0 ? -2 : -1, Math.min(400, Math.abs(dy) * 30));
         }
      }
   }

   /** Walks below Sư phụ (208,112), faces him and talks with the fire key, closing each box until his script ends. */
   static void talkToTheMaster() throws Exception {
      walkTo(208, 128);
      Emulator.hold(-1, 100);
      Emulator.hold(-5, 150);
      Emulator.waitFor(() -> GameData.stage.messageBox.isActive(), 3000);
      DialogScreen box = GameData.stage.messageBox;
      for (int i = 0; i < 20; i++) {
         Thread.sleep(400);
         if (box.isActive()) {
            Emulator.hold(-5, 200);
         } else if (GameData.script == null || GameData.script.isFinished()) {
            return;
         }
      }
   }

   /**
    * Kills the named wolf with the fire key. The wolves wander to the south edge and take ten hits each, which
    * takes long: the wolf is set just below the player with the map layer's own place(), with 1 hp left.
    */
   static void killWolf(String name) throws Exception {
      Player2 p = GameData.player;
      Unit wolf = ItemManager.getInstance().findItem(name);
      Emulator.hold(-2, 100);
      wolf.slot = 1;
      GameData.previousMenu.place(wolf, p.posX, p.posY + 14);
      for (int i = 0; i < 10 && wolf.slot > 0; i++) {
         Emulator.hold(-5, 150);
         Thread.sleep(150);
      }
      assertTrue(name + " falls", wolf.slot <= 0);
   }

   /** Closes the level-up notice and goes through the skill tutorial it opens, as a player does; bounded. */
   static void leaveTheLevelUpPages() throws Exception {
      GameScreen stage = GameData.stage;
      for (int i = 0; i < 40 && (stage.messageBox.isActive() || stage.showHelp); i++) {
         if (stage.messageBox.isActive() || stage.exitRequested) {
            Emulator.hold(-5, 200);
         } else {
            Emulator.hold(-7, 200);
         }
         Thread.sleep(500);
      }
      assertFalse("left the level-up notice and the skill page", stage.messageBox.isActive() || stage.showHelp);
   }

   @Test
   public void theMasterStartsTheKillQuestThreeKillsCompleteItAndTurningItInGivesTheSword() throws Exception {
      Emulator.newGame();
      Task quest = MissionManager.getInstance().getMission((short) 0);
      assertFalse(quest.showing);
      talkToTheMaster();
      assertTrue("quest 0 accepted", quest.showing);
      for (int i = 1; i <= 3; i++) {
         assertFalse(quest.started);
         killWolf("Sói xám " + i);
         int kills = i;
         // the wolf's death script (killwolf) adds 1 to the value the kill quest counts
         Emulator.waitFor(() -> GameData.getValue("Sói xám") == kills, 5000);
         Thread.sleep(1500);
         leaveTheLevelUpPages();
      }
      talkToTheMaster();
      assertTrue("turned in", quest.built);
      Player2 p = GameData.player;
      SkillEffect weapon = p.equipped[0];
      assertTrue("the sword (item 1) is held or worn", p.getItemQty((short) 1) == 1 || weapon != null && weapon.getTemplateId() == 1);
   }
}
