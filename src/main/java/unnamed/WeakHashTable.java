/*
 * A hash table keyed by Integer, String or object identity that can hold its keys, its values, or
 * both through WeakReference, so collectable entries may disappear. Collisions are chained inside
 * the arrays themselves: nextIndex links each cell to the next cell of its chain, free cells are
 * found by moving freeIndex downward, and a full table is rebuilt at double the size. Strings,
 * Integers, Booleans, Evaluators and null are never wrapped. remove does not delete anything; it
 * returns the next bound key, like a table iteration step. size binary-searches for the highest
 * Integer key it can reach.
 */
package unnamed;

import java.lang.ref.WeakReference;

/** Hash table that can weakly reference keys and/or values. */
public final class WeakHashTable implements Store {

	private static final int MIN_CAPACITY = 4;

	/**
	 * Table of keys. Collectible keys are wrapped in {@link WeakReference}s
	 * while keys are weak.
	 */
	private Object[] keys;

	/**
	 * Table of values. Collectible values are wrapped in
	 * {@link WeakReference}s while values are weak.
	 */
	private Object[] values;

	/**
	 * Collision chains: nextIndex[i] is the next cell chained after cell i,
	 * or -1 at the end of the chain.
	 */
	private int[] nextIndex;

	/** Position from which free cells are searched downwards. */
	private int freeIndex;

	/** If this weak table references keys weakly. */
	private boolean weakKeys;

	/** If this weak table references values weakly. */
	private boolean weakValues;

	/**
	 * Rounds up to a power of two with a minimum of 4, so hashIndex can mask with size - 1.
	 * Example: 5 becomes 4 (binary 100), the ORs give 111 = 7, and the increment gives 8. An input
	 * of 8 stays 8.
	 */
	private static int roundUpSize(int size) {
		if (size < MIN_CAPACITY) {
			size = MIN_CAPACITY;
		} else {
			size--;
			size |= size >> 1;
			size |= size >> 2;
			size |= size >> 4;
			size |= size >> 8;
			size |= size >> 16;
			size++;
		}
		return size;
	}

	/**
	 * The table always starts with 4 cells. freeIndex starts one past the end, so the first
	 * free-cell search begins at the last cell.
	 */
	private WeakHashTable(int initialSize) {
		int size = roundUpSize(MIN_CAPACITY);
		this.keys = new Object[size];
		this.values = new Object[size];
		this.nextIndex = new int[size];
		this.freeIndex = size;
	}

	private void allocate(int size) {
		size = roundUpSize(size);
		keys = new Object[size];
		values = new Object[size];
		nextIndex = new int[size];
		freeIndex = size;
	}

	public WeakHashTable() {
		this(MIN_CAPACITY);
	}

	/**
	 * An Integer key whose IntUtils.normalize value is 0 hashes to 0. Masking keeps the index
	 * inside the table: a String hash of 37 in a table of 8 gives 37 & 7 = 5.
	 */
	private int hashIndex(Object key) {
		int size = keys.length;
		int hash;

		if (key instanceof Integer) {
			Integer intKey = (Integer) key;
			hash = IntUtils.normalize(intKey) == 0 ? 0 : intKey.hashCode();

		} else if (key instanceof String) {
			hash = ((String) key).hashCode();
		} else {
			hash = System.identityHashCode(key);
		}

		return hash & (size - 1);
	}

	/**
	 * Returns the referent, or null once it has been collected.
	 */
	private final Object unwrapValue(Object value) {
		if (!isCollectable(value)) {
			return value;
		}
		return ((WeakReference) value).get();
	}

	private final Object wrapValue(Object value) {
		if (!isCollectable(value)) {
			return value;
		}
		return new WeakReference(value);
	}

	private static boolean isCollectable(Object value) {
		if (value == null || value instanceof String
				|| value instanceof Integer || value instanceof Boolean
				|| value instanceof Evaluator) {
			return false;
		} else {
			return true;
		}
	}

	private Object keyAt(int index) {
		Object key = keys[index];
		if (weakKeys) {
			key = unwrapValue(key);
		}
		return key;
	}

	private final void setKeyAt(int index, Object key) {
		if (weakKeys) {
			key = wrapValue(key);
		}
		keys[index] = key;
	}

	private Object valueAt(int index) {
		Object value = values[index];
		if (weakValues) {
			value = unwrapValue(value);
		}
		return value;
	}

	private void setValueAt(int index, Object value) {
		if (weakValues) {
			value = wrapValue(value);
		}
		values[index] = value;
	}

