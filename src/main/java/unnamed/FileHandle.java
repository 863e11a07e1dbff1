package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.file.FileConnection;

/**
 * One open file of FileStore: its id, its URL, the connection and the streams opened on it.
 */
public final class FileHandle {
	public int id;
	public String path;
	public FileConnection connection;
	private DataInputStream input;
	private DataOutputStream output;

	public FileHandle(int id, String path, FileConnection connection) {
		this.id = id;
		this.path = path;
		this.connection = connection;
	}

	/**
	 * null when opening fails; each call replaces the stream that close() will close.
	 */
	public final DataInputStream openInput() {
		try {
			input = connection.openDataInputStream();
		} catch (IOException e) {
			input = null;
		}
		return input;
	}

	/**
	 * offset is the byte position writing starts at.
	 */
	public final DataOutputStream openOutput(long offset) {
		try {
			output = new DataOutputStream(connection.openOutputStream(offset));
		} catch (IOException e) {
			output = null;
		}
		return output;
	}

	/**
	 * Closes the streams first, then the connection.
	 */
	public final void close() throws IOException {
		if (input != null) {
			input.close();
			// Clearing the fields keeps a second close from closing the streams again.
			input = null;
		}
		if (output != null) {
			output.close();
			output = null;
		}
		connection.close();
	}
}
