import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The build's one generic data writer: turns the readable sources of src/main/data (typed values one per line,
 * "#" starts a comment) into the game's binary resources. Run by the build (pom: generate-resources) as
 * "java src/build/DataWriter.java SOURCE_DIR OUTPUT_DIR".
 *
 * Lines:
 *   file /path        starts an output file
 *   sealed /path      starts an output file written in the verified block form that ImageUtil.loadVerifiedString reads
 *   archive /path     starts an archive: /path.idx and /path.pkg in ResourceArchive's layout
 *   entry name        starts a named entry of the current archive
 *   byte|short|int|long N, bool true|false, utf TEXT (DataOutput.writeUTF; \n is a newline; "TEXT" keeps end spaces),
 *   text TEXT (its UTF-8 bytes alone), hex 0a0b.. (raw bytes), png W H RRGGBB (a one-colour PNG), raw relative/path (a file's bytes)
 */
public final class DataWriter {
   private final File sourceDir;
   private final File outDir;
   private String path;
   private boolean sealed;
   private ByteArrayOutputStream bytes;
   private DataOutputStream out;
   private List<String> entryNames;
   private List<byte[]> entries;

   private DataWriter(File sourceDir, File outDir) {
      this.sourceDir = sourceDir;
      this.outDir = outDir;
   }

   public static void main(String[] args) throws Exception {
      File src = new File(args[0]);
      DataWriter w = new DataWriter(src, new File(args[1]));
      File[] files = src.listFiles((d, n) -> n.endsWith(".txt"));
      java.util.Arrays.sort(files);
      for (File f : files) {
         int n = 0;
         for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            n++;
            try {
               w.line(line);
            } catch (Exception e) {
               throw new IOException(f + ":" + n + ": " + e.getMessage(), e);
            }
         }
         w.finish();
      }
   }

   private void line(String line) throws Exception {
      String s = line.strip();
      if (s.isEmpty() || s.startsWith("#")) {
         return;
      }
      int sp = s.indexOf(' ');
      String op = sp < 0 ? s : s.substring(0, sp);
      String arg = sp < 0 ? "" : s.substring(sp + 1).strip();
      if (!op.equals("utf") && !op.equals("text")) {
         int hash = arg.indexOf(" #");
         if (hash >= 0) {
            arg = arg.substring(0, hash).strip();
         }
      }
      switch (op) {
         case "file", "sealed" -> {
            finish();
            path = arg;
            sealed = op.equals("sealed");
            open();
         }
         case "archive" -> {
            finish();
            path = arg;
            entryNames = new ArrayList<>();
            entries = new ArrayList<>();
         }
         case "entry" -> {
            endEntry();
            entryNames.add(arg);
            open();
         }
         case "byte" -> out.writeByte(Integer.decode(arg));
         case "short" -> out.writeShort(Integer.decode(arg));
         case "int" -> out.writeInt((int) Long.decode(arg).longValue());
         case "long" -> out.writeLong(Long.decode(arg));
         case "bool" -> out.writeBoolean(Boolean.parseBoolean(arg));
         case "utf" -> out.writeUTF(unquote(arg).replace("\\n", "\n"));
         case "text" -> out.write(arg.replace("\\n", "\n").getBytes(StandardCharsets.UTF_8));
         case "hex" -> out.write(hex(arg.replace(" ", "")));
         case "raw" -> out.write(Files.readAllBytes(new File(sourceDir, arg).toPath()));
         case "png" -> out.write(png(arg.split("\\s+")));
         default -> throw new IOException("unknown line: " + s);
      }
   }

   private void open() {
      bytes = new ByteArrayOutputStream();
      out = new DataOutputStream(bytes);
   }

   private void endEntry() {
      if (entries != null && out != null) {
         entries.add(bytes.toByteArray());
      }
      out = null;
   }

   private void finish() throws Exception {
      if (path == null) {
         return;
      }
      if (entries != null) {
         endEntry();
         ByteArrayOutputStream idx = new ByteArrayOutputStream();
         DataOutputStream d = new DataOutputStream(idx);
         ByteArrayOutputStream pkg = new ByteArrayOutputStream();
         d.writeShort(entries.size());
         for (int i = 0; i < entries.size(); i++) {
            d.writeUTF(entryNames.get(i));
            d.writeInt(pkg.size());
            d.writeInt(entries.get(i).length);
            pkg.write(entries.get(i));
         }
         save(path + ".idx", idx.toByteArray());
         save(path + ".pkg", pkg.toByteArray());
      } else {
         save(path, sealed ? seal(bytes.toByteArray()) : bytes.toByteArray());
      }
      path = null;
      entries = null;
      entryNames = null;
      out = null;
   }

   private void save(String name, byte[] data) throws IOException {
      File f = new File(outDir, name);
      f.getParentFile().mkdirs();
      try (FileOutputStream o = new FileOutputStream(f)) {
         o.write(data);
      }
   }

   /**
    * Two unused bytes, the length low byte first, the body padded to 8-byte blocks each stored so that
    * ImageUtil.transformBlocks (forward) gives it back, then the MD5 hex of the body with its first and
    * last characters swapped.
    */
   private static byte[] seal(byte[] body) throws Exception {
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      o.write(0);
      o.write(0);
      o.write(body.length & 0xFF);
      o.write(body.length >> 8 & 0xFF);
      byte[] padded = java.util.Arrays.copyOf(body, (body.length + 7) / 8 * 8);
      DataOutputStream d = new DataOutputStream(o);
      java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(padded);
      while (b.hasRemaining()) {
         int left = b.getInt() ^ 0x76f74372;
         int right = b.getInt() ^ 0x1244fd19 ^ left;
         d.writeInt(left);
         d.writeInt(right);
      }
      StringBuilder md5 = new StringBuilder();
      for (byte x : MessageDigest.getInstance("MD5").digest(body)) {
         md5.append(String.format("%02x", x & 0xFF));
      }
      char first = md5.charAt(0);
      md5.setCharAt(0, md5.charAt(31));
      md5.setCharAt(31, first);
      d.write(md5.toString().getBytes(StandardCharsets.UTF_8));
      return o.toByteArray();
   }

   private static byte[] png(String[] a) throws IOException {
      BufferedImage img = new BufferedImage(Integer.parseInt(a[0]), Integer.parseInt(a[1]), BufferedImage.TYPE_INT_RGB);
      int rgb = Integer.parseInt(a[2], 16);
      for (int y = 0; y < img.getHeight(); y++) {
         for (int x = 0; x < img.getWidth(); x++) {
            img.setRGB(x, y, rgb);
         }
      }
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      ImageIO.write(img, "png", o);
      return o.toByteArray();
   }

   /** A text in double quotes keeps its spaces at both ends. */
   private static String unquote(String s) {
      return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
   }

   private static byte[] hex(String h) {
      byte[] r = new byte[h.length() / 2];
      for (int i = 0; i < r.length; i++) {
         r[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
      }
      return r;
   }
}
