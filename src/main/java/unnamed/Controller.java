/*
 * Tracks key presses as a bit mask. keyToBit maps MIDP key codes to bit positions: digits 0 to 9
 * go to bits 0 to 9, star to 15, pound to 16, and the negative device codes to bits 10 to 14, 17
 * and 18. press sets a bit, release clears it, isPressed tests one, and clearAll drops them all.
 */
package unnamed;

public final class Controller {
   public int bits;
   private long pressedAt;
   private long releasedAt;

   /**
    * Codes without a mapping return -1, and press and release ignore those codes.
    */
   private static int keyToBit(int keyCode) {
      switch(keyCode) {
         case -7:
            return 18;
         case -6:
            return 17;
         case -5:
            return 14;
         case -4:
            return 12;
         case -3:
            return 10;
         case -2:
            return 13;
         case -1:
            return 11;
         case 35:
            return 16;
         case 42:
            return 15;
         case 48:
            return 0;
         case 49:
            return 1;
         case 50:
            return 2;
         case 51:
            return 3;
         case 52:
            return 4;
         case 53:
            return 5;
         case 54:
            return 6;
         case 55:
            return 7;
         case 56:
            return 8;
         case 57:
            return 9;
         default:
            return -1;
      }
   }

   public final void press(int keyCode) {
      int bit;
      if ((bit = keyToBit(keyCode)) < 0) {
         return;
      } else {
         // All bits are cleared before the new one is set, so only the most recent press stays
         // recorded and the check that follows never finds the bit already set.
         this.bits = 0;
         if ((this.bits & 1 << bit) != 0) {
            return;
         } else {
            this.bits |= 1 << bit;
            System.currentTimeMillis();
         }
      }
   }

   public final void release(int keyCode) {
      int bit;
      if ((bit = keyToBit(keyCode)) < 0) {
         return;
      } else {
         this.bits &= ~(1 << bit);
         System.currentTimeMillis();
      }
   }

   /**
    * action is a bit position as returned by keyToBit. For example, key '5' (code 53) maps to bit
    * 5.
    */
   public final boolean isPressed(int action) {
      return (this.bits & 1 << action) != 0;
   }

   public final void clearAll() {
      this.bits = 0;
   }
}
