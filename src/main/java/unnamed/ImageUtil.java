/*
 * Static helpers for drawing to a fixed 320x240 screen and loading resources from the
 * application's jar. The block loaders read a two-byte little-endian length and then a body padded
 * to a multiple of eight bytes. They pass the body through transformBlocks and trim it back to
 * that length. loadVerifiedString also checks a 32-byte header after the body against Encoder
 * output. patchPngPalette rewrites a PNG's PLTE data in memory and recomputes its CRC, using a CRC
 * table that is built lazily and shared with crc32.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil {
    /**
     * Used only as the receiver for getClass().getResourceAsStream, so resource paths resolve
     * against this class.
     */
    private static ImageUtil loader = new ImageUtil();
    private static long[] crcTable = new long[256];
    /**
     * Zero until crcTable is filled; either CRC routine builds the table on first use.
     */
    private static int crcReady = 0;

    /**
     * Draws the whole image shifted so that source point (ox,oy) lands at (x,y), with the clip
     * exposing only the w by h window. For example, ox=16 and w=16 show the second 16-pixel
     * column. The clip is then reset to the full screen, not restored to what it was before.
     */
    public static final void drawClipped(Graphics graphics, Image image, int x, int y, int ox, int oy, int w, int h) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x - ox, y - oy, 0);
        graphics.setClip(0, 0, 320, 240);
    }

    public static void drawRgbFrame(Graphics graphics, int[] pixels, int w0, int h0, int x, int y, int w1, int h1,
            boolean flag) {
        graphics.drawRGB(pixels, w0, h0, x, y, w1, h1, flag);
    }

    /**
     * Each non-transparent pixel's low (blue) byte becomes its new alpha and its colour becomes i.
     * Any bits of i in the top byte are ORed into that alpha. For example, 0xFF808040 with
     * i=0x00FF0000 gives 0x40FF0000. Fully transparent pixels stay as they are.
     */
    public static Image recolorImage(Image image, int i) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] is = new int[width * height];
        image.getRGB(is, 0, width, 0, 0, width, height);
        int length = is.length;

        for (int k = 0; k < length; k++) {
            int alpha = is[k] >>> 24;
            int low = is[k] & 0xff;

            if (alpha != 0) {
                is[k] = 0;
                is[k] = low << 24 | i;
            }
        }

        return Image.createRGBImage(is, width, height, true);
    }

    public static final void drawImageRegion(Graphics graphics, Image image, int sx, int sy, int sw, int sh,
            int transform, int dx, int dy, int anchor) {
        // The untransformed path uses clipping instead of drawRegion and always draws top-left
        // anchored, whatever anchor says.
        if (transform == 0) {
            drawClipped(graphics, image, dx, dy, sx, sy, sw, sh);
        } else {
            graphics.drawRegion(image, sx, sy, sw, sh, transform, dx, dy, anchor);
        }
    }

    public static final void fillBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 320, 240);
    }

    public static final void drawText(Graphics graphics, char[] chars, int x, int y) {
        BitmapFont2.drawWrapped(graphics, chars, 0, 100, y, graphics.getColor(), -1, true);
    }

    /**
     * Uses the reverse transform. A missing resource or any read failure ends up as a null return.
     */
    public static byte[] loadEncrypted(String s) {
        try {
            return readSizedBlock(ImageUtil.getResource(s), true);
        } catch (Exception e) {

            return null;
        }
    }

    /**
     * Splits each 8-byte block into two big-endian ints. It XORs one into the other, with the
     * direction chosen by reverse, and then XORs each with its own fixed constant. The input
     * length has to be a multiple of 8, which readSizedBlock guarantees by padding.
     */
    private static byte[] transformBlocks(byte[] data, boolean reverse) {
        byte[] result = new byte[data.length];
        byte[] scratch = new byte[4];

        try {
            for (int pos = 0; pos < data.length; pos += 8) {
                int l = readIntBigEndian(data, pos);
                int r = readIntBigEndian(data, pos + 4);

                if (reverse) {
                    l ^= r;
                } else {
                    r ^= l;
                }

                int outLeft = l ^ 0x76f74372;
                int outRight = r ^ 0x1244fd19;

                writeIntBigEndian(outLeft, scratch);
                System.arraycopy(scratch, 0, result, pos, 4);
                writeIntBigEndian(outRight, scratch);
                System.arraycopy(scratch, 0, result, pos + 4, 4);
            }
        } catch (Exception e) {
        }

        return result;
    }

    private static void writeIntBigEndian(int value, byte[] out) {
        out[0] = (byte) (value >>> 24);
        out[1] = (byte) (value >> 16);
        out[2] = (byte) (value >> 8);
        out[3] = (byte) value;
    }

    /**
     * Masking each byte with 255 stops sign extension. For example, bytes 80 00 00 01 give
     * 0x80000001, not a negative value in the lower bits.
     */
    private static int readIntBigEndian(byte[] bs, int offset) {
        return (bs[offset] & 255) << 24 | (bs[offset + 1] & 255) << 16 | (bs[offset + 2] & 255) << 8 | bs[offset + 3]
                & 255;
    }

    /**
     * The length is stored low byte first. For example, 0C 00 gives size 12 and pad 4, so 16 bytes
     * are read as two blocks and the first 12 result bytes are returned.
     */
    private static byte[] readSizedBlock(InputStream stream, boolean reverse) throws IOException {
        int size;
        byte[] bs = new byte[size = stream.read() & 0xFF | (stream.read() & 0xFF) << 8];
        int pad;

        if ((pad = size % 8) != 0) {
            bs = new byte[size + (8 - pad)];
        }

        new DataInputStream(stream).readFully(bs);

        byte[] bs1 = transformBlocks(bs, reverse);
        byte[] bs2 = new byte[size];
        System.arraycopy(bs1, 0, bs2, 0, size);
        return bs2;
    }

    /**
     * Layout is 2 skipped bytes, a sized block under the forward transform, then a 32-byte header.
     * The header is decoded as UTF-8 and its first and last characters are swapped. It must equal
     * Encoder's encoding of the body, or null is returned.
     */
    public static String loadVerifiedString(String s) {
        try {
            InputStream stream;

            if ((stream = ImageUtil.getResource(s)) == null) {
                return null;
            } else {
                stream.skip(2L);
                byte[] data = readSizedBlock(stream, false);
                byte[] copy = data;
                InputStream input = stream;
                byte[] header = new byte[32];
                new DataInputStream(input).readFully(header);
                char[] cs;
                char c;

                c = (cs = new String(header, "UTF-8").toCharArray())[0];
                cs[0] = cs[cs.length - 1];
                cs[cs.length - 1] = c;
                if (!new String(cs).equals(Encoder.getInstance().encode(copy))) {
                    return null;
                } else {
                    return new String(data, "UTF-8");
                }
            }
        } catch (Exception e) {

            return null;
        }
    }

    /**
     * Consumes 32 bytes and applies the same swap-and-compare check as loadVerifiedString.
     */
    private static boolean verifyHeader(InputStream stream, byte[] data) throws IOException {
        byte[] header = new byte[32];
        stream.read(header);
        char[] cs;
        char c;

        c = (cs = new String(header, "UTF-8").toCharArray())[0];
        cs[0] = cs[cs.length - 1];
        cs[cs.length - 1] = c;
        return new String(cs).equals(Encoder.getInstance().encode(data));
    }

    public static byte[] readBlock(byte[] bs) throws IOException {
        ByteArrayInputStream stream = new ByteArrayInputStream(bs);

        return readSizedBlock(new DataInputStream(stream), false);
    }

    public static byte[] readBlockSkipHeader(byte[] bs) throws IOException {
        ByteArrayInputStream stream = new ByteArrayInputStream(bs);
        DataInputStream stream1;
        stream1 = new DataInputStream(stream);
        // Drops two leading bytes, matching the skip in loadVerifiedString.
        stream1.readShort();
        return readSizedBlock(stream1, false);
    }

    /**
     * Works on a copy, so the caller's array is unchanged. The first PLTE chunk's data is
     * overwritten with the first len bytes of palette, so palette must hold at least that many.
     */
    public static Image patchPngPalette(byte[] png, byte[] palette) {
        byte[] out = new byte[png.length];
        System.arraycopy(png, 0, out, 0, png.length);
        int start = 0;
        int len = 0;
        for (int k = 0; k < out.length; k++) {
            if (out[k] == 80 && out[k + 1] == 76 && out[k + 2] == 84 && out[k + 3] == 69) { // PLTE
                // Data starts after the 4 type bytes, and the big-endian length sits in the 4
                // bytes before the type.
                start = k + 4;
                len = (out[k - 4] & 0xff) << 24 | (out[k - 4 + 1] & 0xff) << 16 | (out[k - 4 + 2] & 0xff) << 8
                        | (out[k - 4 + 3] & 0xff);
                break;
            }
        }
        for (int k = start; k < start + len; k++)
            out[k] = palette[k - start];

        byte[] chunk = new byte[len + 4];
        for (int k = 0; k < len + 4; k++)
            chunk[k] = out[start - 4 + k];

        int dataLen = chunk.length;
        byte[] data = chunk;
        // Standard reflected CRC-32 table with polynomial 0xEDB88320, the CRC that PNG chunks use.
        if (crcReady == 0) {
            for (int n = 0; n < 256; n++) {
                long c = n;
                for (int j = 0; j < 8; j++) {
                    if ((int) (c & 1) != 0)
                        c = 0xEDB88320L ^ (c >> 1);
                    else
                        c = c >> 1;
                }
                crcTable[n] = c;
            }
            crcReady = 1;
        }
        long crc = 0xFFFFFFFFL;
        for (int k = 0; k < dataLen; k++)
            crc = crcTable[(int) (crc ^ data[k]) & 0xFF] ^ (crc >> 8);
        long crcFinal = crc ^ 0xFFFFFFFFL;
        int end = start + len;
        // Stores the CRC big-endian in the 4 bytes right after the chunk data, where PNG keeps a
        // chunk's CRC.
        out[end] = (byte) ((crcFinal & 0xFF000000L) >> 24);
        out[end + 1] = (byte) ((crcFinal & 0xFF0000L) >> 16);
        out[end + 2] = (byte) ((crcFinal & 0xFF00L) >> 8);
        out[end + 3] = (byte) (crcFinal & 0xFFL);

        return Image.createImage(out, 0, out.length);
    }

    /**
     * Same table and algorithm as patchPngPalette, over the first length bytes, with 0xFFFFFFFF as
     * both initial value and final XOR.
     */
    private static long crc32(byte[] data, int length) {
        if (crcReady == 0) {
            for (int n = 0; n < 256; n++) {
                long c = n;
                for (int j = 0; j < 8; j++) {
                    if ((int) (c & 1) != 0) {
                        c = 0xEDB88320L ^ (c >> 1);
                    } else {
                        c = c >> 1;
                    }
                }
                crcTable[n] = c;
            }
            crcReady = 1;
        }
        long crc = 0xFFFFFFFFL;
        for (int n = 0; n < length; n++) {
            crc = crcTable[(int) (crc ^ data[n]) & 0xFF] ^ (crc >> 8);
        }
        return crc ^ 0xFFFFFFFFL;
    }

    private static byte[] readAllBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[10240];
        // Stops only when read returns -1; reads that return zero bytes are skipped without ending
        // the loop.
        for (int count = stream.read(buffer); count >= 0; count = stream.read(buffer)) {
            if (count > 0) {
                out.write(buffer, 0, count);
            }
        }
        return out.toByteArray();
    }

    /**
     * Returns null when the resource is missing, because reading from the null stream throws and
     * is caught.
     */
    public static byte[] loadResourceBytes(String s) {
        InputStream input = null;

        try {
            InputStream resource;

            resource = input = getResource(s);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[10240];
            for (int count = input.read(buffer); count >= 0; count = input.read(buffer)) {
                if (count > 0) {
                    out.write(buffer, 0, count);
                }
            }

            byte[] result = out.toByteArray();
            resource.close();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public static DataInputStream openDataStream(String s) {
        InputStream stream = getResource(s);
        return new DataInputStream(stream);
    }

    private static InputStream getResource(String s) {
        return loader.getClass().getResourceAsStream(s);
    }

    /**
     * Counts decimal digits below 10,000,000; for example, 4096 gives 4. Any negative value takes
     * the first branch and gives 1.
     */
    public static int countDigits(int i) {
        byte b;

        if (i < 10) {
            b = 1;
        } else if (i < 100) {
            b = 2;
        } else if (i < 1000) {
            b = 3;
        } else if (i < 10000) {
            b = 4;
        } else if (i < 100000) {
            b = 5;
        } else if (i < 1000000) {
            b = 6;
        } else if (i < 10000000) {
            b = 7;
        } else {
            b = 10;
        }

        return b;
    }
}
