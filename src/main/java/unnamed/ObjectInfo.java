/*
 * Holds one projectile type's settings, read from a resource by name. Arrow uses its flags,
 * timeout, hitbox and frame decoders.
 */
package unnamed;

import java.io.DataInputStream;

public final class ObjectInfo
{

    public final boolean hasFlag()
    {
        // Bit 1 is the flag Arrow.draw also tests to draw its selection line.
        if((flags & 1) == 1)
            return true;
        return false;
    }

    public final void load(String s)
    {
        try
        {
            DataInputStream dm = ItemManager.getInstance().openStream(s);
            id = ItemManager.parseRoleId(s);
            // A leading short is read and discarded.
            dm.readShort();
            visible = dm.readBoolean();
            solid = dm.readBoolean();
            locked = dm.readBoolean();
            flipped = dm.readBoolean();
            blocking = dm.readBoolean();
            width = dm.readShort();
            int hp = dm.readShort() & 0xFFFF;
            flags = dm.readShort();
            // The unsigned value is divided by 100 to give the timeout Arrow compares against play
            // ticks; 2500 gives 25.
            cost = hp / 100;
            hitbox = StatusEffect.readEffect(dm);
            frames = Decoder.read(dm);
            altFrames = Decoder.read(dm);
            dm.close();
        }
        catch (Exception e)
        {
        }
    }
    public int id;
    public boolean visible;
    public int cost;
    public int width;
    public boolean solid;
    public boolean blocking;
    public boolean locked;
    public boolean flipped;
    public Decoder frames;
    public Decoder altFrames;
    public StatusEffect hitbox;
    public int flags;
}
