/*
 * Starts the MIDlet and waits for the splash screen. Answering the sound question with -6 must
 * turn music on, put the title menu at entry 0 and create the game screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
   @Test
   public void splashThenSoundQuestionThenTitleMenuWithMusicOn() throws Exception {
      Emulator.start("com.fs.arpg.GameMidlet");
      Emulator.waitFor(() -> Emulator.top() instanceof SplashScreen, 10000);
      MenuScreen menu = Emulator.answerSoundQuestion(-6);
      assertTrue(MusicPlayer.getInstance().musicEnabled);
      assertEquals(0, Emulator.get(menu, "selection"));
      assertTrue(GameData.stage != null);
   }
}
