package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameMenuTest {
   /** A key held long enough that the game's next frame sees it (a shorter tap can fall between two frames). */
   private static void press(int key) throws Exception {
      Emulator.hold(key, 150);
      Thread.sleep(150);
   }

   /** Closes the message box (53 once its text is shown) and backs out of the menu's pages with -7. */
   private static void closeMenu() throws Exception {
      for (int i = 0; i < 12 && (Boolean) stage("showHelp"); i++) {
         press(GameData.stage.messageBox.isActive() ? 53 : -7);
      }
      assertEquals(false, stage("showHelp"));
   }

   private static Object stage(String field) {
      return Emulator.get(GameData.stage, field);
   }

   /** One game for the class (the game keeps its state in statics); each test leaves the menu closed. */
   @BeforeClass
   public static void startGame() throws Exception {
      Emulator.newGame();
   }

   @Test
   public void leftSoftOpensTheMenuAndItsPagesOpenAndClose() throws Exception {
      press(-6);
      assertEquals(true, stage("showHelp"));
      assertEquals(0, stage("viewMode")); // status
      for (int page = 1; page <= 6; page++) {
         press(-4);
         assertEquals(page, stage("viewMode"));
      }
      press(-4);
      assertEquals(0, stage("viewMode"));
      press(-3);
      assertEquals(6, stage("viewMode")); // options
      press(-5);
      assertEquals(true, stage("redraw"));
      press(56);
      press(56);
      press(-5);
      assertEquals(3, stage("scrollPos2")); // volume
      int volume = MusicPlayer.getInstance().volumeLevel;
      press(-4);
      assertEquals(volume + 1, MusicPlayer.getInstance().volumeLevel);
      press(-7);
      assertEquals(0, stage("scrollPos2"));
      press(-7);
      assertEquals(false, stage("redraw"));
      press(-3);
      press(-3);
      assertEquals(4, stage("viewMode")); // quest log
      press(-5);
      assertEquals(true, stage("redraw"));
      press(-7);
      assertEquals(false, stage("redraw"));
      press(-4);
      press(-5); // world map
      assertEquals(true, stage("redraw"));
      press(-7);
      press(-7);
      assertEquals(false, stage("showHelp"));
   }

   @Test
   public void saveFromTheMenuAsksToBuyStorageForGoldAndRefusesWithoutIt() throws Exception {
      press(-6);
      press(-3);
      press(-5);
      press(-5); // first row: save
      assertEquals(1, stage("scrollPos2"));
      press(53);
      assertEquals(14, GameData.stage.messageBox.pageIndex);
      press(53); // yes: 20000 gold, but the new player has none
      assertFalse(ShopScreen.eventFlag);
      assertEquals(0, GameData.player.money);
      assertEquals(null, GameData.records[0]);
      // The not-enough-money question (page 8) offers a purchase; no declines it.
      assertTrue(GameData.stage.messageBox.isActive());
      assertEquals(8, GameData.stage.messageBox.pageIndex);
      press(56);
      press(53);
      closeMenu();
   }

   private static String message() {
      char[] text = (char[]) Emulator.get(GameData.stage.messageBox, "textChars");
      return text == null ? null : new String(text);
   }

   @Test
   public void skillPageRefusesLearningWithoutSkillPointsOrTheSkillBeforeIt() throws Exception {
      press(-6);
      for (int i = 0; i < 3; i++) {
         press(-4);
      }
      assertEquals(3, stage("viewMode")); // skills
      press(-5); // the tab list
      press(-5); // the first tab's skills
      assertEquals(false, stage("animating2"));
      press(53); // learn the first skill: the new player has no skill points
      assertEquals(new String(TextTable.getInstance().getText((short) 190)), message());
      Thread.sleep(500);
      press(53);
      press(-2);
      press(53); // learn the second skill: it needs the first one
      // Its hint names the skill it needs, instead of the learn question (page 9).
      assertTrue(GameData.stage.messageBox.isActive());
      assertTrue(message(), message().startsWith("Cần tập"));
      assertTrue(GameData.stage.messageBox.pageIndex != 9);
      assertEquals(false, stage("isLoaded"));
      assertEquals(0, GameData.player.turnCount);
      Thread.sleep(500);
      closeMenu();
   }
}
