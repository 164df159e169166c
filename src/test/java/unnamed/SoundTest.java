/*
 * Answering the sound question with the right soft key (-7) leaves music off at volume 0. On the
 * title menu's third entry (selection 2), right raises the volume to 1 and turns music on, and
 * left lowers it to 0 and turns it off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {
   @Test
   public void rightSoftTurnsMusicOffAndTheVolumePageTurnsItBackOn() throws Exception {
      MenuScreen menu = Emulator.toTitle(-7);
      MusicPlayer music = MusicPlayer.getInstance();
      assertFalse(music.musicEnabled);
      assertEquals(0, music.volumeLevel);
      Emulator.key(-4, 100);
      Emulator.key(-4, 100);
      assertEquals(2, Emulator.get(menu, "selection"));
      Emulator.key(-5, 100);
      Emulator.key(-4, 100);
      assertEquals(1, music.volumeLevel);
      assertTrue(music.musicEnabled);
      Emulator.key(-3, 100);
      assertEquals(0, music.volumeLevel);
      assertFalse(music.musicEnabled);
   }
}
