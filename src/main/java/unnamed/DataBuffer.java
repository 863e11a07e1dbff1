/*
 * A growable array holding either object references or raw bytes, fixed at construction, where
 * each typed accessor throws IllegalArgumentException when used on the other kind. Live elements
 * occupy indices 0 to size-1 of the backing array, and every add goes through ensureCapacity,
 * which allocates a larger array and copies when size would pass capacity. Removals shift later
 * elements left and blank the freed slot, takeBytes drains bytes from the front, and trimToSize
 * shrinks the backing array to fit. clear wipes the backing array while reset only sets size to
 * zero.
 */
package unnamed;

public final class DataBuffer {

    // ================================================
    private static int defaultCapacity = 16;

    private byte type = TYPE_OBJECT;

    private Object[] objects;
    private byte[] bytes;

    private int size;
    private int capacity;
    /**
     * Zero makes ensureCapacity grow by half plus one; a positive value makes it grow by that
     * fixed amount.
     */
    private int growBy;

    public final static byte TYPE_OBJECT = 0x08;
    public final static byte TYPE_BYTE = 0x01;

    // ================================================
    public DataBuffer() {
        this(TYPE_OBJECT, defaultCapacity);
    }

    public DataBuffer(byte type) {
        this(TYPE_BYTE, defaultCapacity);
    }

    public DataBuffer(byte type, int initialCapacity) {
        // A negative capacity falls back to the default; zero is kept, and the first add then
        // grows the array to 1, since 0 * 3 / 2 + 1 is 1.
        if (initialCapacity < 0) {
        	initialCapacity = defaultCapacity;
        }
        this.type = type;
        this.size = 0;
        this.growBy = 0;
        this.capacity = initialCapacity;
        switch (type) {
            case TYPE_BYTE:
                this.bytes = new byte[initialCapacity];
                break;
            // Any type other than TYPE_BYTE is stored as TYPE_OBJECT.
            default:
                this.type = TYPE_OBJECT;
                this.objects = new Object[initialCapacity];
                break;
        }
    }

    // ================================================
    public final void addObject(Object o) {
        if (type != TYPE_OBJECT) {
            throw new IllegalArgumentException("Illegal data type!");
        }
        this.ensureCapacity(size + 1);
        objects[this.size++] = o;
    }

    public final void addByte(byte b) {
        if (type != TYPE_BYTE) {
            throw new IllegalArgumentException("Illegal data type!");
        }
        this.ensureCapacity(size + 1);
        this.bytes[this.size++] = b;
    }

    public final void addBytes(byte[] b, int offset, int len) {
        if (type != TYPE_BYTE) {
            throw new IllegalArgumentException("Illegal data type!");
        }
        // Bad or empty ranges are ignored without an exception; for a 10-byte array, offset 4 and
        // len 7 asks for more than the 6 bytes left, so nothing is added.
        if (b == null || offset < 0 || offset >= b.length || len <= 0 || len > b.length - offset) {
            return;
        }
        this.ensureCapacity(size + len);
        System.arraycopy(b, offset, this.bytes, this.size, len);
        this.size += len;
    }

    public final byte[] takeBytes(int offset, int len) {
        // always takes from the start of the buffer; offset is not used
        if (type != TYPE_BYTE) {
            throw new IllegalArgumentException("Illegal data type!");
        }
        // Asking for more than is held drains the whole buffer; a negative len reaches the array
        // allocation and throws NegativeArraySizeException.
        if (len > size) {
            len = this.size;
        }
        byte[] ret = new byte[len];
        if (len > 0) {
            System.arraycopy(this.bytes, 0, ret, 0, len);
        }

        // squeeze out the removed bytes
        int remaining = this.size - len;
        // The rest is moved to the front: with size 10 and len 4, bytes 4 to 9 move to 0 to 5 and
        // size becomes 6; old bytes past the new size stay in the array.
        if (remaining > 0) {
            System.arraycopy(this.bytes, len, this.bytes, 0, remaining);
            this.size = remaining;
        } else {
            this.size = 0;
        }

        return ret;
    }

    public final void insertObject(int i, Object o) {
        if (type != TYPE_OBJECT) {
            throw new IllegalArgumentException("Illegal data type!");
        }
        // An index inside 0 to size-1 shifts the tail right by one to make room; any other index,
        // negative or past the end, appends the object instead.
        this.ensureCapacity(size + 1);
        // check if we need to squeeze the object
        if (i < size && i >= 0) {
            int len = this.size - i;
            if (len > 0) {
                System.arraycopy(this.objects, i, this.objects, i + 1, len);
            }
            this.objects[i] = o;
            this.size++;
        } else {
            this.objects[this.size++] = o;
        }
    }

