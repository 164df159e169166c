/*
 * Holds two speed values, primary for directions 0 and 1 and secondary for directions 2 and 3, and
 * applies them to actors. readFrom skips one byte and, if the following boolean is set, reads both
 * speeds. It then reads four sections of code/value pairs into the inherited table, packs the
 * table, and loads the resource named by the last code read. onEnter adds to both speeds, and
 * onExit overwrites both.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class PlainDecoder extends Decoder {
   private int primary;
   private int secondary;

   public final void onEnter(int value) {
      this.primary += value;
      this.secondary += value;
   }

   public final void onExit(int value) {
      this.primary = value;
      this.secondary = value;
   }

   public final void readFrom(DataInputStream input) throws IOException {
      input.read();
      if (input.readBoolean()) {
         // The byte cast sign-extends, so a read of 0xFF gives -1.
         this.primary = (byte)input.read();
         this.secondary = (byte)input.read();
      }

      int slot = 0;

      for(int section = 0; section < 4; ++section) {
         this.stride = (short)input.read();
         if (this.table == null) {
            // The table is sized only once, at four times the first section's stride. slot keeps
            // counting across sections, so the entries of all four sections are stored one after
            // another.
            this.table = new short[this.stride << 2];
         }

         for(int entry = 0; entry < this.stride; ++entry) {
            // code is overwritten on every entry, so only the last code read reaches loadResource.
            this.code = input.readShort();
            this.table[slot] = input.readShort();
            ++slot;
         }
      }

      this.packTable();
      Engine.getInstance().loadResource(this.code);
   }

   public final void apply(Actor3 subject) {
      // When both speeds are 0 the speed is 0 in every direction. For directions outside 0 to 3,
      // apply leaves the speed unchanged, while evaluate returns 0.
      if (this.primary == 0 && this.secondary == 0) {
         subject.speed = 0;
      } else {
         switch(subject.direction) {
            case 0:
            case 1:
               subject.speed = this.primary;
               break;
            case 2:
            case 3:
               subject.speed = this.secondary;
            default:
         }
      }
   }

   public final int evaluate(int direction) {
      if (this.primary == 0 && this.secondary == 0) {
         return 0;
      } else {
         switch(direction) {
            case 0:
            case 1:
               return this.primary;
            case 2:
            case 3:
               return this.secondary;
            default:
               return 0;
         }
      }
   }
}
