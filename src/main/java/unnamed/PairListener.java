/*
 * Callback given a start and last index when a range changes.
 */
package unnamed;

public interface PairListener {
	void onRangeChanged(int start, int last);
}
