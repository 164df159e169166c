/*
 * Loads the images of an actor's animation from a stream-described list of image ids and optional
 * palette paths, then attaches them to an Actor. read fills the fields from a DataInputStream.
 * apply later turns those fields into loaded images. With several images, apply stacks the frame
 * images vertically by height and maps each sprite sheet region's Y coordinate to the image that
 * holds it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class FrameData {
    public final void apply(Actor targetActor) {
        // return if already loaded
        if (targetActor.loaded) {
            return;
        }

        // Any exception is swallowed, so loaded stays false and the actor may keep only the fields
        // set before the failure.
        try {
            // use single image?
            if (singleImage) {
                // set animation image
                targetActor.singleImage = true;
                targetActor.image = loadImage(imageIndex, imagePath);
                return;
            }

            // init
            int imageCount = imageIds.length;
            targetActor.singleImage = false;
            Image[] frameImages = new Image[imageCount];
            int[] frameTops = new int[imageCount];
            // Running sum of heights, so frameTops[i] is the bottom edge of image i; heights 32
            // and 16 give [32, 48].
            int frameTop = 0;

            // create frame images
            for (int imageIndex = 0; imageIndex < imageCount; imageIndex++) {

                // create frame image
                frameImages[imageIndex] = loadImage(imageIds[imageIndex], imagePaths[imageIndex]);

                // create frame top desc
                frameTop += frameImages[imageIndex].getHeight();
                frameTops[imageIndex] = frameTop;
            }
            targetActor.images = frameImages;

            SpriteSheet sp = targetActor.spriteSheet;
            // fills actors regions
            int[] regions = new int[sp.regionCount()];
            for (int regionIndex = 0; regionIndex < regions.length; regionIndex++) {
                // get image index and set
                int imageIndex = searchIndex(frameTops, 0, imageCount - 1, sp.getRegionY(regionIndex));
                regions[regionIndex] = imageIndex;
                
                if (imageIndex > 0) {
                    // Packs the image's top offset into the high 16 bits, keeping the index in the
                    // low bits; y = 40 gives 1 | 32 << 16.
                    regions[regionIndex] |= frameTops[imageIndex-1] << 0x10;
                }
            }
            targetActor.imageOffsets = regions;

            targetActor.loaded = true;
        } catch (Exception exception) {
        }
    }

    // ------------------------------------------------------------------------

    private static int searchIndex(int[] array, int pos0, int pos1, int pos) {
        // Expects array ascending, as the running sums of heights are. Returns 0 both for a hit in
        // image 0 and when no image covers pos.
        while (true) {
            // early return
            if (pos0 > pos1) {
                return 0;
            }

            // check pos0
            if(inRange(array, pos0, pos)) {
                return pos0;
            }

            // check pos1
            if (inRange(array, pos1, pos)) {
                return pos1;
            }

            // check pos2
            int pos2 = (pos0 + pos1) >> 1;
            if (inRange(array, pos2, pos)) {
                return pos2;
            }
            
            // search lower half
            if (array[pos2] > pos) {
                // pos0 was already tested above, so both ends can shrink by one without skipping a
                // candidate.
                pos0++;
                pos1 = pos2 - 1;
                continue;
            }

            // search upper half
            pos0 = pos2 + 1;
            // pos1 was already tested, so dropping it loses nothing.
            pos1--;
        }
    }

    private static boolean inRange(int[] array, int pos, int check) {
        int prePos = 0;
        if (pos > 0) {
            prePos = array[pos-1];
        }


        // Half-open interval from the previous bottom (0 for the first image) up to, but not
        // including, this image's bottom.
        if (   check >= prePos
            && check < array[pos]) {
            return true;
        }

        // default
        return false;
    }

    private static Image loadImage(short index, String path) {
        // get cache instance
        ImageCache cache = ImageCache.getInstance();

        // is path set?
        Image image;
        // With a path, the cached bytes at index get the palette from the resource at "/" + path;
        // otherwise the cached image is used as is.
        if (path != null) {
            // create image from path
            image = ImageUtil.patchPngPalette(cache.getBytes(index), ImageUtil.loadResourceBytes("/" + path));
        } else {
            // load image by index
            image = cache.getImage(index);
        }

        return image;
    }

    // ------------------------------------------------------------------------

    public final void read(DataInputStream stream) throws IOException {
        name = stream.readUTF();
        // Read as a signed byte, so only counts up to 127 are positive; a count of 0 takes the
        // multi-image branch with empty arrays.
        int imageCount = stream.readByte();

        // use a single image?
        if (imageCount == 1) {
            // singleImage keeps its default of true on this branch.
            imageIndex = stream.readShort();

            // path is set?
            if (stream.readBoolean()) {
                imagePath = stream.readUTF();
            }

            return;
        }

        // more than one image used
        singleImage = false;
        imageIds = new short[imageCount];
        imagePaths = new String[imageCount];

        for (int index = 0; index < imageCount; index++) {

            // read link to frame image
            imageIds[index] = stream.readShort();

            // path is set?
            if (stream.readBoolean()) {
                // Entries without a path stay null, which makes loadImage use the cached image.
                imagePaths[index] = stream.readUTF();
            }
        }
    }

    // ------------------------------------------------------------------------

    public boolean singleImage = true;

    public String name;

    public short imageIndex;
    public short[] imageIds;

    public String imagePath;
    public String[] imagePaths;
}
