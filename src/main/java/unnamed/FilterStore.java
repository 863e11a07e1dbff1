package unnamed;

/**
 * The record store a StringPairComparator is built for.
 */
public final class FilterStore {
}
