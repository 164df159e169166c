/*
 * Checks that choosing the title menu's last entry, when no link is named, ends the midlet and
 * stops the canvas loop.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.fs.arpg.GameMidlet;

public class ExitTest {
   @Test
   public void lastEntryEndsTheMidletWhenNoLinkIsNamed() throws Exception {
      Emulator.toTitle(-6);
      Emulator.key(-3, 100);
      Emulator.key(-5, 0);
      // Polls for up to 5000 ms until the running MIDlet is no longer the game.
      Emulator.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet), 5000);
      assertFalse(GameData.canvas.running);
   }
}
