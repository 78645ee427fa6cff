/**
 * Growable int list. Callers read data[0..size) directly; positions and counts are in ints.
 */
public final class DrawBuffer {
    public int[] data = new int[16];
    public int size;

    public final void add(int value) {
        grow(1);
        data[size - 1] = value;
    }

    /** Appends value unless the list already holds it. */
    public final void put(int value) {
        if (-1 == indexOf(value)) {
            add(value);
        }
    }

    /** Appends count zeroed ints, leaving them for the caller to fill. */
    public final void grow(int count) {
        if (size + count > data.length) {
            int[] bigger = new int[Math.max(data.length * 2, size + count)];
            System.arraycopy(data, 0, bigger, 0, size);
            data = bigger;
        }
        for (int k = size; k < size + count; k++) {
            data[k] = 0;
        }
        size += count;
    }

    /** Opens count zeroed ints at pos, shifting the tail up. */
    public final void insert(int count, int pos) {
        int tail = size - pos;
        grow(count);
        System.arraycopy(data, pos, data, pos + count, tail);
        for (int k = pos; k < pos + count; k++) {
            data[k] = 0;
        }
    }

    /** Removes count ints at pos, shifting the tail down; a negative pos removes nothing. */
    public final void removeRange(int count, int pos) {
        if (pos < 0) {
            return;
        }
        System.arraycopy(data, pos + count, data, pos, size - pos - count);
        size -= count;
    }

    /** Removes the first occurrence of value and tells whether there was one. */
    public final boolean remove(int value) {
        int pos = indexOf(value);
        removeRange(1, pos);
        return pos >= 0;
    }

    public final int indexOf(int value) {
        for (int k = 0; k < size; k++) {
            if (data[k] == value) {
                return k;
            }
        }
        return -1;
    }

    public final void clear() {
        size = 0;
    }
}
