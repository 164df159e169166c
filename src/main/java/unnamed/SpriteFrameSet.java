/*
 * Reads a list of sprite ids with x/y offsets, then spawns one Arrow per entry at a unit's
 * position. read stores each id plus one and preloads its ItemManager record. spawnSprites builds
 * each arrow with that record and the source's direction, and places it at the unit's position
 * shifted by the offset. It then scales the arrow's counter and registers the arrow with
 * ItemManager as temporary.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteFrameSet {
   public short[] xs;
   public short[] ys;
   public short[] spriteIds;
   private int count;

   public final void read(DataInputStream input) throws IOException {
      // The count comes from a signed byte.
      this.count = input.readByte();
      this.spriteIds = new short[this.count];
      this.xs = new short[this.count];
      this.ys = new short[this.count];

      for(int i = 0; i < this.count; ++i) {
         // The stored id is the value read plus one, so a 0 in the stream becomes id 1.
         this.spriteIds[i] = (short)(input.readShort() + 1);
         ItemManager.getInstance().loadRecord(this.spriteIds[i]);
         this.xs[i] = input.readShort();
         this.ys[i] = input.readShort();
      }

   }

   public final void spawnSprites(Unit source) {
      // Before read has run, spriteIds is null and nothing is spawned.
      if (this.spriteIds != null) {
         ItemManager itemManager = ItemManager.getInstance();
         int count = this.spriteIds.length;

         for(int i = 0; i < count; ++i) {
            Arrow arrow;
            (arrow = new Arrow()).startTick = GameCanvas.playTicks;
            arrow.setInfo(itemManager.loadRecord(this.spriteIds[i]));
            arrow.setDirection(source.direction);
            arrow.moveTo(source);
            // Offsets are added to the arrow's position as it stands after moveTo.
            GameData.currentMenu.place(arrow, arrow.posX + this.xs[i], arrow.posY + this.ys[i]);
            // Example: counter 10 and width 50 give 2*10*50/100 = 10. Integer division
            // truncates.
            arrow.counter = 2 * source.counter * arrow.info.width / 100;
            arrow.faceTarget();
            itemManager.addTemp(arrow);
         }
      }

   }
}
