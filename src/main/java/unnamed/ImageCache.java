/*
 * Loads game images by numeric id and keeps them in a cache. The constructor reads an index from
 * /images.dat into three parallel arrays (ids, names, optional alternate paths), which findName
 * searches by id. getImage checks the cache first, then builds the image from the image.pkg
 * archive or from an encrypted .fs file, optionally patching it with the alternate resource, and
 * stores the result. The unload methods drop cache entries by id or by image identity. Built
 * lazily as one shared instance.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ImageCache
{
  /**
   * Parallel arrays indexed alike; ids must be sorted ascending for findName's binary search.
   */
  private int[] ids;
  private String[] names;
  private String[] altPaths;
  public ArrayUtil cache = new ArrayUtil(50);

  public ResourceArchive pack = new ResourceArchive("/image.idx", "/image.pkg");

  private static ImageCache instance;

  public static ImageCache getInstance()
  {
    if (instance == null) {
      instance = new ImageCache();
    }
    return instance;
  }

  private ImageCache() {
    loadIndex();
  }

  private void loadIndex() {
    DataInputStream in = null;
    try {
      in = ImageUtil.openDataStream("/images.dat");

      // Record layout: a short count, then per entry a short id, a UTF name and a UTF alternate
      // path; an empty path is stored as null and any other gets a leading slash.
      short count = in.readShort();

      this.ids = new int[count];
      this.names = new String[count];
      this.altPaths = new String[count];

      for (int i = 0; i < count; i++) {
        this.ids[i] = in.readShort();

        this.names[i] = in.readUTF();

        String tmp = in.readUTF();
        if ((tmp != null) && (tmp.length() == 0)) {
          tmp = null;
        }
        if (tmp != null)
          tmp = "/" + tmp;
        this.altPaths[i] = tmp;
      }
    } catch (Exception localException) {
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (Exception e) {
        }
      }
    }
  }

  // replaces the three-letter extension with "fs" and prefixes "/"
  private static String toFsName(String name) {
    StringBuffer buf = new StringBuffer("/");
    // For example bg.png becomes /bg.fs, since only the last three characters are dropped and the
    // dot stays.
    buf.append(name.substring(0, name.length() - 3));
    buf.append("fs");
    return buf.toString();
  }

  private Image loadImage(String name) {
    Image img;
    // Names containing caihong.png are read straight from the pack and given per-pixel alpha from
    // the caihongH.png mask.
    if (name.indexOf("caihong.png") != -1) {
      byte[] base = this.pack.readEntry(name);

      Image baseImg = Image.createImage(base, 0, base.length);

      byte[] alpha = this.pack.readEntry("caihongH.png");

      Image alphaImg = Image.createImage(alpha, 0, alpha.length);
      img = mergeAlpha(baseImg, alphaImg);
    } else {
      // Other names prefer the pack and fall back to the encrypted filesystem copy named by
      // toFsName.
      if (this.pack.contains(name)) {
        byte[] data = this.pack.readEntry(name);
        return Image.createImage(data, 0, data.length);
      }

      String fsName = toFsName(name);
      if (name.indexOf("caihong.png") != -1) {
        byte[] base = ImageUtil.loadEncrypted(fsName);

        Image baseImg = Image.createImage(base, 0, base.length);

        byte[] alpha = ImageUtil.loadEncrypted(toFsName("caihongH.png"));

        Image alphaImg = Image.createImage(alpha, 0, alpha.length);
        img = mergeAlpha(baseImg, alphaImg);
      } else {
        byte[] data = ImageUtil.loadEncrypted(fsName);
        img = Image.createImage(data, 0, data.length);
      }
    }
    return img;
  }

  // takes the alpha of each visible pixel from the low byte of the mask image
  private static Image mergeAlpha(Image dst, Image src) {
    // Both images are read with the base image's width and height, so the mask must be at least
    // that large.
    int w = dst.getWidth();
    int h = dst.getHeight();

    int[] dstRgb = new int[w * h];
    dst.getRGB(dstRgb, 0, w, 0, 0, w, h);

    int[] srcRgb = new int[w * h];
    src.getRGB(srcRgb, 0, w, 0, 0, w, h);

    int len = dstRgb.length;

    for (int i = 0; i < len; i++) {
      int argb = dstRgb[i];
      // The shift sign-extends, so a is nonzero whenever any alpha bit is set; fully transparent
      // pixels keep their value.
      int a = argb >> 24;
      if (a != 0)
      {
        // Keeps the RGB bits (16777215 is 0xFFFFFF) and takes the new alpha from the mask's lowest
        // byte; a mask pixel 0xFF808040 gives alpha 0x40.
        dstRgb[i] &= 16777215;
        int alpha = srcRgb[i] & 0xFF;
        dstRgb[i] |= alpha << 24;
      }
    }

    return Image.createRGBImage(dstRgb, w, h, true);
  }

  public final void clearCache() {
    this.cache.clear();
  }

  public final void unloadIds(short[] ids) {
    for (int i = 0; i < ids.length; i++)
      this.cache.remove(ids[i]);
  }

  public final void unloadImages(Image[] images)
  {
    for (int i = 0; i < images.length; i++)
      unloadImage(images[i]);
  }

  public final void unloadImage(Image image)
  {
    // size is re-read on each pass, and stepping i back after a removal makes the loop compare
    // slot i again, so the entry now held there is also checked.
    for (int i = 0; i < this.cache.size; i++) {
      Image value = (Image)this.cache.valueAt(i);
      if (value == image) {
        unloadId(this.cache.keyAt((short) i));

        i--;
      }
    }
  }

  public final void unloadId(short id) {
    this.cache.remove(id);
  }

  private static byte[] readBytes(String name)
  {
    // Returns null instead of throwing when the encrypted file cannot be read.
    try {
      String fsName = toFsName(name);
      return ImageUtil.loadEncrypted(fsName);
    } catch (Exception e) {
    }
    return null;
  }

  public final Image getImage(short id) {
    Image image = (Image)this.cache.get(id);
    if (image != null) {
      return image;
    }
    String imgName = findName(this.names, id);
    String alphaName = findName(this.altPaths, id);

    // An id missing from the index yields null and nothing is cached.
    if (imgName == null) {
      return null;
    }
    try
    {
      if (alphaName == null)
      {
        image = loadImage(imgName);
      } else {
        // Entries with an alternate path are rebuilt from the encrypted base bytes with that
        // resource applied by ImageUtil.patchPngPalette.
        image = loadAlphaImage(imgName, alphaName);
      }

      this.cache.put(id, image);

      return image;
    } catch (Exception localException) {
      // If loading or caching throws, a plain load without the alternate path is retried and
      // returned uncached; an exception from this retry propagates.
      image = loadImage(imgName);
    }
    return image;
  }

  private Image loadAlphaImage(String baseName, String alphaName)
  {
    byte[] baseData = readBytes(baseName);
    byte[] palette = ImageUtil.loadResourceBytes(alphaName);
    return ImageUtil.patchPngPalette(baseData, palette);
  }

  public final byte[] getBytes(int id) {
    // Returns the raw stored bytes in the same pack-then-filesystem order as loadImage, without
    // caching, without the alternate path and without the caihong.png merge.
    String name = findName(this.names, id);

    if (name == null) {
      return null;
    }
    if (this.pack.contains(name)) {
      return this.pack.readEntry(name);
    }
    String fsName = toFsName(name);
    return ImageUtil.loadEncrypted(fsName);
  }

  // binary search over the sorted id table
  private String findName(String[] table, int targetId)
  {
    // Both ends are compared before the midpoint; for ids {3,7,9,12} and target 9, ends 3 and 12
    // miss, mid index 1 holds 7 < 9, so low becomes 2 and the next pass finds 9 at low.
    int low = 0;
    int high = this.ids.length - 1;

    while (low <= high) {
      if (this.ids[low] == targetId) {
        return table[low];
      }
      if (this.ids[high] == targetId) {
        return table[high];
      }
      int mid = low + high >> 1;
      if (this.ids[mid] == targetId) {
        return table[mid];
      }
      if (this.ids[mid] > targetId)
        high = mid - 1;
      else {
        low = mid + 1;
      }
    }
    return null;
  }
}
