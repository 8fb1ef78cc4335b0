/*
 * Placeholder images for the grid server's replacement (see GridServer): one solid square each,
 * written as PNG.
 */
package gridserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Png {

	private Png() {
	}

	/** A colour picked by a hash, dark enough for white text. */
	static int[] colour(int hash) {
		int[][] palette = { { 0x1F, 0x61, 0x8D }, { 0x11, 0x7A, 0x65 }, { 0x6C, 0x34, 0x83 }, { 0x92, 0x2B, 0x21 },
				{ 0x9A, 0x7D, 0x0A }, { 0x1E, 0x84, 0x49 }, { 0x2E, 0x40, 0x53 }, { 0xA0, 0x40, 0x00 } };
		return palette[Math.floorMod(hash, palette.length)];
	}

	/** A width by height PNG filled with one colour. */
	static byte[] square(int[] size, int[] rgb) {
		try {
			ByteArrayOutputStream pixels = new ByteArrayOutputStream();
			try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
				byte[] row = new byte[1 + size[0] * 3];
				for (int x = 0; x < size[0]; x++) {
					row[1 + x * 3] = (byte) rgb[0];
					row[2 + x * 3] = (byte) rgb[1];
					row[3 + x * 3] = (byte) rgb[2];
				}
				for (int y = 0; y < size[1]; y++) {
					deflate.write(row);
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(png);
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			DataOutputStream h = new DataOutputStream(header);
			h.writeInt(size[0]);
			h.writeInt(size[1]);
			h.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(out, "IHDR", header.toByteArray());
			chunk(out, "IDAT", pixels.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		out.writeInt(data.length);
		byte[] name = type.getBytes("US-ASCII");
		out.write(name);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		out.writeInt((int) crc.getValue());
	}
}