	/**
	 * Each chain starts at its key's main position, so an empty cell there means the key is
	 * absent. Integer keys match by normalized value, Strings by equals, and every other key by
	 * identity.
	 */
	private int findIndex(Object key, int hashIndex) {
		int i = hashIndex;
		Object keyI = keyAt(i);

		if (keyI == null) {
			return -1;
		}

		if (key instanceof Integer) {
			int intKey = IntUtils.normalize(key);

			while (true) {
				if (keyI instanceof Integer
						&& intKey == IntUtils.normalize(keyI)) {
					return i;
				}

				i = nextIndex[i];

				if (i == -1) {
					return -1;
				}

				keyI = keyAt(i);
			}

		} else if (key instanceof String) {
			while (true) {
				if (key.equals(keyI)) {
					return i;
				}

				i = nextIndex[i];

				if (i == -1) {
					return -1;
				}

				keyI = keyAt(i);
			}

		} else {
			while (true) {
				if (key == keyI) {
					return i;
				}

				i = nextIndex[i];

				if (i == -1) {
					return -1;
				}

				keyI = keyAt(i);
			}
		}
	}

	/**
	 * Places a new key. If the key's main cell is empty, the key goes there. Otherwise the code
	 * takes a free cell from freeIndex. If the key occupying the main cell belongs there, the new
	 * key goes into the free cell, linked right after the main cell. If the occupant belongs
	 * elsewhere, it moves to the free cell and its predecessor is relinked, and the new key takes
	 * the main cell.
	 */
	private int insertKey(Object key, int hashIndex) {
		while (true) { // retry loop
			// Find free cell
			{
				int i = hashIndex;
				Object keyI = keyAt(i);
				if (keyI == null) {
					setKeyAt(i, key);
					nextIndex[i] = -1;
					return i;
				}

				try {
					do {
						// freeIndex only moves downward, so cells emptied above it are not reused
						// until the next rebuild. A cleared weak key reads as null and counts as
						// free. Running below index 0 throws, which signals that the table is
						// full.
						--freeIndex;
					} while (keyAt(freeIndex) != null);

				} catch (ArrayIndexOutOfBoundsException ex) {
					// There is no free cell -> table is full

					boolean oldWeakKeys = this.weakKeys;
					boolean oldWeakValues = this.weakValues;
					// Weak flags are switched off first, so the old arrays hold plain referents
					// and any collected entry reads as null and is dropped.
					setFlags(false, false);

					Object[] oldKeyTable = this.keys;
					Object[] oldValueTable = this.values;
					int oldSize = oldKeyTable.length;

					// Create a table with at least double the size
					{
						// Count number of bound cells
						int occupied = 0;
						for (int j = oldSize; j-- > 0;) {
							if (this.keys[j] != null && this.values[j] != null) {
								occupied++;
							}
						}

						// Example: 3 live entries give 2 * 4 = 8 cells, and 5 give 2 * 8 = 16.
						int newSize = 2 * roundUpSize(occupied);

						this.keys = new Object[newSize];
						this.values = new Object[newSize];
						this.nextIndex = new int[newSize];
						this.freeIndex = newSize;
					}

					for (int j = oldSize; j-- > 0;) {
						Object oldKey = oldKeyTable[j];
						Object oldValue = oldValueTable[j];
						if (oldKey != null && oldValue != null) {
							// Only entries with both a key and a value are copied, so a key stored
							// with a null value is lost here.
							put(oldKey, oldValue);
						}
					}

					// Restoring the flags wraps the copied entries again.
					setFlags(oldWeakKeys, oldWeakValues);

					// The hash index is recomputed because the table size has changed.
					hashIndex = hashIndex(key);
					continue; // retry
				}

				if (hashIndex(keyI) == i) {
					// New cell
					setKeyAt(freeIndex, key);
					nextIndex[freeIndex] = nextIndex[i];
					nextIndex[i] = freeIndex;
					return freeIndex;

				} else {
					// The existing key is not at its main position
					int j = hashIndex(keyI);
					// Walks the occupant's chain from its main position to find j, the cell that
					// links to i.
					int k = j;
					do {
						j = k;
						k = nextIndex[j];
					} while (k != i);

					// Relocate the existing key
					keys[freeIndex] = keys[i];
					values[freeIndex] = values[i];
					nextIndex[freeIndex] = nextIndex[i];

					// New cell
					setKeyAt(i, key);
					nextIndex[i] = -1;

					// Relink the old collision chain
					nextIndex[j] = freeIndex;

					return i;
				}
			}
		}
	}

