/*
 * Saves in slot 1 at the elder and goes back to the title menu without ending the program. It then
 * loads slot 1 and requires a new player object whose state string equals the one taken just after
 * the save.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SaveLoadSameRunTest {
   /** Uses SaveLoadTest's steps: the file record store, the save at the elder, the title's load of slot 1. */
   @Test
   public void saveThenBackToTitleThenLoadInTheSameRun() throws Exception {
      // A new temporary user.home gives the file record store an empty directory, so slot 1 holds
      // only this run's save.
      File home = Files.createTempDirectory("arpg-home").toFile();
      System.setProperty("user.home", home.getPath());
      SaveLoadTest.startWithFileStore();
      SaveLoadTest.saveAtTheElder();
      Player2 before = GameData.player;
      String saved = SaveLoadTest.state();
      SaveLoadTest.press(-6);
      SaveLoadTest.press(-3);
      SaveLoadTest.press(-5);
      for (int i = 0; i < 4; i++) {
         SaveLoadTest.press(-2);
      }
      SaveLoadTest.press(53);
      SaveLoadTest.press(53);
      Emulator.waitFor(() -> Emulator.top() instanceof MenuScreen && !(Boolean) Emulator.get(Emulator.top(), "loading"), 20000);
      SaveLoadTest.loadFirstSlot();
      // A loaded game has a different Player2, so the matching state is not just the old object
      // still in memory.
      assertTrue(GameData.player != before);
      assertEquals(saved, SaveLoadTest.state());
   }
}
