/*
 * Holds one bookmark or folder entry and serializes it through Buffer with tags 0 to 4. On
 * reading, id, title and url are required, while parent id and type are optional.
 */
package unnamed;

import java.io.IOException;

public final class Bookmark extends JceStruct {

	public int bookmarkId;
	public String title;
	public String url;
	public int parentId;
	public byte type;
	public boolean folded;
	
	public final String getClassName() {
		return "MTT.BookMark";
	}

    public final void writeTo(Buffer buf) throws IOException {
        buf.write(bookmarkId, 0);
        buf.write(title, 1);
        // A null url is sent as an empty string.
        buf.write(url == null ? "" : url, 2);
        buf.write(parentId, 3);
        buf.write(type, 4);
    }

    public final void readFrom(Buffer buf) throws IOException {
        bookmarkId = (int) buf.readNumber(0, true);
        title = buf.readString(1, true);
        url = buf.readString(2, true);
        parentId = (int) buf.readNumber(3, false);
        type = (byte) buf.readNumber(4, false);
    }
}
