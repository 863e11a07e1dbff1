package unnamed;

/**
 * TEA block cipher (32 rounds, 16-byte key) in CBC mode with a zero start vector; the data is
 * padded to whole 8-byte blocks with PKCS#5 padding.
 */
public final class Crypto {

	public final byte[] encrypt(byte[] data, byte[] key) {
		int[] k = new int[4];
		for (int i = 0; i < 16; i++) {
			// A shorter key repeats to fill 16 bytes, packed big-endian into four ints: a 5-byte
			// key gives bytes 0-4, 0-4, 0-4, 0.
			k[i >> 2] = (k[i >> 2] << 8) | (key.length == 0 ? 0 : key[i % key.length] & 0xFF);
		}
		// Always 1 to 8 bytes: 16 bytes of data get a whole extra block of eight 8s.
		int pad = 8 - data.length % 8;
		byte[] out = new byte[data.length + pad];
		System.arraycopy(data, 0, out, 0, data.length);
		for (int i = data.length; i < out.length; i++) {
			out[i] = (byte) pad;
		}
		int y0 = 0, z0 = 0;
		for (int off = 0; off < out.length; off += 8) {
			int y = StringUtils.readInt(out, off) ^ y0, z = StringUtils.readInt(out, off + 4) ^ z0, sum = 0;
			for (int r = 0; r < 32; r++) {
				sum += 0x9E3779B9;
				y += ((z << 4) + k[0]) ^ (z + sum) ^ ((z >>> 5) + k[1]);
				z += ((y << 4) + k[2]) ^ (y + sum) ^ ((y >>> 5) + k[3]);
			}
			// Chaining: the next block is XORed with this cipher block.
			y0 = y;
			z0 = z;
			for (int i = 0; i < 4; i++) {
				out[off + i] = (byte) (y >>> (24 - 8 * i));
				out[off + 4 + i] = (byte) (z >>> (24 - 8 * i));
			}
		}
		return out;
	}
}
