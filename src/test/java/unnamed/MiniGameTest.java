package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MiniGameTest {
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

   /**
    * Runs a stone's script (map 2's stones game0..game2) through the game's own ScriptPlayer, as the stone's
    * fire key does; op 86 must push the mini-game's layer on the stack.
    */
   private static MiniGame playStone(String script) throws Exception {
      GameScreen stage = GameData.stage;
      GameData.script = new ScriptPlayer(script);
      Emulator.waitFor(() -> Emulator.top() instanceof MiniGame, 3000);
      MiniGame game = (MiniGame) Emulator.top();
      assertSame(game, ScreenManager.current);
      assertSame(stage, layerBelowTop());
      return game;
   }

   private static Widget layerBelowTop() {
      Widget[] layers = (Widget[]) getStatic(GameCanvas.class, "layers");
      return layers[GameCanvas.layerCount - 2];
   }

   private static Object getStatic(Class<?> c, String field) {
      try {
         java.lang.reflect.Field f = c.getDeclaredField(field);
         f.setAccessible(true);
         return f.get(null);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   /** After the mini-game popped itself, the stone's script goes on to its last message; 53 closes it. */
   private static void backInPlay() throws Exception {
      Emulator.waitFor(() -> Emulator.top() == GameData.stage, 5000);
      Emulator.waitFor(() -> GameData.stage.messageBox.isActive(), 3000);
      Thread.sleep(600);
      press(53);
      Emulator.waitFor(() -> GameData.script == null && !GameData.stage.messageBox.isActive(), 3000);
   }

   @Test
   public void pipePuzzleFollowsItsTutorialToTheSolutionAndCloses() throws Exception {
      MiniGame game = playStone("game0");
      Object puzzle = Emulator.get(game, "puzzle");
      Object box = Emulator.get(puzzle, "messageBox");
      for (int i = 0; i < 30 && Emulator.top() == game; i++) {
         int step = (Integer) Emulator.get(puzzle, "tutorialStep");
         int cursor = (Integer) Emulator.get(puzzle, "cursorIndex");
         if (((DialogScreen) box).isActive() || (Boolean) Emulator.get(puzzle, "introPlaying")) {
            press(53);
         } else if (step == 3 && cursor != 3 || step == 4 && cursor != 6) {
            press(-2);
         } else {
            press(53);
         }
      }
      backInPlay();
      assertEquals(1, GameData.getValue("Qua cửa trò chơi"));
   }

   @Test
   public void prizeWheelFromItsStoneSpinsAndCloses() throws Exception {
      MiniGame game = playStone("game1");
      Object wheel = Emulator.get(game, "wheel");
      boolean spun = false;
      for (int i = 0; i < 20 && Emulator.top() == game; i++) {
         press(53);
         Thread.sleep(300);
         spun |= (Boolean) Emulator.get(wheel, "spinning");
      }
      assertTrue(spun);
      backInPlay();
   }

   @Test
   public void shooterMovesWithTheArrowsAndItsSurvivalStageEndsAtFifteenKills() throws Exception {
      MiniGame game = playStone("game2");
      Object fight = Emulator.get(game, "fight");
      int x = (Integer) Emulator.get(fight, "playerX");
      Emulator.hold(-3, 300);
      assertTrue((Integer) Emulator.get(fight, "playerX") < x);
      assertEquals(0, GameData.getValue("Qua cửa trò chơi"));
      // Downing fifteen enemies takes minutes of play: the kill count is set to fifteen, and the stage
      // must then end by itself on its next frame.
      Emulator.set(fight, "deathCount", 15);
      backInPlay();
      assertEquals(1, GameData.getValue("Qua cửa trò chơi"));
   }

   @Test
   public void premiumMenuLastRowOpensThePrizeWheelWhichClosesBackToPlay() throws Exception {
      press(-7);
      press(-1); // from the first row up to the last
      press(53);
      Emulator.waitFor(() -> Emulator.top() instanceof MiniGame, 3000);
      MiniGame game = (MiniGame) Emulator.top();
      assertSame(game, ScreenManager.current);
      assertTrue(Emulator.get(game, "wheel") != null);
      Object wheel = Emulator.get(game, "wheel");
      for (int i = 0; i < 20 && Emulator.top() == game; i++) {
         boolean talking = (Boolean) Emulator.get(wheel, "tutorialActive") || ((DialogScreen) Emulator.get(wheel, "messageBox")).isActive();
         press(talking ? 53 : -7);
         Thread.sleep(300);
      }
      Emulator.waitFor(() -> Emulator.top() == GameData.stage, 3000);
   }

   @Test
   public void aPaidWheelPricesItsSpinsFromTheSavedCountAlsoAfterItsFreeSpins() throws Exception {
      GameData.setValue("Học về Quay đĩa", 1);
      GameData.setValue("Còn thừa số lần ", 2); // one free spin of three left
      GameData.setValue("Số lần quay đĩa", 5); // five paid spins before
      GameData.player.money = 10000;
      press(-7);
      press(-1); // the premium menu's last row: a paid session
      press(53);
      Emulator.waitFor(() -> Emulator.top() instanceof MiniGame, 3000);
      MiniGame game = (MiniGame) Emulator.top();
      Object wheel = Emulator.get(game, "wheel");
      // the free spin, then the first paid one
      for (int i = 0; i < 40 && GameData.getValue("Số lần quay đĩa") == 5; i++) {
         press(53);
      }
      int paid = GameData.getValue("Số lần quay đĩa");
      for (int i = 0; i < 20 && Emulator.top() == game; i++) {
         boolean busy = (Boolean) Emulator.get(wheel, "spinning") || ((DialogScreen) Emulator.get(wheel, "messageBox")).isActive();
         press(busy ? 53 : -7);
      }
      Emulator.waitFor(() -> Emulator.top() == GameData.stage, 3000);
      assertEquals("the paid spin is the sixth", 6, paid);
   }
}
