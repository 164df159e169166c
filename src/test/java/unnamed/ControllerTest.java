/*
 * Checks Controller's mapping of key codes to bits: a press replaces all held bits with its own,
 * an unknown code changes nothing, and a release clears only its own bit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ControllerTest {
   @Test
   public void eachKeyCodeSetsItsBit() {
      // Paired by position: digits 48..57 give bits 0..9, then -3, -1, -4, -2, -5 give 10..14.
      int[] codes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -3, -1, -4, -2, -5, 42, 35, -6, -7};
      int[] bits = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
      Controller c = new Controller();
      for (int i = 0; i < codes.length; i++) {
         c.press(codes[i]);
         // Exact equality shows each press dropped the previous key's bit.
         assertEquals("key " + codes[i], 1 << bits[i], c.bits);
         assertTrue(c.isPressed(bits[i]));
      }
   }

   @Test
   public void unknownKeyIsIgnored() {
      Controller c = new Controller();
      c.press(-5);
      c.press(65);
      c.release(65);
      assertEquals(1 << 14, c.bits);
   }

   @Test
   public void pressClearsOtherKeysAndReleaseClearsItsOwn() {
      Controller c = new Controller();
      c.press(-1);
      c.press(-2);
      assertFalse(c.isPressed(11));
      assertTrue(c.isPressed(13));
      // Releasing -1, which is no longer held, leaves bit 13 set.
      c.release(-1);
      assertTrue(c.isPressed(13));
      c.release(-2);
      assertEquals(0, c.bits);
   }
}
