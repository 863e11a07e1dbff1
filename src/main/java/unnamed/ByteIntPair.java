/*
 * A mutable pair of a byte kind and an int value, both left at zero by the constructor.
 */
package unnamed;

final class ByteIntPair {
    public byte kind;
    public int value;

    ByteIntPair(Buffer buffer) {
    }
}
