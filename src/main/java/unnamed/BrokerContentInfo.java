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

	/**
	 * This type name identifies the struct and is returned unchanged for every instance.
	 */
	public final String getTypeName() {
		return "MTT.BrokerContentInfo";
	}

	/**
	 * Field tags must match those in readFields; tag 8 is never written, and status uses tag 9.
	 */
	public final void writeFields(final Buffer os) throws IOException {
		os.writeNumber(version, 0);
		os.writeNumber(flags, 1);
		os.writeNumber(kind, 2);
		os.writeNumber(level, 3);
		os.writeString(title, 4);
		os.writeString(url, 5);
		os.writeNumber(size, 6);
		os.writeNumber(count, 7);
		os.writeNumber(status, 9);
	}

	/**
	 * Count and status pass false for the second argument, unlike the other fields, which pass
	 * true.
	 */
	public final void readFields(final Buffer is) throws IOException {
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
