/*
 * Loads a sprite animation description from a stream and draws it. The stream holds three sections
 * in order: image regions, frames with boxes and cell lists, and groups whose parts name frames by
 * id. Each variable-length list is flattened into one array plus per-item start and count arrays.
 * draw resolves a group and part index to a frame id, walks that frame's cells and copies each
 * region from the actor's image or images; getBaseBox, getBoxA and getBoxB go through the same
 * lookup to return the frame's boxes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet {

    public short count;

    /**
     * One byte per part, stored flat at the same index as partIds.
     */
    public byte[] partImages;

    /**
     * Frame id for each part of each group; group g's parts start at groupStart[g].
     */
    private short[] partIds;

    /**
     * Parts per group, stored as a byte, so counts above 127 wrap negative.
     */
    private byte[] partCounts;

    public short[] groupStart;

    /**
     * Four shorts per cell: region, mode, dx, dy; frame i's cells start at cellStart[i] * 4.
     */
    private short[] cells;

    /**
     * Cells per frame, stored as a byte.
     */
    private byte[] cellCounts;

    private short[] cellStart;

    /**
     * One bit per frame, set when that frame has box A; maskB does the same for box B.
     */
    private int[] maskA;

    private int[] maskB;

    /**
     * Four signed bytes per frame at frame * 4, only meaningful where the maskA bit is set.
     */
    private byte[] boxesA;

    private byte[] boxesB;

    /**
     * Every frame has a base box, at frame * 4.
     */
    private byte[] baseBoxes;

    /**
     * x and y per region; regionSize holds width and height, read back with & 0xFF so they range
     * from 0 to 255.
     */
    public short[] regionPos;

    public byte[] regionSize;

    public SpriteSheet(DataInputStream in) {
        // The reads must run in stream order; any exception is swallowed, leaving the arrays not
        // yet read null, and close is skipped.
        try {
            this.readRegions(in);
            this.readFrames(in);
            this.readParts(in);
            in.close();
        } catch (Exception ignored) { 
        }
    }

    public final int regionCount() {
        // Two size bytes per region, so this equals the number of regions read.
        return this.regionSize.length >> 1;
    }

    public final int getRegionY(int index) {
        return this.regionPos[(index << 1) + 1];
    }

    // Single-pass variant of readRegions, readFrames and readParts that also closes the stream.
    private void readAllData(DataInputStream in) throws IOException {
        short regionTotal = in.readShort();
        int regionLen = regionTotal << 1;
        this.regionPos = new short[regionLen];
        this.regionSize = new byte[regionLen];
        for (int r = 0; r < regionTotal; r++) {
            int k = r << 1;
            this.regionPos[k] = in.readShort();
            this.regionPos[k + 1] = in.readShort();
            this.regionSize[k] = (byte) in.readShort();
            this.regionSize[k + 1] = (byte) in.readShort();
        }
        short cellCount = in.readShort();
        this.cellCounts = new byte[cellCount];
        this.cellStart = new short[cellCount];
        int words = (cellCount >> 5) + 1;
        this.maskA = new int[words];
        this.maskB = new int[words];
        this.boxesA = new byte[cellCount << 2];
        this.boxesB = new byte[cellCount << 2];
        this.baseBoxes = new byte[cellCount << 2];
        int cellWords = 0;
        short[][] cellData = new short[cellCount][];
        short cellBase = 0;
        for (int i = 0; i < cellCount; i++) {
            int off4 = i << 2;
            readBox(in, this.baseBoxes, off4);
            boolean hasA;
            if (hasA = in.readBoolean()) {
                setBit(this.maskA, i);
            }
            if (hasA) {
                readBox(in, this.boxesA, off4);
            }
            boolean hasB;
            if (hasB = in.readBoolean()) {
                setBit(this.maskB, i);
            }
            if (hasB) {
                readBox(in, this.boxesB, off4);
            }
            short cellParts = in.readShort();
            this.cellCounts[i] = (byte) cellParts;
            this.cellStart[i] = cellBase;
            cellBase += cellParts;
            short[] cellEntries = new short[cellParts << 2];
            cellData[i] = cellEntries;
            cellWords += cellParts << 2;
            for (int j = 0; j < cellParts; j++) {
                int e = j << 2;
                cellEntries[e] = in.readShort();
                cellEntries[e + 1] = (short) in.readByte();
                cellEntries[e + 2] = in.readShort();
                cellEntries[e + 3] = in.readShort();
            }
        }
        this.cells = new short[cellWords];
        int cellIdx = 0;
        for (int i = 0; i < cellCount; i++) {
            int length = cellData[i].length;
            for (int j = 0; j < length; j++) {
                this.cells[cellIdx] = cellData[i][j];
                cellIdx++;
            }
        }
        short frameCount = in.readShort();
        this.partCounts = new byte[frameCount];
        this.groupStart = new short[frameCount];
        short groupBase = 0;
        short[][][] frameParts = new short[frameCount][][];
        for (int g = 0; g < frameCount; g++) {
            in.readUTF();
            short partN = in.readShort();
            this.partCounts[g] = (byte) partN;
            this.groupStart[g] = groupBase;
            groupBase += partN;
            frameParts[g] = new short[partN][2];
            for (int p = 0; p < partN; p++) {
                frameParts[g][p][0] = (short) in.readByte();
                frameParts[g][p][1] = in.readShort();
            }
        }
        this.partIds = new short[groupBase];
        this.partImages = new byte[groupBase];
        for (int g = 0; g < frameCount; g++) {
            short s2 = (short) this.partCounts[g];
            short s3 = this.groupStart[g];
            for (int p = 0; p < s2; p++) {
                this.partImages[s3 + p] = (byte) frameParts[g][p][0];
                this.partIds[s3 + p] = frameParts[g][p][1];
            }
        }
        in.close();
    }


    private void readRegions(DataInputStream in) throws IOException {
        // Each region is four shorts: x, y, width, height; sizes are narrowed to bytes.
        short regionTotal = in.readShort();
        int regionLen = regionTotal << 1;
        this.regionPos = new short[regionLen];
        this.regionSize = new byte[regionLen];
        for (int r = 0; r < regionTotal; r++) {
            int k = r << 1;
            this.regionPos[k] = in.readShort();
            this.regionPos[k + 1] = in.readShort();
            this.regionSize[k] = (byte) in.readShort();
            this.regionSize[k + 1] = (byte) in.readShort();
        }
    }

    private void readFrames(DataInputStream in) throws IOException {
        // Per frame: base box, a flag and box A, a flag and box B, then a cell count and cells of
        // short region, byte mode, short dx, short dy.
        short cellCount = in.readShort();
        this.cellCounts = new byte[cellCount];
        this.cellStart = new short[cellCount];
        // One bit per frame in 32-bit words plus one: 31 frames use 1 word, 32 or 40 frames use 2.
        int words = (cellCount >> 5) + 1;
        this.maskA = new int[words];
        this.maskB = new int[words];
        this.boxesA = new byte[cellCount << 2];
        this.boxesB = new byte[cellCount << 2];
        this.baseBoxes = new byte[cellCount << 2];
        int cellWords = 0;
        short[][] cellData = new short[cellCount][];
        short cellBase = 0;
        for (int i = 0; i < cellCount; i++) {
            int off4 = i << 2;
            readBox(in, this.baseBoxes, off4);
            boolean hasA;
            if (hasA = in.readBoolean()) {
                setBit(this.maskA, i);
            }
            if (hasA) {
                readBox(in, this.boxesA, off4);
            }
            boolean hasB;
            if (hasB = in.readBoolean()) {
                setBit(this.maskB, i);
            }
            if (hasB) {
                readBox(in, this.boxesB, off4);
            }

            short cellParts = in.readShort();
            this.cellCounts[i] = (byte) cellParts;
            // cellStart counts cells, not shorts. Example: frames with 3 and 5 cells get starts 0
            // and 3, and the second frame's data begins at cells[12].
            this.cellStart[i] = cellBase;
            cellBase += cellParts;
            short[] cellEntries = new short[cellParts << 2];
            cellData[i] = cellEntries;
            cellWords += cellParts << 2;
            for (int j = 0; j < cellParts; j++) {
                int e = j << 2;
                cellEntries[e] = in.readShort();
                cellEntries[e + 1] = (short) in.readByte();
                cellEntries[e + 2] = in.readShort();
                cellEntries[e + 3] = in.readShort();
            }
        }
        // Per-frame arrays are copied back to back in frame order, matching cellStart.
        this.cells = new short[cellWords];
        int cellIdx = 0;
        for (int i = 0; i < cellCount; i++) {
            int length = cellData[i].length;
            for (int j = 0; j < length; j++) {
                this.cells[cellIdx] = cellData[i][j];
                cellIdx++;
            }
        }
    }
    
    /**
     * Per group: a UTF string that is read and dropped, a part count, then per part a byte for
     * partImages and a short frame id for partIds.
     */
    private void readParts(DataInputStream in) throws IOException {
        short groupCount = in.readShort();
        this.partCounts = new byte[groupCount];
        this.groupStart = new short[groupCount];
        short groupBase = 0;
        short[][][] frameParts = new short[groupCount][][];
        for (int g = 0; g < groupCount; g++) {
            in.readUTF();
            short partN = in.readShort();
            this.partCounts[g] = (byte) partN;
            // Example: groups with 3 and 2 parts get starts 0 and 3, so part 1 of group 1 sits at
            // flat index 4.
            this.groupStart[g] = groupBase;
            groupBase += partN;
            frameParts[g] = new short[partN][2];
            for (int p = 0; p < partN; p++) {
                frameParts[g][p][0] = (short) in.readByte();
                frameParts[g][p][1] = in.readShort();
            }
        }
        this.partIds = new short[groupBase];
        this.partImages = new byte[groupBase];
        for (int g = 0; g < groupCount; g++) {
            short s1 = (short) this.partCounts[g];
            short s2 = this.groupStart[g];
            for (int p = 0; p < s1; p++) {
                this.partImages[s2 + p] = (byte) frameParts[g][p][0];
                this.partIds[s2 + p] = frameParts[g][p][1];
            }
        }
    }

    /**
     * Four shorts narrowed to signed bytes, kept in read order at index i.
     */
    private static void readBox(DataInputStream in, byte[] bs, int i) throws IOException {
        bs[i] = (byte) in.readShort();
        bs[i + 1] = (byte) in.readShort();
        bs[i + 2] = (byte) in.readShort();
        bs[i + 3] = (byte) in.readShort();
    }

    private static boolean testBit(int[] bits, int index) {
        // Example: index 37 reads word 1, bit 5.
        if ((bits[index >> 5] >> (index & 31) & 1) != 0) {
            return true;
        }
        return false;
    }

    private static void setBit(int[] bits, int index) {
        bits[index >> 5] |= 1 << (index & 31);
    }

    public final int getPartCount(int frameGroup) {
        // Group ids at or past the count return 0 instead of throwing; negative ids still throw.
        if (frameGroup >= this.partCounts.length) {
            return 0;
        }
        return this.partCounts[frameGroup];
    }

    public final int getPartImage(int frameGroup, int partIndex) {
        // No range check on either index.
        short start = this.groupStart[frameGroup];
        return this.partImages[start + partIndex];
    }

    public final void draw(Graphics graphics, int frameGroup, int partIndex,
                           int x, int y, Actor actor) {
        // Each cell of the resolved frame is drawn at x + dx, y + dy.
        int partId = this.getPartId(frameGroup, partIndex);
        int cell = this.cellStart[partId] << 2;
        byte cellCount = this.cellCounts[partId];
        for (int c = 0; c < cellCount; c++) {
            Actor actor2 = actor;
            int y2 = y;
            int x2 = x;
            int cellIdx = cell;
            Graphics graphics1 = graphics;
            short region = this.cells[cellIdx];
            short mode = this.cells[cellIdx + 1];
            short dx = this.cells[cellIdx + 2];
            short dy = this.cells[cellIdx + 3];
            // An offset of 255 marks a hidden cell.
            if (dx != 255 && dy != 255) {
                // mode chooses the size argument: 36 for 1 and 6, 24 for 2 and 5, 40 for 3 and 7,
                // and 20 for 4 or any other value including 0; mode is also passed on unchanged.
                int size = 20;
                switch (mode) {
                    case 1 -> size = 36;
                    case 2 -> size = 24;
                    case 3 -> size = 40;
                    case 4 -> size = 20;
                    case 5 -> size = 24;
                    case 6 -> size = 36;
                    case 7 -> size = 40;
                }
                int regionOffset = region << 1;
                // With singleImage the region coordinates address actor.image directly.
                if (actor2.singleImage) {
                    ImageUtil.drawImageRegion(graphics1, actor2.image, this.regionPos[regionOffset], this.regionPos[regionOffset + 1],
                            this.regionSize[regionOffset] & 0xFF, this.regionSize[regionOffset + 1] & 0xFF,
                            mode, x2 + dx, y2 + dy, size);
                } else {
                    // Otherwise imageOffsets[region] keeps an image index in its low 16 bits and a
                    // y shift in its upper bits, subtracted from the region's y. Example: (64 <<
                    // 16) | 2 with region y 100 draws from images[2] at y 36.
                    int imageIndex = actor2.imageOffsets[region] & 0xFFFF;
                    int imageY = this.regionPos[regionOffset + 1] - (actor2.imageOffsets[region] >> 16);
                    ImageUtil.drawImageRegion(graphics1, actor2.images[imageIndex], this.regionPos[regionOffset], imageY,
                            this.regionSize[regionOffset] & 0xFF, this.regionSize[regionOffset + 1] & 0xFF,
                            mode, x2 + dx, y2 + dy, size);
                }
            }
            // Advances to the next cell, four shorts on.
            cell += 4;
        }
    }
    private int getPartId(int frameGroup, int partIndex) {
        short start = this.groupStart[frameGroup];
        return this.partIds[start + partIndex];
    }

    /**
     * Draws one cell; cell is an index in shorts, a frame's cellStart times 4 plus 4 per cell.
     * Hiding, size and image choice match draw.
     */
    private void drawPart(Graphics graphics, int cell, int x, int y, Actor actor) {
        short region = this.cells[cell];
        short mode = this.cells[cell + 1];
        short dx = this.cells[cell + 2];
        short dy = this.cells[cell + 3];
        if (dx == 255 || dy == 255) {
            return;
        }
        int size = 20;
        switch (mode) {
            case 1 -> size = 36;
            case 2 -> size = 24;
            case 3 -> size = 40;
            case 4 -> size = 20;
            case 5 -> size = 24;
            case 6 -> size = 36;
            case 7 -> size = 40;
        }
        int regionOffset = region << 1;
        if (actor.singleImage) {
            ImageUtil.drawImageRegion(graphics, actor.image, this.regionPos[regionOffset], this.regionPos[regionOffset + 1],
            this.regionSize[regionOffset] & 0xFF, this.regionSize[regionOffset + 1] & 0xFF,
                    mode, x + dx, y + dy, size);
        } else {
            int imageIndex = actor.imageOffsets[region] & 0xFFFF;
            int imageY = this.regionPos[regionOffset + 1] - (actor.imageOffsets[region] >> 16);
            ImageUtil.drawImageRegion(graphics, actor.images[imageIndex], this.regionPos[regionOffset], imageY,
            this.regionSize[regionOffset] & 0xFF, this.regionSize[regionOffset + 1] & 0xFF,
                    mode, x + dx, y + dy, size);
        }
    }

    /**
     * Fills and returns the caller's rect, so one Rect can be reused.
     */
    public final Rect getBaseBox(int frameGroup, int partIndex, Rect rect) {
        int partId = this.getPartId(frameGroup, partIndex);
        fillBox(this.baseBoxes, partId, rect);
        return rect;
    }

    public final Rect getBoxB(int frameGroup, int partIndex, Rect rect) {
        int partId = this.getPartId(frameGroup, partIndex);

        // A frame without box B gets a cleared rect rather than stale values; getBoxA applies the
        // same rule with maskA.
        if (!testBit(this.maskB, partId)) {
            rect.clear();
            return rect;
        }

        fillBox(this.boxesB, partId, rect);
        return rect;
    }
    public final Rect getBoxA(int frameGroup, int partIndex, Rect rect) {
        int partId = this.getPartId(frameGroup, partIndex);

        if (!testBit(this.maskA, partId)) {
            rect.clear();
            return rect;
        }

        fillBox(this.boxesA, partId, rect);
        return rect;
    }

    private static void fillBox(byte[] bs, int index, Rect rect) {
        int offset = index << 2;
        // Box bytes are used signed, unlike region sizes, so coordinates range from -128 to 127.
        rect.set(bs[offset], bs[offset + 1], bs[offset + 2], bs[offset + 3]);
    }
}
