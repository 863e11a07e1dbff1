package unnamed;

import java.util.Vector;

/**
 * A command for the loader. Type 1 shows raw data: args [tag, byte[]]. Type 2 fetches a history
 * entry: args [tag, url, referer, method, body, requestId].
 */
public final class LoaderCommand {
    public final ResourceLoader loader;
    public int type;
    /**
     * Six slots, the length of the type 2 argument list; type 1 uses two of them.
     */
    public Vector args = new Vector(6);

    public LoaderCommand(ResourceLoader loader) {
        this.loader = loader;
    }
}
