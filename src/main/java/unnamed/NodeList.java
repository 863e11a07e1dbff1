package unnamed;

import java.util.Vector;

/**
 * The nodes of a parsed document in document order.
 */
public final class NodeList extends Vector {
}
