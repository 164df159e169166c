/*
 * Opens the title menu, selects entries three and four in turn, opens each until its text has a
 * height, closes it with key -7, then checks that every line of both info texts fits 280 pixels in
 * BitmapFont2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTextsTest {
   @Test
   public void entriesThreeAndFourShowTheTwoTexts() throws Exception {
      MenuScreen menu = Emulator.toTitle(-6);
      Emulator.key(-4, 50);
      Emulator.key(-4, 50);
      for (int entry = 3; entry <= 4; entry++) {
         Emulator.key(-4, 100);
         assertEquals(entry, Emulator.get(menu, "selection"));
         // Zeroing textHeight first means the wait below sees this entry's text laid out, not the
         // previous one's.
         Emulator.set(menu, "textHeight", 0);
         Emulator.key(-5, 0);
         Emulator.waitFor(() -> (Integer) Emulator.get(menu, "textHeight") > 0, 5000);
         Emulator.key(-7, 200);
         assertFalse((Boolean) Emulator.get(menu, "active"));
      }
      assertTrue(GameData.infoText.length > 0 && GameData.infoValue.length > 0);
      // MenuScreen.drawMessage clips the texts to x 20..300: each of their lines must fit those 280 pixels.
      for (char[] text : new char[][] {GameData.infoText, GameData.infoValue}) {
         // The split treats each piece between & or | as one drawn line.
         for (String line : new String(text).split("[&|]")) {
            int width = 0;
            for (char ch : line.toCharArray()) {
               width += BitmapFont2.charWidth(ch);
            }
            assertTrue(line + ": " + width, width <= 280);
         }
      }
   }
}
