/*
 * Starts a new game, holds the right arrow (-4) for 600 ms, and checks that the player moved right
 * while his row stayed the same.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
   @Test
   public void newGameShowsTheMapAndTheArrowsMoveThePlayer() throws Exception {
      Emulator.newGame();
      Player2 player = GameData.player;
      int x = player.posX;
      int y = player.posY;
      Emulator.hold(-4, 600);
      assertTrue("moved right from " + x, player.posX > x);
      assertEquals(y, player.posY);
   }
}
