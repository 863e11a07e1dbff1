package unnamed;

import java.io.IOException;

/**
 * A struct of the tagged binary codec: it names its wire type and writes/reads its fields by tag.
 */
public abstract class JceStruct {

	public abstract String getClassName();

	public abstract void writeTo(Buffer buf) throws IOException;

	/**
	 * Reads nothing by default, so a struct that is only sent, like LoginRequest, need not
	 * override it.
	 */
	public void readFrom(Buffer buf) throws IOException {
	}
}
