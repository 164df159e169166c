package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** After game over the title's New game must create a fresh player (the old one is dropped on the way back). */
public class DeathNewGameTest {
   @Test
   public void afterGameOverNewGameFromTheTitleStartsAFreshPlayer() throws Exception {
      DeathTest.dieToAWolf();
      Emulator.hold(-2, 200);
      Emulator.hold(-5, 200);
      DeathTest.gameOverThenTitle();
      Thread.sleep(1000);
      Emulator.hold(-5, 150);
      Emulator.waitFor(() -> Emulator.top() == GameData.stage && GameData.player != null
            && GameData.stage.screenState != 1, 30000);
      Player2 p = GameData.player;
      assertEquals("full hp", p.extra, p.slot);
      assertEquals(1, p.level);
   }
}
