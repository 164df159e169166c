/*
 * STAND-IN for Level, the function prototype and compiled-chunk loader of the embedded script VM,
 * which is not in the tree. It reads no bytecode: load refuses every chunk (the hidden /drm and
 * /dcn are not shipped), so callers keep their own handling of a chunk that fails to load.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class Level {
    /** The function takes a variable number of arguments. */
    public boolean keepsArgs;
    /** Slots the function's frame needs. */
    public int frameSize;
    /** Fixed parameters. */
    public int argCount;

    /**
     * Would read a compiled chunk from in into a function whose globals are env; this stand-in
     * loads none and always throws.
     */
    public static Holder load(InputStream in, Store env) throws IOException {
        if (in == null) {
            throw new IOException("chunk not found");
        }
        throw new IOException("compiled chunks are not loaded (script VM stand-in)");
    }
}