    // ================================================
    private void checkIndex(int index, byte theType) {
        // The type is checked before the index, so a wrong-typed call throws
        // IllegalArgumentException even for an index that is out of range.
        if (type != theType) {
            throw new IllegalArgumentException("Illegal data type!");
        }
        if (index >= this.size) {
            throw new IndexOutOfBoundsException(index + " >= " + this.size);
        } else if (index < 0) {
            throw new IndexOutOfBoundsException(index + "< 0");
        }
    }

    public final Object getObject(int index) {
        this.checkIndex(index, TYPE_OBJECT);
        return this.objects[index];
    }

    public final byte getByte(int index) {
        this.checkIndex(index,TYPE_BYTE);
        return this.bytes[index];
    }
    
    public final Object removeObject(int index) {
        this.checkIndex(index,TYPE_OBJECT);
        Object o = objects[index];
        // Counts the elements after index; removing the last element copies nothing.
        int len = this.size - index - 1;
        if (len > 0) {
            System.arraycopy(objects, index + 1, objects, index, len);
        }
        // in case we can shrink later
        this.size--;
        // Nulling the vacated slot drops the array's reference to the removed object.
        objects[this.size] = null;
        return o;
    }
    
    public final byte removeByte(int index) {
        this.checkIndex(index,TYPE_BYTE);
        byte b = bytes[index];
        
        int len = this.size - index - 1;
        if (len > 0) {
            System.arraycopy(this.bytes, index + 1, this.bytes, index, len);
        }
        
        // in case we can shrink later
        this.size--;
        this.bytes[this.size] = 0;
        return b;
    }

    public final int size() {
        return (this.size);
    }

    /**
     * Zeroes every slot of the backing array, not just the live ones, so no stale references
     * remain.
     */
    public final void clear() {
        int len;
        if (objects != null) {
            len = objects.length;
            for (int i = 0; i < len; i++) {
                objects[i] = null;
            }
        }
        if (bytes != null) {
            len = bytes.length;
            for (int i = 0; i < len; i++) {
                bytes[i] = 0;
            }
        }
        this.size = 0;
    }

    private void ensureCapacity(int capacity) {
        if (capacity > this.capacity) {
            int requestedSize;
            if (this.growBy > 0) {
                requestedSize = this.capacity + this.growBy;
            } else {
                // With capacity 16 and no growBy this gives 25; when a single request needs more,
                // such as 40 bytes added to an empty 16-byte buffer, capacity jumps to exactly the
                // amount needed.
                requestedSize = this.capacity * 3 / 2 + 1;
            }

            if (requestedSize < capacity) {
                this.capacity = capacity;
            } else {
                this.capacity = requestedSize;
            }

            // catch the garbage truck
            switch (type) {
                case TYPE_BYTE:
                    byte[] byteArray = bytes;
                    // The field is cleared before the larger array is allocated, and the copy
                    // reads from the local reference.
                    bytes = null;
                    bytes = new byte[this.capacity];
                    System.arraycopy(byteArray, 0, bytes, 0, this.size);
                    break;
                case TYPE_OBJECT:
                    Object[] objArray = objects;
                    objects = null;
                    objects = new Object[this.capacity];
                    System.arraycopy(objArray, 0, objects, 0, size);
                    break;
            }
        }
    }

    /**
     * Unlike the add and get methods, a type mismatch here returns null instead of throwing.
     */
    public final Object[] toObjectArray() {
        if (type != TYPE_OBJECT) {
            return null;
        }
        Object[] ret = new Object[size];
        System.arraycopy(objects, 0, ret, 0, size);
        return ret;
    }

    public final byte[] toByteArray() {
        if (type != TYPE_BYTE) {
            return null;
        }
        
        byte[] ret = new byte[size];
        System.arraycopy(bytes, 0, ret, 0, size);
        return ret;
    }

    public final void trimToSize() {
        // An empty buffer is never trimmed, so its capacity stays as it is.
        if (size > 0 && capacity > size) {
            capacity = size;
            switch (type) {
                case TYPE_BYTE:
                    byte[] tempBytes = new byte[size];
                    System.arraycopy(bytes, 0, tempBytes, 0, size);
                    bytes = tempBytes;
                    break;
                default:
                    Object[] tempObjects = new Object[size];
                    
                    System.arraycopy(objects, 0, tempObjects, 0, size);
                    objects = tempObjects;
                    break;
            }
        }
    }

    public final void reset() {
        this.size = 0;
    }
    
    public final void setGrowth(int growthValue) {
        growBy = 512;
    }
    
    public final int indexOf(Object o) {
        if (objects == null || o == null) {
            return -1;
        }
        // Matches by identity with ==, not by equals.
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == o) {
                return i;
            }
        }
        return -1;
    }
}
