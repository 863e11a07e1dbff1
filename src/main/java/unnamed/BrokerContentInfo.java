/*
 * Serializes a broker content record to and from a tagged Buffer, each field under a fixed numeric
 * tag. Reading narrows each number to its field's type by casting.
 */
package unnamed;

import java.io.IOException;

public final class BrokerContentInfo extends JceStruct {

	private short version;

	private byte flags;

	public byte kind;

	private short level;

	public String title;

	public String url;

	public int size;

	public short count;

	private byte status;

	public final String getClassName() {
		return "MTT.BrokerContentInfo";
	}

	/**
	 * Field tags must match those in readFrom; tag 8 is never written, and status uses tag 9.
	 */
	public final void writeTo(final Buffer os) throws IOException {
		os.write(version, 0);
		os.write(flags, 1);
		os.write(kind, 2);
		os.write(level, 3);
		os.write(title, 4);
		os.write(url, 5);
		os.write(size, 6);
		os.write(count, 7);
		os.write(status, 9);
	}

	/**
	 * Tags 0 to 6 are read as required; count and status are read as optional.
	 */
	public final void readFrom(final Buffer is) throws IOException {
		version = (short) is.readNumber(0, true);
		flags = (byte) is.readNumber(1, true);
		kind = (byte) is.readNumber(2, true);
		level = (short) is.readNumber(3, true);
		title = is.readString(4, true);
		url = is.readString(5, true);
		size = (int) is.readNumber(6, true);
		count = (short) is.readNumber(7, false);
		status = (byte) is.readNumber(9, false);
	}
}
