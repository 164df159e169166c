/*
 * Unit tests for the game's loading layer, run without a full game except where an image is
 * decoded. Each test builds its input bytes with DataOutputStream in the layout the loader reads.
 * The archive and text table tests write those bytes as files into the test classes folder first,
 * because their loaders open them as resources by path. The decoder test reads three decoders one
 * after another from a single stream, so each write order must match the read order exactly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FoundationTest {
	/** Writes a resource into the test classes folder, where the game's loaders find it. */
	private static void writeResource(String name, byte[] data) throws Exception {
		// Two getParentFile steps go from the class file, through the unnamed package folder, to
		// the classpath root, so a file written here is found as "/name".
		File root = new File(FoundationTest.class.getResource("/unnamed/FoundationTest.class").toURI())
				.getParentFile().getParentFile();
		try (FileOutputStream out = new FileOutputStream(new File(root, name))) {
			out.write(data);
		}
	}

	private static DataInputStream in(ByteArrayOutputStream bytes) {
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	public void resourceArchiveFindsEntriesByName() throws Exception {
		byte[] first = { 1, 2, 3 };
		byte[] second = "hello".getBytes("UTF-8");
		ByteArrayOutputStream idx = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(idx);
		// Index layout: an entry count as a short, then for each entry a UTF name, an int offset
		// and an int length into the package file; role1.dat starts at offset 3 and is 5 bytes
		// long.
		out.writeShort(2);
		out.writeUTF("a.png");
		out.writeInt(0);
		out.writeInt(first.length);
		out.writeUTF("role1.dat");
		out.writeInt(first.length);
		out.writeInt(second.length);
		ByteArrayOutputStream pkg = new ByteArrayOutputStream();
		pkg.write(first);
		pkg.write(second);
		writeResource("fnd-test.idx", idx.toByteArray());
		writeResource("fnd-test.pkg", pkg.toByteArray());

		ResourceArchive archive = new ResourceArchive("/fnd-test.idx", "/fnd-test.pkg");
		assertTrue(archive.contains("role1.dat"));
		assertFalse(archive.contains("role2.dat"));
		assertArrayEquals(first, archive.readEntry("a.png"));
		assertArrayEquals(second, archive.readEntry("role1.dat"));
		// A name absent from the index reads as null rather than throwing.
		assertNull(archive.readEntry("b.png"));
		assertEquals('h', archive.openEntry("role1.dat").readByte());
		// After clear the archive must still read entries, checked by reading role1.dat again.
		archive.clear();
		assertArrayEquals(second, archive.readEntry("role1.dat"));
	}

	@Test(timeout = 20000)
	public void aPatchedPaletteColoursThePicture() throws Exception {
		Emulator.boot();
		byte[] red = {(byte) 255, 0};
		byte[] green = {0, (byte) 255};
		byte[] blue = {0, 0};
		// A 2x2 picture with a 1-bit palette whose entry 0 is red and entry 1 is green; every
		// pixel uses index 0.
		BufferedImage picture = new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(1, 2, red, green, blue));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", png);
		// The new palette is given as RGB triples, so entry 0 becomes 0, 0, 255 and pixel (0, 0)
		// must read 0x0000ff.
		Image patched = ImageUtil.patchPngPalette(png.toByteArray(), new byte[] {0, 0, (byte) 255, 0, (byte) 255, 0});
		int[] pixel = new int[1];
		patched.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals("colour 0 of the new palette", 0x0000ff, pixel[0] & 0xffffff);
	}

	@Test
	public void decoderReadPicksTheSubclassAndLooksUpItsTable() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// A leading type byte of 0 makes Decoder.read return null and consume nothing more.
		out.writeByte(0); // none
		out.writeByte(1); // PlainDecoder
		out.writeByte(0);
		out.writeBoolean(true);
		out.writeByte(2);
		out.writeByte(3);
		// For each of the four directions, a frame count of 2, then per frame a short code and a
		// short value of 10 times dir plus frame; that is why lookup(1, 1) is 11 and lookup(3, 0)
		// is 30.
		for (int dir = 0; dir < 4; dir++) {
			out.writeByte(2);
			for (int frame = 0; frame < 2; frame++) {
				out.writeShort(7);
				out.writeShort(10 * dir + frame);
			}
		}
		out.writeByte(2); // TileLoader
		out.writeByte(0);
		out.writeByte(1); // stride
		out.writeByte(0);
		// Each direction holds a single short code of 8 and a short value of 20 plus dir, followed
		// by two bytes, so lookup(2, 0) gives 22.
		for (int dir = 0; dir < 4; dir++) {
			out.writeShort(8);
			out.writeShort(20 + dir);
			out.writeByte(1);
			out.writeByte(4);
		}
		out.writeByte(2);
		out.writeByte(-1);
		out.writeByte(5);
		DataInputStream in = in(bytes);

		assertNull(Decoder.read(in));
		Decoder plain = Decoder.read(in);
		assertTrue(plain instanceof PlainDecoder);
		assertEquals(2, plain.stride);
		assertEquals(7, plain.code);
		assertEquals(0, plain.lookup(0, 0));
		assertEquals(11, plain.lookup(1, 1));
		assertEquals(30, plain.lookup(3, 0));
		assertEquals(3, plain.evaluate(2));
		// This plain decoder answers -1 from findIndex(0, 0).
		assertEquals(-1, plain.findIndex(0, 0));
		Decoder tiles = Decoder.read(in);
		assertTrue(tiles instanceof TileLoader);
		assertEquals(8, tiles.code);
		assertEquals(22, tiles.lookup(2, 0));
		assertEquals(5, tiles.findIndex(0, 1));
	}

	@Test
	public void textTableReturnsEachTextById() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Text layout: a short count, then each text as a UTF string, with its position as the id;
		// the empty text keeps id 1.
		out.writeShort(3);
		out.writeUTF("Chơi mới");
		out.writeUTF("");
		out.writeUTF("Thoát");
		writeResource("fnd-text.dat", bytes.toByteArray());

		TextTable table = new TextTable("/fnd-text.dat");
		assertEquals("Chơi mới", new String(table.getText((short) 0)));
		assertEquals("", new String(table.getText((short) 1)));
		assertEquals("Thoát", new String(table.getText((short) 2)));
		StringBuffer sb = new StringBuffer("> ");
		// appendText adds the text after what the buffer already holds.
		table.appendText((short) 2, sb);
		assertEquals("> Thoát", sb.toString());
	}
}
