/*
 * hideNotify on the title screen must switch the canvas to state 2, and one fire press (-5) must
 * bring it back to 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {
   @Test
   public void hideNotifyPausesAndAKeyResumes() throws Exception {
      Emulator.toTitle(-6);
      GameData.canvas.hideNotify();
      Emulator.waitFor(() -> GameData.canvas.state == 2, 3000);
      Emulator.key(-5, 200);
      assertEquals(0, GameData.canvas.state);
   }
}
