/*
 * Reads a row-based table from a stream and answers lookups from it. readFrom fills a four-column
 * short table, a map from table values to byte lists, and a flat tile byte array with per-row
 * offsets. apply and evaluate read the byte lists, apply writing an actor's speed, and findIndex
 * reads the tile bytes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TileLoader extends Decoder {

    private byte[] tileData;
    private short[] offsets;
    private ArrayUtil table2;

    public final void readFrom(DataInputStream in) throws IOException {
        // A leading byte is skipped; stride, the row count, is the next unsigned byte.
        in.read();
        this.stride = in.read();
        this.packTable();
        int entries = this.stride << 2;
        this.table2 = new ArrayUtil(entries);
        this.table = new short[entries];
        this.offsets = new short[this.stride];
        byte[][] rows = new byte[this.stride][];
        short total = 0;
        for (int row = 0; row < this.stride; row++) {
            in.read();
            int offset = 0;
            for (int part = 0; part < 4; part++) {
                // code is overwritten for each part, so the last value read is the one passed to
                // loadResource.
                code = in.readShort();
                short tableValue = in.readShort();
                // Stored column by column: part p of row r lands at p * stride + r; with stride 5,
                // row 2 part 3 is index 17.
                table[offset + row] = tableValue;
                byte n;
                // The count is signed, so zero or a negative count stores no list; every stored
                // list has at least one byte.
                if ((n = in.readByte()) > 0) {
                    byte[] values = new byte[n];
                    for (int j = 0; j < n; j++) {
                        values[j] = in.readByte();
                    }
                    table2.put(tableValue, values);
                }
                offset += this.stride;
            }
            int rowLen = in.readUnsignedByte();
            rows[row] = new byte[rowLen];
            // offsets[row] is the running total, so each row's bytes start there in tileData.
            offsets[row] = total;
            for (int k = 0; k < rowLen; k++) {
                byte value = in.readByte();
                rows[row][k] = value;
                total++;
            }
        }
        // With no tile bytes both arrays are null and loadResource is not called.
        if (total == 0) {
            this.offsets = null;
            this.tileData = null;
            return;
        }
        this.tileData = new byte[total];
        short pos = 0;
        for (int row = 0; row < this.stride; row++) {
            byte[] rowData;
            System.arraycopy(rowData = rows[row], 0, this.tileData, pos, rowData.length);
            pos += rowData.length;
        }
        Engine.getInstance().loadResource(code);
    }

    public final void apply(Actor3 actor3) {
        byte[] bytes;
        // A missing list or a phase past its end gives speed 0; otherwise speed is the byte at
        // phase.
        if ((bytes = (byte[]) this.table2.get((short) actor3.lookupValue)) == null || actor3.phase >= bytes.length) {
            actor3.speed = 0;
            return;
        }
        byte a = bytes[actor3.phase];
        actor3.speed = a;
    }

    public final int evaluate(int index) {
        short lookup = lookup(index, 0);
        byte[] bytes;
        if ((bytes = (byte[]) this.table2.get(lookup)) == null) {
            return 0;
        }
        // Stored lists are never empty, so index 0 exists.
        return bytes[0];
    }

    public final int findIndex(int atX, int atY) {
        int pos = this.offsets[atX] + atY;
        // Returns 0 when the position lies past the end of the combined tile data.
        if (pos >= this.tileData.length) {
            return 0;
        }
        return tileData[pos];
    }

}
