/*
 * Map from short keys to objects, kept in two parallel arrays with keys sorted ascending in the
 * first `size` slots. `put` keeps that order by replacing the value of an existing key, or else
 * shifting later entries right and inserting. `get` and `remove` find keys with `searchRange`.
 * Capacity doubles when full and never shrinks.
 */
package unnamed;

public final class ArrayUtil {
	public ArrayUtil(int capacity) {
		// Forcing a positive capacity matters because growth doubles the length, so a zero-length
		// array would never grow.
		if (capacity <= 0) capacity = 10;
		allocate(capacity);
	}

	public ArrayUtil() {
		allocate(10);
	}

	private void allocate(int size) {
		keys = new short[size];
		values = new Object[size];
		this.size = 0;
	}

	/**
	 * Searches the whole array, so every element must be sorted, not just a filled prefix.
	 */
	public static int findIndex(final short[] array, final short value) {
		return searchRange(array, array.length, value);
	}

	// narrows in from both ends of the sorted keys while probing the middle
	private static int searchRange(final short[] data, final int count, final short key) {	
	    // Requires data[0..count-1] to be sorted ascending. For example, keys {2,5,9,14} and key
	    // 9: the ends miss, mid 1 holds 5 < 9, so the range becomes 2..2 and index 2 is returned.
	    int start = 0, end = count - 1;
	    while(start <= end) {
	    	if(data[start] == key) return start;
	    	if(data[end] == key) return end;
	    	int mid = (start + end) >> 1;
	    	if(data[mid] == key) return mid;
	    	if(data[mid] > key) {
	    		start++;
	    		end = mid - 1;
	    		continue;
	    	}
	    	start = mid + 1;
	    	end--;
	    }
	    return -1;
	}

	public final void put(final short key,final Object value) {
		if(size >= keys.length) {
			int newSize = keys.length << 1;
			short[] newArray = new short[newSize];
			System.arraycopy(keys, 0, newArray, 0, keys.length);
			Object[] newValues = new Object[newSize];
			System.arraycopy(values, 0, newValues, 0, values.length);
			keys = null;
			keys = newArray;
			values = null;
			values = newValues;
		}
		if(size == 0) {
			keys[0] = key;
			values[0] = value;
			size++;
			return;
		}
		// An existing key keeps its position and only its value is replaced, so keys stay unique.
		final int idx = searchRange(keys,size,key);
		if(idx >= 0) {
			values[idx] = value;
			return;
		}

		int insertPos = -1;
		// Linear scan for the first larger key; if none is found, the key goes after the last
		// entry.
		for(int i = 0; i < size; i++) {
			if(keys[i] > key) {
				insertPos = i;
				break;
			}
		}

		if(insertPos >= 0) {
			for(int i = size - 1; i >= insertPos; i--) {
				keys[i + 1] = keys[i];
				values[i + 1] = values[i];
			}
			keys[insertPos] = key;
			values[insertPos] = value;
			size++;
		} else {
			keys[size] = key;
			values[size] = value;
			size++;
		}
	}

    public final Object get(final short key) {
		final int idx = searchRange(keys,size,key);
		if(idx < 0) return null;
		return values[idx];
	}

	public final void remove(final short key) {
		final int idx = searchRange(keys,size,key);
		if(idx < 0) return;
		for(int i = idx; i < size - 1; i++) {
			keys[i] = keys[i + 1];
			values[i] = values[i + 1];
		}
		// Nulls the vacated value slot so the object is not held; the stale key there is harmless
		// because it lies beyond `size`.
		values[size - 1] = null;
		size--;
	}

    /**
     * No bounds check against `size`; indices `size` and above return unused slots.
     */
    public final short keyAt(final int index) { return keys[index]; }  
    public final Object valueAt(final int index) { return values[index]; }
	public final void clear() {
		for(int i = 0; i < size; i++) {
			values[i] = null;
			keys[i] = 0;
		}
		size = 0;
	}
	
	private short[] keys;
	private Object[] values;
	/**
	 * Public, but writing it directly would break the sorted-prefix rule that the search relies
	 * on.
	 */
	public int size;
}
