package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TutorialTest {
   /** A key held long enough that the game's next frame sees it (a shorter tap can fall between two frames). */
   private static void press(int key) throws Exception {
      Emulator.hold(key, 150);
      Thread.sleep(150);
   }

   /** One game for the class (the game keeps its state in statics); each test ends back in play. */
   @BeforeClass
   public static void startGame() throws Exception {
      Emulator.newGame();
   }

   /** Runs a stone's script (map 2's game0, game1) through the game's own ScriptPlayer, as the stone's fire key does. */
   private static MiniGame playStone(String script) throws Exception {
      GameData.script = new ScriptPlayer(script);
      Emulator.waitFor(() -> Emulator.top() instanceof MiniGame, 3000);
      return (MiniGame) Emulator.top();
   }

   /** After the mini-game popped itself, the stone's script goes on to its last message; 53 closes it. */
   private static void backInPlay() throws Exception {
      Emulator.waitFor(() -> Emulator.top() == GameData.stage, 5000);
      Emulator.waitFor(() -> GameData.stage.messageBox.isActive(), 3000);
      Thread.sleep(600);
      press(53);
      Emulator.waitFor(() -> GameData.script == null && !GameData.stage.messageBox.isActive(), 3000);
   }

   /** The right soft key leaves a mini-game outside its tutorial (once its opening animation is over). */
   private static void leave(MiniGame game) throws Exception {
      for (int i = 0; i < 10 && Emulator.top() == game; i++) {
         press(-7);
         Thread.sleep(300);
      }
      backInPlay();
   }

   @Test
   public void prizeWheelTutorialShowsOnTheFirstPlayOnly() throws Exception {
      MiniGame game = playStone("game1");
      Object wheel = Emulator.get(game, "wheel");
      assertTrue((Boolean) Emulator.get(wheel, "tutorialActive"));
      for (int i = 0; i < 20 && Emulator.top() == game; i++) {
         press(53);
         Thread.sleep(300);
      }
      backInPlay();
      assertEquals(1, GameData.getValue("Học về Quay đĩa"));

      game = playStone("game1");
      wheel = Emulator.get(game, "wheel");
      assertFalse((Boolean) Emulator.get(wheel, "tutorialActive"));
      leave(game);
   }

   @Test
   public void pipePuzzleTutorialShowsOnTheFirstPlayOnly() throws Exception {
      MiniGame game = playStone("game0");
      Object puzzle = Emulator.get(game, "puzzle");
      assertTrue((Boolean) Emulator.get(puzzle, "tutorialActive"));
      DialogScreen box = (DialogScreen) Emulator.get(puzzle, "messageBox");
      for (int i = 0; i < 30 && Emulator.top() == game; i++) {
         int step = (Integer) Emulator.get(puzzle, "tutorialStep");
         int cursor = (Integer) Emulator.get(puzzle, "cursorIndex");
         // The tutorial's hints ask for cells 0, 3 and 6 in turn (down moves the cursor one row).
         press(!box.isActive() && (step == 3 && cursor != 3 || step == 4 && cursor != 6) ? -2 : 53);
      }
      backInPlay();
      assertEquals(1, GameData.getValue("Tiếp thủy Quản giáo học"));

      game = playStone("game0");
      puzzle = Emulator.get(game, "puzzle");
      assertFalse((Boolean) Emulator.get(puzzle, "tutorialActive"));
      leave(game);
   }
}
