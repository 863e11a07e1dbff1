package unnamed;

import java.io.IOException;
import java.util.Hashtable;

/**
 * The WUP request envelope: tags 1 version, 2 packet type, 3 message type, 4 request id,
 * 5 servant, 6 function, 7 body, 8 timeout, 9 context, 10 status. Only the fields the client
 * sets are kept; the others go out as zero or empty maps.
 */
public final class RequestPacket extends JceStruct {
	public short version;
	public int requestId;
	public String servantName = "";
	public String funcName = "";
	public byte[] body;

	public final String getClassName() {
		return "RequestPacket";
	}

	public final void writeTo(Buffer buf) throws IOException {
		// Tags 2, 3 and 8 to 10 always go out as zero or fresh empty maps, whatever was read.
		buf.write(version, 1);
		buf.write((byte) 0, 2);
		buf.write(0, 3);
		buf.write(requestId, 4);
		buf.write(servantName, 5);
		buf.write(funcName, 6);
		buf.write(body, 7);
		buf.write(0, 8);
		buf.write(new Hashtable(), 9);
		buf.write(new Hashtable(), 10);
	}

	/**
	 * Reads only the tags this class keeps; the zero-filled ones are not read.
	 */
	public final void readFrom(Buffer buf) throws IOException {
		version = (short) buf.readNumber(1, true);
		requestId = (int) buf.readNumber(4, true);
		servantName = buf.readString(5, true);
		funcName = buf.readString(6, true);
		body = (byte[]) buf.read(new byte[0], 7, true);
	}
}
