/*
 * Reads one spawn entry's frame decoder, shape, loop flag, spawn id and delay from a stream, in
 * that order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpawnInfo
{

    public SpawnInfo()
    {
    }

    public final void readFrom(DataInputStream dm)
            throws IOException
    {
        frames = Decoder.read(dm);
        shape = StatusEffect.readEffect(dm);
        loop = dm.readBoolean();
        spawnId = dm.readShort();
        // Unsigned byte times 1000; a byte of 3 gives 3000.
        delay = (dm.readByte() & 0xFF) * 1000;
    }

    public Decoder frames;
    public StatusEffect shape;
    public int delay;
    public int spawnId;
    public boolean loop;
}
