/*
 * Holds one shop item, filled by readFrom from a data stream and drawn from a sprite sheet that
 * all items share. getPrice returns the price read from the stream, except that some type codes
 * recompute it from static SkillEffect counters. It halves the result whenever
 * SkillEffect.forceEffect is set. The first item that carries a sprite loads the shared icon, and
 * later items reuse it whatever sheet id they name. readFrom must run before drawIcon so the
 * sprite bounds are set.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopItem {

    public short type = 0;

    public char[] title;

    public char[] description;

    public byte category = 0;

    public int level;

    private int price;

    public int tier;

    public byte[] payload;

    public int spriteX;

    public int spriteY;

    private int spriteWidth;

    private int spriteHeight;

    public static Image icon;

    public final int getPrice() {
        // The recomputed value is written back to price, so it persists for later calls on this
        // item.
        switch (type) {
            case 21:
                // Index 0, 1 and 2 give 5000, 10000 and 20000; any other index keeps the previous
                // price.
                switch (SkillEffect.tickCount) {
                    default:
                        break;

                    case 0:
                        price = 5000;
                        break;

                    case 1:
                        price = 10000;
                        break;

                    case 2:
                        price = 20000;
                        break;
                }
                break;

            case 32:
                // Grows by 100 per step; a seedCounter of 3 gives 800, or 400 when halved below.
                price = 500 + SkillEffect.seedCounter * 100;
                break;

            case 33:
                price = 500 + SkillEffect.roundIndex * 100;
                break;

            case 125:
                price = 1000 + SkillEffect.sceneId * 200;
                break;

            case 30:
                switch (SkillEffect.maxIndex) {
                    default:
                        break;

                    case 0:
                        price = 5000;
                        break;

                    case 1:
                        price = 10000;
                        break;

                    case 2:
                        price = 20000;
                        break;
                }
                break;
        }

        if (SkillEffect.forceEffect) {
            // The shift halves the price, rounding down, without changing the stored value.
            return price >> 1;
        }

        return price;
    }

    public final void readFrom(DataInputStream dis) throws IOException {
        // Fields must be read in exactly this order: type, category, title, description, level,
        // price, tier, payload, then an optional sprite block.
        type = dis.readShort();
        // kind of item: 1..4 equipment (slot category - 1), 0/7/8/9 usable or quest items
        category = dis.readByte();
        title = dis.readUTF().toCharArray();
        description = dis.readUTF().toCharArray();
        level = dis.read();
        // Masked to an unsigned 16-bit value, 0 to 65535.
        price = dis.readShort() & 0xffff;
        tier = dis.read();

        int len = dis.readShort();
        payload = new byte[len];
        dis.readFully(payload);

        // Only items flagged here carry a sheet id and sprite rectangle; the other items keep
        // sprite fields of 0.
        if (dis.readBoolean()) {
            short sheetId = dis.readShort();

            // The static icon is loaded only once, so the sheet ids read afterwards do not change
            // it.
            if (icon == null) {
                icon = ImageCache.getInstance().getImage(sheetId);
            }

            spriteX = dis.readShort();
            spriteY = dis.readShort();
            spriteWidth = dis.readShort();
            spriteHeight = dis.readShort();
        }
    }

    public final void drawIcon(Graphics g, int x, int y) {
        // Nothing is drawn until some item has loaded the shared icon.
        if (icon == null) {
            return;
        }

        // Anchor 0x14 is TOP | LEFT in MIDP Graphics terms.
        ImageUtil.drawImageRegion(g, icon, spriteX, spriteY, spriteWidth, spriteHeight,
                              0, x, y, 0x14);
    }
}
