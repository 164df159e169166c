/*
 * Holds clone spawn entries read from a data stream and creates those clones around an owner unit.
 * load reads the entry count, ids and offsets and preloads each type through ItemManager;
 * spawnClones then builds one non-hostile Unit per entry at the owner's level, registers it with
 * ItemManager and adds it to one of three GameData lists.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpawnTable
{
  private int count;
  public short[] ids;
  public short[] offsetX;
  public short[] offsetY;

  public final void load(DataInputStream in)
    throws IOException
  {
    // The count is read as a signed byte, and each stored id is one more than the value in the
    // stream.
    this.count = in.readByte();

    this.ids = new short[this.count];

    this.offsetX = new short[this.count];

    this.offsetY = new short[this.count];

    for (int i = 0; i < this.count; i++) {
      this.ids[i] = (short)(in.readShort() + 1);

      ItemManager.getInstance().loadById(this.ids[i]);
      this.offsetX[i] = in.readShort();

      this.offsetY[i] = in.readShort();
    }
  }

  public final void spawnClones(Unit owner) {
    Unit clone = null;

    ItemManager manager = ItemManager.getInstance();
    int total = this.ids.length;

    for (int i = 0; i < total; i++) {
      clone = new Unit();

      clone.type = manager.loadById(this.ids[i]);

      clone.state = 2;

      // The owner's level is copied after reset() and then applied through setLevel().
      clone.reset();

      clone.level = owner.level;

      clone.setLevel();

      clone.tag = (GameData.randomRange(0, 1000000) + "Phân thân" + i);

      // offsets of -1000 or less on both axes are relative to the player instead of the owner
      if ((this.offsetX[i] > -1000) || (this.offsetY[i] > -1000))
      {
        clone.posX = (owner.posX + this.offsetX[i]);
        clone.posY = (owner.posY + this.offsetY[i]);
      }
      else
      {
        // Adding 1000 back: offsets (-1010, -1020) put the clone at (-10, -20) from the player,
        // while (-1010, -995) stays owner-relative.
        clone.posX = (GameData.player.posX + this.offsetX[i] + 1000);

        clone.posY = (GameData.player.posY + this.offsetY[i] + 1000);
      }

      clone.setHostile(false);

      clone.passive = clone.type.solid;

      manager.addItem(clone);

      // canSwim is checked before ignoresGravity, so a type with both flags goes to currentMenu
      // only.
      if (clone.type.canSwim) {
        GameData.currentMenu.add(clone);
      }
      else if (clone.type.ignoresGravity) {
        GameData.nextMenu.add(clone);
      } else
        GameData.previousMenu.add(clone);
    }
  }
}
