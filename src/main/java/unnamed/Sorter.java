/*
 * Two-object callbacks, rank and compare, for ordering arbitrary items.
 */
package unnamed;

public interface Sorter {
	public int rank(Object x, Object y);
	public int compare(Object x, Object y);
}