	private void rehash() {
		boolean oldWeakKeys = weakKeys;
		boolean oldWeakValues = weakValues;
		setFlags(false, false);

		Object[] oldKeys = keys;
		Object[] oldValues = values;
		int oldSize = oldKeys.length;

		// Create a table with at least double the size
		{
			// Count number of bound cells
			int occupied = 0;
			for (int i = oldSize; i-- > 0;) {
				if (keys[i] != null && values[i] != null) {
					occupied++;
				}
			}

			int newSize = 2 * roundUpSize(occupied);

			keys = new Object[newSize];
			values = new Object[newSize];
			nextIndex = new int[newSize];
			freeIndex = newSize;
		}

		for (int i = oldSize; i-- > 0;) {
			Object oldKey = oldKeys[i];
			Object oldValue = oldValues[i];
			if (oldKey != null && oldValue != null) {
				put(oldKey, oldValue);
			}
		}

		setFlags(oldWeakKeys, oldWeakValues);
	}

	public final void put(Object key, Object value) {
		checkKey(key);

		int hashIndex = hashIndex(key);

		// An existing key keeps its cell and only its value is replaced.
		int keyIndex = findIndex(key, hashIndex);
		if (keyIndex >= 0) {
			setValueAt(keyIndex, value);

		} else {
			keyIndex = insertKey(key, hashIndex);
			setValueAt(keyIndex, value);
		}
	}

	public final Object get(Object key) {
		checkKey(key);

		int keyIndex = findIndex(key, hashIndex(key));
		if (keyIndex >= 0) {
			return valueAt(keyIndex);
		} else {
			return null;
		}
	}

	private static void checkKey(Object key) {
		// A null key fails this assertion.
		Assert.require(key != null, "table index is nil");
	}

	/**
	 * Returns the first key after the given key's cell, in array order, whose value is non-null. A
	 * null argument starts the scan at cell 0, so callers can walk every entry by feeding each
	 * result back in. A key that is not present fails the assertion, and null marks the end.
	 * Nothing is modified.
	 */
	public final Object remove(Object key) {
		int astart = 0;

		if (key != null) {
			int hash = hashIndex(key);
			int keyIndex = findIndex(key, hash);
			Assert.require(keyIndex + 1 > 0, "invalid key to 'next'");
			astart = keyIndex + 1;
		}

		for (int i = astart; i != keys.length; ++i) {
			Object nextKey = keyAt(i);
			if (nextKey != null && valueAt(i) != null) {
				return nextKey;
			}
		}

		return null;
	}

	public final int size() {
		int limit = keys.length;
		int bound = 0;

		// Example: Integer keys 1 to 3 in 8 cells. Mid 4 is absent, so limit becomes 3. Mid 2 is
		// present, so bound becomes 2. Mid 3 is present, so bound becomes 3 and the result is 3.
		// The result never exceeds the table length.
		while (bound < limit) {
			int mid = (limit + bound + 1) >> 1;
			if (get(IntUtils.toInteger(mid)) == null) {
				limit = mid - 1;
			} else {
				bound = mid;
			}
		}
		return bound;
	}

	private static int hashOf(Object key) {
		if (key instanceof Integer) {
			Integer intKey = (Integer) key;
			if (IntUtils.normalize(intKey) == 0) {
				return 0;
			}
			return intKey.hashCode();
		}
		if (key instanceof String) {
			return key.hashCode();
		}
		return System.identityHashCode(key);
	}

	/**
	 * Existing entries are converted whenever a flag changes, so the stored form always matches
	 * the current flags.
	 */
	public final void setFlags(boolean newWeakKeys, boolean newWeakValues) {
		if (newWeakKeys != this.weakKeys) {
			this.convertRefs(this.keys, newWeakKeys);
			this.weakKeys = newWeakKeys;
		}
		if (newWeakValues != this.weakValues) {
			this.convertRefs(this.values, newWeakValues);
			this.weakValues = newWeakValues;
		}
	}

	/**
	 * Wraps the collectible entries of the given array in
	 * {@link WeakReference}s, or unwraps them back into strong references.
	 */
	private void convertRefs(Object[] array, boolean promote) {
		for (int i = array.length - 1; i >= 0; --i) {
			Object key = array[i];
			if (promote) { // weak
				key = wrapValue(key);
			} else { // strong
				key = unwrapValue(key);
			}
			array[i] = key;
		}
	}

	/**
	 * getAt and setAt work on Integer keys made by IntUtils.toInteger.
	 */
	public final Object getAt(int index) {
		return get(IntUtils.toInteger(index));
	}

	public final void setAt(int index, Object value) {
		put(IntUtils.toInteger(index), value);
	}

}
