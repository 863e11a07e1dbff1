/*
 * Holds one decoded sync answer: readFrom fills each field from its own tag, and writeTo puts the
 * same fields back under the same tags 0 to 24, so both lists must change together when a field is
 * added or moved. Every field is read with false as the last argument except pairId, the only one
 * read with true. After readFrom, userName is never null, while the other byte arrays and the
 * lists may be.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * The sync service's answer "stLiteRsp": session facts (bit 1), update status (bit 2), user data
 * and lists (bit 4) and resource data (bit 8). Every field is optional on the wire.
 */
public final class LiteResponse extends JceStruct {
	/**
	 * Values handed to buf.read for the byte-array fields. BYTES is also the default userName, so
	 * one array is shared by every instance and must not be written into.
	 */
	private static final byte[] BYTES = new byte[0];
	/**
	 * The value handed to buf.read for the list fields.
	 */
	private static final Vector STRINGS = new Vector();
	static {
		// With this one empty string, the list handed to buf.read holds one String.
		STRINGS.addElement("");
	}

	public String key;
	public byte[] userName = BYTES;
	public int serverTime;
	public String requestUrl;
	public String settingTen;
	public byte[] credential0;
	public byte[] credential1;
	public byte[] credential2;
	public String userKey;
	public byte[] userCredential;
	public Vector linkUrls;
	public Vector linkNames;
	public int linkVersion;
	public Vector blobList;
	public int blobVersion;
	/**
	 * Starts at -1, where the other numbers start at 0.
	 */
	public int pairId = -1;
	public byte[] pairData;
	public int pairVersion;
	public int pairStamp;
	/** 0 latest version, 1 optional update, 2 mandatory update, 3 latest (as 0 or 1 by request). */
	public int updateStatus;
	public String token;
	public String message;
	public byte[] resourceData;
	public int resourceId;
	public int resourceVersion;

	public final String getClassName() {
		return "MTT.LiteRsp";
	}

	public final void writeTo(Buffer buf) throws IOException {
		buf.write(key, 0);
		buf.write(userName, 1);
		buf.write(serverTime, 2);
		buf.write(requestUrl, 3);
		buf.write(settingTen, 4);
		buf.write(credential0, 5);
		buf.write(credential1, 6);
		buf.write(credential2, 7);
		buf.write(userKey, 8);
		buf.write(userCredential, 9);
		buf.write(linkUrls, 10);
		buf.write(linkNames, 11);
		buf.write(linkVersion, 12);
		buf.write(blobList, 13);
		buf.write(blobVersion, 14);
		buf.write(pairId, 15);
		buf.write(pairData, 16);
		buf.write(pairVersion, 17);
		buf.write(pairStamp, 18);
		buf.write(updateStatus, 19);
		buf.write(token, 20);
		buf.write(message, 21);
		buf.write(resourceData, 22);
		buf.write(resourceId, 23);
		buf.write(resourceVersion, 24);
	}

	public final void readFrom(Buffer buf) throws IOException {
		key = buf.readString(0, false);
		byte[] name = (byte[]) buf.read(BYTES, 1, false);
		// A missing name becomes the shared empty array, so callers can read userName.length
		// without a null check.
		userName = name == null ? BYTES : name;
		serverTime = (int) buf.readNumber(2, false);
		requestUrl = buf.readString(3, false);
		settingTen = buf.readString(4, false);
		credential0 = (byte[]) buf.read(BYTES, 5, false);
		credential1 = (byte[]) buf.read(BYTES, 6, false);
		credential2 = (byte[]) buf.read(BYTES, 7, false);
		userKey = buf.readString(8, false);
		userCredential = (byte[]) buf.read(BYTES, 9, false);
		linkUrls = (Vector) buf.read(STRINGS, 10, false);
		linkNames = (Vector) buf.read(STRINGS, 11, false);
		linkVersion = (int) buf.readNumber(12, false);
		blobList = (Vector) buf.read(STRINGS, 13, false);
		blobVersion = (int) buf.readNumber(14, false);
		pairId = (int) buf.readNumber(15, true);
		pairData = (byte[]) buf.read(BYTES, 16, false);
		pairVersion = (int) buf.readNumber(17, false);
		pairStamp = (int) buf.readNumber(18, false);
		updateStatus = (int) buf.readNumber(19, false);
		token = buf.readString(20, false);
		message = buf.readString(21, false);
		resourceData = (byte[]) buf.read(BYTES, 22, false);
		resourceId = (int) buf.readNumber(23, false);
		resourceVersion = (int) buf.readNumber(24, false);
	}
}
